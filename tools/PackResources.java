/*
 * Builds every resource pack the game reads: logos, text, silent sounds, sprite sheets with their
 * animation profiles, tile maps and stage scripts. main runs the writers in a fixed order, and
 * stage both returns a stage's bytes and adds its tile map to the shared maps list, so map i
 * belongs to stage i. Sheets and profiles come from the same TYPES rows, so a profile's frame
 * numbers index the frames laid out in that type's sheet. Stage data refers to sprites, triggers
 * and cells by their list indexes, which the tests rely on as slot numbers.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs into src/main/resources/res/ with placeholder art and silent
 * sounds. Run from the project root: java tools/PackResources.java
 *
 * Every pack: entry count (2 bytes), each entry's length (4 bytes), then the entries; all values
 * big-endian.
 */
public class PackResources
{
    /**
     * Geometry in pixels: maps are 24 rows of 16-pixel tiles with the ground from row 20 (y 320),
     * cut into 176 by 192 cells that a 176 by 180 view moves over.
     */
    static final String OUT = "src/main/resources/res/";
    static final int TILE = 16;
    static final int MAP_ROWS = 24;
    static final int GROUND = 20;
    static final int VIEW_W = 176, VIEW_H = 180, CELL_W = 176, CELL_H = 192;

    public static void main(String[] args) throws IOException
    {
        new File(OUT).mkdirs();
        logos();
        strings();
        sounds();
        sprites();
        // stage adds to maps as it goes, so maps 0 to 8 match stages 0 to 8, and the background
        // map that follows is map 9, the one stage 4's header names.
        List<byte[]> maps = new ArrayList<>();
        List<byte[]> stages = new ArrayList<>();
        for (int i = 0; i < 9; i++)
        {
            stages.add(stage(i, maps));
        }
        maps.add(backgroundMap());
        pack("map.bin", maps);
        pack("s.bin", stages);
    }

    // ---------------------------------------------------------------- packs and pictures

    static void pack(String name, List<byte[]> entries) throws IOException
    {
        // All lengths come before any data, so entry k starts after the 2 + 4 * count header bytes
        // plus the lengths of entries 0 to k - 1.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name)))
        {
            out.writeShort(entries.size());
            for (byte[] e : entries)
            {
                out.writeInt(e.length);
            }
            for (byte[] e : entries)
            {
                out.write(e);
            }
        }
    }

    static byte[] png(BufferedImage image) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static BufferedImage image(int w, int h)
    {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    /** A plain one-colour box with a darker edge. */
    static void box(Graphics2D g, int x, int y, int w, int h, int rgb)
    {
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
        g.setColor(new Color(rgb).darker());
        // Width and height minus one keep the outline inside the w by h area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void logos() throws IOException
    {
        int[][] sizes = {{150, 80}, {146, 80}, {106, 40}, {120, 120}, {140, 100}, {140, 100}};
        int[] colours = {0xC03030, 0x3060C0, 0x909090, 0x30A050, 0xD0A030, 0x8040B0};
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++)
        {
            BufferedImage img = image(sizes[i][0], sizes[i][1]);
            box(img.createGraphics(), 0, 0, sizes[i][0], sizes[i][1], colours[i]);
            entries.add(png(img));
        }
        pack("logo.bin", entries);
    }

    static void strings() throws IOException
    {
        String[] names = {"help", "about", "story", "dialogue"};
        List<byte[]> entries = new ArrayList<>();
        for (String name : names)
        {
            List<String> lines = Files.readAllLines(Paths.get("tools/text/" + name + ".txt"), StandardCharsets.UTF_8);
            // Lines are joined with CRLF, the separator MenuTest splits help and about on.
            entries.add(String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8));
        }
        pack("string.bin", entries);
    }

