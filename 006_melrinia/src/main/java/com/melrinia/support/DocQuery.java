/*
 * Compiles a text filter into a flat token sequence and evaluates objects against it. parseQuery
 * turns the text into Character tokens '(' ')' '&' '|' and one OperationBase per condition, then
 * gives the sequence to FilterExpression, which does the matching and plan building. A {n} operand
 * leaves its operation without a value and records it under n, so bindParameter can supply the
 * value later. When the query is null, or after close(), tokens is null: matches then accepts
 * everything, toString gives "*", and binding throws. Each constructor wraps any parse failure,
 * including date and number errors, in ProcessingException.
 */
package com.melrinia.support;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Запрос-фильтр над объектами разбора.
 * Условия вида &lt;поле&gt; &lt;операция&gt; &lt;значение&gt; объединяются
 * операциями && и || и могут группироваться скобками.
 */
public class DocQuery {
   /**
    * Descriptor resolved by the constructors; in this class it is only read by getQueryString.
    */
   private RecordDescriptor source;
   /**
    * Maps an Integer placeholder index n to the operation built for {n}. It is null before parsing
    * and after close.
    */
   private Hashtable parameters;
   /**
    * Tokens in source order: Character '(' ')' '&' '|' and OperationBase instances. A null value
    * marks the query as closed or empty, and every public method checks it first.
    */
   private Vector tokens;
   /**
    * Built once at the end of parseQuery. close() does not clear it, so the tokens check is what
    * guards its use.
    */
   private FilterExpression expression;

   /**
    * Chooses LegacyHasOperation over HasOperation for "has". Only the three-argument constructor
    * sets it.
    */
   private boolean legacyMode = false;

   /**
    * Pattern day.month.year, used only for single-quoted operands.
    */
   private SimpleDateFormat dateFormat = new SimpleDateFormat( "dd.MM.yyyy" );

    /**
     * Конструктор по классу объекта разбираемого объектом разбора и текстовому запросу.
     * Разбор запроса осуществляется в данном конструкторе.
     *
     * @param classname    java-класс объекта разбора.
     * @param defaultQuery запрос (null - получить все).
     * @throws ProcessingException предкомиляция запроса не удалась
     */
   public DocQuery( String classname, String defaultQuery )
         throws ProcessingException {
      try {
         source = RecordDescriptors.forName(classname);
         // With a null query nothing is parsed, so the query matches every object.
         if( defaultQuery == null ) {
            return;
         }
         parseQuery(defaultQuery);
      }
      catch( Exception e ) {
         throw new ProcessingException( "ObjectQuery error", e );
      }
   }

    /**
     * Конструктор по классу объекта разбираемого объектом разбора и текстовому запросу.
     * Разбор запроса осуществляется в данном конструкторе.
     *
     * @param recordClass  java-класс объекта разбора.
     * @param defaultQuery запрос (null - получить все).
     * @throws ProcessingException предкомиляция запроса не удалась
     * @see #withParameter(int, Object)
     */
   public DocQuery( Class recordClass, String defaultQuery )
         throws ProcessingException {
      try {
         source = RecordDescriptors.forClass(recordClass);
         if( defaultQuery == null ) {
            return;
         }
         parseQuery(defaultQuery);
      }
      catch( Exception e ) {
         throw new ProcessingException( "ObjectQuery error", e );
      }
   }

   /**
    * Конструктор с выбором реализации операции has.
    *
    * @param recordClass  java-класс объекта разбора.
    * @param defaultQuery запрос (null - получить все).
    * @param legacyMode   использовать прежнюю реализацию операции has.
    * @throws ProcessingException предкомиляция запроса не удалась
    */
   public DocQuery( Class recordClass, String defaultQuery, boolean legacyMode ) throws ProcessingException {
      try {
         // Must be assigned before parseQuery, because readOperand reads it when it builds a "has"
         // operation.
         this.legacyMode = legacyMode;
         source = RecordDescriptors.forClass(recordClass);
         if( defaultQuery == null ) {
            return;
         }
         parseQuery(defaultQuery);
      }
      catch( Exception e ) {
         throw new ProcessingException( "ObjectQuery error", e );
      }
   }

