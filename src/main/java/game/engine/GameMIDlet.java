/*
 * Runs the game: startApp builds a GameScreen on its first call and shows it, and destroyApp stops
 * that screen's thread. Static helpers pull single entries out of resource packs as streams,
 * images, text or sounds, and decode big-endian values. gameData is the saved state the whole game
 * shares; getData and setData read and write its slots as one or two bytes, chosen by slot number.
 * accessRecords loads gameData from a single record-store record, saves it there, or resets the
 * run's health, bonus and score.
 */
package game.engine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMIDlet extends MIDlet
{
    private GameScreen gameScreen;
    
    /**
     * [0] level to continue, [1] sound 1/0, [2] health, [3] bonus, [4-5] score, [6] highest
     * level finished (-1 none), [7-16] five leaderboard scores. Slots 4, 7, 9, 11, 13 and 15 hold
     * two bytes, big-endian; the others one.
     */
    public static byte[] gameData = new byte[17];
    
    private static final String RECORD_NAME = "gamedata";
    
    
    protected final void startApp()
    {
        // A later startApp, after a pause, reuses the existing screen, so the running game carries
        // on instead of starting over.
        if (gameScreen == null)
        {
            gameScreen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(gameScreen);
    }
    
    
    protected final void pauseApp()
    {
    }
    
    
    protected final void destroyApp(boolean unconditional)
    {
        if (gameScreen != null)
        {
            // The screen is null when the MIDlet is destroyed before startApp ever ran.
            gameScreen.stopThread();
        }
    }
    
    
    /**
     * Every pack starts with its entry count (2 bytes) and the length of each entry (4 bytes),
     * then the entries in order.
     */
    private static byte[] readEntry(String path, int index) throws IOException
    {
        InputStream in = GameMIDlet.class.getResourceAsStream(path);
        try
        {
            int count = readShort(in);
            int skip = 0;
            int length = 0;
            for (int i = 0; i < count; i++)
            {
                // Each length is two readShort calls joined; masking the low half keeps its sign
                // out of the top 16 bits, so halves 1 and -1 give 0x1FFFF = 131071.
                int n = (readShort(in) << 16) | (readShort(in) & 0xFFFF);
                // Lengths after index are still read, because the whole header has to be consumed
                // before the first entry's data begins.
                if (i < index)
                {
                    skip += n;
                }
                else if (i == index)
                {
                    length = n;
                }
            }
            // skip may pass fewer bytes than asked, so it repeats until every earlier entry is
            // passed.
            while (skip > 0)
            {
                skip -= (int) in.skip(skip);
            }
            // An index at or past count leaves length 0 and gives an empty array.
            byte[] data = new byte[length];
            int read = 0;
            // read may return fewer bytes than asked; a negative return means the pack ended
            // before the entry did.
            while (read < length)
            {
                int n = in.read(data, read, length - read);
                if (n < 0)
                {
                    throw new IOException("short pack " + path);
                }
                read += n;
            }
            return data;
        }
        finally
        {
            // The pack stream is closed on return and on exception alike.
            in.close();
        }
    }
    
    
    /**
     * Returns a stream over entry index alone, so reading past its end gives -1.
     */
    public static InputStream openResource(String path, int index) throws IOException
    {
        return new ByteArrayInputStream(readEntry(path, index));
    }
    
    
    /** Signed big-endian 16 bits. */
    public static int readShort(InputStream in) throws IOException
    {
        // The high byte sign-extends past bit 16, and the short cast keeps 16 bits with their
        // sign, so bytes 0xFF 0xFE give -2.
        return (short) ((readByte(in) << 8) | (readByte(in) & 0xFF));
    }
    
    
    public static byte readByte(InputStream in) throws IOException
    {
        // End of stream throws instead of returning -1, so callers never mistake it for a data
        // byte.
        int b = in.read();
        if (b < 0)
        {
            throw new IOException("end of stream");
        }
        return (byte) b;
    }
    
    
    /**
     * Unsigned big-endian value of length bytes from data[offset]: {12, 34} gives 12 * 256 + 34.
     */
    public static int readValue(byte[] data, int offset, int length)
    {
        int value = 0;
        for (int i = 0; i < length; i++)
        {
            // Masking makes a byte of -1 add 255 instead of sign bits.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }
    
    
    public static Image loadImage(String path, int index)
    {
        try
        {
            byte[] data = readEntry(path, index);
            return Image.createImage(data, 0, data.length);
        }
        catch (IOException ex)
        {
            // A read failure is only logged, and the caller gets null.
            System.out.println("Exception when load image: " + ex);
            return null;
        }
    }
    
    
    public static String loadText(String path, int index)
    {
        try
        {
            return new String(readEntry(path, index), "UTF-8");
        }
        catch (IOException ex)
        {
            System.out.println("Exception when load text: " + ex);
            return null;
        }
    }
    
    
    /**
     * Plays entry index of sound.bin only with sound on. gain is 0 to 255. Any failure, such as
     * no audio device, leaves the game silent.
     */
    public static void playSound(int index, int loops, int gain)
    {
        // Slot 1 is the sound switch; at 0 no player is created at all.
        if (gameData[1] == 0)
        {
            return;
        }
        try
        {
            // Each call creates a new Player over its own copy of the entry.
            Player player = Manager.createPlayer(openResource("/res/sound.bin", index), "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null)
            {
                // Scales 0..255 to the 0..100 level range: 255 gives 100, and 128 gives 12800 /
                // 255 = 50.
                volume.setLevel(gain * 100 / 255);
            }
            player.start();
        }
        catch (Throwable ex)
        {
            System.out.println("Exception when play sound: " + ex);
        }
    }
    
    
    public static void initData()
    {
        // A new zeroed array leaves every slot not set below at 0: level to continue, bonus, score
        // and all leaderboard scores.
        gameData = new byte[17];
        gameData[1] = 1;
        gameData[2] = 10;
        gameData[6] = -1;
    }
    
    
    private static boolean isWide(int slot)
    {
        // Slot 4 and the odd slots from 7 on are wide; the slot after each one holds its low byte
        // and is not a slot of its own.
        return slot == 4 || (slot >= 7 && (slot & 1) == 1);
    }
    
    
    /**
     * Two-byte slots are unsigned; one-byte slots are signed, so slot 6 reads -1 when nothing is
     * finished.
     */
    public static int getData(int slot)
    {
        if (isWide(slot))
        {
            // For example, bytes 0x01 and 0x2C at slot 4 read as 300.
            return readValue(gameData, slot, 2);
        }
        return gameData[slot];
    }
    
    
    public static void setData(int slot, int value)
    {
        if (isWide(slot))
        {
            // Only the low 16 bits are kept, so 70000 is stored and read back as 4464.
            gameData[slot] = (byte) (value >> 8);
            gameData[slot + 1] = (byte) value;
        }
        else
        {
            // Only the low 8 bits are kept, and they read back signed, so 200 reads as -56.
            gameData[slot] = (byte) value;
        }
    }
    
    
    /**
     * 0 reads the saved record if there is one, 1 saves gameData, 2 sets health, bonus and score
     * to a fresh run's start.
     */
    public static void accessRecords(int mode)
    {
        // Mode 2 changes memory only and never opens the store.
        if (mode == 2)
        {
            setData(2, 10);
            setData(3, 0);
            setData(4, 0);
            return;
        }
        RecordStore store = null;
        try
        {
            // true creates the store when it is absent, so the first save has somewhere to write.
            store = RecordStore.openRecordStore(RECORD_NAME, true);
            if (mode == 0)
            {
                if (store.getNumRecords() > 0)
                {
                    byte[] data = store.getRecord(1);
                    // A shorter record leaves the remaining slots as they were; a longer one is
                    // cut to 17 bytes.
                    System.arraycopy(data, 0, gameData, 0, Math.min(data.length, gameData.length));
                }
            }
            else if (store.getNumRecords() == 0)
            {
                // The first record added to a new store gets id 1, which later saves overwrite.
                store.addRecord(gameData, 0, gameData.length);
            }
            else
            {
                store.setRecord(1, gameData, 0, gameData.length);
            }
        }
        catch (Exception ex)
        {
            // A failure is logged only; gameData keeps whatever it already held.
            System.out.println("Exception when access records: " + ex);
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    // Closing runs even after a failure, and its own errors are ignored.
                    store.closeRecordStore();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }
}
