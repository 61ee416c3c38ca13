package com.melrinia.ui;

import java.awt.Rectangle;
import java.util.Vector;

class SliderCacheEntry
{
	/**
	 * The table this cache entry belongs to.
	 */
	final ExpandableTable owner;

	/*
	 * Cache entry members
	 */
	public int index;
	public Rectangle bounds;
	public Vector items;

	/**
	 * Cache entry constructor
	 * 
	 * @param owner
	 *            owning table
	 */
	public SliderCacheEntry( final ExpandableTable owner )
	{
		this.owner = owner;
		
		index = 0;
		items = new Vector();
	}
}