    /**
     * Конструктор с заменой параметров.
     *
     * @param recordClass  java-класс объекта разбора.
     * @param defaultQuery запрос (null - получить все).
     * @param parameters   заменяемые параметры.
     * @throws ProcessingException предкомиляция запроса не удалась
     */
   public DocQuery( Class recordClass, String defaultQuery, Object... parameters ) throws ProcessingException {
      // Parses with legacyMode false, then binds values by position: parameters[0] to {0},
      // parameters[1] to {1}, and so on. Each index needs a placeholder in the query, or "Index
      // not found" is thrown; a null query makes any passed value throw "closed".
      this( recordClass, defaultQuery );
      for( int i = 0; i < parameters.length; i++ ) {
         bindParameter( i, parameters[i] );
      }
   }

   /**
    * Returns the descriptor's name, not the query text.
    */
   String getQueryString() {
      return source.getName();
   }

   /**
    * Замена параметра вида {n}.
    *
    * @param index позиция параметра.
    * @param value новое значение.
    * @return текущий объект.
    * @throws ProcessingException запрос закрыт или параметр не найден
    */
   public DocQuery withParameter( int index, Object value )
         throws ProcessingException {
      // Returns this so that calls can be chained, e.g. q.withParameter(0, a).withParameter(1, b).
      bindParameter( index, value );
      return this;
   }

    /**
     * Замена параметра вида {n}.
     *
     * @param index позиция параметра.
     * @param value новое значение.
     * @throws ProcessingException запрос закрыт или параметр не найден
     */
   public void bindParameter( int index, Object value )
         throws ProcessingException {
      if( tokens == null ) {
         throw new ProcessingException( "Object query is closed or null" );
      }
      // If the same {n} appears twice, the later put replaces the earlier one, so only the last
      // operation with that index receives the value.
      OperationBase parameter = (OperationBase) parameters.get( new Integer( index ) );
      if( parameter == null ) {
         throw new ProcessingException( "Index not found" );
      }
      parameter.setValue( this, value );
   }

   /**
    * Подготовка выражения запроса к выполнению.
    */
   public void optimize() {
      // Skipped when tokens is null, which is also the case where expression was never built.
      if( !isClosed() ) {
         expression.prepare();
      }
   }

    /**
     * Закрытие запроса от дальнейшей работы.
     */
   public void close() {
      // Later binds throw, matches returns true and getFilterExpression returns null.
      tokens = null;
      parameters = null;
   }

   private void parseQuery( String expr )
         throws ProcessingException, ParseException {
      parameters = new Hashtable();
      tokens = new Vector();

      int i = 0;
      char[] chars = expr.toCharArray();
      int length = chars.length;

      // Each pass reads leading parens and spaces, one comparison, trailing parens and spaces,
      // then "&&" or "||" unless the end is reached. For "(a == 1 || b == 2) && c != 3" the tokens
      // are '(', a==1, '|', b==2, ')', '&', c!=3.
      while( i < length ) {
         i = readParentheses( chars, i, length );

         i = readComparison( chars, i, length );

         i = readParentheses( chars, i, length );

         i = readLogicalOperator( chars, i, length );
      }

      expression = new FilterExpression( tokens );
   }

   /**
    * Adds each '(' or ')' as a token and skips spaces. Returns the index of the first other
    * character, or length at the end.
    */
   private int readParentheses( char[] s, int in, int length ) {
      int i = in;
      for( ;; ) {
         if( i >= length ) {
            return length;
         }
         switch( s[i] ) {
            case ')':
               tokens.addElement( new Character( ')' ) );
               break;
            case '(':
               tokens.addElement( new Character( '(' ) );
               break;
            case ' ':
               break;
            default:
               return i;
         }
         i++;
      }
   }

   private int readLogicalOperator( char[] s, int in, int length )
         throws ProcessingException {
      int i = in;

      // At the end of input no operator is needed; otherwise only a doubled '&' or '|' is
      // accepted, and a single one throws.
      if( i == length ) {
         return length;
      }
      else {
         switch( s[i] ) {
            case '&':
               i++;
               if( s[i] != '&' ) {
                  throw new ProcessingException( "Syntax error: '" + new String( s ) + "', in [" + i + "]" );
               }
               tokens.addElement( new Character( '&' ) );
               break;
            case '|':
               i++;
               if( s[i] != '|' ) {
                  throw new ProcessingException( "Syntax error: '" + new String( s ) + "', in [" + i + "]" );
               }
               tokens.addElement( new Character( '|' ) );
               break;
            default:
               throw new ProcessingException( "Syntax error: '" + new String( s ) + "', in [" + i + "]" );
         }
      }
      // Points just past the second character, e.g. the space after "&&", which the next
      // readParentheses skips.
      return i + 1;
   }

