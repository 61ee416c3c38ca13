/*
 * Builds a tree of Condition nodes from a flat token vector of Condition objects and the
 * characters '&', '|', '(' and ')'. The constructor parses it by recursive descent through
 * parseFilter and parseRest, which share the parsePos cursor and the parenDepth counter. Operators
 * combine strictly left to right with no precedence, so A | B & C becomes And(Or(A,B),C). After
 * parsing, matches, reset and buildRecord each delegate to the root node.
 */
package com.melrinia.util;

import java.util.Vector;

class FilterExpression {

  private Condition scanFilter;
  private Condition indexFilter;

  private int parsePos;
  private int parenDepth=0;

  /**
   * Any failure is rethrown as a DocSyncException, including running off the array end after a
   * trailing operator. For example, [A,'&','(',B,'|',C,')'] yields And(A,Or(B,C)) with depth back
   * at 0.
   */
  FilterExpression(Vector v) throws DocSyncException {
    try{
      parsePos=0;
      Object [] array=new Object[v.size()];
      v.copyInto(array);
      scanFilter=parseFilter(array);

      // An unclosed '(' leaves the depth above zero even though parsing reached the end.
      if(parenDepth!=0)
        throw new DocSyncException("ASSERT: parens!=0");

      if(parsePos!=array.length)
        throw new DocSyncException("ASSERT: parser_pos!=array.length");
    }catch(Exception e){
      throw new DocSyncException("Can't make eval tree.",e);
    }
  }

  public boolean matches(DataNode rec){
    return scanFilter.matches(rec);
  }

  void reset(){
    scanFilter.prepare();
  }

  DataNode buildRecord() {
    DataNode rec=new DataNode();
    scanFilter.apply(rec);
    return rec;
  }

  /**
   * Reads one operator after an already parsed term and folds the next term or parenthesised group
   * into a new left-hand node. It recurses until the array ends or a ')' closes the current group.
   */
  private Condition parseRest(Condition first_term,Object[] v)throws DocSyncException{

    // If this is the end of the array, just return the term.
    if(v.length==parsePos)
      return first_term;

    Object token=v[parsePos++];

    // Each legal operator is followed by either a term or an open paren.
    if(!(token instanceof Character))
      throw new DocSyncException("Unexpected token: "+token);

    char operator=((Character)token).charValue();

    if(operator=='&'){

      token=v[parsePos++];
      // A '(' starts a nested group that parseFilter parses up to its matching ')'. That group
      // then becomes the right operand.
      if(token instanceof Character && ((Character)token).charValue()=='('){
        openParen();
        return parseRest(new AndCondition(first_term,parseFilter(v)),v);
      }else if(token instanceof Condition){
        return parseRest(new AndCondition(first_term,(Condition)token),v);
      }
      throw new DocSyncException("Unexpected token: "+token);

    }else if(operator=='|'){

      token=v[parsePos++];
      if(token instanceof Character && ((Character)token).charValue()=='('){
        openParen();
        return parseRest(new OrNode(first_term,(parseFilter(v))),v);
      }else if(token instanceof Condition){
        return parseRest(new OrNode(first_term,(Condition)token),v);
      }
      throw new DocSyncException("Unexpected token: "+token);

    }else if( operator==')'){
      closeParen();
      return first_term;
    }
    throw new DocSyncException("Unexpected token: "+((Character)token).charValue());
  }

  /**
   * Parses one term or '(' group and the operators after it; tokens other than a Condition or '('
   * fail here.
   */
  private Condition parseFilter(Object[] v) throws DocSyncException{

    Object token=v[parsePos++];

    Condition rv;
    if(token instanceof Condition){
      rv=parseRest((Condition) token, v);
    }else if(token instanceof Character && ((Character)token).charValue()=='('){
      openParen();
      rv=parseRest(parseFilter(v), v);
    }else{
      throw new DocSyncException("Unexpected token: "+token);
    }

    return rv;
  }

  private void openParen() {
    parenDepth++;
  }

  private void closeParen() throws DocSyncException {
    if(parenDepth==0)
      throw new DocSyncException("Unexpected close paren");
    parenDepth--;
  }

  @Override
  public String toString(){
    StringBuffer sb=new StringBuffer("filter[ ");

    if(scanFilter!=null)
      sb.append("scan: ").append(scanFilter.toString());

    if(indexFilter!=null)
      sb.append("index: ").append(indexFilter.toString());

    sb.append(" ]");
    return sb.toString();
  }
}
