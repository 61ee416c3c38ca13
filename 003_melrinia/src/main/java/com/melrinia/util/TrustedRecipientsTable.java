/*
 * Shows trusted recipients in a checkbox table. Each content record becomes a row with recipient
 * name, OKPO, bank MFO, account and limit. Column keys map to localised headers. A summary label
 * shows the count of checked rows.
 */
package com.melrinia.util;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.document.DefaultContent;

import java.util.Vector;

import javax.swing.JPanel;

public class TrustedRecipientsTable extends BaseTablePanel {

    public TrustedRecipientsTable( Vector rowData ) {
        // The client-name column is enabled only when the first row has a CLN_NAME value. A null
        // or empty vector gives false.
        super( rowData, hasClientName(rowData) );
    }

    private static boolean hasClientName( Vector rowData ) {
        // The first element must be a DefaultContent, or the cast fails.
        return rowData != null && rowData.size() > 0 && ((DefaultContent) rowData.firstElement()).getValue("CLN_NAME") != null;
    }

    @Override
    protected void initContent() {
        // Column "C" is the checkbox and has an empty header.
        columnNames.put( "C", "" );
        columnNames.put( "CLN_NAME", resources.getString( "cln_name.str" ) );
        columnNames.put( "RCPT_NAME", resources.getString( "rcpt_name.str" ) );
        columnNames.put( "RCPT_OKPO", resources.getString( "rcpt_okpo.str" ) );
        columnNames.put( "RCPT_BNK_MFO", resources.getString( "rcpt_bnk_mfo.str" ) );
        columnNames.put( "RCPT_ACCOUNT", resources.getString( "rcpt_account.str" ) );
        columnNames.put( "LIMIT_AMNT", resources.getString( "limit_amnt.str" ) );
    }

    @Override
    protected String getLayoutName() {
        return "rc/otp_trusted_recipients_table.xml";
    }

    @Override
    protected void addExtraControls( JPanel panel ) {
    }

    @Override
    protected String getSettingsKey() {
        return "";
    }

    /**
     * A row counts when its "C" flag differs from whether it is the first selected row, so the
     * selected row counts as if it were toggled. For example, flags true, false, false with the
     * second row selected give 2. Every row's "C" must be a non-null Boolean.
     */
    @Override
    protected int getSelectorIndex() {
        int total = 0;
        LabeledItem selected = null;
        if (table.getSelectedRecords().length > 0) {
            selected = table.getSelectedRecords()[0];
        }
        for (int i = 0; i < table.getAllRecords().length; i++) {
            LabeledItem row = table.getAllRecords()[i];
            if (((Boolean)row.getAttribute("C")) && selected!=row ||
                    !((Boolean)row.getAttribute("C")) && selected==row) {
                total++;
            }
        }

        summaryLabel.setText(resources.getString("all.recipients.str") + " " + total);
        return total;
    }

    @Override
    public LabeledItem createRow(DefaultContent content) {
        // Every row starts unchecked. Fields "0" to "4" fill the recipient columns, and the limit
        // is parsed as a decimal number.
        LabeledItem row = new LabeledItem(content.getValue("ID"));
        row.setAttribute("C", new Boolean(false));
        Object clName = content.getFieldValue("CLN_NAME");
        if (clName != null) {
            row.setAttribute("CLN_NAME", clName);
        }
        row.setAttribute("RCPT_NAME", content.getValue("0") );
        row.setAttribute("RCPT_OKPO", content.getValue("1") );
        row.setAttribute("RCPT_BNK_MFO", content.getValue( "2" ) );
        row.setAttribute("RCPT_ACCOUNT", content.getValue("3") );
        row.setAttribute("LIMIT_AMNT", com.melrinia.swing.table.ValueFormatter.parseValue( content.getValue("4"), "decimal-number" ));
        return row;
    }
}
