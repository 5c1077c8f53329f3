/*
 * Stand-in for the Nokia UI API's DirectGraphics, which only Nokia phones carry: the one call the
 * game makes, drawing 16-bit pixels. DirectUtils hands out the working version.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
    /**
     * Draws width x height pixels of the given format (only 4444, ARGB with 4 bits each) from
     * pixels[offset], scanlength apart, at (x, y). transparency uses the alpha bits.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
