/*
 * Formats a field's String value by looking it up in a RecordSet under a topic. One field gives
 * the display text and another an optional colour; when a colour is found, a ColoredValue pairs
 * the two. Constructors chain down to the five-argument one, which defaults the topic, value and
 * colour fields to ID, VALUE and COLOR. Values that are not Strings pass through unchanged.
 */
package com.melrinia.ui;


public class ThesaurusFormatter implements FieldFormatter {
    public ThesaurusFormatter(String fieldName, RecordSet thesaurus) {
        this(fieldName, thesaurus, idAttribute, valueAttribute);
    }

	public ThesaurusFormatter(String fieldName, RecordSet thesaurus, boolean useOriginalValue) {
        this(fieldName, thesaurus);
		// Set after chaining, so only this constructor can turn on the fallback to the raw value.
		this.useOriginal = useOriginalValue;
	}

    public ThesaurusFormatter(String fieldName, RecordSet thesaurus, String topic, String valueField) {
        this(fieldName, thesaurus, topic, valueField, colorAttribute);
    }

    public ThesaurusFormatter(String fieldName, RecordSet thesaurus, String topic, String valueField, String colorField) {
        this.fieldName = fieldName;
        this.thesaurus = thesaurus;
        this.topic = topic;
        this.valueField = valueField;
        this.colorField = colorField;
    }

    public String getFieldName() { return fieldName; }

    public Object format(Object value) {
        if (!(value instanceof String))
            return value;
        String result = (String)thesaurus.findValue(valueField, topic, (String)value);
		// With useOriginal set, a null or empty lookup shows the raw value instead.
		if ((result == null || "".equals(result)) && useOriginal)
			result = (String)value;
		
        // value is reused to hold the colour lookup, so when no colour is found, the plain text is
        // returned.
        value = (String)thesaurus.findValue(colorField, topic, (String)value);
        if (value == null)
            return result;

        return new ColoredValue(result, GuiUtils.parseColor((String)value));
    }

    protected String fieldName;
	protected RecordSet thesaurus;
	
	private boolean useOriginal;
    private String topic;
    private String valueField;
    private String colorField;

    private static final String idAttribute    = "ID";
    private static final String valueAttribute = "VALUE";
    private static final String colorAttribute = "COLOR";
}
