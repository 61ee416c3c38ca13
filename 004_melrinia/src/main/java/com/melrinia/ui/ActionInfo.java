/*
 * Holds the display settings of one named UI action: title, tooltip, icon, mnemonic, key code and
 * enabled flag. The constructor sets only the name, so every other field keeps its Java default
 * (null, 0 or false) until its setter is called, and a new instance reports itself disabled.
 */
package com.melrinia.ui;

import javax.swing.Icon;

public class ActionInfo {

	private String name;
	private String title;
	private String tooltip;
	private Icon icon;
	private int mnemonic;
	private int keyCode;
	private boolean enabled;

	public ActionInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTooltip() {
		return tooltip;
	}
	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}
	public Icon getIcon() {
		return icon;
	}
	public void setIcon(Icon icon) {
		this.icon = icon;
	}
	public int getMnemonic() {
		return mnemonic;
	}
	public void setMnemonic(int mnemonic) {
		this.mnemonic = mnemonic;
	}
	public int getKeyCode() {
		return keyCode;
	}
	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