    /** Five tenths of a second of silence each: 8 kHz, 8-bit mono WAV. */
    static void sounds() throws IOException
    {
        List<byte[]> entries = new ArrayList<>();
        for (int i = 0; i < 5; i++)
        {
            int samples = 800;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write("RIFF".getBytes());
            // RIFF size is 36 plus the data bytes. The fmt chunk is 16 bytes: PCM format 1, one
            // channel, 8000 samples and 8000 bytes a second, block align 1 and 8 bits.
            le(b, 36 + samples, 4);
            b.write("WAVEfmt ".getBytes());
            le(b, 16, 4);
            le(b, 1, 2);
            le(b, 1, 2);
            le(b, 8000, 4);
            le(b, 8000, 4);
            le(b, 1, 2);
            le(b, 8, 2);
            b.write("data".getBytes());
            le(b, samples, 4);
            for (int s = 0; s < samples; s++)
            {
                // 128 is the mid level of unsigned 8-bit PCM, so every sample is silent.
                b.write(128);
            }
            entries.add(b.toByteArray());
        }
        pack("sound.bin", entries);
    }

    /**
     * Writes the low n bytes of v, least significant first; write keeps only the low 8 bits of
     * each shifted value. For v 836 (0x344) and n 4 it writes 0x44, 0x03, 0, 0.
     */
    static void le(ByteArrayOutputStream b, int v, int n)
    {
        for (int i = 0; i < n; i++)
        {
            b.write(v >> (8 * i));
        }
    }

    // ---------------------------------------------------------------- sprite sets and profiles

    /**
     * Per type: box width, height, gravity (1/1024 pixel per tick), colour, and per animation
     * its frame count, negative for an animation that does not loop.
     */
    static final int[][] TYPES = {
        {16, 32, 1536, 0xE0E0E0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, -8, 4},
        {16, 24, 1536, 0x40C040, 2, 4, -1},
        {20, 28, 1536, 0x2080E0, 2, 4, -1},
        {8, 4, 0, 0xFFFF40, 4, 4, 4, 4, 4, 4, 4, 4},
        {16, 16, 0, 0xFF4040, 2},
        {16, 48, 0, 0xA06020, -8},
        {24, 24, 0, 0x607080, -1},
        {16, 16, 0, 0xC040C0, 4},
        {12, 12, 0, 0xFF8000, 4},
        {16, 16, 0, 0x80C0C0, 2},
        {16, 16, 0, 0xC0C080, 2},
        {12, 12, 0, 0xFFD700, 2},
        {16, 16, 0, 0xFF00FF, 2, 2},
        {1, 1, 0, 0x000000, -1},
        {16, 16, 0, 0x00C0A0, 2, 2},
        {32, 16, 0, 0x705030, -1},
    };

    /**
     * Each type gets a profile in anim.bin and a sheet in sprite.bin at the same index. A profile
     * holds width, height, gravity as a short and the animation count, then per animation a loop
     * flag, frame count and frame numbers.
     */
    static void sprites() throws IOException
    {
        List<byte[]> sets = new ArrayList<>();
        List<byte[]> profiles = new ArrayList<>();
        for (int t = 0; t < TYPES.length; t++)
        {
            int[] spec = TYPES[t];
            int w = spec[0], h = spec[1];
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(p);
            d.write(w);
            d.write(h);
            d.writeShort(spec[2]);
            // The four fixed fields come first, so the rest of spec are the animations.
            d.write(spec.length - 4);
            // Frame numbers run on across a type's animations: type 1's {2, 4, -1} gives frames
            // 0-1, 2-5 and 6. Every type 12 animation points instead at HUD set frames 12 and 13.
            int frame = t == 12 ? 12 : 0;
            for (int a = 4; a < spec.length; a++)
            {
                int n = Math.abs(spec[a]);
                // A positive count writes loop flag 1, a negative one writes 0, and both write the
                // absolute value as the count.
                d.write(spec[a] > 0 ? 1 : 0);
                d.write(n);
                for (int f = 0; f < n; f++)
                {
                    d.write(t == 12 ? 12 + f : frame++);
                }
            }
            profiles.add(p.toByteArray());
            if (t == 12)
            {
                // Type 12's sheet is the HUD set rather than a row of boxes.
                sets.add(hudSet(spec));
                continue;
            }
            // One box a frame, side by side; the animation shows as a stripe that moves down.
            BufferedImage sheet = image(w * frame, h);
            Graphics2D g = sheet.createGraphics();
            List<int[]> rects = new ArrayList<>();
            int f = 0;
            for (int a = 4; a < spec.length; a++)
            {
                int n = Math.abs(spec[a]);
                for (int i = 0; i < n; i++, f++)
                {
                    box(g, f * w, 0, w, h, spec[3]);
                    g.setColor(new Color(spec[3]).darker().darker());
                    // Frame i of n puts the stripe at y h * i / n, at least one pixel tall.
                    g.fillRect(f * w, h * i / n, w, Math.max(1, h / 8));
                    // Each rect is x, y, w, h and an offset of (-w / 2, -h), which
                    // SpriteSet.drawSprite adds to the drawing point, so that point is the bottom
                    // centre of the box.
                    rects.add(new int[]{f * w, 0, w, h, -w / 2, -h});
                }
            }
            sets.add(spriteSet(rects, sheet));
        }
        pack("sprite.bin", sets);
        pack("anim.bin", profiles);
    }

