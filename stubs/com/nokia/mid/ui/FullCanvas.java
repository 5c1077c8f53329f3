/*
 * Stand-in for the Nokia UI API's FullCanvas, which only Nokia phones carry: a MIDP 2.0 Canvas
 * switched to full-screen mode, so the game gets the whole display and the soft keys as keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
