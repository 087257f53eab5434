// Stand-in for the handset maker's full-screen canvas (com.nokia.mid.ui.FullCanvas), which no
// registry serves: a MIDP 2.0 Canvas switched to full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added here; Nokia's FullCanvas throws on addCommand.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
