/*
 * Represents a closing tag, which prints itself as its name between "</" and ">".
 */
package com.melrinia.crl;

/**
 * Закрывающий тег.
 */

final class EndTag extends TagNode {

	/**
	 * Создать тег.
	 */
	EndTag() {
		tagType = TagType.EndTag;
	}

	@Override
	public String toString() {
		return "</" + getName() + ">";
	}
}
