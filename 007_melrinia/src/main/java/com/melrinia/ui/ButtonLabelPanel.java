/*
 * Shows either a clickable LinkButton or a plain JLabel carrying the same text: setEnabled(true)
 * shows the button and hides the label, and false does the reverse. The enabled flag is kept in
 * enabledState instead of the component's own state. Font, text, alignment and tooltip setters
 * forward to both children, so both carry the same values whichever one is visible.
 */
package com.melrinia.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Показывает кнопку, когда панель доступна, и лейбл, когда недоступна.
 * Позволяет задавать отступы внутри лейбла.
 */
public class ButtonLabelPanel extends JPanel {
	private LinkButton button = new LinkButton(this, "");
	private JLabel label = new JLabel();
	private boolean enabledState;
	private String text;
	
	/**
	 * Создает панель с заданной надписью.
	 */
	public ButtonLabelPanel(String text) {
		// The default padding is 2 pixels above and below and 3 on each side, and it is applied
		// only to the label.
		setLabelPadding(new Insets(2, 3, 2, 3));
		setLayout(new BorderLayout());
		add(button, BorderLayout.CENTER);
		add(label, BorderLayout.WEST);
		setOpaque(false);
		setEnabled(true);
		setText(text);
		// Bolds the font only when it is plain, so a font that is already bold or italic is left
		// as it is.
		if(getFont().isPlain()) {
			setFont(getFont().deriveFont(Font.BOLD));
		}
	}
	
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// Field initializers run after the superclass constructor, so a setFont call made during
		// that constructor sees a null button and updates only the panel.
		if(button != null) {
			button.setFont(font);
			label.setFont(font);
		}
	}
	
	public void setLabelPadding(Insets insets) {
		label.setBorder(BorderFactory.createEmptyBorder(
			insets.top, insets.left, insets.bottom, insets.right));
	}
	
	public void setAlignment(int alignment) {
		label.setHorizontalAlignment(alignment);
		button.setHorizontalAlignment(alignment);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Does not call super, so the panel itself never becomes disabled; only the visible child
		// changes.
		enabledState = enabled;
		button.setVisible(enabled);
		label.setVisible(!enabled);
	}
	
	@Override
	public boolean isEnabled() {
		return enabledState;
	}
	
	public void setText(String text) {
		this.text = text;
		button.setText(text);
		label.setText(text);
	}
	
	public String getText() {
		return text;
	}
	
	public void addClickListener(ActionListener listener) {
		button.addActionListener(listener);
	}

	@Override
	public synchronized void addMouseListener(MouseListener listener) {
		super.addMouseListener(listener);
		button.addActionListener(new ClickAdapter(this));
	}
	
	@Override
	public void setToolTipText(String text) {
		// Only the two children get the tooltip; the panel's own tooltip is not set.
		button.setToolTipText(text);
		label.setToolTipText(text);
	}
}