   private int readComparison( char[] s, int in, int length )
         throws ProcessingException, ParseException {
      int i = in;
      char c = s[i];

      // The field name runs over letters, digits, '.', '_' and '$', so "doc.id==5" yields the
      // field "doc.id".
      while( ( c >= 'a' && c <= 'z' )
            || ( c >= 'A' && c <= 'Z' )
            || ( c >= '0' && c <= '9' )
            || c == '.'
            || c == '_'
            || c == '$' ) {
         c = s[++i];
      }

      QueryField field = QueryField.parse( new String( s, in, i - in ) );

      while( c == ' ' ) {
         c = s[++i];
      }

      int operator;

      // Operator codes follow the table in readOperand. Keyword operators are matched
      // case-insensitively, character by character.
      switch( c ) {
         case '=':
            i++;
            if( s[i] != '=' ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }
            operator = 0;

            c = s[++i];
            break;

         case '!':
            i++;
            if( s[i] != '=' ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }
            operator = 1;

            c = s[++i];
            break;

         // A '>' with no '=' after it is code 2, and c stays on the character after '>'.
         case '>':
            i++;
            c = s[i];
            if( c == '=' ) {
               operator = 3;
               c = s[++i];
            }
            else {
               operator = 2;
            }
            break;

         case '<':
            i++;
            c = s[i];
            if( c == '=' ) {
               operator = 5;
               c = s[++i];
            }
            else {
               operator = 4;
            }
            break;

         // "not in" allows any number of spaces between the two words, including none. After "in"
         // it needs a space, '"' or '{', so "not in(" is rejected while "in(" is accepted.
         case 'n':
         case 'N':
            i++;
            c = s[i];
            if( c != 'o' && c != 'O' ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }
            i++;
            c = s[i];
            if( c != 't' && c != 'T' ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }
            i++;
            c = s[i];
            while( c == ' ' ) {
               c = s[++i];
            }
            if( c != 'i' && c != 'I' ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }
            i++;
            c = s[i];
            if( c != 'n' && c != 'N' ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }
            i++;
            c = s[i];
            if( c != ' ' && c != '\"' && c != '{' ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }

            operator = 9;
            break;

         case 'i':
         case 'I':
            i++;
            c = s[i];
            if( c != 'n' && c != 'N' ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }
            i++;
            c = s[i];

            // A '(' directly after "in" is allowed, so "in(1,2)" parses.
            if( c != ' ' && c != '(' && c != '{' ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }

            operator = 6;
            break;

         case 'h':
         case 'H':
            i++;
            c = s[i];
            if( c != 'a' && c != 'A' ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }
            i++;
            c = s[i];
            if( c != 's' && c != 'S' ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }
            i++;
            c = s[i];
            if( c != ' ' && c != '\"' && c != '{' ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }

            operator = 7;
            break;

         case 'm':
         case 'M':
            // Checks that five characters remain before the substring below reads them.
            if( i + 5 > s.length ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }
            String kw = new String( s, i, 5 );
            if( !kw.toUpperCase().equals( "MATCH" ) ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }
            i += 5;
            c = s[i];
            if( c != ' ' && c != '{' ) {
               throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
            }
            operator = 8;
            break;


         default:
            throw new ProcessingException( "Syntax Error: op '" + new String( s ) + "', in [" + i + "]" );
      }

      // Skips spaces so that readOperand starts on the operand's first character.
      while( c == ' ' ) {
         c = s[++i];
      }

      return readOperand( field, operator, s, i );
   }

