/*
 * Checked exception with no fields or message of its own.
 */
package com.melrinia.util;

class InvalidDataException extends Exception
{
}
