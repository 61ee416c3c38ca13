package com.melrinia.util;

/**
* Утилитный класс для последовательного разбора строки {@link String}.
*/
@SuppressWarnings("unused")
public class TextScanner {

	/**
	 * Поддерживаемый символ экранирования
	 */
	private static final char ESCAPE = '\\';

	/**
	 * Обрабатываемый текст
	 */
	private String text;

	/**
	 * Позиция внутри текста до которой прочитано
	 */
	private int position = 0;

	/**
	 * Создает анализатор на основе переданного текста
	 */
	public TextScanner( String text ) {
		Preconditions.checkNotNull( (Object) text );
		this.text = text;
	}

	/**
	 * Признак отсутствия символов для обработки
	 */
	public boolean isEmpty() {
		return remaining() == 0;
	}

	/**
	 * Количество необработанных символов
	 */
	private int remaining() {
		return text.length() - position;
	}

	/**
	 * Возвращает первый из необработанных символов или нулевой символ если все обработано
	 *
	 * @see #peekAnyOf(char...)
	 */
	public char peek() {
		return isEmpty() ? '\0' : text.charAt( position );
	}

	/**
	 * Дописывает символ в начало необработанного текста, так чтобы он был обработан следующим
	 */
	public void prepend( Character c ) {
		prependText( c.toString() );
	}

	/**
	 * Дописывает строку в начало необработанного текста, так чтобы она была обработана следующей
	 */
	public void prependText( String c ) {
		text = c + text.substring( position );
		position = 0;
	}

	/**
	 * Проверяет, началась ли необработанная часть текста, игнорируя регистр
	 */
	public boolean startsWithIgnoreCase( String prefix ) {
		return text.regionMatches( true, position, prefix, 0, prefix.length() );
	}

	/**
	 * Проверяет, началась ли необработанная часть текста строго
	 * так же, как и указанная строка
	 */
	public boolean startsWith( String prefix ) {
		return text.startsWith( prefix, position );
	}