   private int readOperand( QueryField field, int operator, char[] s, int in )
         throws ProcessingException, ParseException {
      int i = in;
      char c = s[i];
      int par_ind = -1;
      Object data = null;

      // Operand forms: {n} placeholder, (list), 'date' or 'null', "string" with backslash escapes,
      // the keywords TRUE, FALSE and NULL in any case, or a number.
      switch( c ) {
         case '{':
            do {
               i++;
            }
            while( s[i] != '}' );
            // "{}" has nothing between the braces and is rejected. The text inside must parse as
            // an int, so {x} fails with NumberFormatException.
            if( i - in == 1 ) {
               throw new ProcessingException( "Syntax Error: right '" + new String( s ) + "', in [" + i + "]" );
            }
            else {
               par_ind = Integer.parseInt( new String( s, in + 1, i - in - 1 ) );
            }
            i++;
            break;

         case '(':
            do {
               i++;
            }
            while( s[i] != ')' );
            // Takes everything up to the first ')' as the list text.
            data = parseList( new String( s, in + 1, i - in - 1 ) );
            i++;
            break;

         case '\'':
            do {
               i++;
            }
            while( s[i] != '\'' );
            String date = new String( s, in + 1, i - in - 1 );
            // 'null' in any case gives a null value; any other text must match dd.MM.yyyy, or the
            // ParseException ends construction.
            if( "null".equalsIgnoreCase( date ) ) {
               data = null;
            } else {
               data = dateFormat.parse( date );
            }
            i++;
            break;

         case '\"':
            StringBuffer sb = new StringBuffer();
            i++;
            c = s[i];
            while( c != '\"' ) {
               // A backslash makes the next character literal, so "a\"b" yields a"b.
               if( c == '\\' ) {
                  i++;
                  c = s[i];
               }
               sb.append( c );
               i++;
               c = s[i];
            }
            data = sb.toString();
            i++;
            break;

         case 'T':
         case 't':
            String kw = new String( s, in, 4 );
            if( !kw.toUpperCase().equals( "TRUE" ) ) {
               throw new ProcessingException( "Syntax Error: right '" + new String( s ) + "', in [" + i + "]" );
            }
            data = new Boolean( true );
            i += 4;
            break;

         case 'N':
         case 'n':
            if( s.length - i < 4 ) {
               throw new ProcessingException( "Syntax Error: right '" + new String( s ) + "', in [" + i + "]" );
            }
            kw = new String( s, in, 4 );
            if( !kw.toUpperCase().equals( "NULL" ) ) {
               throw new ProcessingException( "Syntax Error: right '" + new String( s ) + "', in [" + i + "]" );
            }
            data = null;
            i += 4;
            break;

         case 'f':
         case 'F':
            kw = new String( s, in, 5 );
            if( !kw.toUpperCase().equals( "FALSE" ) ) {
               throw new ProcessingException( "Syntax Error: right '" + new String( s ) + "', in [" + i + "]" );
            }
            data = new Boolean( false );
            i += 5;
            break;

         default:

            if( ( c < '0' || c > '9' )
                  && ( c != '-' )
                  && ( c != '.' ) ) {
               throw new ProcessingException( "Syntax Error:  right '" + new String( s ) + "', in [" + i + "]" );
            }

            int length = s.length;

            // Scanning stops on the last array element, and the check below then includes it. For
            // "a == 7" (length 6), i is already 5, so the loop is skipped, and i becomes 6, giving
            // "7".
            while( ( ( c >= '0' && c <= '9' )
                  || ( c == '-' )
                  || ( c == '.' ) )
                  && i < length - 1 ) {
               i++;
               c = s[i];
            }

            if( ( c >= '0' && c <= '9' )
                  || ( c == '-' )
                  || ( c == '.' ) ) {
               if( i == length - 1 ) {
                  i++;
               }
            }

            String string = new String( s, in, i - in );
            // A '.' selects BigDecimal, e.g. "1.5"; otherwise Long, e.g. "-12" becomes -12.
            if( string.indexOf( '.' ) != -1 ) {
               data = new BigDecimal( string );
            }
            else {
               data = new Long( string );
            }
      }

      OperationBase result;

      // коды операций: 0 ==, 1 !=, 2 >, 3 >=, 4 <, 5 <=, 6 in, 7 has, 8 match, 9 not in
      switch( operator ) {
         case 0:
         case 1:
            result = new EqualsOperation( field, operator );
            break;

         case 2:
         case 3:
         case 4:
         case 5:
            result = new CompareOperation( field, operator );
            break;

         case 6:
            result = new InOperation( field, operator );
            break;

		 case 8:
			 result = new MatchOperation( field, operator );
			 // "match" takes only a {n} operand, so a literal value throws here.
			 if (par_ind == -1) {
				 throw new ProcessingException( "Syntax Error:  match parameter fromat error");
			 }
			 break;
            
         case 7:
            if( legacyMode ) {
               result = new LegacyHasOperation( field, operator );
            }
            else {
               result = new HasOperation( field, operator );
            }
            break;

         case 9:
            result = new NotInOperation( field, operator );
            break;

         default:
            throw new RuntimeException( "Operation code error: " + operator );
      }

      // Literal operands get their value at once. A placeholder operation stays without a value
      // until bindParameter reaches it through parameters.
      if( par_ind == -1 ) {
         result.setValue( this, data );
      }
      else {
         parameters.put( new Integer( par_ind ), result );
      }

      tokens.addElement( result );

      return i;
   }

