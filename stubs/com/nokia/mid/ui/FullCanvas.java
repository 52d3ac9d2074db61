/*
 * Stand-in for the Nokia device API (com.nokia.mid.ui.FullCanvas): a plain MIDP 2 Canvas that
 * puts itself in full-screen mode, so the game runs on any MIDP 2 host.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
