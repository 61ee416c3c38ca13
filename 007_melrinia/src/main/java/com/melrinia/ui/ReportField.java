/*
 * Holds one field's definition read from an XML element: name, id, description, comments,
 * formatter settings and two flags.
 */
package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.XmlElement;

import java.io.Serializable;

public class ReportField implements Serializable
{
	public String name;
	public String comments;
	public String description;
	public String fieldId;

	public boolean required;
	public String formatter;
	public String formatterRule;
	public boolean restrictChars;

	final DocumentContent owner;

	public ReportField( DocumentContent owner, XmlElement xmlField ) {
		this.owner = owner;
		name = xmlField.getAttribute( "name" );
		comments = xmlField.getAttribute( "comments" );
		fieldId = xmlField.getAttribute( "id" );
		description = xmlField.getAttribute( "desc" );

		// The attribute names are spelled "formater" and "formater-rule", and the XML must use
		// that same spelling.
		formatter = xmlField.getAttribute( "formater" );
		formatterRule = xmlField.getAttribute( "formater-rule" );
		// Both flags are written as "1" or "0" in the XML.
		required = xmlField.getBooleanAttribute( "required", "1", "0", true );
		restrictChars = xmlField.getBooleanAttribute( "restrict-chars", "1", "0", false );
	}
}
