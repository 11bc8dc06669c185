/*
 * Turns device key events into bit masks and draws either a loading bar or the current game
 * screen. Key presses OR their mask into both heldKeys and pressedKeys, releases clear only
 * heldKeys, and latchKeys moves pressedKeys into prevKeys once per call so the game can read the
 * presses since the previous latch. While beginLoading has set the loading flag, paint shows a
 * progress bar driven by tickLoading, until endLoading switches painting back to the level and
 * game screen held by the game.
 */
package BelvoLor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {
   public static final int KEY_SELECT = 16;
   public static final int KEY_ANY = 32768;
   public static final int KEY_DOWN = 128;
   public static final int KEY_7 = 64;
   public static final int KEY_9 = 256;
   public static final int KEY_LEFT = 8;
   public static final int KEY_POUND = 8192;
   public static final int KEY_RIGHT = 32;
   public static final int KEY_SOFT_LEFT = 512;
   public static final int KEY_SOFT_RIGHT = 1024;
   public static final int KEY_STAR = 2048;
   public static final int KEY_UP = 2;
   public static final int KEY_1 = 1;
   public static final int KEY_3 = 4;
   public static final int KEY_0 = 4096;
   /**
    * Bits of keys currently down, plus KEY_ANY while at least one is down.
    */
   int heldKeys;
   int prevKeys;
   /**
    * Bits of keys pressed since the last latchKeys call, plus KEY_ANY if any were pressed.
    */
   int pressedKeys;
   boolean loading = false;
   short loadedCount = 0;
   short totalCount = 100;
   CMain game;

   public GameView(CMain game) {
      // Passing false keeps keyPressed and keyReleased callbacks delivered instead of suppressing
      // them for getKeyStates polling.
      super(false);
      this.setFullScreenMode(true);
      this.game = game;
      this.prevKeys = 0;
      this.heldKeys = 0;
      this.pressedKeys = 0;
   }

   /**
    * total becomes the divisor of the bar width in paint, so it must be non-zero.
    */
   void beginLoading(short total) {
      this.loading = true;
      this.loadedCount = 0;
      this.totalCount = total;
   }

   void endLoading() {
      this.loading = false;
   }

   // Maps digit keys and device-specific key codes onto one bit mask; -1 for unknown keys.
   public int keyToMask(int keyCode) {
      // Digits 1 to 9 map to bits 1 to 256, so several digits share a bit with a direction: 2
      // gives 2 (KEY_UP), 4 gives 8 (KEY_LEFT), 5 gives 16 (KEY_SELECT), 6 gives 32 (KEY_RIGHT)
      // and 8 gives 128 (KEY_DOWN).
      if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
         return 1 << keyCode - KEY_NUM1;
      } else if (keyCode == Canvas.KEY_STAR) {
         return KEY_STAR;
      } else if (keyCode == KEY_NUM0) {
         return KEY_0;
      } else if (keyCode == Canvas.KEY_POUND) {
         return KEY_POUND;
      } else if (keyCode == -1 || keyCode == 1) {
         return KEY_UP;
      } else if (keyCode == -6 || keyCode == 6) {
         return KEY_DOWN;
      } else if (keyCode == -2 || keyCode == 2) {
         return KEY_LEFT;
      } else if (keyCode != -5 && keyCode != 5) {
         if (keyCode == -20 || keyCode == 20 || keyCode == -23 || keyCode == 23) {
            return KEY_SELECT;
         } else if (keyCode == -21 || keyCode == 21) {
            return KEY_SOFT_LEFT;
         } else {
            return keyCode == -22 || keyCode == 22 ? KEY_SOFT_RIGHT : -1;
         }
      } else {
         return KEY_RIGHT;
      }
   }

   public synchronized void latchKeys() {
      // The snapshot replaces, not merges, so a press is seen in exactly one latch period even if
      // the key is still held.
      this.prevKeys = this.pressedKeys;
      this.pressedKeys = 0;
   }

   void tickLoading() {
      ++this.loadedCount;
      this.repaint();
   }

   public void hideNotify() {
      this.game.paused = true;
   }

   public synchronized void keyPressed(int keyCode) {
      int mask = this.keyToMask(keyCode);
      if (mask == -1) {
         return;
      }

      this.pressedKeys |= mask;
      this.pressedKeys |= KEY_ANY;
      this.heldKeys |= mask;
      this.heldKeys |= KEY_ANY;
   }

   public void keyReleased(int keyCode) {
      int mask = this.keyToMask(keyCode);
      if (mask == -1) {
         return;
      }

      this.heldKeys &= ~mask;
      // Once every real key bit is cleared only KEY_ANY is left, and dropping it keeps KEY_ANY
      // meaning that something is still held.
      if (this.heldKeys == KEY_ANY) {
         this.heldKeys = 0;
      }
   }

   public void paint(Graphics g) {
      if (this.loading) {
         g.setColor(0);
         g.fillRect(0, 0, 300, 300);
         g.setColor(65280);
         g.drawRect(12, 70, 150, 20);
         // The bar grows with loadedCount: 25 of 100 gives 25 * 150 / 100 = 37 pixels, and it
         // overruns the outline if loadedCount passes totalCount.
         g.fillRect(14, 72, this.loadedCount * 150 / this.totalCount, 17);
         g.drawString("Loading...", 55, 110, 0);
      } else {
         // Each part is drawn only if it exists, level first so the game screen paints over it.
         if (this.game.level != null) {
            this.game.level.render(g);
         }

         if (this.game.gameScreen != null) {
            this.game.gameScreen.paint(g);
         }
      }
   }

   public void showNotify() {
      this.game.paused = false;
   }
}
