/*
 * Shows the progress of a sync run as rows of captions, counts and notes inside a scroll pane.
 * Each accepted ActionRecord either inserts rows (action "I") or rewrites label text (action "U"),
 * chosen by its id. Labels that later updates must reach are stored in labelsByKey under string
 * keys, and the hidden confirmation row is kept in confirmPanels. Counts arrive as slash-separated
 * lists. A PSSP-Answ list is held until the following PSSP-1 list, the two are added element by
 * element, and the sums are shown.
 */
package com.melrinia.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import com.melrinia.awtx.ImageLoader;
import com.melrinia.awtx.Theme;
import com.melrinia.sinker.ActionRecord;

public class RequestStatusPanel extends BasePanel {

  /**
   * Background of the scroll content and of alternating status rows; greyColor fills the rows
   * between them.
   */
  private static final Color panelColor = Theme.getInstance()
        .getWhiteColor();

  private static final Color greyColor = new Color(237, 237, 237); // light grey

  private static final Color blueColor = new Color(0, 51, 204); // deep blue

  private ImageLoader hryvniaIcon;

  private ImageLoader operIcon;

  private ImageLoader ratesIcon;

  private ImageLoader refIcon;

  private ImageLoader depositIcon;

  /**
   * Maps keys such as REQ_0, ANS_5, ANS_OPERS or ANS_MFO to the labels whose text later updates
   * replace. A second put under the same key replaces the earlier label, so only the newest one
   * receives updates.
   */
  private Hashtable labelsByKey;

  private JPanel contentPanel;
  /**
   * Set when the counts table is added and cleared after PSSP-1. A later REQUDocs or PSSP-Answ
   * insert therefore builds a fresh table whose labels take over the keys.
   */
  private boolean headerShown;

  /**
   * Slash list from the last PSSP-Answ update, waiting to be summed with the next PSSP-1 list;
   * empty means nothing is pending.
   */
  private String pendingAnswer;

  /**
   * Holds the confirmation row panel under "CONFIRMED" until SETCLNID re-keys it with the client
   * suffix.
   */
  private HashMap confirmPanels=new HashMap();

  public RequestStatusPanel() {
    super();
    labelsByKey = new Hashtable();
    headerShown = false;
    pendingAnswer = "";
    buildLayout();
  }

  /**
   * Icons are loaded relative to the SyncDialog class. Rows go into contentPanel, and a
   * transparent filler below it takes all extra height so the rows stay packed at the top of the
   * scroll view.
   */
  private void buildLayout() {
    setLayout(new BorderLayout());

    Class _class = SyncDialog.class;
    hryvniaIcon = new ImageLoader(_class, "rc/hryvnia.gif");
    operIcon = new ImageLoader(_class, "rc/opers.gif");
    ratesIcon = new ImageLoader(_class, "rc/rates.gif");
    refIcon = new ImageLoader(_class, "rc/ref.gif");
    depositIcon = new ImageLoader(_class, "rc/deposit.gif");

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.weightx = 1.0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridwidth = GridBagConstraints.REMAINDER;

    JPanel contsPanel = new JPanel();
    contsPanel.setLayout(new GridBagLayout());
    contsPanel.setBackground(panelColor);

    contentPanel = new JPanel();
    contentPanel.setLayout(new GridBagLayout());
    contentPanel.setOpaque(false);
    contsPanel.add(contentPanel, constraints);

    JPanel filler = new JPanel();
    filler.setOpaque(false);
    constraints.weighty = 1.0;
    contsPanel.add(filler, constraints);

    JScrollPane scroller = new JScrollPane(contsPanel);
    add(scroller);
  }

