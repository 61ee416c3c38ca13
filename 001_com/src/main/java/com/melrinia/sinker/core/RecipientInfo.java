/*
 * Deprecated class with no members and no base class.
 */
package com.melrinia.sinker.core;

@Deprecated
public class RecipientInfo {
}
