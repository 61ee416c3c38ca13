/*
 * Abstract Swing panel; each concrete subclass must implement accept to handle an ActionRecord.
 */
package com.melrinia.util;

import com.melrinia.sinker.ActionRecord;

import javax.swing.JPanel;

public abstract class BasePanel extends JPanel {
	public abstract void accept(ActionRecord record);
}
