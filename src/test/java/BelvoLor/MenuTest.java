/*
 * Checks the menu screens and the MIDlet's life cycle: a music setting kept in the record store,
 * the credits, exit, and pausing or destroying a running game thread. The first three tests step a
 * stopped game through the Emulator. The last two use Emulator.launch, whose thread keeps running,
 * and watch gameScreen.frameTime across real sleeps.
 */
package BelvoLor;

import static BelvoLor.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class MenuTest {
    @Test
    public void musicSwitchedOffStaysOffAtTheNextStart() throws Exception {
        Emulator e = new Emulator().mainMenu();
        assertTrue(e.game.gameScreen.musicEnabled);
        // The third menu entry opens screen 3. There, SELECT, DOWN and SELECT switch music off,
        // which must clear soundOn as well.
        e.frame(DOWN).frame(DOWN).frame(SELECT).frame();
        assertEquals(3, e.screen());
        e.frame(SELECT).frame(DOWN).frame(SELECT).frame(SOFT_RIGHT).frame();
        assertFalse(e.game.gameScreen.musicEnabled);
        assertFalse(e.game.gameScreen.soundOn);
        assertEquals(1, e.screen());
        e.frame(UP).frame(UP).frame(UP).frame(SELECT);

        // Built with keepSaved, the next game reads both settings back as off, while a default
        // Emulator deletes the store and has music on.
        Emulator next = new Emulator(true);
        assertFalse(next.game.gameScreen.musicEnabled);
        assertFalse(next.game.gameScreen.soundOn);
        assertTrue(new Emulator().game.gameScreen.musicEnabled);
    }

    @Test
    public void creditsReturnToTheMenu() throws Exception {
        Emulator e = new Emulator().mainMenu().frame(UP).frame(UP).frame(SELECT).frame();
        assertEquals(2, e.screen());
        e.frame(SOFT_RIGHT).frame();
        assertEquals(1, e.screen());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator e = new Emulator().mainMenu();
        // running is set true first so that the exit can be seen to clear it.
        e.game.running = true;
        e.frame(UP).frame(SELECT);
        assertFalse(e.game.running);
        // MIDlet's private destroyed field is read by reflection to confirm that the MIDlet was
        // marked destroyed.
        Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(e.game));
    }

    @Test
    public void destroyStopsThePausedGameLoop() throws Exception {
        final CMain game = Emulator.launch(false);
        Thread.sleep(300);
        game.pauseApp();
        // destroyApp runs on its own thread, because it must return within two seconds on a paused
        // game and leave the game thread ended.
        Thread destroy = new Thread() {
            public void run() {
                game.destroyApp(true);
            }
        };
        destroy.start();
        destroy.join(2000);
        assertFalse(destroy.isAlive());
        assertFalse(game.gameThread.isAlive());
    }

    @Test
    public void pausedGameWaitsUntilResumed() throws Exception {
        CMain game = Emulator.launch(false);
        Thread.sleep(300);
        game.pauseApp();
        // The 200 ms wait lets the loop settle after the pause. frameTime must then stay fixed for
        // half a second and advance again after startApp.
        Thread.sleep(200);
        int frameTime = game.gameScreen.frameTime;
        Thread.sleep(500);
        assertEquals(frameTime, game.gameScreen.frameTime);
        game.startApp();
        Thread.sleep(500);
        assertTrue(game.gameScreen.frameTime > frameTime);

        // hideNotify and showNotify on the view must stop and restart frameTime in the same way.
        game.view.hideNotify();
        Thread.sleep(200);
        frameTime = game.gameScreen.frameTime;
        Thread.sleep(500);
        assertEquals(frameTime, game.gameScreen.frameTime);
        game.view.showNotify();
        Thread.sleep(500);
        assertTrue(game.gameScreen.frameTime > frameTime);
        Emulator.stop(game);
    }
}
