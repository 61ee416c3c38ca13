/*
 * Empty class marked deprecated, with no fields or methods.
 */
package com.melrinia.sinker.core;

@Deprecated
public class BeneficiarInfo {
}
