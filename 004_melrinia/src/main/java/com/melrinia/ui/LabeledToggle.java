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
 * <code>LabeledToggle</code> component is a JPanel instance,
 * which contains two components, mounted in the same place -
 * label and toggle button. In switches between them both
 * when user enables or disables it.
 */
public class LabeledToggle extends JPanel {

	/** Button shown when the component is enabled */
	private LinkButton toggle;
	/** Text label shown instead of the button when the component is disabled */
	private JLabel label;
	/** Whether the button (true) or the label (false) is shown */
	private boolean enabledFlag;
	/**
	 * Kept separately so getText returns exactly what was last set, whichever component is
	 * visible.
	 */
	private String text;

	/**
	 * Consructs a new <code>LabeledToggle</code> instance with given text
	 */
	public LabeledToggle(String text)
	{
		// The label is created after the button, so setInsets, setEnabled and setText must not run
		// before both exist.
		toggle = new LinkButton(this, "");
		label = new JLabel();
		setInsets(new Insets(2, 3, 2, 3));
		setLayout(new BorderLayout());
		add(toggle, BorderLayout.CENTER);
		// Both components share the panel; setEnabled keeps only one of them visible.
		add(label, BorderLayout.WEST);
		setOpaque(false);
		setEnabled(true);
		setText(text);
		// Use bold font unless another style is already set
		if(getFont().isPlain())
			setFont(getFont().deriveFont(Font.BOLD));
	}

	/**
	 * Sets the font of the panel and of both inner components
	 *
	 * @param font new font
	 */
	public void setFont(Font font) {
		super.setFont(font);
		// super's constructor can call setFont before the fields are assigned, so null means it is
		// still being built.
		if(toggle != null) {
			toggle.setFont(font);
			// The label is created right after the toggle, so checking toggle alone is enough once
			// construction has finished.
			label.setFont(font);
		}
	}

	/**
	 * Sets top, left, bottom, right insets of the label that appears when button is disabled
	 *
	 * @param insets are insets for inner disabled label field name
	 */
	public void setInsets(Insets insets)
	{
		label.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
	}

	/**
	 * Sets alignment of text in toggle button and label. Values are:
	 * <ul>
	 * <li><code>SwingConstants.LEFT</code>
	 * <li><code>SwingConstants.CENTER</code>
	 * <li><code>SwingConstants.RIGHT</code>
	 * </ul>
	 *
	 * @param alignment value one of <code>SwingConstants.XXX</code> values,
	 * horizontal alignment values
	 */
	public void setAlignment(int alignment)
	{
		label.setHorizontalAlignment(alignment);
		toggle.setHorizontalAlignment(alignment);
	}

	/**
	 * Sets whether the labeled component is enabled...
	 * If it is enabled, then button is shown,
	 * but if it is disabled, then button is replaced with label
	 *
	 * @param enabledFlag true to show the button, false to show the label
	 */
	public void setEnabled(boolean enabledFlag)
	{
		// Unlike the JPanel version, this swaps which child is visible and keeps the flag here;
		// the panel's own enabled state is left unchanged.
		this.enabledFlag = enabledFlag;
		toggle.setVisible(enabledFlag);
		label.setVisible(!enabledFlag);
	}

	/**
	 * Gets whether the labeled component is enabled..
	 * If it is enabled, then button is shown then, but if it is disabled,
	 * then label is shown.
	 *
	 * @return true if the button is shown, false if the label is shown
	 */
	public boolean isEnabled() {
		// Reports the local flag, not Component.isEnabled.
		return enabledFlag;
	}

	/**
	 * Sets text on both components - label component and button component
	 *
	 * @param text field value, which should be treated similarly to
	 * JTextField.setText(String) or JLabel.setText(String)
	 */
	public void setText(String text)
	{
		this.text = text;
		toggle.setText(text);
		label.setText(text);
	}

	/**
	 * @return text of the labeled button/label field
	 */
	public String getText()
	{
		return text;
	}

	public void addToggleListener(ActionListener listener)
	{
		toggle.addActionListener(listener);
	}

	/**
	 * Every registered mouse listener also adds a click dispatcher to the button, so clicks on the
	 * button reach the panel's listeners too; n registrations add n dispatchers.
	 */
	public synchronized void addMouseListener(MouseListener listener)
	{
		super.addMouseListener(listener);
		toggle.addActionListener(new MouseClickDispatcher(this));
	}

	/**
	 * The panel's own tooltip is left unset; only the two inner components get the text.
	 */
	public void setToolTipText(String text) {
		toggle.setToolTipText(text);
		label.setToolTipText(text);
	}
}
