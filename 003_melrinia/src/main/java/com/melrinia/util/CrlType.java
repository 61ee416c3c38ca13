/*
 * The two kinds of CRL; copyValues returns a cloned array of them.
 */
package com.melrinia.util;

public enum CrlType 
{
     /** Delta CRL. */     
     DELTA,
     /** Full CRL. */     
     FULL;

     static public CrlType[] copyValues()
     {
          return values().clone();
     }
}
