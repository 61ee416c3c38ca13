/*
 * Builds a read-only summary like the client summary, but each value comes from the scenario's key
 * data under the registry entry's keyName. setInfo must be called before loadValue. Only elements
 * with a non-empty value are shown, each as caption, separator, value and newline; saveValue is
 * empty.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.ConnectionSettings;
import com.melrinia.registrator.FieldTypeRegistry;
import com.melrinia.registrator.Scenario;
import com.melrinia.util.XmlElement;

import java.util.Iterator;
import java.util.Vector;

public class CheckKeyOwnerInfo extends TextArea {
    private XmlElement info;

    public CheckKeyOwnerInfo() {
        setEditable(false);
    }

    @Override
    public void loadValue() {
        StringBuffer summary = new StringBuffer();

        Vector elements = info.getChildren();

        XmlElement element;

        for (Iterator iter = elements.iterator(); iter.hasNext(); ) {
            element = (XmlElement)iter.next();

            String primitive = element.getAttribute("Primitive", "");
            // Elements with an unregistered primitive or an empty value are left out entirely,
            // caption included; lookupValue is called again when appending, so it runs twice for
            // each shown line.
            String value = lookupValue(primitive);
            if (value != null && !value.isEmpty()) {
                summary.append(element.getAttribute("Text", primitive));
                summary.append(element.getAttribute("Separator", ":"));
                summary.append(lookupValue(primitive));
                summary.append('\n');
            }
        }

        setValue(summary.toString());
    }

    public String lookupValue(String primitive){
        String value = "";
        Scenario scenario = Scenario.getInstance();
        ConnectionSettings rsi = FieldTypeRegistry.getType(primitive);
        if ( rsi != null ) {
            value = scenario.getKeyValue(rsi.keyName);
            // A registered primitive with no key value gives "", and an unregistered one falls
            // through with the initial "".
            if (value == null) return "";
        }
       return value;
    }

    public void setInfo(XmlElement info) {
        this.info = info;
    }

    @Override
    public void saveValue() {
    }
}