	/**
	 * Проверяет, начинается ли необработанная часть текста с любой из
	 * перечисленных строк, игнорируя регистр
	 */
	public boolean startsWithAny( String... args ) {
		for ( String i : args ) {
			if ( startsWithIgnoreCase( i ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Проверяет что первым необработанным символом является перечисленный в аргументе
	 */
	public boolean peekAnyOf( char... chars ) {
		if ( isEmpty() ) {
			return false;
		}
		for ( char i : chars ) {
			if ( text.charAt( position ) == i ) {
				return true;
			}
		}
		return false;
	}

	public boolean isTagStart() {
		return remaining() >= 2 &&
			text.charAt( position ) == '<' &&
			Character.isLetter( text.charAt( position + 1 ) );
	}

	public boolean consume( String s ) {
		if ( startsWithIgnoreCase( s ) ) {
			position += s.length();
			return true;
		}
		return false;
	}

	public boolean isWhitespaceNext() {
		return !isEmpty() && Character.isWhitespace( text.charAt( position ) );
	}

	/**
	 * Определяет, является ли следующий символ буквой или цифрой
	 */
	public boolean isAlnumNext() {
		return !isEmpty() && Character.isLetterOrDigit( text.charAt( position ) );
	}

	/**
	 * Пропускает один символ
	 */
	public void skip() {
		if ( !isEmpty() ) {
			position++;
		}
	}

	/**
	 * Возвращает следующий символ и инкрементирует позицию
	 */
	public char next() {
		return text.charAt( position++ );
	}

	public void consumeExpected( String s ) {
		if ( !startsWithIgnoreCase( s ) ) {
			throw new IllegalStateException( "Queue did not match expected sequence" );
		}

		int len = s.length();
		if ( len > remaining() ) {
			throw new IllegalStateException( "Queue not long enough to consume sequence" );
		}

		position += len;
	}

	/**
	 * Возвращает подстроку с текущей позиции до ближайшего вхождения
	 * искомой строки и перемещает позицию на начало найденного вхождения
	 */
	public String readUntil( String s ) {
		int i = text.indexOf( s, position );
		if ( i != -1 ) {
			String result = text.substring( position, i );
			position += result.length();
			return result;
		}
		return readRemaining();
	}

	/**
	 * Возвращает подстроку с текущей позиции до ближайшего вхождения
	 * искомой строки без учета регистра и перемещает позицию на начало
	 * найденного вхождения (или в конец текста, если вхождения нет)
	 */
	public String readUntilPrefix( String s ) {
		int start = position;

		// если у символа верхний и нижний регистр совпадают, то он "caseless"
		String head = s.substring( 0, 1 );
		boolean caseless = head.toLowerCase().equals( head.toUpperCase() );

		while ( true ) {
			// если вышли за предел, то больше нет повода для осуществления нашей цели
			if ( isEmpty() ) {
				break;
			}
			// если начало найдено, то в самый раз прерваться
			if ( startsWithIgnoreCase( s ) ) {
				break;
			}
			// для символа без регистра можно сразу перейти к его следующему вхождению
			if ( caseless ) {
				int offset = text.indexOf( head, position ) - position;
				if ( offset == 0 ) {
					position++;
				}
				// если не нашли, то дочитываем до конца
				else if ( offset < 0 ) {
					position = text.length();
				}
				// если нашли, то продолжаем именно с этого места
				else {
					position += offset;
				}
			}
			else {
				position++;
			}
		}

		return text.substring( start, position );
	}

	/**
	 * Возвращает подстроку с текущей позиции до ближайшего вхождения
	 * любой из указанных строк и перемещает позицию на начало найденного вхождения
	 */
	public String readUntilAny( String... args ) {
		int start = position;
		while ( true ) {
			if ( isEmpty() ) {
				break;
			}
			if ( startsWithAny( args ) ) {
				break;
			}
			position++;
		}
		return text.substring( start, position );
	}

	public String readUntilAndConsume( String s ) {
		String result = readUntil( s );
		consume( s );
		return result;
	}

	public String readUntilPrefixAndConsume( String s ) {
		String result = readUntilPrefix( s );
		consume( s );
		return result;
	}

	public String readNested( char open, char close ) {
		int start = -1;
		int end = -1;
		int depth = 0;
		char last = '\0';
		boolean inString = false;

		while ( !isEmpty() ) {
			Character ch = next();
			if ( last == '\0' || last != ESCAPE ) {
				if ( ch.equals( '\'' ) || ch.equals( '"' ) ) {
					if ( ch != open ) {
						inString = !inString;
					}
				}
				if ( inString ) {
					// внутри строки предыдущий символ не запоминается
					if ( depth <= 0 ) {
						break;
					}
					continue;
				}
				if ( ch.equals( open ) ) {
					depth++;
					if ( start == -1 ) {
						start = position;
					}
				}
				else if ( ch.equals( close ) ) {
					depth--;
				}
			}
			if ( depth > 0 && last != '\0' ) {
				end = position;
			}
			last = ch;
			if ( depth <= 0 ) {
				break;
			}
		}

		if ( end >= 0 ) {
			return text.substring( start, end );
		}

		return "";
	}

	/**
	 * Убирает символы {@link #ESCAPE}; из двух подряд идущих остается второй
	 */
	public static String unescape( String text ) {
		StringBuilder sb = new StringBuilder();
		char last = '\0';
		for ( char ch : text.toCharArray() ) {
			if ( ch == ESCAPE ) {
				if ( last != '\0' && last == ESCAPE ) {
					sb.append( ch );
				}
			}
			else {
				sb.append( ch );
			}
			last = ch;
		}
		return sb.toString();
	}

	/**
	 * Пропускает все пробельные символы до следующего непустого
	 *
	 * @return true если были пробельные
	 */
	public boolean skipWhitespace() {
		boolean isHit = false;
		while ( isWhitespaceNext() ) {
			position++;
			isHit = true;
		}
		return isHit;
	}

	/**
	 * Считывает слово из букв и цифр
	 */
	public String readAlphanumeric() {
		int start = position;
		while ( isAlnumNext() ) {
			position++;
		}
		return text.substring( start, position );
	}

	/**
	 * Считывает идентификатор
	 */
	public String readIdentifier() {
		int start = position;
		while ( !isEmpty() && (
			isAlnumNext() ||
				peekAnyOf()) ) {
			position++;
		}
		return text.substring( start, position );
	}

	/**
	 * Считывает 'символ'
	 */
	public String readSymbol() {
		int start = position;
		while ( !isEmpty() && (
			isAlnumNext() ||
				peekAnyOf())) {
			position++;
		}
		return text.substring( start, position );
	}

	/**
	 * Считывает 'словарное' слово
	 */
	public String readWord() {
		int start = position;

		while ( !isEmpty() && (
			isAlnumNext() ||
				peekAnyOf())) {
			position++;
		}
		return text.substring( start, position );
	}

	/**
	 * Считывает символы для метки
	 */
	public String readLabel() {
		int start = position;
		while ( !isEmpty() && (
			isAlnumNext() ||
				peekAnyOf()) ) {
			position++;
		}
		return text.substring( start, position );
	}

	/**
	 * Возвращает остаток необработанного текста (все оставшиеся символы)
	 */
	public String readRemaining() {
		String result = text.substring( position, text.length() );
		position = text.length();
		return result;
	}

	/**
	 * Возвращает строковое представление необработанного текста
	 */
	@Override
	public String toString() {
		return text.substring( position );
	}

}
