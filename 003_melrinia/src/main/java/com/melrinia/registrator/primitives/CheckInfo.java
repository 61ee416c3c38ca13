/*
 * Builds a read-only text summary of registration data from the XML element passed to setInfo,
 * which must be called before loadValue since loadValue reads its children straight away. For each
 * child, loadValue writes a caption (the Text attribute, or the Primitive name if absent), a
 * separator (":" by default) and then a value. The value is one of three things: account rows from
 * the scenario's key contents, card rows from its client contents, or one client value resolved by
 * lookupValue through FieldTypeRegistry. saveValue is empty, so the area only displays data.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.document.DefaultContent;
import com.melrinia.registrator.FieldTypeRegistry;
import com.melrinia.registrator.ConnectionSettings;
import com.melrinia.registrator.Scenario;
import com.melrinia.util.AppContext;
import com.melrinia.util.XmlElement;

import java.util.Iterator;
import java.util.Vector;

public class CheckInfo extends TextArea {
    private XmlElement info;

    public CheckInfo() {
        setEditable(false);
    }

    @Override
    public void loadValue() {
        StringBuffer summary = new StringBuffer();

        Scenario scenario = Scenario.getInstance();

        Vector elements = info.getChildren();

        XmlElement element;

        for (Iterator iter = elements.iterator(); iter.hasNext(); ) {
            element = (XmlElement)iter.next();

            String primitive = element.getAttribute("Primitive", "");

            summary.append(element.getAttribute("Text", primitive));
            summary.append(element.getAttribute("Separator", ":"));

            // Any primitive whose name ends in "Accounts" lists accounts, but only the exact name
            // "Accounts" adds field "4" to each row; a name such as "XAccounts" prints the label
            // and field "2" only.
            if ( primitive.endsWith("Accounts") ) {
                DefaultContent[] accounts = scenario.getKeyContents();
                // With null contents the element ends here without its trailing newline, so the
                // next element's caption follows on the same line.
                if (accounts == null) continue;

                for (int j = 0; j < accounts.length; j++) {
                    summary.append('\n');
                    // Field "1" is expected to hold a LabeledItem, and its label is printed rather
                    // than the raw value.
                    summary.append( ((LabeledItem)accounts[j].getFieldValue("1")).getLabel() );
                    summary.append(" - ").append( accounts[j].getValue("2") );

                    if ( primitive.equals("Accounts") )
                        summary.append(" - ").append( accounts[j].getValue("4") );
                }
            } else if ( "PCards".equals(primitive) ) {
                DefaultContent[] cards = scenario.getClientContents();
                if (cards == null) continue;

                for (int j = 0; j < cards.length; j++) {
                    summary.append('\n');
                    summary.append( cards[j].getValue("1") );
                    summary.append(" - ").append( cards[j].getValue("2") );
                }
            } else summary.append(lookupValue(primitive));
            summary.append('\n');
        }

        setValue(summary.toString());
    }

    /**
     * Returns "" when the primitive has no registry entry or the client has no value under its
     * clientKey. A country code is replaced by the NAME of its entry in the "country" section. A
     * sex value of "1" becomes the "sex_man" string and any other value becomes "sex_woman".
     */
    private String lookupValue(String primitive){
        String value = "";
        Scenario scenario = Scenario.getInstance();
        ConnectionSettings rsi = FieldTypeRegistry.getType(primitive);
        if ( rsi != null ) {
            value = scenario.getClientValue(rsi.clientKey);
            if (value == null) return "";

            if ( "PCountry".equals(primitive) )
                value = (String)AppContext.getInstance().lookup("country")
                        .getEntry(value).getValue("NAME");
            else if ( "PSex".equals(primitive) ) {
                value = Scenario.getInstance().getLocalizedString( (value.equals("1")) ? "sex_man" : "sex_woman" );
            }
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
