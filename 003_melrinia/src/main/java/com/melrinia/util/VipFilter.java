/*
 * Keeps an account id list as a single string and copies it into a properties table under
 * "ACC_ID_LIST" when setProperties is called. The file, trailer and entry methods of FilterFactory
 * all throw UnsupportedOperationException.
 */
package com.melrinia.util;

import java.util.Hashtable;

public class VipFilter extends FilterFactory {
  private StringBuffer  buffer = new StringBuffer("");
  private Hashtable     props = new Hashtable();
  public VipFilter(){;}
  @Override
  public String getAccIdList() {
    return buffer.toString();
  }
  @Override
  public void appendAccId(String accId){
    // No separator is added, so callers supply any delimiter themselves; appending "12" then "34"
    // gives "1234".
    buffer.append(accId);
  }
  @Override
  public void setAccIdList(String list) {
    buffer.setLength(0);
    buffer.append(list);
  }
  @Override
  public void setProperties(Hashtable props) {
    // The table receives the list as it stands at this call. Later appends are not reflected in
    // it.
    props.put("ACC_ID_LIST",buffer.toString());
    // The caller's table itself is kept and returned by getProperties, so later changes on either
    // side are visible to both.
    this.props = props;
  }
  @Override
  public Hashtable getProperties() {
    return this.props;
  }

  @Override
  public void setFileName(String fn) {
    throw new UnsupportedOperationException("This object not support this method");
  }
  @Override
  public Hashtable getTrailer() {
    throw new UnsupportedOperationException("This object not support this method");
  }
  @Override
  public void addEntry(String k, String v) {
    throw new UnsupportedOperationException("This object not support this method");
  }
  @Override
  public String getEntry(String k) {
    throw new UnsupportedOperationException("This object not support this method");
  }
  @Override
  public void setEntries(Hashtable h, String s) {
    throw new UnsupportedOperationException("This object not support this method");
  }
  @Override
  public Hashtable getEntries(String s) {
    throw new UnsupportedOperationException("This object not support this method");
  }
}
