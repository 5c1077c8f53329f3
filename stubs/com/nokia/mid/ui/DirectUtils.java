/*
 * Stand-in for the Nokia UI API's DirectUtils, which only Nokia phones carry: wraps a MIDP 2.0
 * Graphics in a DirectGraphics that draws 4444 pixels through Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils
{
    private DirectUtils()
    {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
            {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++)
                {
                    for (int col = 0; col < width; col++)
                    {
                        int p = pixels[offset + row * scanlength + col];
                        // Each 4-bit channel n becomes n * 17, so 0xF gives 0xFF.
                        int argb = 0;
                        for (int shift = 12; shift >= 0; shift -= 4)
                        {
                            argb = (argb << 8) | (((p >> shift) & 0xF) * 17);
                        }
                        rgb[row * width + col] = transparency ? argb : (argb | 0xFF000000);
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
            }
        };
    }
}
