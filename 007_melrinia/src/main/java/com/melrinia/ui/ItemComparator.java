/*
 * Compares items for equality by DocumentSection position only.
 */
package com.melrinia.ui;

import java.util.Comparator;

class ItemComparator implements Comparator {

      final DoubleClickHandler owner;

      ItemComparator( final DoubleClickHandler owner ){
          this.owner = owner;
      }
      /**
       * Returns 0 only when both arguments are DocumentSection objects with equal getPosition().
       * Every other case, including a non-DocumentSection argument, returns 1 and never a negative
       * value.
       */
      public int compare(Object o1, Object o2) {
        if( !( o1 instanceof DocumentSection ) ) {
          return 1;
        }
        else if( !( o2 instanceof DocumentSection ) ) {
          return 1;
        }
        else {
          DocumentSection item1 = ( ( DocumentSection )o1 );
          DocumentSection item2 = ( ( DocumentSection )o2 );
          if( item1.getPosition() == item2.getPosition() ) return 0;
          return 1;
        }
      }
}
