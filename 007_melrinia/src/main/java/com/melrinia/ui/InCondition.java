/*
 * Implements an IN condition that accepts an item when its value in the given column equals any of
 * a stored set of values. storeValue must supply the values before open, which otherwise throws
 * ConditionStateException.
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;

import java.util.Date;

final class InCondition extends AbstractRecordWriter {

   private Object[] inValues;
   private FieldPath column;
   private boolean prepared = false;

   /**
    * Only ComparisonOperator.IN is accepted; any other operator throws ChainedException.
    */
   InCondition(FieldPath columnName, ComparisonOperator operator) throws ChainedException {
      if (operator != ComparisonOperator.IN) {
         throw new ChainedException("Illegal condition: " + operator);
      }
      column = columnName;
   }

   @Override
   void storeValue(ObjectQuery query, Object value) throws ChainedException {
      if (value == null) {
         throw new ChainedException("IN can not be used with NULL");
      }
      // The value must be an Object array; it is cloned, so later changes to the caller's array do
      // not change the condition.
      Object[] values = (Object[]) value;
      inValues = (Object[]) values.clone();
      prepared = true;
   }

   @Override
   void open() throws ChainedException {
      if (!prepared) {
         throw new ConditionStateException("Parameter not prepared");
      }
   }

   @Override
   boolean isAccepted(ConditionVisitor item) {
      Object field = item.fieldValue(column);
      // Scans from last to first with null-aware equality, e.g. values {1, null} match a null
      // field at index 1; an empty array accepts nothing.
      int i = inValues.length - 1;
      while (i >= 0) {
         Object expected = inValues[i];
         if (field == null ? expected == null : field.equals(expected)) {
            return true;
         }
         i--;
      }
      return false;
   }

   @Override
   int size() {
      return 2;
   }

   @Override
   void add(ConditionVisitor item) {
      item.visitColumn(column);
   }

   @Override
   public String toString() {
      StringBuilder res = new StringBuilder();
      res.append(column);
      res.append(" IN (");
      // Strings are double-quoted, dates single-quoted through dateFormat and nulls written as
      // NULL, e.g. {"x", 5, null} gives col IN ("x",5,NULL).
      for (int i = 0, len = inValues.length; i < len; i++) {
         if (i != 0) {
            res.append(',');
         }
         Object v = inValues[i];
         if (v == null) {
            res.append("NULL");
         } else {
            if (v instanceof String) {
               res.append('"').append(v).append('"');
            } else {
               if (v instanceof Date) {
                  res.append('\'').append(dateFormat.format(v)).append('\'');
               } else {
                  res.append(v);
               }
            }
         }
      }
      res.append(')');
      return res.toString();
   }
}