  /**
   * Adds the header icon and bold title, then a nested table with column titles, a separator and
   * one row per request kind. Its count labels are registered under REQ_n and ANS_n.
   */
  private void addSectionHeader(String title) {
    headerShown = true;

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = new Insets(7, 15, 0, 3);
    constraints.anchor = GridBagConstraints.NORTH;
    contentPanel.add(new JLabel(new ImageIcon(hryvniaIcon.getImage())),
          constraints);

    JLabel lab = new JLabel(title);
    Font font = lab.getFont();
    // XOR toggles the bold bit, so a plain font becomes bold (0 ^ 1 = 1) while an already bold
    // font turns plain.
    lab.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));
    constraints.insets = new Insets(7, 5, 0, 0);
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    contentPanel.add(lab, constraints);

    JPanel complexPanel = new JPanel();
    complexPanel.setLayout(new GridBagLayout());
    complexPanel.setBackground(panelColor);

    // One constraint per column, indexed the same as createStatusGroup's labels. The third column
    // takes the spare width, and the fourth ends the row with REMAINDER.
    GridBagConstraints[] horzConstraints = new GridBagConstraints[4];

    GridBagConstraints constraints1 = new GridBagConstraints();
    constraints1.insets = new Insets(0, 15, 2, 5);
    constraints1.anchor = GridBagConstraints.WEST;
    horzConstraints[0] = constraints1;

    GridBagConstraints constraints2 = new GridBagConstraints();
    constraints2.insets = new Insets(0, 5, 2, 5);
    constraints2.anchor = GridBagConstraints.EAST;
    horzConstraints[1] = constraints2;

    GridBagConstraints constraints3 = new GridBagConstraints();
    constraints3.insets = new Insets(0, 15, 2, 5);
    constraints3.anchor = GridBagConstraints.WEST;
    constraints3.weightx = 1.0;
    horzConstraints[2] = constraints3;

    GridBagConstraints constraints4 = new GridBagConstraints();
    constraints4.insets = new Insets(0, 5, 2, 15);
    constraints4.anchor = GridBagConstraints.EAST;
    constraints4.gridwidth = GridBagConstraints.REMAINDER;
    horzConstraints[3] = constraints4;

    // The shared constraints are reused here so that each row panel fills the full width and sits
    // on its own line.
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridwidth = GridBagConstraints.REMAINDER;

    /**
     * Now add the label sets to the complex component
     */
    // Column titles.
    JPanel panel = createStatusGroup(null,
          new String[] { Messages.getMessage("OnProcess"), "",
          Messages.getMessage("Processed"), "" }, horzConstraints, panelColor);
    complexPanel.add(panel, constraints);

    JSeparator line = new JSeparator(SwingConstants.HORIZONTAL);
    line.setBackground(blueColor);
    complexPanel.add(line, constraints);

    // Each row: request caption, request count, answer caption, answer count.
    // The counts are registered under the given keys and updated later.
    panel = createStatusGroup(new String[] { null, "REQ_0", null, "ANS_0" },
          new String[] { Messages.getMessage("OnSave"), "0",
          Messages.getMessage("Saved"), "0" }, horzConstraints, greyColor);
    complexPanel.add(panel, constraints);

    panel = createStatusGroup(new String[] { null, "REQ_1", null, "ANS_1" },
          new String[] { Messages.getMessage("OnRefresh"), "0",
          Messages.getMessage("Refreshed"), "0" }, horzConstraints, panelColor);
    complexPanel.add(panel, constraints);

    panel = createStatusGroup(new String[] { null, "REQ_2", null, "ANS_2" },
          new String[] { Messages.getMessage("OnDelete"), "0",
          Messages.getMessage("Deleted"), "0" }, horzConstraints, greyColor);
    complexPanel.add(panel, constraints);

    panel = createStatusGroup(new String[] { null, "REQ_3", null, "ANS_3" },
          new String[] { Messages.getMessage("OnSign"), "0",
          Messages.getMessage("Signed"), "0" }, horzConstraints, panelColor);
    complexPanel.add(panel, constraints);

    // Hidden until a positive confirmation count arrives.
    panel = createStatusGroup(new String[] { null, "ANS_5", null, "CONFIRMED" },
          new String[] { Messages.getMessage("OnConfirm"), "0",
          Messages.getMessage("Confirmed"), "0" }, horzConstraints, greyColor);
    // Its left count is keyed ANS_5, so setRowValues toggles this panel while filling answer
    // counts.
    panel.setVisible(false);
    confirmPanels.put("CONFIRMED", panel);
    complexPanel.add(panel, constraints);

    constraints.anchor = GridBagConstraints.NORTH;
    constraints.insets = new Insets(0, 30, 0, 0);
    contentPanel.add(complexPanel, constraints);
  }

  /**
   * names and labels are parallel arrays of at most four entries, indexing preferredSizes and
   * layouts. A null names array, or a null or empty entry, leaves that label unregistered.
   */
  private JPanel createStatusGroup(String[] names, String[] labels,
        GridBagConstraints[] layouts, Color bg) {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    panel.setBackground(bg);

    // Each row is its own panel with its own GridBagLayout, so these fixed widths are what line
    // the columns up across rows.
    int[] preferredSizes = new int[] { 180, 40, 120, 40 };

    for (int i = 0; i < labels.length; i++) {
      String label_text = labels[i];
      JLabel label = new JLabel(label_text);
      Font font = label.getFont();
      label.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));

      String label_name = null;
      if (names != null) {
        label_name = names[i];
      }
      if ((label_name != null) && (label_name.length() > 0)) {
        labelsByKey.put(label_name, label);
      }

      label.setPreferredSize(new Dimension(preferredSizes[i], label
            .getPreferredSize().height));
      panel.add(label, layouts[i]);
    }
    return panel;
  }

  /**
   * Adds an icon and a bold caption, then an empty bold label underneath registered under name for
   * later text. Calling this again with the same name adds a second row and moves the key to the
   * new label.
   */
  private void addAnswerRow(String name, ImageLoader icon, String value) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = new Insets(3, 15, 0, 3);
    constraints.anchor = GridBagConstraints.NORTH;
    contentPanel.add(new JLabel(new ImageIcon(icon.getImage())), constraints);

    JLabel lab = new JLabel(value);
    Font font = lab.getFont();
    lab.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));
    constraints.insets = new Insets(3, 5, 0, 3);
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    contentPanel.add(lab, constraints);

    JLabel answerLab = new JLabel("");
    answerLab.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));
    labelsByKey.put(name, answerLab);

    constraints.insets = new Insets(3, 45, 0, 0);
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    contentPanel.add(answerLab, constraints);
  }

  /**
   * Adds the reference caption and two indented pairs, one for MFO and one for SWIFT. Their status
   * labels start as the NoRefreshRef message and are registered as ANS_MFO and ANS_SWIFT for
   * refreshRefStatus.
   */
  private void addRefRow(String value) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = new Insets(3, 15, 0, 3);
    constraints.anchor = GridBagConstraints.NORTH;
    contentPanel.add(new JLabel(new ImageIcon(refIcon.getImage())), constraints);

    JLabel lab = new JLabel(value);
    Font font = lab.getFont();
    lab.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));
    constraints.insets = new Insets(3, 5, 0, 3);
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    contentPanel.add(lab, constraints);

    // MFO
    JPanel panel = new JPanel();
    // Reuses the caption's constraints with a deeper left inset, so the pair panels sit indented
    // on their own lines.
    constraints.insets = new Insets(0, 40, 0, 0);
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    JLabel labMfo = new JLabel(Messages.getMessage("MfoRef"));
    labMfo.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));
    JLabel answerLabMfo = new JLabel(Messages.getMessage("NoRefreshRef"));
    answerLabMfo.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));
    labelsByKey.put("ANS_MFO", answerLabMfo);
    panel.add(labMfo);
    panel.add(answerLabMfo);
    panel.setOpaque(false);
    contentPanel.add(panel, constraints);
    // SWIFT
    panel = new JPanel();
    labMfo = new JLabel(Messages.getMessage("SwiftRef"));
    labMfo.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));
    labMfo.setBackground(panelColor);
    answerLabMfo = new JLabel(Messages.getMessage("NoRefreshRef"));
    answerLabMfo.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));
    answerLabMfo.setBackground(panelColor);
    labelsByKey.put("ANS_SWIFT", answerLabMfo);
    panel.add(labMfo);
    panel.add(answerLabMfo);
    panel.setOpaque(false);
    contentPanel.add(panel, constraints);

  }

  /**
   * A note is a single bold label spanning the row, with no icon.
   */
  private void addNoteRow(String value) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = new Insets(3, 15, 0, 3);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.gridwidth = GridBagConstraints.REMAINDER;

    JLabel lab = new JLabel(value);
    Font font = lab.getFont();
    lab.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));

    contentPanel.add(lab, constraints);
  }

  /**
   * The text is wrapped in an HTML div so the label breaks long messages at a fixed width instead
   * of stretching the panel.
   */
  private void addErrorRow(String value) {
    ImageLoader errorIcon = new ImageLoader(SyncDialog.class,
          "rc/synch_err.gif");

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = new Insets(3, 15, 0, 3);
    constraints.anchor = GridBagConstraints.NORTH;
    contentPanel.add(new JLabel(new ImageIcon(errorIcon.getImage())),
          constraints);

    JLabel lab = new JLabel("<html><div style=\"width:420; text-align:justify;\">" + value + "</div><html>");
    Font font = lab.getFont();
    lab.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));
    constraints.insets = new Insets(3, 5, 0, 3);
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    contentPanel.add(lab, constraints);
  }

  /**
   * Writes token i of the slash list to the label key_i. For example, "ANS" with "1/2/3/4/5/6"
   * sets ANS_0 to ANS_3 to 1 through 4. Token 5 finds no ANS_4 label and is dropped, and ANS_5
   * gets 6 and shows the confirmation row because 6 > 0.
   */
  private void setRowValues(String key, String value) {
    StringTokenizer tokenizer = new StringTokenizer(value, "/");
    int ntok = tokenizer.countTokens();
    for (int i = 0; i < ntok; i++) {
      String token = tokenizer.nextToken();
      JLabel label = (JLabel) labelsByKey.get(key + "_" + i);
      // The token is parsed as an integer here, so a non-numeric token at this position throws
      // NumberFormatException.
      if ("ANS_5".equals(key + "_" + i)) {
    	JPanel panel = (JPanel)confirmPanels.get("CONFIRMED");
        if (panel != null) {
          (panel).setVisible(new Integer(token).intValue()>0);
        }
      }
     
      if (label != null) {
        label.setText(token);
      }
    }
  }

  /**
   * Updates the row's label if one exists; otherwise it builds the row, using the value as the
   * caption.
   */
  private void setOrAddRow(String key, ImageLoader icon, String value) {
    JLabel label = (JLabel) labelsByKey.get(key);
    if (label != null) {
      label.setText(value);
    } else {
      addAnswerRow(key, icon, value);
    }
  }

  /**
   * Switches the matching reference status label to the RefreshRef message; ids with no registered
   * label change nothing.
   */
  private void refreshRefStatus(String key) {
    JLabel answerLabel = null;
    if (key.equals("RESPUpdMfo")) {
      answerLabel = (JLabel) labelsByKey.get("ANS_MFO");
    } else if (key.equals("RESPUpdBic")) {
      answerLabel = (JLabel) labelsByKey.get("ANS_BIC");
    } else if (key.equals("RESPUpdSwift")) {
      answerLabel = (JLabel) labelsByKey.get("ANS_SWIFT");
    }
    if (answerLabel != null) {
      answerLabel.setText(Messages.getMessage("RefreshRef"));
    }
  }

  /**
   * A missing token counts as 0, so the shorter list in sumTokenLists behaves as if padded with
   * zeros. A non-numeric token throws NumberFormatException.
   */
  private int nextIntToken(StringTokenizer st) {
    int rv = 0;
    String tok;

    try {
      tok = st.nextToken();
    } catch (NoSuchElementException nsee) {
      tok = null;
    }
    if ((tok != null) && (tok.length() > 0)) {
      rv = Integer.valueOf(tok);
    }

    return rv;
  }

  /**
   * Adds two slash lists position by position, for example "3/1" and "2/4/5" give "5/5/5/". An
   * empty old value yields the new values unchanged, and the trailing slash is harmless because
   * StringTokenizer skips empty tokens.
   */
  private String sumTokenLists(String oldValue, String newValue) {
    String rv = "";
    StringTokenizer st1 = new StringTokenizer(oldValue, "/");
    StringTokenizer st2 = new StringTokenizer(newValue, "/");
    int n = Math.max(st1.countTokens(), st2.countTokens());

    for (int i = 0; i < n; i++) {
      int v1 = nextIntToken(st1);
      int v2 = nextIntToken(st2);
      int sum = v1 + v2;
      rv += sum + "/";
    }

    return rv;
  }

  /**
   * Actions other than "I" and "U" change nothing but still trigger the relayout at the end.
   */
  @Override
  public void accept(ActionRecord actionRec) {
    String action = actionRec.getAction();
    String id = actionRec.getId();

    if ("I".equals(action)) {
      // The counts table is built only once per cycle. Until PSSP-1 clears headerShown, a repeated
      // REQUDocs or PSSP-Answ insert falls through without matching any later branch.
      if ((headerShown == false) && (id.equals("REQUDocs") ||
    		  id.equals("PSSP-Answ"))) {
        addSectionHeader(actionRec.getName());
      } else if (id.equals("REQUOpers")) {
    	addAnswerRow("ANS_OPERS", operIcon, actionRec.getName());
      } else if (id.equals("REQURates")) {
        addAnswerRow("ANS_RATES", ratesIcon, actionRec.getName());
      } else if (id.equals("REQUEquaring")) {
    	addAnswerRow("ANS_EQUARING", operIcon, actionRec.getName());
      } else if (id.equals("REQUCreditOpers")) {
        addAnswerRow("ANS_CREDITOPERS", operIcon, actionRec.getName());
      } else if (id.equals("REQUDepositOpers")) {
        addAnswerRow("ANS_DEPOSITOPERS", operIcon, actionRec.getName());
      } else if (id.equals("REQUMiniStatements")) {
          addAnswerRow("ANS_MINISTATEMENTS", operIcon, actionRec.getName());
      } else if (id.equals("REQUSksOpers")) {
          addAnswerRow("ANS_SKSOPERS", operIcon, actionRec.getName());
      } else if (id.equals("REF")) {
        addRefRow(actionRec.getName());
      } else if (id.equals("MSYNC_END") || id.startsWith("SUBSYNC")
    		  || id.equals("START_DIAL") || id.equals("CHECKFORUPDATE")
    		  || id.equals("TRY2DIAL") || id.equals("FINISHDIAL")){
        addNoteRow(actionRec.getName());
      } else if (id.equals("SETCLNID")) {
    	// Re-keys the confirmation label and panel with the name suffix so a later U event whose
    	// id is "CONFIRMED" plus that name reaches them. A second SETCLNID finds no entry and
    	// leaves the existing keys as they are.
    	Object label = labelsByKey.get("CONFIRMED");
    	labelsByKey.remove("CONFIRMED");
    	if (label != null) {
    	  labelsByKey.put("CONFIRMED"+actionRec.getName(), label);
    	}
    	Object panel = confirmPanels.get("CONFIRMED");
    	confirmPanels.remove("CONFIRMED");
    	if (panel != null) {
    	  confirmPanels.put("CONFIRMED"+actionRec.getName(), panel);
    	}
      }else if ("INFO_MESSAGE".equals(id)) {   
        
          addErrorRow(actionRec.getName());
      }
    } else if ("U".equals(action)) {
      if (id.equals("REQUDocs")) {
        setRowValues("REQ", actionRec.getShortDesc());
      } else if (id.equals("REQUOpers")) {
        setOrAddRow("ANS_OPERS", operIcon, actionRec.getShortDesc());
      } else if (id.equals("REQURates")) {
        setOrAddRow("ANS_RATES", ratesIcon, actionRec.getShortDesc());
      } else if (id.equals("REQUEquaring")) {
    	setOrAddRow("ANS_EQUARING", operIcon, actionRec.getShortDesc());
      } else if (id.equals("REQUCreditOpers")) {
        setOrAddRow("ANS_CREDITOPERS", operIcon, actionRec.getShortDesc());
      } else if (id.equals("REQUDepositOpers")) {
        setOrAddRow("ANS_DEPOSITOPERS", operIcon, actionRec.getShortDesc());
      } else if (id.equals("REQUMiniStatements")) {
          setOrAddRow("ANS_MINISTATEMENTS", operIcon, actionRec.getShortDesc());
      } else if (id.equals("REQUSksOpers")) {
          setOrAddRow("ANS_SKSOPERS", operIcon, actionRec.getShortDesc());
      } else if (id.equals("PSSP-Answ")) {
        // Kept rather than shown, because the answer counts are only complete once the PSSP-1 list
        // arrives.
        pendingAnswer = actionRec.getShortDesc();
      } else if (id.equals("PSSP-1")) {
        // Shows the summed answer counts. It then clears the pending list and the header flag so
        // the next cycle starts from zero and may build a new table.
        setRowValues("ANS", sumTokenLists(pendingAnswer, actionRec.getShortDesc()));
        pendingAnswer = "";
        headerShown = false;
      } else if (id.startsWith("RESPUpd")) {
        refreshRefStatus(id);
      } else if (id.equals("CHECKFORUPDATE")){
        addNoteRow(actionRec.getShortDesc());
      } else if(id.startsWith("CONFIRMED")) {
      	JLabel label = (JLabel)labelsByKey.get(id);
      	label.setText(actionRec.getShortDesc());
      	JPanel panel = (JPanel)confirmPanels.get(id);
      	(panel).setVisible(new Integer(actionRec.getShortDesc()).intValue()>0);
      }
    }

    // Rows may have been added since the last layout pass, so the panel is revalidated and then
    // repainted.
    validate();
    repaint();
  }
}
