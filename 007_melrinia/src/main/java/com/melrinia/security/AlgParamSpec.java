/*
 * Describes one key algorithm's parameter set: its OIDs, bit size and legacy flag.
 */
package com.melrinia.security;

public abstract interface AlgParamSpec
{
  public abstract boolean isLegacy();

  public abstract String getOID();

  public abstract String getAlgorithmOID();

  public abstract int getNBits();
}
