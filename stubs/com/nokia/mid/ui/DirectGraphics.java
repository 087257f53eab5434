// Stand-in for the handset maker's DirectGraphics (com.nokia.mid.ui.DirectGraphics), which no
// registry serves: only the flipped image draw that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * Draws the whole image at x, y with the anchor, mirrored as manipulation says: 8192 left to
     * right, 16384 top to bottom, 180 or 24576 both.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
