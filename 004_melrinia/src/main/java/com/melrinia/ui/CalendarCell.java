/*
 * A bordered panel with a hand cursor and a single centered label serves as one clickable cell of
 * a period selector; clicks go to a PeriodMouseListener bound to the owning popup, and the kind
 * and index the cell was built with stay readable through its getters.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Clickable cell of a period selector; its label text
 * is looked up by the cell kind and index
 */
@SuppressWarnings("serial")
class CalendarCell extends JPanel {

	private String kind;
	private int index;

	final PeriodSelectorPopup owner;

	public CalendarCell(final PeriodSelectorPopup owner, String kind, int index) {
		this.owner = owner;
		this.kind = kind;
		this.index = index;
		// Every year cell looks up "cell.year" whatever its index, while any other kind appends
		// the index, so a kind k with index 3 reads "cell.k3".
		String text = PeriodSelectorPopup.resourceLoader.getString("year".equals(kind) ? "cell."+kind : "cell."+kind+index);
		setLayout(new GridBagLayout());
		setCursor(new Cursor(Cursor.HAND_CURSOR));
		setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		addMouseListener(new PeriodMouseListener(owner));
		JLabel label = new JLabel(text);
		label.setFont(new Font("Dialog", Font.PLAIN, 13));
		add(label);
	}
	
	/**
	 * The whole cell is filled with its background colour before the border and label are painted
	 * over it.
	 */
	public void paint(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		super.paint(g);
	}

	public String getKind() {
		return kind;
	}

	public int getIndex() {
		return index;
	}
}
