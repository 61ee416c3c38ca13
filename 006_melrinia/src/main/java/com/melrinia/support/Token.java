/*
 * Base token that carries a fixed TokenType and two integer positions. The is methods compare that
 * tag, and the as methods cast to the matching subclass, throwing ClassCastException when the
 * class does not match.
 */
package com.melrinia.support;

abstract class Token
{
	// Token type
	final TokenType tokenType;
	
	final static int UNSET = -1;
	/**
	 * index starts at 0, while secondaryIndex starts at UNSET. reset sets both to UNSET and
	 * returns this so calls can be chained.
	 */
	private int index;
	private int secondaryIndex = UNSET;

	Token(TokenType tokenType)
	{
		this.tokenType = tokenType;
	}

	String typeName()
	{
		return getClass().getSimpleName();
	}

	Token reset()
	{
		index = Token.UNSET;
		secondaryIndex = Token.UNSET;
		return this;
	}

	int getIndex()
	{
		return index;
	}

	void setIndex(int index)
	{
		this.index = index;
	}

	int getSecondaryIndex()
	{
		return secondaryIndex;
	}

	void setSecondaryIndex(int secondaryIndex)
	{
		this.secondaryIndex = secondaryIndex;
	}

	static void clearBuilder(StringBuilder sb)
	{
		// Empties a reused builder in place; a null builder is ignored.
		if (sb != null)
			sb.delete(0, sb.length());
	}

	final boolean isDoctype()
	{
		return tokenType == TokenType.Doctype;
	}

	final DoctypeToken asDoctype()
	{
		return (DoctypeToken)this;
	}

	final boolean isStartTag()
	{
		return tokenType == TokenType.StartTag;
	}

	final StartTagToken asStartTag()
	{
		return (StartTagToken)this;
	}

	final boolean isEndTag()
	{
		return tokenType == TokenType.EndTag;
	}

	final EndTagToken asEndTag()
	{
		return (EndTagToken)this;
	}

	final boolean isComment()
	{
		return tokenType == TokenType.Comment;
	}

	final CommentToken asComment()
	{
		return (CommentToken)this;
	}

	final boolean isCharacter()
	{
		return tokenType == TokenType.Character;
	}

	/**
	 * Unlike the other tests, this one checks the runtime class rather than tokenType.
	 */
	final boolean isCData()
	{
		return (this instanceof CDataSection);
	}

	final CDataToken asCData()
	{
		return (CDataToken)this;
	}

	final boolean isEOF()
	{
		return tokenType == TokenType.EOF;
	}
}
