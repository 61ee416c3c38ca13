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
	 * @param o
	 *            owning table
	 */
	public SliderCacheEntry( final ExpandableTable o )
	{
		owner = o;
		
		index = 0;
		items = new Vector();
	}
}
