/*
 * Turns input of the form "id;a/b" into text built by a MessageFormatter from the VALUE looked up
 * for the id plus the slash- or backslash-separated parts, wrapped in a ColoredValue when a COLOR
 * is found for the id; input without parts falls back to the plain lookup format.
 */
package com.melrinia.ui;

import java.util.StringTokenizer;
import java.util.Vector;

public class MessageSource extends LookupFormatter {
  private MessageFormatter joiner;

  public MessageSource(String resultColumn, RecordSet model, String formatSpec) {
    super(resultColumn, model);

    joiner = new MessageFormatter(this, formatSpec);
  }

  private Vector splitColorSpec(String input) {
    Vector result = new Vector();

    // Example: "7;red/big" yields ["7","red","big"], while "7;" yields just ["7"] and takes the
    // single-element path.
    int colon = input.indexOf(';');
    if (colon == -1) {
      result.addElement(input);
      return result;
    }

    result.addElement(input.substring(0, colon));

    input = input.substring(colon + 1);

    StringTokenizer tok = new StringTokenizer(input, "/\\");

    while(tok.hasMoreTokens())
      result.addElement(tok.nextToken());

    return result;
  }

  @Override
  public Object format(Object input) {
    if (!(input instanceof String)) return input;

    String indx = (String) input;

    Vector parms = splitColorSpec(indx);

    if (parms.size() == 1) return super.format(parms.firstElement());
    if (parms.size() < 2) return super.format(input);

    String linkSpec = parms.elementAt(0).toString();    
    parms.setElementAt(lookup.findValue("VALUE", "ID", linkSpec).toString(), 0);

    String formatted=joiner.format(parms);

    indx = (String) lookup.findValue("COLOR", "ID", linkSpec);
    
    if (indx == null) return formatted;

    return new ColoredValue(formatted, ComponentUtils.parseColor(indx));
  }
}
