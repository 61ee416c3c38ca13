package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

// Отработчик событий
final class ColumnHeaderSortListener extends MouseAdapter {
	
	// Таблица и модель таблицы через которую осуществляется сортировка
	final JTable table; 
	final SerialBase model;
	
	ColumnHeaderSortListener(JTable table, SerialBase model){
		this.table = table;
		this.model = model;			
	}
	
	public void mouseClicked(MouseEvent e) {
		// Получаем индекс заголовка таблицы
		int vColIndex = table.getColumnModel().getColumnIndexAtX(e.getX());
		
		// Конвертируем его к нужному столбцу, на который жми мышкой
		int mColIndex = table.convertColumnIndexToModel(vColIndex);
		
		// The index is -1 when the click falls past the last column.
		if (mColIndex != -1) {
			int sSelRow=table.getSelectedRow();
			// The selected row's value is kept so the selection can follow it after sorting; with
			// no selection sSelRow is -1.
			Object selValue=model.getValueAt(sSelRow);
            				
			model.toggleSort(mColIndex);
			table.getTableHeader().repaint();
			
			if(selValue!=null){	// Восстанавливаем выбранную строку 
				int selRow=model.getRowIndex(selValue);
				
				table.getSelectionModel().setSelectionInterval(selRow, selRow);
			}
		}
	}
	
} // End of ColumnHeaderSortListener;