   /**
    * Splits the text on commas and trims each item. NULL in any case gives null, an item in double
    * quotes gives the text inside, and anything else must parse as a Long. Items of one character,
    * such as 7, are rejected, and list text shorter than three characters throws.
    */
   private Object parseList( String s )
         throws ProcessingException {
      if( s.length() < 3 ) {
         throw new ProcessingException( "List (" + s + ") parse error" );
      }
      StringTokenizer tokens = new StringTokenizer( s, "," );
      int len = tokens.countTokens();
      Object[] data = new Object[len];

      for( int i = 0; i < len; i++ ) {
         String value = tokens.nextToken().trim();
         if( value.equalsIgnoreCase( "NULL" ) ) {
            data[i] = null;
         } else {
            if( value.length() <= 1 ) {
               throw new ProcessingException( "IN (" + s + ") parse error" );
            }
            if( value.charAt( 0 ) == '\"' && value.charAt( value.length() - 1 ) == '\"' ) {
               data[i] = value.substring( 1, value.length() - 1 );
            } else {
               data[i] = new Long( value );
            }
         }
      }
      return data;
   }

    /**
     * Возвращает статус разобран или закрыт объект запроса.
     *
     * @return статус: true - закрыт, false - не закрыт.
     */
   boolean isClosed() {
      return tokens == null;
   }

    /**
     * Проверка объекта разбора по данному запросу.
     *
     * @param test объект разбора.
     * @return результат проверки: true - удовлетворяет запросу, false - не
     *         удовлетворяет.
     */
   public boolean matches( QueryObject test ) {
      // A missing query puts no restriction on the object.
      if( tokens == null ) {
         return true;
      }
      return expression.matches( test );
   }

   /**
    * Возвращает операцию удовлетворяющую данному запросу.
    */
   public QueryObject getFilterExpression() {
      if( tokens == null ) {
         return null;
      }
      return expression.buildPlan();
   }

   /**
    * Builds "k1=v1;k2=v2" only when the query is just "==" conditions joined by "&&", with the
    * i-th condition on keys[i]. For keys [id, kind] and id == 5 && kind == "x", the result is
    * "id=5;kind=x". Parens, "||", other operations, "!=" or a field out of order all give null.
    */
   Object buildKeyValues( QueryField[] keys ) {
      if( tokens == null ) {
         return null;
      }

      // Rejects, for example, two keys against the single-token query "id == 5".
      if( keys.length > tokens.size() ) {
         return null;
      }

      Object result = null;

      int i = 0;
      for( int j = 0; j < tokens.size(); j++ ) {
         Object token = tokens.elementAt( j );
         if( !( token instanceof EqualsOperation )
               && !( token instanceof Character ) ) {
            return null;
         }
         if( ( token instanceof Character )
               && ( ( (Character) token ).charValue() != '&' ) ) {
            return null;
         }
         if( token instanceof EqualsOperation ) {
            EqualsOperation funcToken = (EqualsOperation) token;
            if( i >= keys.length ) {
               return null;
            }
            if( !keys[i].equals( funcToken.getField() ) ) {
               return null;
            }
            if( funcToken.getOperator() != 0 ) {
               return null;
            }
            if( result == null ) {
               result = keys[i].getName() + "=" + funcToken.getValue().toString();
            }
            else {
               result = (String) result + ";" + keys[i].getName() + "=" + funcToken.getValue().toString();
            }
            i++;
         }
      }
      return result;
   }

    /**
     * Формировать строку ключевых полей по единственному условному значению.
     *
     * @param keys массив ключевых полей.
     * @return строка единственного ключевого значения объекта.
     */
   String buildSingleKeyValue( QueryField[] keys ) {
      if( tokens == null ) {
         return null;
      }

      // Applies only to a one-token query and at most one key. With zero keys the loop never runs
      // and null is returned.
      if( tokens.size() != 1 || keys.length > 1 ) {
         return null;
      }

      Object result = null;

      for( int i = 0; i < keys.length; i++ ) {
         Object token = tokens.elementAt( i );
         if( result == null ) {
            // Uses the token's own toString, not its value.
            result = keys[i].getName() + "=" + token.toString();
         }
         else {
            result = (String) result + ";" + keys[i].getName() + "=" + token.toString();
         }
      }
      return (String) result;
   }

    /**
     * Получить представление запроса в виде строки.
     *
     * @return строка запроса.
     */
   public String toString() {
      return tokens == null ? "*" : expression.toString();
   }
}
