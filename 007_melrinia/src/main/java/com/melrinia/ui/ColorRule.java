package com.melrinia.ui;

import com.melrinia.awtx.WindowUtils;

import java.awt.Color;
import java.util.Map;

/**
 * Инкапсулирует логику раскраски ячейки по ключу.
 */
public class ColorRule {
	private String key;
	private String prefix;
	private String cellName;
	private Color color;
	protected RecordSet colorLookup;

	/**
	 * Задает правило, применяя заданный цвет к ячейке backgroundColor строки таблицы,
	 * если ее значение в колонке, задаваемой ключом, начинается с prefix.
	 */
	public ColorRule(String key, String prefix, String color) {
		this(key, prefix, "backgroundColor", color, null);
	}

	/**
	 * Задает правило, применяя цвет из таблицы colorLookup к ячейке cellName строки таблицы,
	 * если ее значение в колонке, задаваемой ключом, начинается с prefix.
	 * @param colorLookup таблица, из которой берется цвет для подсвечивания 
	 */
	public ColorRule(String key, String prefix, 
			String cellName, RecordSet colorLookup) {
		this(key, prefix, cellName, null, colorLookup);
	}

	public ColorRule(String key, String prefix, 
			String cellName, String color, RecordSet colorLookup) {
		this.key = key;
		this.prefix = prefix;
		this.cellName = cellName;
		this.color = WindowUtils.parseColor(color);
		this.colorLookup = colorLookup;
	}
	
	public void applyStyle(TableCell item, Map rowData) {
		Object value = rowData.get(key);
		// Rows without a value for the key are left unstyled.
		if(value == null) {
			return;
		}
		String strValue = value.toString();
		Color color = this.color;
    	// A lookup table overrides the fixed colour with the COLOR whose ID equals the cell value;
    	// the lookup runs even when the prefix does not match.
    	if(colorLookup != null) {
    		color = WindowUtils.parseColor(
    				(String) colorLookup.findValue("COLOR", "ID", strValue));
    	}
    	// The colour is set only when the value starts with prefix.
    	if(strValue.startsWith(prefix)) {
    		item.setProperty(cellName, color);
    	}
	}
}
