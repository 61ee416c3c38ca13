/*
 * Parses a filter expression such as "([0] = 'a' && [2] > 5)" into an ordered Vector of parts and
 * can rebuild text from those parts. The parts are parenthesis Characters, " && " or " || "
 * strings, and condition objects. The constructors load the column types for the template and
 * parse only when a condition is given. parseQuery moves one index through the characters:
 * skipSpaces, then parseCondition, then skipSpaces, then parseLogicalOperator, with each step
 * returning where the next starts. parseCondition reads the bracketed column number and picks the
 * value parser from that column's type. buildString joins the parts by their toString output.
 */
package com.melrinia.ui;

import java.util.Vector;

public class DateRangeFilter {
  /**
   * With a null condition nothing is parsed, so parts stays null and buildString and toString
   * return null.
   */
  public DateRangeFilter(String templateId, String sortCondition) throws DocumentQueryException {
    super();

    if(sortCondition != null) {
      this.fieldTypes =
      RecordConverter.getFieldTypes(templateId);
      parseQuery(sortCondition);
    }
  }

  /**
   * Same as the two-argument form, except that a condition names its field by columnNames at the
   * bracketed index instead of "content.<index>".
   */
  public DateRangeFilter(String templateId, String sortCondition, String[] columnNames) throws DocumentQueryException {
    super();

    if(sortCondition != null) {
      this.fieldNames = columnNames;
      this.fieldTypes =
      RecordConverter.getFieldTypes(templateId);
      parseQuery(sortCondition);
    }
  }

  /**
   * Each pass reads one condition and then either a logical operator or the end of input, so "[0]
   * = 1 || [1] = 2" adds condition, " || ", condition.
   */
  private void parseQuery(String query) throws DocumentQueryException {
    int i = 0;

    try {
      // A new Vector is created on every parse, so parts never keep results from an earlier parse.
      this.parts = new Vector();
      char[] chars = query.toCharArray();
      int length = chars.length;

      while(i < length) {
        i = parseCondition(chars, skipSpaces(chars, i, length), length);
        i = skipSpaces(chars, i, length);
        i = parseLogicalOperator(chars, i, length);
      }
    } catch(DocumentQueryException e) {
      // DocumentQueryExceptions pass through unchanged so they keep their own message key and
      // position.
      throw e;
    } catch(Exception ex) {
      // Any other failure becomes the generic wrong-query error, for example an index running past
      // the end of the array, a non-numeric column number, or an unsupported column type.
      throw new DocumentQueryException("query.parse.wrongquery");
    }
  }

  /**
   * Returns the index of the first character that is neither a space nor a parenthesis, or length
   * when none remains. Each parenthesis passed over is added to parts in order, which keeps the
   * grouping in the rebuilt string.
   */
  private int skipSpaces(char[] chars, int idx, int length) {
    for(int i = idx; i < length; i++) {
      switch(chars[i]) {
        case ' ':
          continue;

        case '(':
          parts.addElement(new Character('('));
        break;

        case ')':
          parts.addElement(new Character(')'));
        break;

        default:
          return i;
      }
    }

    return length;
  }

  private int parseLogicalOperator(char[] chars, int logicOperatorIdx, int totalLength) throws DocumentQueryException {
    // After the last condition the index equals the length, and returning it ends the loop in
    // parseQuery.
    if(logicOperatorIdx == totalLength) {
      return totalLength;      // No logic operator
    }
    // Only the doubled forms "&&" and "||" are accepted. In "a & b" the syntax error reports the
    // index of the character after the '&'.
    switch(chars[logicOperatorIdx]) {
      case '&':
        logicOperatorIdx++;

        if(chars[logicOperatorIdx] != '&') {
          throw new DocumentQueryException("query.parse.syntaxerror", new Object[] {
            new String(chars), new Integer(logicOperatorIdx)
          });
        }
        parts.addElement(" && ");
      break;

      case '|':
        logicOperatorIdx++;

        if(chars[logicOperatorIdx] != '|') {
          throw new DocumentQueryException("query.parse.syntaxerror", new Object[] {
            new String(chars), new Integer(logicOperatorIdx)
          });
        }
        parts.addElement(" || ");
      break;

      default:
        throw new DocumentQueryException("query.parse.syntaxerror", new Object[] {
          new String(chars), new Integer(logicOperatorIdx)
        });
    }

    // The index is on the operator's second character, so adding one moves past the whole
    // operator.
    return logicOperatorIdx + 1;
  }

