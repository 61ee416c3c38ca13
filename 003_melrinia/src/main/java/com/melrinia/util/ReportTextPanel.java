/*
 * Scrollable white panel that lists report messages one per row, each optionally led by a marker
 * icon, with text wrapped to about 320 pixels. The constructor runs buildLayout once, and
 * addMessage depends on the content panel it creates. wrapText first turns the message markup into
 * line breaks, then splits each paragraph so that every line fits the width.
 */
package com.melrinia.util;

import com.melrinia.awtx.ImageLoader;
import com.melrinia.awtx.Theme;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ReportTextPanel extends JScrollPane {
    private final static int MAX_LINE_WIDTH = 320;
    private ImageLoader markerImage = null;
    private JPanel contentPanel = null;

    public ReportTextPanel(String imgName_) {
	// The icon file name is built from imgName_ and resolved relative to the SyncDialog class.
	markerImage = new ImageLoader(SyncDialog.class,
				      "rc/report_"+imgName_+ "_marker.gif");
	buildLayout();
    }
    private void buildLayout() {
	JPanel m = new JPanel();
	m.setLayout(new GridBagLayout());
	m.setBackground(Color.WHITE);
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.weightx = 1;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.fill = GridBagConstraints.BOTH;
	contentPanel = new JPanel();
	contentPanel.setLayout(new GridBagLayout());
	contentPanel.setOpaque(false);
	m.add(contentPanel, gbc);
	JPanel p = new JPanel();
	p.setOpaque(false);
	// The filler takes all spare height, which keeps messages packed at the top instead of spread
	// out.
	gbc.weighty = 1.0;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	m.add(p, gbc);
	setViewportView(m);
    }
    public void addMessage(String text) {
	addMessage(text, true);
    }
    public void addMessage(String text, boolean useIcon) {
	GridBagConstraints gbc = new GridBagConstraints();
	if (text == null) return;
	// With an icon, the marker takes the first cell and the text fills the rest of the row;
	// without one, the text spans the whole row and is shown in blue.
	if (useIcon) {
	    gbc.insets = new Insets(10, 10, 0, 0);
	    JLabel ls = new JLabel(new ImageIcon(markerImage.getImage()));
	    contentPanel.add(ls, gbc);
	}
	JTextArea ta = new JTextArea();
	ta.setFont(Theme.getInstance().getFont());
	if (!useIcon) ta.setForeground(Color.BLUE);
	ta.setText(wrapText(text));
	ta.setBorder(BorderFactory.createEmptyBorder());
	ta.setEditable(false);
	ta.setOpaque(false);
	gbc.insets = new Insets(10, 5, 0, 10); gbc.weightx = 1;
	gbc.fill = GridBagConstraints.HORIZONTAL; 
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	contentPanel.add(ta, gbc);
    }
    private String wrapText(String text) {
	int maxLen = MAX_LINE_WIDTH;
	FontMetrics fm = getFontMetrics(Theme.getInstance().getFont());
	// Only <dm> and <p> break paragraphs; tabs and line breaks in the text become spaces first.
	String s = text.replaceAll("<dm>", "<p>").
	    replaceAll("[\t\r\n]", " ").replaceAll("<p>", "\n");

	StringTokenizer st = new StringTokenizer(s, "\n");
	StringBuffer result = new StringBuffer();
	while (st.hasMoreElements()) {
	    String word = st.nextToken();
	    // Estimates characters per line from the average character width: a 100-character
	    // paragraph 800 pixels wide averages 8 pixels, which gives 40.
	    int sym = maxLen/(fm.stringWidth(word)/word.length());
	    while (word.length() > 0) {
		int max = (word.length() < sym) ? word.length() : sym;
		String str = word.substring(0, max);
		// Shrinks the piece until it fits, then, if that cut a word, backs up to the last space
		// and skips it. With "hello world" cut after "hello wor", this yields "hello" and
		// continues at "world". A piece with no space is cut hard.
		while (fm.stringWidth(str) > maxLen && max > 0){
		    str = word.substring(0, --max);
		}
		max = str.length();
		if (max < word.length()) {
		    if (word.charAt(max) != ' ') max = str.lastIndexOf(" ");
		    if (max != -1) {
			str = str.substring(0, max);
			max = (word.charAt(max) == ' ') ? max+1 : max;
		    } else max = str.length();
		}
		result.append(str);
		word = word.substring(max);
		if (word.length() > 0) result.append( "\n");
	    }
	    // Every paragraph ends with a newline, including the last one.
	    result.append("\n");
	    
	}
	return result.toString();
    }
}
