/*
 * Holder of three ExprValue references, null until set.
 */
package com.melrinia.util;

class ItemLinks{


    ExprValue first, second, third;

    ItemLinks(){}
}
