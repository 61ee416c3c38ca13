/*
 * Turns a field value into display text by looking it up in a record set. A String value is
 * matched against the id field and replaced by the value field's text, and it is paired with a
 * parsed color when the lookup also returns a color for that id. Values that are not Strings pass
 * through unchanged.
 */
package com.melrinia.ui;

import com.melrinia.awtx.ColoredItem;
import com.melrinia.awtx.WindowUtils;

public class LookupFormatter implements ValueFormatter2
{
	private static final String DEFAULT_ID_FIELD = "ID";
	private static final String DEFAULT_VALUE_FIELD = "VALUE";
	private static final String DEFAULT_COLOR_FIELD = "COLOR";

	protected String fieldName;
	protected RecordSet lookup;

	/**
	 * When true, an empty or missing description is replaced by the raw value itself.
	 */
	private boolean fallbackToSource;

	private String idField;
	private String valueField;
	private String colorField;

	public LookupFormatter( String fieldName, RecordSet lookup )
	{
		this( fieldName, lookup, DEFAULT_ID_FIELD, DEFAULT_VALUE_FIELD );
	}

	public LookupFormatter( String fieldName, RecordSet lookup, boolean fallbackToSource )
	{
		this( fieldName, lookup );
		this.fallbackToSource = fallbackToSource;
	}

	public LookupFormatter( String fieldName, RecordSet lookup, String idField, String valueField )
	{
		this( fieldName, lookup, idField, valueField, DEFAULT_COLOR_FIELD );
	}

	public LookupFormatter( String fieldName, RecordSet lookup,
			String idField, String valueField, String colorField )
	{
		this.fieldName = fieldName;
		this.lookup = lookup;

		this.idField = idField;
		this.valueField = valueField;

		this.colorField = colorField;
	}

	public String getFieldName( )
	{
		return fieldName;
	}

	public Object format( Object value )
	{
		if( value instanceof String )
		{
			String strValue = ( String )value;
			String description = ( String )lookup.findValue( valueField, idField, strValue );

			// Without the fallback, a missing description stays null, and it can still be wrapped
			// in ColoredItem below.
			if( ( ( description == null ) || ( "".equals( description ) ) ) && fallbackToSource )
				description = strValue;

			// With no color the description alone is returned, so an unmatched id without fallback
			// gives null.
			String colorStr = ( String )lookup.findValue( colorField, idField, ( String )value );
			if( colorStr == null )
				return description;

			return new ColoredItem( description, WindowUtils.parseColor( colorStr ) );
		}

		return value;
	}
}
