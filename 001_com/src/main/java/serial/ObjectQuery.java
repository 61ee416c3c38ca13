/*
 * Parses a filter expression over one registered type into a flat token Vector of brackets, '&'
 * and '|' characters and condition nodes, then builds a FilterTree from it that matching and field
 * collection run against. A value written as {n} becomes a placeholder, and prepare or bind
 * supplies its token later by that number. A null expression, like close, leaves conditions null;
 * the query then counts as closed, accepts every context and prints as "*". Any parse failure
 * inside a constructor is wrapped in CountersException.
 */
package serial;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class ObjectQuery  {
	/**
	 * Tokens in text order; null means no expression was given or the query was closed.
	 */
	private Vector conditions;
	TypeDescriptor classMeta;
	/**
	 * Built once from conditions at the end of parseQuery and never rebuilt.
	 */
	private FilterTree constraints;
	/**
	 * Values in single quotes are parsed with this day.month.year pattern.
	 */
	private boolean ignoreCase = false;	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Maps an Integer placeholder number to its condition node; only {n} values create entries.
	 */
	private Hashtable conditionsByIndex;
  /**
   * Resolves the type by name; a null op returns before parsing, so the query behaves as closed.
   */
  public ObjectQuery(String className, String op) throws CountersException {
    try {
      classMeta = TypeRegistry.forName(className);
      if (op == null) {
        return;
      }
			parseQuery(op);
    } catch (Exception x) {
      throw new CountersException("ObjectQuery error", x);
    }
  }
  public ObjectQuery(Class entityBundle, String op) throws CountersException {
    try {
      classMeta = TypeRegistry.forClass(entityBundle);
      if (op == null) {
        return;
      }
			parseQuery(op);
    } catch (Exception x) {
      throw new CountersException("ObjectQuery error", x);
    }
  }
  public ObjectQuery(Class entityBundle, String op, boolean ignoreCase) throws CountersException {
    try {
			// Set before parsing because parseValue reads it when it builds HAS conditions.
			this.ignoreCase = ignoreCase;
      classMeta = TypeRegistry.forClass(entityBundle);
      if (op == null) {
        return;
      }
			parseQuery(op);
    } catch (Exception x) {
      throw new CountersException("ObjectQuery error", x);
    }
  }
  /**
   * Binds placeholder {0} right after parsing; prepare throws if the expression has no {0}.
   */
  public ObjectQuery(Class entityBundle, String op, Object token0) throws CountersException {
    this(entityBundle, op);
    prepare(0, token0);
  }
  public ObjectQuery(Class entityBundle, String op, Object token0, Object token1) throws CountersException {
    this(entityBundle, op);
    prepare(0, token0);
		prepare(1, token1);
  }
  public ObjectQuery(Class entityBundle, String op, Object token0, Object token1, Object token2) throws CountersException {
    this(entityBundle, op);
    prepare(0, token0);
		prepare(1, token1);
		prepare(2, token2);
  }
	final String getClassName() {
		return this.classMeta.type.getName();
	}
  /**
   * Same as prepare but returns this, so several bindings can be chained.
   */
  public final ObjectQuery bind(int index, Object token) throws CountersException {
    prepare(index, token);
    return this;
  }
  /**
   * Fails on closed or expression-less queries and on numbers the expression never declared;
   * otherwise hands the token to that node's addToken.
   */
  public final void prepare(int index, Object token) throws CountersException {
    if (this.conditions == null) {
      throw new CountersException("Object query is closed or null");
    }
		FilterNode node = (FilterNode) conditionsByIndex.get(new Integer(index));
		if (node == null) {
			throw new CountersException("Index not found");
		}
		node.addToken(token);
  }
  public final void checkForPrepare() throws CountersException {
    // Closed queries skip the check; otherwise the tree root does it.
    if (isClosed()) return;
		constraints.root.validate();
  }
  public final void close() {
		// After this, isSuitable accepts everything, getQueryFields returns null and prepare
		// throws.
		conditions = null;
		conditionsByIndex = null;
  }
  /**
   * Each pass reads leading brackets and spaces, one condition, trailing brackets and spaces, then
   * a two-character connective. For example, "(a == 1) && b > 2" yields '(', node a, ')', '&',
   * node b. Conditions do not skip leading spaces themselves, so parseBrackets must run first.
   */
  private void parseQuery(String queryString) throws Exception {
    conditionsByIndex = new Hashtable();
		conditions = new Vector();
    int pos = 0;
    char[] expr = queryString.toCharArray();
    int exprLength = expr.length;
    while (pos < exprLength) {
      // opening brackets before a condition
			pos = parseBrackets(expr, pos, exprLength);
      // parse condition
      pos = parseCondition(expr, pos);
			// parse closing brackets
			pos = parseBrackets(expr, pos, exprLength);
      // condition separator: && or ||
      if (pos == exprLength) {
				break;
			}
      // Only "&&" or "||" may follow a condition; any other character is a syntax error.
      switch (expr[pos]) {
				case '&': {
					pos++;
					if (expr[pos] != '&') {
						throw new CountersException("Syntax error: '"+ new String(expr) +"', in ["+ pos +"]");
					}
					conditions.addElement(new Character(AND));
          break;
				}
				case '|': {
					pos++;
					if (expr[pos] != '|') {
						throw new CountersException("Syntax error: '"+ new String(expr) +"', in ["+ pos +"]");
					}
					conditions.addElement(new Character(OR));
          break;
				}
        default: throw new CountersException("Syntax error: '"+ new String(expr) +"', in ["+ pos +"]");
      }
      // Steps past the second connective character, so the next pass starts on what follows it.
      pos++;
    }
		constraints = new FilterTree(conditions);
  }
	/**
	 * Consumes spaces and parentheses, recording each parenthesis as a token, and returns the
	 * index of the first other character, or the length at the end; balance is not checked here.
	 */
	private int parseBrackets(char[] expr, int pos, int exprLength) {
		char ch;
		while (pos < exprLength) {
			switch (ch = expr[pos]) {
				case ' ': {
					break;
				}
				case '(': {
					conditions.addElement(new Character(BRACKET_L));
					break;
				}
				case ')': {
					conditions.addElement(new Character(BRACKET_R));
					break;
				}
				default: {
					return pos;
				}
			}
			pos++;
		}
		return pos;
	}
  private int parseConnective(char[] expr, int pos, int exprLength) throws CountersException {
    if (pos == exprLength) {
			return pos;
		}
    switch (expr[pos]) {
			case '&': {
				pos++;
				if (expr[pos] != '&') {
					throw new CountersException("Syntax error: '"+ new String(expr) +"', in ["+ pos +"]");
				}
				conditions.addElement(new Character(AND));
        break;
			}
			case '|': {
				pos++;
				if (expr[pos] != '|') {
					throw new CountersException("Syntax error: '"+ new String(expr) +"', in ["+ pos +"]");
				}
				conditions.addElement(new Character(OR));
        break;
			}
      default: throw new CountersException("Syntax error: '"+ new String(expr) +"', in ["+ pos +"]");
    }
		return pos + 1;
  }
  /**
   * Parses one condition: field name, comparator and value.
   * @param expr query characters
   * @param pos start of the field name
   * @return position after the value
   * @throws Exception on syntax errors
   */
  private int parseCondition(char[] expr, int pos) throws Exception {
    // Field names take letters, digits, '.', '_' and '$', and end at the first other character.
    int pos2 = pos;
    char ch = expr[pos2];
    while ((ch >= 'a' && ch <= 'z') ||
           (ch >= 'A' && ch <= 'Z') ||
           (ch >= '0' && ch <= '9') || ch == '.' || ch == '_' || ch == '$')
    {
      pos2++;
      ch = expr[pos2];
    }
    String left = new String(expr, pos, pos2 - pos);
		FieldPath column = FieldPath.parse(left);
    // skip space
    while (ch == ' ') {
      pos2++;
      ch = expr[pos2];
    }
		Comparison comparator = null;
    // get comparator, the longest matching symbol wins
		for (Comparison cmp : Comparison.values()) {
			String opString = cmp.symbol;
			int opLength = opString.length();
			// The length guard keeps long symbols from being read past the end of the expression.
			if ((expr.length >= pos2 + opLength) &&
					opString.equalsIgnoreCase(new String(expr, pos2, opLength))) {
				if (comparator == null || cmp.symbol.length() > comparator.symbol.length()) {
					comparator = cmp;
				}
			}
		}
		if (comparator == null) {
      throw new CountersException("Syntax Error: op '"+ new String(expr) +"', in ["+ pos2 +"]");
    }
    // skip comparator
    pos2 = pos2 + comparator.symbol.length();
    ch = expr[pos2];
    // skip space
    while (ch == ' ') {
      pos2++;
      ch = expr[pos2];
    }
    return this.parseValue(column, comparator, expr, pos2);
  }
	/**
	 * The first character picks the literal kind: t/f for boolean, n for null, {n} for a
	 * placeholder, ( for a quoted list, ' for a date, " for a string, and a digit, '-' or '.' for
	 * a number. The comparator then picks the node class. Returns the index just after the value.
	 */
	private int parseValue(FieldPath column, Comparison comparator, char[] expr, int pos3) throws Exception {
		int pos4 = 0;
		FilterNode condition1 = null;
		int len;
		char ch = expr[pos3];
		Object value = null;
		int mark = -1;
    pos4 = pos3; // pos3 filter value start position
    if (ch == 't' || ch == 'T') {
      String str = new String(expr, pos3, 4);
      if (!str.toUpperCase().equals("TRUE")) {
        throw new CountersException("Syntax Error: right '"+ new String(expr) +"', in ["+ pos4 +"]");
      }
      value = new Boolean(true);
      pos4 += 4;
    }
    else if (ch == 'f' || ch == 'F') {
      String str = new String(expr, pos3, 5);
      if (!str.toUpperCase().equals("FALSE")) {
        throw new CountersException("Syntax Error: right '"+ new String(expr) +"', in ["+ pos4 +"]");
      }
      value = new Boolean(false);
      pos4 += 5;
    }
    else if (ch == 'n' || ch == 'N') {
      len = expr.length;
      if (len - pos4 < 4) {
        throw new CountersException("Syntax Error: right '" + new String(expr) + "', in [" + pos4 + "]");
      }
      String str = new String(expr, pos3, 4);
      if (!str.toUpperCase().equals("NULL")) {
        throw new CountersException("Syntax Error: right '" + new String(expr) + "', in [" + pos4 + "]");
      }
      // NULL produces a null token, which is still added to the node below.
      value = null;
      pos4 += 4;
    }
		else if (ch == '{') {
			// {n} marks a parameter bound later by index
			do {
				// Scans to the closing brace. "{}" is rejected, and "{12}" gives mark 12 with pos4
				// one past '}'; non-numeric contents make parseInt throw, and the constructor
				// wraps that.
				ch = expr[++pos4];
			}
			while (ch != '}');
			if ((pos4 - pos3) == 1) {
				throw new CountersException("Syntax Error: right '" + new String(expr) + "', in ["+ pos4 +"]");
			}
			mark = Integer.parseInt(new String(expr, pos3+1, pos4 - pos3-1));
			pos4++;
		}
    else if (ch == '(') {
    	do {
  			ch = expr[++pos4];
    	}
			while (ch != ')');
			// Only the text between the parentheses is passed on; the list ends at the first ')'
			// even if it falls inside a quoted element.
			value = parseInList(new String(expr, pos3+1, pos4 - pos3-1));
			pos4++;
    }
    else if (ch == '\'') {
    	do {
  			ch = expr[++pos4];
    	}
			while (ch != '\'');
			// A ParseException for a badly formed date reaches the constructor and is wrapped
			// there.
			value = dateFormat.parse(new String(expr, pos3+1, pos4 - pos3-1));
			pos4++;
    }
    else if (ch == '"') {
    	// A backslash makes the next character literal, so "a\"b" gives the value a"b.
    	StringBuffer sb = new StringBuffer();
    	pos4++;
    	ch = expr[pos4];
    	while (ch != '"') {
    		if (ch == '\\') {
    			pos4++;
    			ch = expr[pos4];
    		}
    		sb.append(ch);
    		pos4++;
    		ch = expr[pos4];
    	}
			value = sb.toString();
			pos4++;
    }
    else if ((ch >= '0' && ch <= '9') || ch == '-' || ch == '.') {
    	len = expr.length;
    	// The scan stops at the first non-numeric character or on the last array index. The check
    	// below then takes in a number that runs to the end: for "n==42", pos3 is 3 and the loop
    	// stops at index 4 on '2', so pos4 becomes 5 and the text is "42".
    	while (((ch >= '0' && ch <= '9') || ch == '-' || ch == '.') && pos4 < len-1) {
    		pos4++;
    		ch = expr[pos4];
    	}
			if (((ch >= '0' && ch <= '9') || ch == '-' || ch == '.') && pos4 == len-1) {
    		pos4++;
			}
    	String str = new String(expr, pos3, pos4 - pos3);
    	// Text with a decimal point becomes a BigDecimal, such as "3.5"; otherwise it becomes a
    	// Long, such as "-12". Text like "-" or "1-2" makes either constructor throw
    	// NumberFormatException.
    	if (str.indexOf('.') != -1) {
    		value = new BigDecimal(str);
    	}
    	else {
    		value = new Long(str);
    	}
    }
    else {
      throw new CountersException("Syntax Error:  right '"+ new String(expr) +"', in ["+ pos4 +"]");
    }
    switch (comparator) {
    	case EQUALS:
      case NOT_EQUALS: {
      	condition1 = new EqualsCondition(column, comparator);
      	break;
    	}
      case LESS:
      case LESS_OR_EQUALS:
      case GREATER:
      case GREATER_OR_EQUALS: {
        condition1 = new ComparisonCondition(column, comparator);
        break;
      }
      case PATTERN: {
      	condition1 = new PatternCondition(column, comparator);
      	break;
      }
      case ENDS_WITH: {
      	condition1 = new EndsWithCondition(column, comparator);
      	break;
      }
      case STARTS_WITH: {
      	condition1 = new StartsWithCondition(column, comparator);
      	break;
      }
      case NOT_IN: {
      	condition1 = new NotInCondition(column, comparator);
      	break;
      }
      case MATCH: {
      	condition1 = new MatchCondition(column, comparator);
      	// MATCH accepts only a {n} placeholder, never a literal.
      	if (mark == -1) {
      		throw new CountersException("Syntax Error:  match parameter format error");
      	}
      	break;
      }
			// With ignoreCase set, HAS is stored as a case-insensitive contains node with
			// HAS_IGNORE_CASE as its operator.
			case HAS: {
				if (ignoreCase) {
					condition1 = new ContainsIgnoreCaseCondition(column, Comparison.HAS_IGNORE_CASE);
				}
				else {
					condition1 = new ContainsCondition(column, comparator);
				}
				break;
			}
			case HAS_IGNORE_CASE: {
				condition1 = new ContainsIgnoreCaseCondition(column, comparator);
				break;
			}
			case IN: {
      	condition1 = new InCondition(column, comparator);
      	break;
    	}
			case EQUALS_IGNORE_CASE: {
				condition1 = new EqualsIgnoreCaseCondition(column, comparator);
				break;
			}
      default: {
        // A comparator with no case here ends parsing; the constructor's catch wraps this
        // exception as well.
        throw new RuntimeException("Illegal condition: "+ comparator);
      }
    }
    // Literal values are attached now, while placeholders wait for prepare. If a number is used
    // twice, the later node replaces the earlier one in the map.
    if (mark == -1) {
    	condition1.addToken(value);
    }
    else {
    	conditionsByIndex.put(new Integer(mark), condition1);
    }
    // Every node, bound or not, joins the token sequence for the tree.
    this.conditions.addElement(condition1);
    return pos4;
	}
  /**
   * Splits on commas and trims each element. An element must be NULL in any case or a
   * double-quoted string with at least one character, and its quotes are stripped, so ("a", null)
   * gives {"a", null}. Commas inside quotes still split elements.
   */
  private static Object parseInList(String s) throws CountersException {
    int len = s.length();
    if (len < 3) {
      throw new CountersException("List ("+ s +") parse error");
    }
    StringTokenizer st = new StringTokenizer(s, ",");
    String[] toks = new String[st.countTokens()];
    for (int i = 0; i < toks.length; i++) {
      String elem = st.nextToken().trim();
      if (elem.equalsIgnoreCase("NULL")) {
        toks[i] = null;
      }
      else {
        len = elem.length();
        if (len <= 2) {
          throw new CountersException("IN ("+ s +") parse error");
        }
        char chFirst = elem.charAt(0);
        char chLast = elem.charAt(len-1);
        if ((chFirst != '"') || (chLast != '"')) {
          throw new CountersException("IN ("+ s +") parse error");
        }
        toks[i] = elem.substring(1, len-1);
      }
    }
    return toks;
  }
	final boolean isClosed() {
		if (conditions == null) {
			return true;
		}
		return false;
	}
  /**
   * A closed or expression-less query accepts every context.
   */
  public final boolean isSuitable(FieldNode context) throws CountersException {
    if (conditions == null) {
			return true;
		}
		return constraints.root.matches2(context);
  }
  /**
   * Collects the fields the conditions refer to into a new FieldNode; returns null when closed.
   */
  public final FieldNode getQueryFields() {
  	if (conditions == null) {
  		return null;
  	}
		FieldNode context = new FieldNode();
		constraints.root.fillContext(context);
		return context;
	}
	
	/**
	 * Returns a value only when the whole query is one EQUALS condition on this field. Brackets or
	 * connectives add tokens, so "(a == 1)" with three tokens returns null.
	 */
	final Object getEqualsValue(FieldPath field) {
		if (conditions == null) {
			return null;
		}
		if (conditions.size() != 1) {
			return null;
		}
		Object str = conditions.elementAt(0);
		if (!(str instanceof EqualsCondition)) {
			return null;
		}
		EqualsCondition ce = (EqualsCondition)str;
		if (!field.equals(ce.column)) {
			return null;
		}
		if (ce.operator != Comparison.EQUALS) {
			return null;
		}
		return ((EqualsCondition) str).value;
	}
	private String describeSingleCondition() {
		if (conditions == null) {
			return null;
		}
		if (conditions.size() != 1) {
			return null;
		}
		Object str = conditions.elementAt(0);
		return str.toString();
	}
	
	@Override
	public final String toString() {
		if (conditions == null) {
			return "*";
		}
		return constraints.toString();
	}
	/**
	 * Character tokens stored in conditions and read by FilterTree.
	 */
	private static final char AND = '&';
	private static final char OR = '|';
	private static final char BRACKET_L = '(';
	private static final char BRACKET_R = ')';
}
