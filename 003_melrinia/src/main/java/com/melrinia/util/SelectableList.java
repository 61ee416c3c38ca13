package com.melrinia.util;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import com.melrinia.awtx.LabeledItem;

/**
 * Список выбора
 */
public class SelectableList extends JList {
	/**
	 * Инициализация списка
	 */
	public SelectableList(){
		super(new DefaultListModel());
                // Single selection only, which lets selectByKey rely on one selected value.
                setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                setCellRenderer(
                        new UnwrappingListCellRenderer(this));
	}

	/**
	 * Добавление в список нового элемента
	 * 
	 * @param item новый элемент списка
	 */
	public void addItem(LabeledItem item){
	((DefaultListModel)getModel()).addElement(item);
	}

    /**
     * Выбор элемента списка по ключу
     *
     * @param key ключ выбираемого элемента, null снимает выбор
     */
	public void selectByKey(String key) {
		// A null key clears the selection.
		if (key == null) {
			setSelectedIndex(-1);
			return;
		}

		// If the item with this label is already selected, nothing changes, so no selection event
		// is fired.
		LabeledItem item = (LabeledItem)getSelectedValue();
		if (item!=null && key.equals(item.getLabel()))
			return;

		ListModel model = getModel();
		int c = model.getSize();
		// The first item whose label equals the key is selected; if none matches, the current
		// selection stays.
		for( int i = 0; i < c; i++ ){
			LabeledItem element = (LabeledItem)model.getElementAt(i);
			if (key.equals( element.getLabel() ) ){
				setSelectedIndex(i);
				ensureIndexIsVisible(i);
				return;
			}
		}
	}

	/**
	 * Получение выбранного элемента списка
	 */
	public LabeledItem getSelectedItem(){
		return (LabeledItem)getSelectedValue();
	}
}
