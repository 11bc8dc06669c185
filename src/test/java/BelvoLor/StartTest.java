/*
 * Checks the start of the game: the intro reaching the main menu with no printed error, drawing
 * frame -1, the level file's version check, and the mapping of key codes to bit masks. printedBy
 * captures System.out while a job runs, so tests can assert on what the game prints.
 */
package BelvoLor;

import static BelvoLor.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    static String printedBy(Runnable job) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream was = System.out;
        // System.out is swapped for an autoflushing buffer and put back in finally, so a failed
        // assertion inside the job still restores the real stream.
        System.setOut(new PrintStream(out, true));
        try {
            job.run();
        } finally {
            System.setOut(was);
        }
        return out.toString();
    }

    @Test
    public void introReachesMainMenu() throws Exception {
        // A one-element array lets the anonymous Runnable hand back the Emulator it builds.
        final Emulator[] e = new Emulator[1];
        String printed = printedBy(new Runnable() {
            public void run() {
                try {
                    e[0] = new Emulator();
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
                e[0].frame();
                assertEquals(0, e[0].screen());
                // One frame shows screen 0, and the next 105 frames carry the intro to screen 1.
                e[0].frames(105);
            }
        });
        assertFalse(printed, printed.contains("Error"));
        assertEquals(1, e[0].screen());
        assertEquals("New Game", e[0].game.strings[0]);
    }

    @Test
    public void noFrameDrawsNothing() throws Exception {
        SpriteEngine sprites = new Emulator().game.sprites;
        Image image = Image.createImage(16, 16);
        // Drawing frame -1 both ways must leave the white pixel at 8, 8 of a new mutable image
        // untouched.
        sprites.drawFrame(image.getGraphics(), -1, 8, 8);
        sprites.drawImageAt(image.getGraphics(), -1, 8, 8, 4);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 8, 8, 1, 1);
        assertEquals(0xffffffff, pixel[0]);
    }

    @Test
    public void otherVersionStopsTheStart() throws Exception {
        final CMain game = new Emulator().game;
        InputStream in = CMain.class.getResourceAsStream("/input.ame");
        byte[] data = new byte[8192];
        int length = in.read(data);
        // Bytes 1 and 2 hold the version low byte first. Writing 1011 makes readGlobals return
        // false and print a warning naming 1011 and the engine's 1010.
        data[1] = (byte)(1011 & 0xff);
        data[2] = (byte)(1011 >> 8);
        game.input = new ByteArrayInputStream(data, 0, length);
        game.readPos = 0;
        String printed = printedBy(new Runnable() {
            public void run() {
                try {
                    assertFalse(game.readGlobals());
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
            }
        });
        assertTrue(printed, printed.contains("Warning: Ame file has a different version (1011) than expected by engine (1010)."));
    }

    @Test
    public void motorolaKeysMapToTheGameKeys() throws Exception {
        GameView view = new Emulator().game.view;
        // Each code maps to one bit, for example UP to 2 and KEY_POUND to 8192.
        int[] codes = {UP, DOWN, LEFT, RIGHT, SELECT, SOFT_LEFT, SOFT_RIGHT, KEY_0, KEY_STAR, KEY_POUND, '1', '9'};
        int[] masks = {2, 128, 8, 32, 16, 512, 1024, 4096, 2048, 8192, 1, 256};
        for (int i = 0; i < codes.length; i++)
            assertEquals(masks[i], view.keyToMask(codes[i]));
        // Key code -7 is not mapped and gives -1.
        assertEquals(-1, view.keyToMask(-7));
        view.keyPressed(UP);
        view.keyPressed(RIGHT);
        view.keyReleased(UP);
        // With RIGHT still down after UP is released, heldKeys holds RIGHT's 32 plus 32768;
        // releasing RIGHT clears both.
        assertEquals(32 | 32768, view.heldKeys);
        view.keyReleased(RIGHT);
        assertEquals(0, view.heldKeys);
    }
}
