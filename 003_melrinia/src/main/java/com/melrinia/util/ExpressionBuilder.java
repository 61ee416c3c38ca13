/*
 * Turns a filter query such as [2] == 'abc' && ([0] > 5 || [1] == NULL) into a string of operand
 * objects, connectives and parentheses. A constructor parses the field kinds and then the query at
 * once. parseQuery walks the characters through skipSpacesAndParens, parseComparison and
 * parseConnective, each returning the index where the next starts. parseComparison reads a
 * bracketed field index and an operator, then picks the operand parser from the field's
 * ColumnType. Every piece goes into the shared tokens vector in order, and build concatenates
 * their toString results.
 */
package com.melrinia.util;

import com.melrinia.ui.ColumnType;

import java.util.Vector;

public class ExpressionBuilder {
  /**
   * A null query leaves every field unset, so build and toString return null.
   */
  public ExpressionBuilder(String kinds, String query, String prefix) throws FormattedSinkerException {
    if (query != null) {
      namePrefix = prefix;
      fieldKinds = DocumentTypes.parseKinds(kinds);
      parseQuery(query);
    }
  }

  /**
   * fieldNames[index] names each field here, instead of prefix plus index.
   */
  public ExpressionBuilder(String kinds, String query, String prefix, String[] fieldNames) throws FormattedSinkerException {
    if (query != null) {
      namePrefix = prefix;
      names = fieldNames;
      fieldKinds = DocumentTypes.parseKinds(kinds);
      parseQuery(query);
    }
  }

  private void parseQuery(String query) throws FormattedSinkerException {
    try {
      tokens = new Vector();
      char[] cs = query.toCharArray();
      int length = cs.length;
      // Each pass reads blanks and parentheses, one comparison, more blanks and parentheses, then
      // a connective; parseConnective returns length at the end, which stops the loop.
      for (int pos = 0; pos < length; pos = parseConnective(cs, skipSpacesAndParens
                                                            (cs, parseComparison
                                                             (cs, skipSpacesAndParens
                                                              (cs, pos, length),
                                                              length),
                                                             length),
                                                          length)) {
        /* empty */
      }
    } catch (FormattedSinkerException parseError) {
      throw parseError;
    } catch (Exception exception) {
      throw new FormattedSinkerException("query.parse.wrongquery");
    }
  }

  /**
   * Each parenthesis becomes a Character token and blanks are skipped; returns the first other
   * index, or end when only these remain.
   */
  private int skipSpacesAndParens(char[] cs, int i, int end) {
    for (int pos = i; pos < end; pos++) {
      switch (cs[pos]) {
      case ' ' :
        break;
      case '(' :
        tokens.addElement(new Character('('));
        break;
      case ')' :
        tokens.addElement(new Character(')'));
        break;
      default :
        return pos;
      }
    }
    return end;
  }

  /**
   * Only && or || is accepted, added as a space-padded string, and the index after its second
   * character is returned; anything else is a syntax error at that index.
   */
  private int parseConnective(char[] cs, int i, int end) throws FormattedSinkerException {
    if (i == end)
      return end;
    switch (cs[i]) {
    case '&' :
      if (cs[++i] != '&')
        throw new FormattedSinkerException("query.parse.syntaxerror", new Object[] {
          new String(cs), new Integer(i)
        });
      tokens.addElement(" && ");
      break;
    case '|' :
      if (cs[++i] != '|')
        throw new FormattedSinkerException("query.parse.syntaxerror", new Object[] {
          new String(cs), new Integer(i)
        });
      tokens.addElement(" || ");
      break;
    default :
      throw new FormattedSinkerException("query.parse.syntaxerror", new Object[] {
        new String(cs), new Integer(i)
      });
    }
    return i + 1;
  }

