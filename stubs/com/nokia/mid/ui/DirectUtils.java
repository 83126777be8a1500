// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: it hands out a
// DirectGraphics that draws through the MIDP Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
				// MIDP Graphics has no alpha, so the colour is drawn opaque and the Graphics
				// keeps its own colour afterwards.
				int color = g.getColor();
				g.setColor(argb & 0xFFFFFF);
				g.fillTriangle(x1, y1, x2, y2, x3, y3);
				g.setColor(color);
			}
		};
	}
}
