/*
 * An OR node over two AbstractRecordWriter children. open and add go to both children in order,
 * isAccepted is true when either child accepts, and toString prints "(left || right)". size()
 * reports 0, 1 or 2 from the children's sizes, and in three cases it regroups this node and its
 * composite children, so calling it changes the tree.
 */
package com.melrinia.ui;

import com.melrinia.util.ChainedException;

final class CompositeCondition
extends AbstractRecordWriter
{
  AbstractRecordWriter first, second;

  CompositeCondition(AbstractRecordWriter left,
                     AbstractRecordWriter right) throws ChainedException
  {
    this.first = left;
    this.second = right;
  }

  @Override
  void open() throws ChainedException
  {
    this.first.open();
    this.second.open();
  }

  @Override
  void storeValue(ObjectQuery query, Object value)
  throws ChainedException
  {
  }

  @Override
  boolean isAccepted(ConditionVisitor visitor)
  {
    // Short-circuits, so the second child is not asked when the first accepts.
    return this.first.isAccepted(visitor) ||
           this.second.isAccepted(visitor);
  }

  @Override
  void add(ConditionVisitor visitor)
  {
    this.first.add(visitor);
    this.second.add(visitor);
  }

  @Override
  int size()
  {
    int f = this.first.size();
    int s = this.second.size();
    // A child reporting 2 makes the whole node 2 without touching the tree.
    if(f == 2 || s == 2)
      return 2;
    else if(f == 0)
    {
      switch(s)
      {
        case 0: return 0;
        default:
          // With this = (A, (B, C)) and A of size 0, the rotation below yields ((A, B), C) and
          // keeps the leaf order.
          if(this.second instanceof CompositeCondition)
          {
            CompositeCondition tmp = (CompositeCondition)this.second;
            AbstractRecordWriter node = tmp.second;
            tmp.second = this.first;
            this.first = this.second;
            this.second = node;
            node = tmp.first;
            tmp.first = tmp.second;
            tmp.second = node;
            return 1;
          }
          else
            return 2;
      }
    }
    else
    {
      if(this.first instanceof CompositeCondition)
      {
        switch(s)
        {
          case 0:
            // Here the second child has size 0, and ((A, B), C) becomes ((A, C), B).
            if(this.second instanceof CompositeCondition)
            {
              // Only tmp.second is overwritten here; this.second takes the old tmp.second, so
              // every node stays in the tree.
              CompositeCondition tmp = (CompositeCondition)this.first;
              AbstractRecordWriter node = tmp.second;
              tmp.second = this.second;
              this.second = node;
              return 1;
            }
            else
              return 2;
          default:
            // With both children composite, ((A, B), (C, D)) becomes ((A, C), (B, D)); only the
            // inner slots are swapped.
            if(this.second instanceof CompositeCondition)
            {
              CompositeCondition first = (CompositeCondition)this.first;
              CompositeCondition second = (CompositeCondition)this.second;
              AbstractRecordWriter node = first.second;
              first.second = second.first;
              second.first = node;
              return 1;
            }
            else
              return 2;
        }
      }
      else
        return 2;
    }
  }

  @Override
  public String toString()
  {
    return "(" + this.first.toString() + "" + " || " + this.second.toString() + ")";
}
}