  private int parseComparison(char[] cs, int i, int end) throws FormattedSinkerException {
    // Skips ahead to '[' and reads up to ']'; the digits between are the field index, so [12]
    // gives 12.
    char c = cs[i];
    for (;
	 c != '['; c = cs[i]) {
      i++;
    }
    int pos = i;
    for (; c != ']'; c = cs[pos]) {
      pos++;
    }
    int fieldIndex = Integer.parseInt(new String(cs, i + 1, pos
				    - i - 1));
    pos++;
    c = cs[pos];
    for (; c == ' '; c = cs[pos]) {
      pos++;
    }
    int operator;
    // Operator codes: == 0, != 1, > 2, >= 3, < 4, <= 5, in 6, has 7; the letters of in and has
    // match in either case.
    switch (c) {
    case '=' :
      if (cs[++pos] == '=') {
	operator = 0;
	c = cs[++pos];
	break;
      }
      throw new FormattedSinkerException("query.parse.wrongoper", new Object[] {
	new String(cs), new Integer(pos)
      });
    case '!' :
      if (cs[++pos] == '=') {
	operator = 1;
	c = cs[++pos];
	break;
      }
      throw new FormattedSinkerException("query.parse.wrongoper", new Object[] {
	new String(cs), new Integer(pos)
      });
    case '>' :
      if ((c = cs[++pos]) == '=') {
	operator = 3;
	c = cs[++pos];
      } else
	operator = 2;
      break;
    case '<' :
      if ((c = cs[++pos]) == '=') {
	operator = 5;
	c = cs[++pos];
      } else
	operator = 4;
      break;
    case 'i' :
    case 'I' :
      if ((c = cs[++pos]) != 'n' && c != 'N')
	throw new FormattedSinkerException("query.parse.wrongoper", new Object[] {
	  new String(cs), new Integer(pos)
	});
      // The character after in is checked but not consumed, so an opening '(' stays for the
      // operand parser.
      if ((c = cs[++pos]) != ' ' && c != '(' && c != '{')
	throw new FormattedSinkerException("query.parse.wrongoper", new Object[] {
	  new String(cs), new Integer(pos)
	});
      operator = 6;
      break;
    case 'h' :
    case 'H' :
      if ((c = cs[++pos]) != 'a' && c != 'A')
	throw new FormattedSinkerException("query.parse.wrongoper", new Object[] {
	  new String(cs), new Integer(pos)
	});
      if ((c = cs[++pos]) != 's' && c != 'S')
	throw new FormattedSinkerException("query.parse.wrongoper", new Object[] {
	  new String(cs), new Integer(pos)
	});
      if ((c = cs[++pos]) != ' ' && c != '"' && c != '{')
	throw new FormattedSinkerException("query.parse.wrongoper", new Object[] {
	  new String(cs), new Integer(pos)
	});
      operator = 7;
      break;
    default :
      throw new FormattedSinkerException("query.parse.wrongoper", new Object[] {
	new String(cs), new Integer(pos)
      });
    }
    // Blanks after the operator are skipped; i then points at the operand's first character.
    for (; c == ' '; c = cs[pos])
      pos++;
    i = pos;
    ColumnType fieldType = ((ColumnType)fieldKinds.elementAt(fieldIndex));
    String fieldName;
    // Without names, a field is named prefix, a dot and its index: prefix t and index 2 give t.2.
    if (names != null)
      fieldName = names[fieldIndex];
    else
      fieldName = namePrefix + "." + String.valueOf(fieldIndex);
    if (fieldType == ColumnType.STRING_TYPE)
      i = parseTextOperand(fieldName, operator, cs, i);
    else if (fieldType == ColumnType.DATE_TYPE)
      i = parseQuotedValue(fieldName, operator, cs, i);
    else if (fieldType == ColumnType.REAL_TYPE || fieldType == ColumnType.INTEGER_TYPE)
      i = parseNumberValue(fieldName, operator, cs, i);
    else
      throw new RuntimeException("Unsupported field type: " + fieldType);
    return i;
  }

  /**
   * Reads a string operand, either a parenthesised list kept as raw text, a single-quoted string
   * or NULL, and returns the index after it.
   */
  private int parseTextOperand(String string, int i, char[] cs, int start) throws FormattedSinkerException {
    int pos = start;
    char c = cs[pos];
    Object object = null;
    if (c == '(') {
      for (; cs[++pos] != ')';
        /* empty */
      )
        /* empty */
      ;
      object = (new ListOperand
                  (string, i, new String(cs, start + 1, pos - start - 1)));
      pos++;
    } else if (c == '\'') {
      StringBuffer stringbuffer = new StringBuffer(80);
      // A backslash is kept together with the next character, so \' stays in the text and does not
      // end it; 'a\'b' yields a\'b.
      for (c = cs[++pos]; c != '\''; c = cs[pos]) {
        if (c == '\\') {
          stringbuffer.append(c);
          c = cs[++pos];
        }
        stringbuffer.append(c);
        pos++;
      }
      object = new TextOperand(string, i, stringbuffer.toString());
      pos++;
    } else if (c == 'N' || c == 'n') {
      expectNull(cs, start, pos);
      object = new TextOperand(string, i, null);
      // Moves past the four letters of NULL.
      pos += 4;
    } else
      throw new FormattedSinkerException("query.parse.syntaxerror", new Object[] {
        new String(cs), new Integer(pos)
      });
    tokens.addElement(object);
    return pos;
  }

