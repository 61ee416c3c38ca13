/*
 * Mouse handler for hover labels. A click asks the reports panel to show the panel named after the
 * clicked component. Entering switches the component to a white background with the hover border,
 * and leaving restores the grey background with the normal border. Disabled components ignore all
 * three events.
 */
package com.melrinia.support;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

/**
 * Listener dlja metok
 * (Obrabatyvaet sobytiya myshi).
 *<p>
 *
 */
class LabelMouseListener implements MouseListener
{
	// Panel, metody kotoroj vyzyvaet etot listener
	private ReportsPanel listener;

	public LabelMouseListener( ReportsPanel listener )
	{
		this.listener = listener;
	}

	/*
	 * Eti metody yiz interfeysa MouseListener.
	 */
	@Override
	public void mouseClicked( MouseEvent e )
	{
		Component sourceComp = resolveComponent( e );
		
		//do nothing if the label is disabled
		if( !sourceComp.isEnabled() )
			return;
		
		listener.showPanel( sourceComp.getName() );
	}

	@Override
	public void mouseEntered( MouseEvent e )
	{
		HoverLabel src = (HoverLabel)resolveComponent( e );
		
		if( !src.isEnabled() )
			return;		
		
		src.setBackground( Color.WHITE );
		src.setBorder( src.hoverBorder );
	}

	@Override
	public void mouseExited( MouseEvent e )
	{
		HoverLabel src = (HoverLabel)resolveComponent( e );
		
		// A pinned label keeps its hover look after the mouse leaves.
		if( !src.isEnabled() || src.isPinned() )
			return;		
		
		src.setBackground( new Color( 204, 204, 204 ) );
		src.setBorder( src.normalBorder );		
	}

	private Component resolveComponent( MouseEvent e )
	{
		Component sourceComp = (Component)e.getSource();
		
		// An event raised on an inner JLabel is redirected to its parent, so the handlers act on
		// the enclosing component. The hover methods cast that component to HoverLabel.
		if( sourceComp instanceof JLabel )
			sourceComp = sourceComp.getParent();
		
		return sourceComp;
	}
	
	@Override
	public void mousePressed( MouseEvent e )
	{}

	@Override
	public void mouseReleased( MouseEvent e )
	{}
}
