/*
 * Walks a LinkedDeque backwards from the given index. Starting at the list size, next returns the
 * last element first, and remove deletes the element last returned.
 */
package com.melrinia.util;

import java.util.Iterator;
import java.util.ListIterator;

class ReverseListIterator implements Iterator
{
   private final ListIterator iterator;

   final LinkedDeque list;

   ReverseListIterator(LinkedDeque list, int index)
   {
      this.list = list;
      iterator = list.listIterator(index);
   }

   public boolean hasNext()
   {
      return iterator.hasPrevious();
   }

   public Object next()
   {
      return iterator.previous();
   }

   public void remove()
   {
      iterator.remove();
   }
}