  /**
   * Reads a date operand: NULL or a single-quoted value, with no escape handling.
   */
  private int parseQuotedValue(String string, int i, char[] cs, int start) throws FormattedSinkerException {
    int pos = start;
    char c = cs[pos];
    Object object = null;
    if (c == 'N' || c == 'n') {
      expectNull(cs, start, pos);
      object = new ValueOperand(string, i, null);
      pos += 4;
    } else if (c == '\'') {
      for (; cs[++pos] != '\'';
        /* empty */
      )
        /* empty */
      ;
      pos++;
      // After pos++ the count pos - start - 2 drops both quotes: for 'x' at start 0 the closing
      // quote is at 2, pos becomes 3, and the value is x.
      object = new ValueOperand(string, i, new String(cs, start + 1, pos - start - 2));
    } else
      throw new FormattedSinkerException("query.parse.syntaxerror", new Object[] {
        new String(cs), new Integer(pos)
      });
    tokens.addElement(object);
    return pos;
  }

  /**
   * Reads a numeric operand: NULL, a parenthesised list handed raw to InOperator, or a run of
   * digits, minus signs and dots.
   */
  private int parseNumberValue(String string, int i, char[] cs, int start) throws FormattedSinkerException {
    int pos = start;
    char c = cs[pos];
    int length = cs.length;
    Object object = null;
    if ((c < '0' || c > '9') && c != '-' && c != '.') {
      if (c == 'N' || c == 'n') {
        expectNull(cs, start, pos);
        object = new NumberCondition(string, i, null);
        pos += 4;
      } else if (c == '(') {
        for (; cs[++pos] != ')';
          /* empty */
        )
          /* empty */
        ;
        object = new InOperator(string, i, new String(cs, start + 1, pos - start - 1));
        pos++;
      } else
        throw new FormattedSinkerException("query.parse.syntaxerror", new Object[] {
          new String(cs), new Integer(pos)
        });
    } else {
      // The loop stops at the last array index so it never reads past the end; the check below
      // then counts a numeric final character. With 12 at indices 6 and 7 of 8, the loop leaves
      // pos at 7, the check moves it to 8, and the value is 12.
      for (; ((c >= '0' && c <= '9') || c == '-' || c == '.') && pos < length - 1; c = cs[pos]) 
        pos++;
      if (((c >= '0' && c <= '9') || c == '-' || c == '.') && pos == length - 1)
        pos++;
      object = new NumberCondition(string, i, new String(cs, start, pos - start));
    }
    tokens.addElement(object);
    return pos;
  }

  private void expectNull(char[] cs, int i, int pos) throws FormattedSinkerException {
    // Requires four characters left from pos and that the four from i spell NULL in any case;
    // every caller passes the same index for both.
    if (cs.length - pos < 4)
      throw new FormattedSinkerException("query.parse.syntaxerror", new Object[] {
        new String(cs), new Integer(pos)
      });
    if (!new String(cs, i, 4).toUpperCase().equals("NULL"))
      throw new FormattedSinkerException("query.parse.syntaxerror", new Object[] {
        new String(cs), new Integer(pos)
      });
  }

  public String build() {
    if (tokens == null)
      return null;
    StringBuffer stringbuffer = new StringBuffer();
    for (int i = 0; i < tokens.size(); i++)
      stringbuffer.append((tokens.elementAt(i)).toString());
    return stringbuffer.toString();
  }

  @Override
  public String toString() {
    return build();
  }

  /**
   * Tokens in query order: Character parentheses, connective strings and operand objects; null
   * when no query was parsed.
   */
  private Vector tokens;
  /**
   * ColumnType for each field index, as returned by DocumentTypes.parseKinds.
   */
  private Vector fieldKinds;
  private String namePrefix;
  private String[] names;
}
