/*
 * Builds a DiffResult by walking the reference element tree with a DomVisitor whose DiffBuilder
 * compares items using the given comparator.
 */
package com.melrinia.util;

public class DiffFactory {
   private DiffFactory() {
   }

   public static DiffResult buildDiff(ItemComparator comparator, Element2 referenceRoot) {
      DiffResult result = new DiffResult();
      DomVisitor visitor = new DomVisitor(new DiffBuilder(referenceRoot, result, comparator));
      visitor.visit(referenceRoot);
      return result;
   }
}
