// Stand-in for the handset maker's DirectUtils (com.nokia.mid.ui.DirectUtils), which no registry
// serves: wraps a MIDP Graphics in a DirectGraphics that draws with MIDP 2.0's drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case 8192:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 16384:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case 180:
                    case 24576:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    // In this stub, rotations such as 90 or 270 draw unrotated, unlike the Nokia
                    // API, which applies them.
                    default:
                        transform = Sprite.TRANS_NONE;
                        break;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
