/*
 * Read-only summary text built at initialize from the XML template, which setTemplate must supply
 * first. Each template child names a primitive and gives a label (Text, defaulting to the name)
 * and a separator (defaulting to a colon). The value comes from the scenario's account or card
 * lists or from the variable behind the primitive.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.awtx.DataItem;
import com.melrinia.common.Dictionaries;
import com.melrinia.util.XmlElement;
import com.melrinia.document.DefaultContent;
import com.melrinia.registrator.PrimitiveDescriptor;
import com.melrinia.registrator.PrimitiveRegistry;
import com.melrinia.registrator.Scenario;

import java.util.Vector;

public class CheckInfo extends TextArea {

    private XmlElement template;

	public CheckInfo() {
		setEditable(false);
	}

	@Override
	public void initialize() {
		StringBuffer instance = new StringBuffer();
		Scenario scenario = Scenario.getInstance();
		for(XmlElement iii : (Vector<XmlElement>) template.getChildren()) {
			String primitiveName = iii.getAttribute("Primitive", "");
			instance.append(iii.getAttribute("Text", primitiveName));
			instance.append(iii.getAttribute("Separator", ":"));
			// Any name ending in Accounts lists each account on its own line as the code of the
			// column-1 DataItem and the column-2 number; only the exact name Accounts adds the
			// column-4 currency.
			if (primitiveName.endsWith("Accounts")){
				DefaultContent[] contents= scenario.getAccounts();
				// With no accounts the label and separator stay, but the entry's closing newline
				// is skipped.
				if (contents == null) continue;
				for (int i=0; i< contents.length; i++){
					instance.append('\n');
					instance.append( ((DataItem)contents[i].getFieldValue("1")).getCode() );
					instance.append(" - ");
					instance.append(contents[i].getValue("2"));
					if (primitiveName.equals("Accounts")) {
						instance.append(" - ");
						instance.append(contents[i].getValue("4"));
					}
				}
			} else if ("PCards".equals(primitiveName)){
				DefaultContent[] contents= scenario.getCards();
				if (contents == null) continue;
				for (int i=0; i< contents.length; i++){
					instance.append('\n');
					instance.append( contents[i].getValue("1") );
					instance.append(" - ");
					instance.append( contents[i].getValue("2") );
				}
			} else {
				instance.append( resolveValue(primitiveName));
			}
			instance.append('\n');
		}
		setValue(instance.toString());
	}

	private String resolveValue( String primitiveName ) {
        String result = "";

        Scenario scenario = Scenario.getInstance();
        // Names unknown to PrimitiveRegistry and missing variables give an empty string. PCountry
        // is mapped through the country dictionary to its NAME field; for PSex, value 1 gives
        // sex_man and any other value sex_woman.
        PrimitiveDescriptor p = PrimitiveRegistry.find (primitiveName);
        if (p != null) {
            result = scenario.getVariableValue(p.variableName);
            if (result == null) {
                return "";
            }

            if ("PCountry".equals(primitiveName)){
                result = (String) Dictionaries
                    .getInstance()
                    .getDictionary("country")
                    .findEntry(result)
                    .getField("NAME");
            } else if ("PSex".equals(primitiveName)) {
                result = Scenario.getInstance()
                        .getString(result.equals("1") ? "sex_man"
                                : "sex_woman");
            }
        }

		return result;
	}

    public void setTemplate(XmlElement newTemplate) {
        template = newTemplate;
    }

    @Override
    public void validateValue() {
		// No internal validate
	}
}
