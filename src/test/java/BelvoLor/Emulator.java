package BelvoLor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts BelvoLor under MicroEmulator's headless runtime, then steps its game loop frame by frame. */
class Emulator {
    /**
     * The directions and soft keys use negative codes. KEY_0, KEY_STAR and KEY_POUND are the ASCII
     * codes of '0', '*' and '#'.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static final int KEY_0 = 48, KEY_STAR = 42, KEY_POUND = 35;

    static CMain first;
    final CMain game;
    final Graphics g;

    Emulator() throws Exception {
        this(false);
    }

    /** A fresh start of the game, as the ad stand-in starts it; its own thread is stopped so that the test steps it. */
    Emulator(boolean keepSaved) throws Exception {
        game = launch(keepSaved);
        stop(game);
        g = Image.createImage(128, 128).getGraphics();
    }

    /** A fresh start of the game with its own thread running. */
    static CMain launch(boolean keepSaved) throws Exception {
        synchronized (Emulator.class) {
            // The headless runtime is started only once per JVM, and the MIDlet it made has its
            // loop stopped. Every later game is built directly.
            if (first == null) {
                Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device.xml", "--rms", "memory", "BelvoLor.CMain"});
                first = (CMain) MIDletBridge.getCurrentMIDlet();
                stop(first);
            }
        }
        if (!keepSaved) {
            try {
                // Removing the store makes each game start without a save. The exception raised
                // when no store exists is ignored.
                RecordStore.deleteRecordStore("BlackOps");
            } catch (Exception e) {
            }
        }
        CMain game = new CMain();
        // This is the call that the VservManager stub's showAtStart() makes.
        game.constructorMainApp();
        return game;
    }

    static void stop(CMain m) throws InterruptedException {
        // The loop thread ends only when it sees running false, so join waits for the end of its
        // current pass.
        m.running = false;
        m.gameThread.join();
    }

    /** One pass of CMain.run() with the given keys pressed since the last. */
    Emulator frame(int... keys) {
        for (int k : keys) {
            // Press and release both happen before latchKeys(), so a key counts for exactly one
            // frame.
            game.view.keyPressed(k);
            game.view.keyReleased(k);
        }
        game.view.latchKeys();
        // Each step counts as one full frame, whatever wall-clock time has passed.
        game.frameElapsed = game.frameMillis;
        if (game.level != null)
            game.level.updateTurn();
        game.gameScreen.update();
        game.view.paint(g);
        return this;
    }

    /** Frames with a key held down, as a player holds a direction. */
    Emulator hold(int key, int n) {
        // The key stays held through all n frames and is released only after them.
        game.view.keyPressed(key);
        frames(n);
        game.view.keyReleased(key);
        return this;
    }

    Emulator frames(int n) {
        for (int i = 0; i < n; i++)
            frame();
        return this;
    }

    /** New Game from the main menu, past the briefing and the command center's help. */
    Emulator commandCenter() {
        mainMenu().frame(SELECT).frame().frame(SELECT).frames(8).frame(KEY_0);
        return this;
    }

    /** Start Op from the command center, past the objective and the controls' help. */
    Emulator startOp() {
        // Every UP moves the command center's choice until option 3, Start Op, is reached.
        while (game.gameScreen.centerOption != 3)
            frame(UP);
        frame(SELECT).frames(2).frame(SELECT).frame().frame(SELECT).frame();
        return this;
    }

    Game.Entity agent(int i) {
        return game.level.players[i];
    }

    int screen() {
        return game.gameScreen.currentScreen;
    }

    /** From the intro to the main menu. */
    Emulator mainMenu() {
        frame().frame(SELECT).frame();
        return this;
    }
}
