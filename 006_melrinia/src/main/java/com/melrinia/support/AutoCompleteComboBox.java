/*
 * Combo box that keeps a separate list of items beside its Swing model and attaches a key listener
 * to its editor component.
 */
package com.melrinia.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 *	Vypadayuschij spisok s obrabotchikom klavish v pole redaktora.
 */
public class AutoCompleteComboBox extends JComboBox
{
	List items = new ArrayList();
	private static final int MAX_ROW_COUNT = 7;

	public AutoCompleteComboBox()
	{
		super();
		setModel( new DefaultComboBoxModel() );
		putClientProperty( "JComboBox.isTableCellEditor", Boolean.TRUE );

		//set the key listener on the editor component
		getEditor().getEditorComponent().addKeyListener( new ComboKeyListener( this ) );
	}

	public AutoCompleteComboBox( Vector v )
	{
		this();
		// Each vector element goes into both the side list and the combo model, in the same order.
		for( Object item : v )
		{
			addItemToList( item );
			addItem( item );
		}
	}

	public void addItemToList( Object anObject )
	{
		items.add( anObject );
	}

	public void clearItems()
	{
		items.clear();
		setMaximumRowCount( MAX_ROW_COUNT );
	}
}
