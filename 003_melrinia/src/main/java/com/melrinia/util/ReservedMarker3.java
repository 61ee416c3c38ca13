/*
 * Empty package-private class that declares no fields or methods.
 */
package com.melrinia.util;

class ReservedMarker3
{

}
