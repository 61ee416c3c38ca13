/*
 * Mutable holder of four int values, each with its own getter and setter; fields start at zero and
 * no method relates one value to another.
 */
package com.melrinia.security.core;

final class Quad
{
  private int first;
  private int second;
  private int third;
  private int fourth;
  
  public final int getFirst()
  {
    return first;
  }
  
  public final void setFirst(int first)
  {
    this.first = first;
  }
  
  public final int getSecond()
  {
    return second;
  }
  
  public final void setSecond(int second)
  {
    this.second = second;
  }
  
  public final int getThird()
  {
    return third;
  }
  
  public final void setThird(int third)
  {
    this.third = third;
  }
  
  public final int getFourth()
  {
    return fourth;
  }
  
  public final void setFourth(int fourth)
  {
    this.fourth = fourth;
  }
}
