/*
 * Case-insensitive "starts with" condition on one field path. The constructor accepts only
 * operator code 12. setArgument must supply a non-null String, which is stored upper-cased and
 * marks the condition prepared; prepare throws until that has happened. matches then upper-cases
 * the node's value at the same path and tests it against the stored prefix.
 */
package com.melrinia.util;

import com.melrinia.ui.FieldPath;

final class StartsWithCondition extends Condition {


  private String prefix;
  private boolean prepared = false;
  private FieldPath field;
	


  StartsWithCondition(FieldPath upath, int uop)
      throws DocSyncException {
    if (uop != 12)
      throw new DocSyncException("Illegal condition: " + uop);
    this.field = upath;
  }

  @Override
  void setArgument(ObjectQuery uquery, Object value) throws DocSyncException {

    if (value == null) {
      throw new DocSyncException("startsWith can not be used with NULL");
    }

    if (value.getClass() != ValueCodec.STRING) {
        throw new DocSyncException("Parameter type must be String");
    }

    // Both sides are upper-cased, so the prefix "abc" matches the value "ABCdef".
    prefix = ((String)value).toUpperCase();
    prepared = true;
  }

  @Override
  void prepare() {
    if (!prepared)
      throw new ChainedException2("String example not prepared");
  }

  @Override
  boolean matches(DataNode v) {
    Object value = v.getPath(field);
    if (value instanceof String) {
      String sValue = ((String)value).toUpperCase();
      return sValue.startsWith(prefix);
    }
    // A missing value or a value that is not a String never matches.
    return false;
  }

  @Override
  int precedence() {
    return 2;
  }

  @Override
  void apply(DataNode v) {
    v.putPath(field);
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
