/*
 * Table panel on BaseTablePanel that lists documents with a check column plus number, sum, MFO,
 * account, recipient and OKPO columns. When trusted recipients are enabled and the first document
 * is not marked trusted, it adds a preselected checkbox and an amount field for adding the
 * recipient with a limit, and getSettingsKey then returns the normalized amount. getSelectorIndex
 * counts and sums the rows that will end up checked and writes the result into the summary label.
 */
package com.melrinia.util;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.document.DefaultContent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RecipientLimitTable extends BaseTablePanel{

    AliasTextField amountField;
    private JCheckBox addRecipientBox;

    public RecipientLimitTable(Vector contents){
      super(contents, false);
    }

    /**
     * Keys match the attributes set in createRow; "C" has an empty header.
     */
    protected void initContent(){
      columnNames.put("C", "");
      columnNames.put("NUM", resources.getString("num.str"));
      columnNames.put("SUM", resources.getString("sum.str"));
      columnNames.put("MFO", resources.getString("mfo.str"));
      columnNames.put("ACC", resources.getString("acc.str"));
      columnNames.put("REC", resources.getString("rec.str"));
      columnNames.put("OKPO", resources.getString("okpo.str"));
    }

   protected String getLayoutName(){
     return "rc/otp_docs_table.xml";
   }

   protected void addExtraControls(JPanel mainPanel){
     // Boolean.valueOf treats any IS_TRUSTED value other than "true" (case-insensitive), including
     // null, as not trusted; contents must have at least one element.
     if(isTrustedRecipientsEnabled() && !Boolean.valueOf(
               ((DefaultContent)contents.get(0)).getValue("IS_TRUSTED")
      ).booleanValue()){
       JPanel panelTrusted = new JPanel(new GridBagLayout());
       GridBagConstraints tc = new GridBagConstraints();
       tc.fill = GridBagConstraints.NONE;
       tc.anchor = GridBagConstraints.WEST;
       tc.weightx = 1;
       tc.gridwidth = GridBagConstraints.REMAINDER;
       addRecipientBox = new JCheckBox();
       addRecipientBox.setSelected(true);
       addRecipientBox.setText(resources.getString("AddRecipientAndSetLimit"));
       addRecipientBox.addItemListener(new AddRecipientListener(this));
       panelTrusted.add(addRecipientBox, tc);
       tc.weightx = 0;
       tc.insets = new java.awt.Insets(0, 20, 0, 0);
       tc.gridwidth = 1;
       panelTrusted.add(new JLabel(resources.getString("amountOf")), tc);
       amountField = new AliasTextField();
       amountField.setColumns(10);
       try{
        // If the format can't be created, the field stays unformatted.
        amountField.setFormat(FieldFormatter.createFormat("number", "%1.2d;13"));
       }catch(Exception e){}
       tc.insets = new Insets(0, 0, 0, 0);
       panelTrusted.add(amountField, tc);
       tc.weightx = 1;
       tc.gridwidth = GridBagConstraints.REMAINDER;
       panelTrusted.add(new JLabel(resources.getString("UAH")), tc);
       mainPanel.add(panelTrusted);
     }
   }

  /**
   * Null when the checkbox is absent or cleared; amountField always exists alongside the checkbox.
   */
  protected String getSettingsKey(){
     return isAddRecipientSelected() ? amountField.getNormalizedText() : null;
  }

  public boolean isAddRecipientSelected(){
     return addRecipientBox != null && addRecipientBox.isSelected();
  }

  /**
   * Only the presence of the key matters, not its value.
   */
  private boolean isTrustedRecipientsEnabled(){
     return AppContext.getInstance().lookup("resources").
              getEntry("documentBrowser").getValue("enable.trusted_recipients") != null;
  }

  protected int getSelectorIndex(){
     // Starting at scale 2 keeps at least two decimals in the label, e.g. adding "5" shows 5.00.
     BigDecimal bd = new BigDecimal("0.00");
     int ret = 0;
     LabeledItem selected = null;
     if(table.getSelectedRecords().length > 0)
        selected = table.getSelectedRecords()[0];
     for(int i=0; i < table.getAllRecords().length; i++){
       LabeledItem lastSelected = table.getAllRecords()[i];
       // A row counts when its C flag differs from whether it is the first selected record, so
       // that row is counted as if flipped: A checked 100.00 and B unchecked 50.00 with B selected
       // give 2 rows and 150.00. SUM must parse as a decimal.
       if((((Boolean)lastSelected.getAttribute("C")).booleanValue() && selected != lastSelected) ||
         (!((Boolean)lastSelected.getAttribute("C")).booleanValue() && selected == lastSelected))
       {
           ret++;
           bd = bd.add(new BigDecimal((String)table.getAllRecords()[i].getAttribute("SUM")));
       }
     }
     summaryLabel.setText(resources.getString("all.count.str")+
            " "+ret+" "+resources.getString("by.sum.str")+" "+bd+" UAH");
     return ret;
  }

  /**
   * The row takes its identity from ID and starts unchecked; the other cells come from numbered
   * document fields.
   */
  protected LabeledItem createRow(DefaultContent doc){
     LabeledItem i = new LabeledItem(doc.getValue("ID"));
     i.setAttribute("C", new Boolean(false));
     i.setAttribute("NUM", doc.getValue("1"));
     i.setAttribute("SUM", doc.getValue("2"));
     i.setAttribute("MFO", doc.getValue("12"));
     i.setAttribute("ACC", doc.getValue("10"));
     i.setAttribute("REC", doc.getValue("8"));
     i.setAttribute("OKPO", doc.getValue("9"));
     return i;
  }
}
