/*
 * Holds back a proportional divider position until the first paint: before it,
 * setDividerLocation(double) only stores the ratio and getDividerLocation estimates pixels from
 * it; paint then applies the ratio once and sets painted, so later calls go straight to
 * JSplitPane.
 */
package com.melrinia.ui;

import java.awt.Graphics;

import javax.swing.JSplitPane;

public class AdjustableSplitPane extends JSplitPane {
	private boolean dividerPending = false;
	private double pendingDividerRatio = -1;
	private boolean painted = false;

	public AdjustableSplitPane(int newOrientation, boolean newContinuousLayout) {
		super(newOrientation, newContinuousLayout);
	}

	public void setDividerLocation(double proportionalLocation) {
		if (!painted) {
			dividerPending = true;
			pendingDividerRatio = proportionalLocation;
		} else {
			super.setDividerLocation(proportionalLocation);
		}
	}

	public int getDividerLocation() {
		int location = super.getDividerLocation();
		// E.g. horizontal, width 400, divider size 10, ratio 0.25 gives (int)(0.25 * 390) = 97.
		if (location <= 0 && dividerPending && !painted) {
			if (getOrientation() == VERTICAL_SPLIT) {
				location = (int) (pendingDividerRatio * (getHeight() - getDividerSize()));
			} else {
				location = (int) (pendingDividerRatio * (getWidth() - getDividerSize()));
			}
		}
		return location;
	}

	public void paint(Graphics g) {
		if (!painted) {
			if (dividerPending) {
				super.setDividerLocation(pendingDividerRatio);
			}
			painted = true;
		}
		super.paint(g);
	}
}