    static byte[] spriteSet(List<int[]> rects, BufferedImage sheet) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // This matches what SpriteSet.load reads: the frame count, six signed shorts per frame,
        // then the PNG to the end of the entry.
        d.writeShort(rects.size());
        for (int[] r : rects)
        {
            for (int v : r)
            {
                d.writeShort(v);
            }
        }
        d.write(png(sheet));
        return b.toByteArray();
    }

    /**
     * Set 12: 0 the HUD bar, 1-10 the digits 0-9, 11 the marker, 12-13 the type 12 sprite, 14
     * the frame of the bottom bar.
     */
    static byte[] hudSet(int[] spec) throws IOException
    {
        // Frames in order: the 160 by 28 bar, ten 7 by 10 digit cells on y 29, the 8 by 8 marker,
        // two 16 by 16 type 12 frames drawn from their bottom centre (-8, -16), and the 56 by 10
        // bottom bar at y 46.
        BufferedImage sheet = image(160, 56);
        Graphics2D g = sheet.createGraphics();
        List<int[]> rects = new ArrayList<>();
        box(g, 0, 0, 160, 28, 0x303050);
        g.setColor(new Color(0x101010));
        g.fillRect(35, 7, 31, 5);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 10));
        rects.add(new int[]{0, 0, 160, 28, 0, 0});
        for (int i = 0; i < 10; i++)
        {
            g.setColor(new Color(0xFFFFFF));
            // The baseline at y 38 puts each digit inside its cell, y 29 to 39.
            g.drawString(String.valueOf(i), i * 7, 38);
            rects.add(new int[]{i * 7, 29, 7, 10, 0, 0});
        }
        box(g, 70, 29, 8, 8, 0xF2E73C);
        rects.add(new int[]{70, 29, 8, 8, 0, 0});
        for (int i = 0; i < 2; i++)
        {
            box(g, 80 + i * 16, 29, 16, 16, spec[3]);
            rects.add(new int[]{80 + i * 16, 29, 16, 16, -8, -16});
        }
        box(g, 0, 46, 56, 10, 0x808080);
        g.setColor(new Color(0));
        g.fillRect(2, 47, 52, 8);
        rects.add(new int[]{0, 46, 56, 10, 0, 0});
        return spriteSet(rects, sheet);
    }

    // ---------------------------------------------------------------- maps

    static byte[] map(byte[][] tiles, int[] colours) throws IOException
    {
        // Columns and rows as shorts, one tile byte per place row by row, then a one-row sheet
        // with colour i at x 16 * i.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(tiles[0].length);
        d.writeShort(tiles.length);
        for (byte[] row : tiles)
        {
            d.write(row);
        }
        BufferedImage sheet = image(TILE * colours.length, TILE);
        Graphics2D g = sheet.createGraphics();
        for (int i = 0; i < colours.length; i++)
        {
            box(g, i * TILE, 0, TILE, TILE, colours[i]);
        }
        d.write(png(sheet));
        return b.toByteArray();
    }

    /** Ground from row 20 down, tile 1 on top and 2 below. */
    static byte[][] ground(int cols)
    {
        // Rows 0 to 19 stay 0; row 20 is tile 1 and rows 21 to 23 are tile 2.
        byte[][] t = new byte[MAP_ROWS][cols];
        for (int r = GROUND; r < MAP_ROWS; r++)
        {
            for (int c = 0; c < cols; c++)
            {
                t[r][c] = (byte) (r == GROUND ? 1 : 2);
            }
        }
        return t;
    }

    static void wall(byte[][] t, int col, int height)
    {
        // Fills the height rows just above the ground row: wall(t, 30, 2) covers rows 18 and 19, x
        // 480 to 496, y 288 to 320.
        for (int r = GROUND - height; r < GROUND; r++)
        {
            t[r][col] = 2;
        }
    }

    static void pit(byte[][] t, int col, int width)
    {
        // Clears every ground row in the given columns: pit(t, 34, 2) opens x 544 to 576 from y
        // 320 to the bottom.
        for (int r = GROUND; r < MAP_ROWS; r++)
        {
            for (int c = col; c < col + width; c++)
            {
                t[r][c] = 0;
            }
        }
    }

    static void platform(byte[][] t, int col, int row, int width)
    {
        // platform(t, 40, 16, 5) spans x 640 to 720, from y 256 to its underside at 272.
        for (int c = col; c < col + width; c++)
        {
            t[row][c] = 3;
        }
    }

    /** Map 9: the background layer of the version 2 stage, scattered lights. */
    static byte[] backgroundMap() throws IOException
    {
        byte[][] t = new byte[MAP_ROWS][77];
        // Every third row from 2 to 17 starts at column (r * 7) % 11 and steps 9; row 5 starts at
        // 35 % 11 = 2, giving columns 2, 11, 20 and so on.
        for (int r = 2; r < GROUND; r += 3)
        {
            for (int c = (r * 7) % 11; c < 77; c += 9)
            {
                t[r][c] = 1;
            }
        }
        // 77 columns is stage 4's width, 66 + 11 * (4 % 3).
        return map(t, new int[]{0x203060});
    }

    // ---------------------------------------------------------------- stages

    static class Stage
    {
        /**
         * pools hold type, size and a zero; triggers hold type, area x1, y1, x2, y2 and byte
         * parameters; scripts hold type, x, y, facing and health; levelWide lists the script
         * indexes left out of the per-cell lists.
         */
        int cols;
        List<int[]> pools = new ArrayList<>();
        List<int[]> triggers = new ArrayList<>();
        List<int[]> scripts = new ArrayList<>();
        List<Integer> levelWide = new ArrayList<>();

        /** Trigger area in pixels, then its parameters. */
        void trigger(int type, int x1, int x2, int... params)
        {
            // Every area spans the full map height, y 0 to 24 * 16 = 384.
            int[] t = new int[5 + params.length];
            t[0] = type;
            t[1] = x1;
            t[2] = 0;
            t[3] = x2;
            t[4] = TILE * MAP_ROWS;
            System.arraycopy(params, 0, t, 5, params.length);
            triggers.add(t);
        }

        /** Checkpoint at (x, y) with pan target and lock slot. */
        void checkpoint(int x1, int x2, int x, int y, int pan, int lock)
        {
            // Each of x and y is split into hundreds and remainder so it fits in two parameter
            // bytes: 1120 gives 11 and 20, and 320 gives 3 and 20.
            trigger(0, x1, x2, x / 100, x % 100, y / 100, y % 100, pan, lock);
        }

        int sprite(int type, int x, int y, int facing, int health)
        {
            scripts.add(new int[]{type, x, y, facing, health});
            // The returned index is the script's place in the stage data, which stage uses for
            // level-wide lists and checkpoint targets.
            return scripts.size() - 1;
        }
    }

    static final int FLOOR = GROUND * TILE;

    static byte[] stage(int n, List<byte[]> maps) throws IOException
    {
        Stage s = new Stage();
        // Stage 0 has pools for all sixteen types, and the others for types 0, 1, 2, 3, 4, 7 and 8
        // only; sizes is indexed by type.
        int[] types = n == 0 ? new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15} : new int[]{0, 1, 2, 3, 4, 7, 8};
        int[] sizes = {1, 12, 12, 10, 18, 20, 5, 1, 5, 5, 5, 1, 5, 1, 6, 5};
        for (int t : types)
        {
            s.pools.add(new int[]{t, sizes[t], 0});
        }
        // The player is always script 0, level-wide, at x 40 with health 10. The first checkpoint,
        // trigger 0, covers x 0 to 150 and respawns at 40.
        s.levelWide.add(s.sprite(0, 40, FLOOR, 0, 10));
        s.checkpoint(0, 150, 40, FLOOR, 0, 0);
        byte[][] t;
        if (n == 0)
        {
            s.cols = 88;
            t = ground(s.cols);
            wall(t, 30, 2);
            pit(t, 56, 2);
            wall(t, 66, 2);
            platform(t, 40, 16, 5);
            // lock, script 1, is used by the later checkpoint as both pan target and lock slot.
            int lock = s.sprite(5, 1380, FLOOR, 0, 0);
            s.levelWide.add(lock);
            s.levelWide.add(s.sprite(11, 8, 16, 0, 0));
            s.levelWide.add(s.sprite(13, 4, 4, 0, 0));
            // After checkpoint 0, triggers take indexes in call order: 1 at 160, 2 at 240, 3 at
            // 400, and so on.
            s.trigger(3, 160, 200, 3);
            s.trigger(1, 240, 280, 0, 6, 50);
            s.trigger(2, 400, 440, 5, 0, 3, 0, 0);
            s.trigger(3, 560, 600, 0);
            s.trigger(3, 760, 800, 1);
            s.trigger(3, 960, 1000, 2);
            s.checkpoint(1100, 1160, 1120, FLOOR, lock, lock);
            s.sprite(6, 120, FLOOR, 0, 0);
            s.sprite(1, 330, FLOOR, 1, 2);
            s.sprite(9, 420, 250, 0, 0);
            s.sprite(2, 620, FLOOR, 1, 3);
            s.sprite(4, 700, FLOOR, 0, 1);
            // Placed by cell: 5 * 176 + 100 = 980 here and 6 * 176 + 100 = 1156 for the type 8
            // below.
            s.sprite(7, 5 * CELL_W + 100, FLOOR, 1, 1);
            s.sprite(10, 1000, 250, 0, 0);
            s.sprite(8, 6 * CELL_W + 100, FLOOR, 1, 1);
            s.sprite(15, 1250, FLOOR, 0, 0);
            s.sprite(14, 7 * CELL_W + 60, FLOOR, 1, 2);
            s.sprite(1, 1300, FLOOR, 1, 2);
        }
        else
        {
            // Eight plainer stages, 66, 77 or 88 columns wide, harder as they go.
            s.cols = 66 + 11 * (n % 3);
            t = ground(s.cols);
            // An obstacle goes every 14 columns from column 20, stopping 8 short of the edge. (c /
            // 14 + n) % 3 picks a pit when zero and otherwise a wall 1 or 2 tiles tall. Each
            // obstacle gets a platform 4 columns on and a type 1 or 2 enemy 90 pixels past it,
            // with health 1 + n / 3. For n 1 and c 34, (2 + 1) % 3 is 0: a pit at x 544.
            for (int c = 20; c < s.cols - 8; c += 14)
            {
                if ((c / 14 + n) % 3 == 0)
                {
                    pit(t, c, 2);
                }
                else
                {
                    wall(t, c, 1 + (c / 14 + n) % 2);
                }
                platform(t, c + 4, 16, 3);
                s.sprite(1 + (c / 14 + n) % 2, c * TILE + 90, FLOOR, 1, 1 + n / 3);
            }
            // A checkpoint in the middle of the map with pan target and lock slot 0.
            s.checkpoint(s.cols * TILE / 2 - 20, s.cols * TILE / 2 + 20, s.cols * TILE / 2, FLOOR, 0, 0);
            s.sprite(4, s.cols * TILE - 150, FLOOR, 0, 1);
            if (n >= 5)
            {
                // From stage 5, a type 8 is placed 100 pixels into the cell two before the cell
                // count: for 88 columns, 1408 / 176 = 8, giving 6 * 176 + 100 = 1156.
                s.sprite(8, (s.cols * TILE / CELL_W - 2) * CELL_W + 100, FLOOR, 1, 1);
            }
        }
        maps.add(map(t, new int[]{0x60A040, 0x806040, 0x909090}));
        // Only stage 4 has the background layer.
        return write(s, n, n == 4);
    }

    static byte[] write(Stage s, int n, boolean background) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(CELL_W);
        d.writeShort(CELL_H);
        // A layer count, then per layer a zero byte and a map index: stage 4 writes (0, 9) then
        // (0, 4), and the others only (0, n).
        if (background)
        {
            d.write(2);
            d.write(0);
            d.write(9);
        }
        else
        {
            d.write(1);
        }
        d.write(0);
        d.write(n);
        d.write(s.pools.size());
        for (int[] p : s.pools)
        {
            d.write(p[0]);
            d.write(p[1]);
            d.write(p[2]);
        }
        d.write(s.triggers.size());
        for (int[] t : s.triggers)
        {
            // Per trigger: parameter count, type, nine zero bytes, the four area shorts, then one
            // byte per parameter.
            d.write(t.length - 5);
            d.write(t[0]);
            d.write(new byte[9]);
            for (int i = 1; i < 5; i++)
            {
                d.writeShort(t[i]);
            }
            for (int i = 5; i < t.length; i++)
            {
                d.write(t[i]);
            }
        }
        d.write(s.scripts.size());
        for (int[] sc : s.scripts)
        {
            // Per script: a zero byte, type, x and y as shorts, facing and health.
            d.write(0);
            d.write(sc[0]);
            d.writeShort(sc[1]);
            d.writeShort(sc[2]);
            d.write(sc[3]);
            d.write(sc[4]);
        }
        // The cell grid: 88 columns give 1408 / 176 = 8 cell columns, and the rows are 384 / 192 =
        // 2.
        int columns = s.cols * TILE / CELL_W;
        int rows = MAP_ROWS * TILE / CELL_H;
        // A cell lists what the view can meet while its top-left corner is in the cell.
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < columns; c++)
            {
                List<Integer> hits = new ArrayList<>();
                for (int i = 0; i < s.triggers.size(); i++)
                {
                    int[] t = s.triggers.get(i);
                    // Areas overlap when each side passes the other; a cell's views reach from its
                    // own left edge to a view's width past its right edge. Trigger 240 to 280 is
                    // in cell 0 because 240 < 176 + 176 and 280 > 0.
                    if (t[1] < (c + 1) * CELL_W + VIEW_W && t[3] > c * CELL_W && t[2] < (r + 1) * CELL_H + VIEW_H && t[4] > r * CELL_H)
                    {
                        hits.add(i);
                    }
                }
                list(d, hits);
            }
        }
        // The level-wide list sits between the trigger lists and the per-cell sprite lists.
        list(d, s.levelWide);
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < columns; c++)
            {
                List<Integer> slots = new ArrayList<>();
                for (int i = 0; i < s.scripts.size(); i++)
                {
                    int[] sc = s.scripts.get(i);
                    // Types 8 and 14 leave at once when spawned out of view, so they only belong
                    // to the cell whose first view holds them.
                    int right = sc[0] == 8 || sc[0] == 14 ? (c + 1) * CELL_W : (c + 1) * CELL_W + VIEW_W;
                    // Level-wide scripts are never in a cell list, so they are not spawned or
                    // freed cell by cell.
                    if (!s.levelWide.contains(i) && sc[1] >= c * CELL_W && sc[1] < right && sc[2] >= r * CELL_H && sc[2] < (r + 1) * CELL_H + VIEW_H)
                    {
                        slots.add(i);
                    }
                }
                list(d, slots);
            }
        }
        return b.toByteArray();
    }

    static void list(DataOutputStream d, List<Integer> items) throws IOException
    {
        // The count and every index are one byte each.
        d.write(items.size());
        for (int i : items)
        {
            d.write(i);
        }
    }
}
