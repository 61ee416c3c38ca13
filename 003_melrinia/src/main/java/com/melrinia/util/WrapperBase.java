/*
 * Abstract ItemComparator that holds another ItemComparator in the package-visible delegate field.
 */
package com.melrinia.util;

abstract class WrapperBase extends ItemComparator {

  ItemComparator delegate;

}