  private int parseCondition(char[] chars, int pos, int totalLength) throws DocumentQueryException {
    int fieldIndex = -1;
    char c = chars[pos];

    // Characters before the '[' are skipped without any checks.
    while(c != '[') {
      c = chars[++pos];
    }
    int i = pos;

    while(c != ']') {
      c = chars[++i];
    }
    // The text strictly between the brackets is the column number, so "[12]" gives 12.
    fieldIndex = Integer.parseInt(new String(chars, pos + 1, i - pos - 1));

    i++;

    for(c = chars[i]; c == ' ';
    c = chars[i]) {
      i++;
    }

    // The longest matching symbol wins. If both "<" and "<=" match at i, "<=" replaces "<" because
    // it is longer. A later candidate of equal length does not replace an earlier one.
    int operatorCode = -1;
    int[] operatorCodes = ConditionOperators.getCodes();
    for(int j = 0; j < operatorCodes.length; j++) {
      int operatorCodeCandidate = operatorCodes[j];
      String operator = ConditionOperators.getSymbol(operatorCodeCandidate);
      int operatorLength = operator.length();

      // The length check keeps the substring from reading past the end of the query.
      if(chars.length >= i + operatorLength
              && operator.equalsIgnoreCase(new String(chars, i, operatorLength))
              && (operatorCode == -1
              || ConditionOperators.getSymbol(operatorCodeCandidate).length()
              > ConditionOperators.getSymbol(operatorCode).length())) {
        operatorCode = operatorCodeCandidate;
      }
    }

    if(operatorCode == -1) {
      throw new DocumentQueryException("query.parse.wrongoper", new Object[] {
        new String(chars), new Integer(i)
      });
    }
    i += ConditionOperators.getSymbol(operatorCode).length();

    for(c = chars[i];
            c == ' '; c = chars[i]) {
      i++;
    }

    int j = i;
    // The same bracketed number indexes both the type vector and the names array.
    ColumnType fieldType = (ColumnType) this.fieldTypes.elementAt(fieldIndex);
    String fieldName;
    if(fieldNames != null) {
      fieldName = fieldNames[fieldIndex];
    } else {
      fieldName = "content." + String.valueOf(fieldIndex);
    }
    // The value parsers add their condition to parts and return the index just after the value.
    if(fieldType == ColumnType.STRING_TYPE) {
      i = parseStringValue(fieldName, operatorCode, chars, j);
    } else if(fieldType == ColumnType.DATE_TYPE || fieldType == ColumnType.TIMESTAMP_TYPE) {
      i = parseDateValue(fieldName, operatorCode, chars, j);
    } else if(fieldType == ColumnType.REAL_TYPE || fieldType == ColumnType.INTEGER_TYPE) {
      i = parseNumericValue(fieldName, operatorCode, chars, j);
    } else {
      throw new RuntimeException("Unsupported field type: " + fieldType);
    }

    return i;
  }

  /**
   * Accepts three value forms: a parenthesized list, a quoted string, or NULL.
   */
  private int parseStringValue(String fieldName, int operatorCode, char[] chars,
          int firstCharIdx) throws DocumentQueryException {

    int cursor = firstCharIdx;

    char c = chars[cursor];

    QueryExpression condition;
    // The text between the parentheses is passed raw to InExpression, and the cursor ends just
    // after the ')'.
    if(c == '(') {
      do {
        cursor++;
      } while(chars[cursor] != ')');

      condition = new InExpression(fieldName, operatorCode, new String(chars, firstCharIdx + 1, cursor - firstCharIdx - 1));
      cursor++;
    } else if(c == '\'') {
      StringBuffer stringvalue = new StringBuffer(80);
      cursor++;

      c = chars[cursor];

      // A backslash is copied together with the character after it, so \' does not end the value.
      // A double quote gets a backslash added, so 'a\'b"c' becomes a\'b\"c.
      while(c != '\'') {
        if(c == '\\') {
          stringvalue.append(c);
          cursor++;
          c = chars[cursor];
        } else if(c == '"') {
          stringvalue.append("\\");
        }
        stringvalue.append(c);
        cursor++;
        c = chars[cursor];
      }

      condition = new StringQueryCondition(fieldName, operatorCode, stringvalue.toString());
      cursor++;
    } else if(c == 'N' || c == 'n') {
      if((chars.length - cursor) < 4) {
        throw new DocumentQueryException("query.parse.syntaxerror", new Object[] {
          new String(chars), new Integer(cursor)
        });
      }
      // At this point cursor still equals firstCharIdx, so these are the four characters at the
      // value start, compared without regard to case.
      String value = new String(chars, firstCharIdx, 4);

      if(!value.toUpperCase().equals("NULL")) {
        throw new DocumentQueryException("query.parse.syntaxerror", new Object[] {
          new String(chars), new Integer(cursor)
        });
      }
      condition = new StringQueryCondition(fieldName, operatorCode, null);
      cursor += 4;
    } else {
      throw new DocumentQueryException("query.parse.syntaxerror", new Object[] {
        new String(chars), new Integer(cursor)
      });
    }

    parts.addElement(condition);

    return cursor;
  }

