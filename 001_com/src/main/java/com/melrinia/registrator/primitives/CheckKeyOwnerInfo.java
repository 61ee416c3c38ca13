/*
 * Read-only key-owner summary built at initialize from the XML template set by setTemplate: one
 * line per template child, made of label, separator and a value read from the scenario's key-owner
 * data. Entries whose value resolves empty are left out entirely, label included.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.XmlElement;
import com.melrinia.registrator.PrimitiveDescriptor;
import com.melrinia.registrator.PrimitiveRegistry;
import com.melrinia.registrator.Scenario;

import java.util.Vector;

public class CheckKeyOwnerInfo extends TextArea {

    private XmlElement template;

	public CheckKeyOwnerInfo() {
		setEditable(false);
	}

	@Override
	public void initialize() {
		StringBuffer instance = new StringBuffer();
		for(XmlElement iii : (Vector<XmlElement>) template.getChildren()) {
			String primitiveName = iii.getAttribute("Primitive", "");
			String result = resolveValue( primitiveName);
			if (result != null && !result.isEmpty()){
				instance.append(iii.getAttribute("Text", primitiveName));
				instance.append(iii.getAttribute("Separator", ":"));
				instance.append( resolveValue(primitiveName));
				instance.append('\n');
			}
		}
		setValue(instance.toString());
	}

    /**
     * Returns an empty string, never null, for names unknown to PrimitiveRegistry and for missing
     * key-owner values; it runs twice for each entry shown.
     */
    public String resolveValue( String primitiveName ) {
        String result = "";

        Scenario scenario = Scenario.getInstance();
        PrimitiveDescriptor p = PrimitiveRegistry.find (primitiveName);
        if (p != null) {
            result = scenario.getKeyOwnerValue(p.variableName);
            if (result == null) {
                return "";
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
