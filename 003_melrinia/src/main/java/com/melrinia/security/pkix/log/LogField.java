/*
 * Builds fixed key=value strings for log lines and joins several of them with an optional trailing
 * comment; each LogField settles its text once, at construction.
 */
package com.melrinia.security.pkix.log;

public class LogField {

	private final String text;

	public LogField(LogKey key, Object value) {
		// A null value is written with LogValue.NULL rather than causing an exception.
		if (value == null) {
			text = key + "=" + LogValue.NULL;
		} else
			text = key + "=" + value.toString();
	}

	public LogField(LogKey key, LogValue value) {
		text = key + "=" + value;
	}

	@Override
	public String toString() {
		return text;
	}

	public static String formatWithComment(String comment, LogField... fields) {
		StringBuilder sb = new StringBuilder();
		for (LogField logField : fields) {
			if (logField != null) {
				sb.append(logField);
				sb.append(", ");
			}
		}

		// Removes only the comma of the last separator and keeps its space: fields a=1 and b=2
		// give "a=1, b=2 " and, with comment "x", "a=1, b=2 # x". With no non-null fields the
		// builder is empty and the negative start throws StringIndexOutOfBoundsException.
		sb.delete(sb.length() - 2, sb.length() - 1);
		if (comment != null && !comment.isEmpty())
			sb.append("# " + comment);
		return sb.toString();
	}

	public static String formatFields(LogField... fields) {
		return formatWithComment(null, fields);
	}

	public static String comment(String comment) {

		return "# " + comment;
	}

	public static LogField flagTrue(LogKey key) {
		return new LogField(key, LogValue.TRUE);
	}

	public static LogField flagFalse(LogKey key) {
		return new LogField(key, LogValue.FALSE);
	}

	public static LogField nullField(LogKey key) {
		return new LogField(key, LogValue.NULL);
	}

	public static LogField indexField(int index) {
		// The int is boxed and goes through the Object constructor.
		return new LogField(LogKey.INDEX, index);
	}

}
