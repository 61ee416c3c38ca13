/*
 * Routes a TokenSelectDialog's button actions, table double-clicks and Enter/Escape presses to its
 * refreshTokens, selectToken and close methods. One instance serves as action, mouse and key
 * listener. Each handler matches the event source against the owner's button and table fields, so
 * those fields must hold the same components the listener is registered on.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ButtonKeyListener extends MouseAdapter implements ActionListener, KeyListener
{
	final TokenSelectDialog owner;

	ButtonKeyListener( TokenSelectDialog owner )
	{
		this.owner = owner;
	}

	////////////////////////////////////////////////////////
	// ActionListener implementation

	public void actionPerformed(ActionEvent evt){
		final Object src = evt.getSource();

		// A source matching none of the three buttons is ignored, so a new button needs a branch
		// here and in keyPressed.
		if(src.equals(owner.refreshButton)){
			owner.refreshTokens();
		} else if(src.equals(owner.selectButton)){
			owner.selectToken();
		} else if(src.equals(owner.cancelButton)){
			owner.close();
		}
	}

	////////////////////////////////////////////////////////
	// MouseListener implementation

	public void mouseClicked(MouseEvent e){
		// Only a left-button double click selects; a single click or a right-button double click
		// does nothing here.
		if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount()==2){
			owner.selectToken();
			e.consume();
		}
	}

	////////////////////////////////////////////////////////
	// KeyListener implementation

	public void keyPressed(KeyEvent e){
		final Object src = e.getSource();

		// Enter triggers the action of the component that sent it. Only the table case consumes
		// the event, which keeps the table's own Enter key binding from also running. Escape
		// closes the dialog whatever the source.
		if(e.getKeyCode()==KeyEvent.VK_ENTER){
			if(src.equals(owner.tokenTable)){
				owner.selectToken();
				e.consume();
			} else if(src.equals(owner.refreshButton)){
				owner.refreshTokens();
			} else if(src.equals(owner.selectButton)){
				owner.selectToken();
			} else if(src.equals(owner.cancelButton)){
				owner.close();
			}
		} else if(e.getKeyCode()==KeyEvent.VK_ESCAPE){
			owner.close();
		}
	}

	/**
	 * Only key presses are handled; releases and typed characters are ignored.
	 */
	public void keyReleased(KeyEvent e){
	}

	public void keyTyped(KeyEvent e){
	}
}