  /**
   * A date value must be a quoted string or NULL. The quoted text is passed unparsed to
   * DateCondition.
   */
  private int parseDateValue(String fieldName, int operatorCode, char[] chars,
          int firstCharIdx) throws DocumentQueryException {

    int cursor = firstCharIdx;
    char c = chars[firstCharIdx];
    DateCondition dateValue;
    if(c != 'N' && c != 'n') {
      if(c != '\'') {
        throw new DocumentQueryException("query.parse.syntaxerror", new Object[] {
          new String(chars), new Integer(cursor)
        });
      }
      do {
        cursor++;
      } while(chars[cursor] != '\'');

      cursor++;

      // The length leaves out both quotes. If the opening quote is at 5 and the closing quote is
      // at 7, cursor becomes 8 and the value is the single character at 6.
      String sValue = new String(chars, firstCharIdx + 1, cursor - firstCharIdx
              - 2);

      dateValue = new DateCondition(fieldName, operatorCode, sValue);
    } else {
      if((chars.length - cursor) < 4) {
        throw new DocumentQueryException("query.parse.syntaxerror", new Object[] {
          new String(chars), new Integer(cursor)
        });
      }

      String value = new String(chars, firstCharIdx, 4);

      if(!value.toUpperCase().equals("NULL")) {
        throw new DocumentQueryException("query.parse.syntaxerror", new Object[] {
          new String(chars), new Integer(cursor)
        });
      }
      dateValue = new DateCondition(fieldName, operatorCode, null);
      cursor += 4;
    }
    parts.addElement(dateValue);

    return cursor;
  }

  /**
   * A numeric value is NULL or a run of digits, '-' and '.', with no further check of the number's
   * shape, so "1-2." is accepted as text.
   */
  private int parseNumericValue(String fieldName, int operatorCode, char[] chars,
          int firstCharIdx) throws DocumentQueryException {

    int cursor = firstCharIdx;
    char c = chars[cursor];
    int length = chars.length;

    NumericCondition condition;
    if(c == 'N' || c == 'n') {
      if((length - cursor) < 4) {
        throw new DocumentQueryException("query.parse.syntaxerror", new Object[] {
          new String(chars), new Integer(cursor)
        });
      }
      String value = new String(chars, firstCharIdx, 4);

      if(!"NULL".equals(value.toUpperCase())) {
        throw new DocumentQueryException("query.parse.syntaxerror", new Object[] {
          new String(chars), new Integer(cursor)
        });
      }
      condition = new NumericCondition(fieldName, operatorCode, null);
      cursor += 4;
    } else if((c < '0' || c > '9') && c != '-' && c != '.') {
      throw new DocumentQueryException("query.parse.syntaxerror", new Object[] {
        new String(chars), new Integer(cursor)
      });
    } else {
      // The loop stops on the last character so it never reads past the end, and the check below
      // then includes that character. For "[0]=42", the value starts at 4, the loop stops at 5,
      // cursor becomes 6, and the value is "42".
      while(((c >= '0' && c <= '9') || c == '-' || c == '.') && cursor < length - 1) {
        cursor++;
        c = chars[cursor];
      }

      if(((c >= '0' && c <= '9') || c == '-' || c == '.') && cursor == length - 1) {
        cursor++;
      }

      condition = new NumericCondition(fieldName, operatorCode, new String(chars, firstCharIdx,
              cursor - firstCharIdx));
    }

    parts.addElement(condition);

    return cursor;
  }

  /**
   * Conditions appear in the output as their own toString text, between any parentheses and
   * operators.
   */
  public String buildString() {
    if(parts == null) {
      return null;
    }
    StringBuffer buffer = new StringBuffer();
    int numberOfParts = parts.size();

    for(int i = 0; i < numberOfParts; i++) {
      buffer.append(parts.elementAt(i).toString());
    }

    return buffer.toString();
  }

  /**
   * Returns the live Vector held by this filter, or null if nothing was parsed.
   */
  public Vector getParts() {
    return this.parts;
  }

  @Override
  public String toString() {
    return buildString();
  }

  private Vector parts;
  private Vector fieldTypes;
  private String[] fieldNames;
}
