/*
 * Takes the second element of each Object[] row and turns it into a BigInteger through IdParser,
 * for MaxIdTracker.
 */
package com.melrinia.sinker;

import java.math.BigInteger;

class BigIntegerReader extends MaxIdTracker
{

  public BigIntegerReader(DocumentDateFilter dateFilter)
  {
    super(dateFilter);
  }

  @Override
  protected BigInteger readId(Object row)
  {
    Object[] values = (Object[]) row;
    return IdParser.toBigInteger(values[1]);
  }
}
