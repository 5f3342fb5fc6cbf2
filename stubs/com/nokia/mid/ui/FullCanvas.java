package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia phone's own FullCanvas (Nokia UI API), which no registry serves:
 * a Canvas that takes the whole screen, so that the soft keys reach keyPressed (-6, -7, select -5).
 */
public abstract class FullCanvas extends Canvas {
	/**
	 * Commands are accepted, unlike Nokia's FullCanvas, which throws IllegalStateException.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
