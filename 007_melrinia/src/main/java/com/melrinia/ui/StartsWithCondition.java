package com.melrinia.ui;

import com.melrinia.util.ChainedException;

final class StartsWithCondition extends AbstractRecordWriter {


  private String prefix;
  private boolean prepared = false;
  private FieldPath field;
	


  StartsWithCondition(FieldPath upath, ComparisonOperator uop)
      throws ChainedException {
    if (uop != ComparisonOperator.STARTS_WITH)
      throw new ChainedException("Illegal condition: " + uop);
    this.field = upath;
  }

  @Override
  void storeValue(ObjectQuery uquery, Object value) throws ChainedException {

    if (value == null) {
      throw new ChainedException("startsWith can not be used with NULL");
    }

    if (value.getClass() != ValueTypes.STRING_TYPE) {
        throw new ChainedException("Parameter type must be String");
    }

    prefix = ((String)value).toUpperCase();
    prepared = true;
  }

  @Override
  void open() throws ChainedException {
    if (!prepared)
      throw new NotPreparedException("String example not prepared");
  }

  @Override
  boolean isAccepted(ConditionVisitor v) {
    Object value = v.getFieldValue(field);
    if (value instanceof String) {
      String sValue = ((String)value).toUpperCase();
      return sValue.startsWith(prefix);
    }
    return false;
  }

  @Override
  int size() {
    return 2;
  }

  @Override
  void add(ConditionVisitor v) {
    v.visitField(field);
  }
  
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append(field);
    buf.append(" startsWith ");
    buf.append('\"').append(prefix).append('\"');
    return buf.toString();
  }
}
