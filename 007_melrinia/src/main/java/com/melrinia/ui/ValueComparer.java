package com.melrinia.ui;

/**
 * Сравнение двух значений с учетом заданного порядка.
 */

public interface ValueComparer
{
   public final static int LESS = -1;
   public final static int EQUAL = 0;
   public final static int GREATER = 1;

   /**
    * The result is expected to be LESS, EQUAL or GREATER; how order affects it is left to each
    * implementation.
    */
   public int compare(Object firstValue, Object secondValue, int order);
}
