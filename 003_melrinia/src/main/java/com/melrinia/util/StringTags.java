/*
 * Six constants naming markup token kinds, from doctype to end of input.
 */
package com.melrinia.util;

enum StringTags {Doctype, StartTag, EndTag, Comment, Character, EOF};
