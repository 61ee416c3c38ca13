/*
 * Holds a comment's text and renders it between comment markers.
 */
package com.melrinia.util;

// Comment, of course. 
final class CommentToken extends Token {

	final StringBuilder	text		= new StringBuilder();
	boolean			pending	= false;

	/**
	 * Returns this same instance after clearing its text and pending flag, rather than a new
	 * token.
	 */
	@Override
	Token copy() {
		reset(text);
		pending = false;
		return this;
	}

	CommentToken() {
		type = StringTags.Comment;
	}

	String getText() {
		return text.toString();
	}

	public String toString() {
		return "<!--" + getText() + "-->";
	}

}
