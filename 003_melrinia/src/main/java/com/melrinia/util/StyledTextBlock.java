/*
 * Print item for one run of text with bold, italic and underline flags. computeWidth lays the text
 * out through the preview engine over successive calls, resuming from the span's start index, and
 * returns the span's vertical origin plus one font height. computeHeight measures the unwrapped
 * text horizontally on a fresh span.
 */
package com.melrinia.util;

import com.melrinia.harver.print.GraphicsEngine;
import com.melrinia.harver.print.PreviewGraphicsEngine;

import java.awt.Point;
import java.awt.Rectangle;

public class StyledTextBlock extends PrintItem
{
	private static final int PADDING = 2;

	private String text;
	private com.melrinia.harver.print.TextSpan layout;
	/**
	 * Replaced by the constructor's array, which computeWidth shares with the span while
	 * computeHeight works on a copy.
	 */
	private int[] styleFlags = new int[3];

	public StyledTextBlock(PreviewGraphicsEngine engine, String text, int[] flags)
	{
		super(engine);
		// Non-breaking spaces become ordinary spaces before layout.
		this.text = text.replace('\u00A0', ' ');
		styleFlags = flags;
	}

	@Override
	public int computeWidth()
	{
		final int fontHeight = PreviewGraphicsEngine.getFont().getSize();
		int endX;

		if (!ready)
		{
			Point br = new Point(offsetY + PADDING, padding);
			final int startY = offsetY + PADDING;

			if (layout == null)
			{
				endX = offsetY + offsetX - PADDING;
				// Keeps at least two font heights of room: with offsetY 10, offsetX 20 and a
				// 12-point font, start is 12 and end is 28, and 16 is below 24, so end becomes 36.
				if ((endX - startY) < 2 * fontHeight) endX = startY + 2 * fontHeight;

				layout = new com.melrinia.harver.print.TextSpan(br, startY, endX);

				layout.extents = styleFlags;

				final Rectangle pa = engine.getPageArea();
				layout.pendingEnd = pa.y + pa.height;
			}
			else
			{
				layout.origin = br;
			}

			layout.overflowed = false;
			String str = text.substring(layout.startIndex);
			layout.prefix = buildStyleTags();
			engine.span(layout, str, false);
			// Rebuilt after span so the prefix matches the style extents as span left them.
			layout.prefix = buildStyleTags();
		}

		// ready turns true only once the span's start index has reached the end of the text.
		ready = layout.startIndex == text.length();
		return layout.origin.y + fontHeight;
	}

	private String buildStyleTags()
	{
		StringBuilder tags = new StringBuilder();
		if (layout.extents[0] > 0) tags.append("<b>");
		if (layout.extents[1] > 0) tags.append("<i>");
		if (layout.extents[2] > 0) tags.append("<u>");
		return tags.toString();
	}

	@Override
	public int computeHeight()
	{
		int y;
		Point br = new Point(0, 0);
		final int startY = 0;
		final int endX = Integer.MAX_VALUE;
		com.melrinia.harver.print.TextSpan layout = new com.melrinia.harver.print.TextSpan(br, startY, endX);
		layout.extents = new int[3];
		System.arraycopy(styleFlags, 0, layout.extents, 0, 3);
		// Rounded up and padded on both sides, so an x of 40.3 gives 41 + 4 = 45.
		y = (int) Math.ceil(GraphicsEngine.span(null, PreviewGraphicsEngine.getFont(), layout, text).getX()) + 2 * PADDING;
		return y;
	}
}
