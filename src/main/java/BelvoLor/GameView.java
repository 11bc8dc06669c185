package BelvoLor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {
   public static final int KEY_SELECT = 16;
   public static final int KEY_ANY = 32768;
   public static final int KEY_RIGHT = 128;
   public static final int KEY_EXTRA_1 = 64;
   public static final int KEY_EXTRA_2 = 256;
   public static final int KEY_UP = 8;
   public static final int KEY_POUND = 8192;
   public static final int KEY_FIRE = 32;
   public static final int KEY_SOFT_RIGHT = 512;
   public static final int KEY_SOFT_LEFT = 1024;
   public static final int KEY_STAR = 2048;
   public static final int KEY_LEFT = 2;
   public static final int KEY_1 = 1;
   public static final int KEY_3 = 4;
   public static final int KEY_0 = 4096;
   int heldKeys;
   int prevKeys;
   int pressedKeys;
   boolean loading = false;
   short loadedCount = 0;
   short totalCount = 100;
   CMain game;

   public GameView(CMain game) {
      super(false);
      this.setFullScreenMode(true);
      this.game = game;
      this.prevKeys = 0;
      this.heldKeys = 0;
      this.pressedKeys = 0;
   }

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
      if (keyCode >= 49 && keyCode <= 57) {
         return 1 << keyCode - 49;
      } else if (keyCode == 42) {
         return 2048;
      } else if (keyCode == 48) {
         return 4096;
      } else if (keyCode == 35) {
         return 8192;
      } else if (keyCode == -1 || keyCode == 1) {
         return 2;
      } else if (keyCode == -6 || keyCode == 6) {
         return 128;
      } else if (keyCode == -2 || keyCode == 2) {
         return 8;
      } else if (keyCode != -5 && keyCode != 5) {
         if (keyCode == -20 || keyCode == 20 || keyCode == -23 || keyCode == 23) {
            return 16;
         } else if (keyCode == -21 || keyCode == 21) {
            return 512;
         } else {
            return keyCode == -22 || keyCode == 22 ? 1024 : -1;
         }
      } else {
         return 32;
      }
   }

   public synchronized void latchKeys() {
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
      this.pressedKeys |= 32768;
      this.heldKeys |= mask;
      this.heldKeys |= 32768;
   }

   public void keyReleased(int keyCode) {
      int mask = this.keyToMask(keyCode);
      if (mask == -1) {
         return;
      }

      this.heldKeys &= ~mask;
      if (this.heldKeys == 32768) {
         this.heldKeys = 0;
      }
   }

   public void paint(Graphics g) {
      if (this.loading) {
         g.setColor(0);
         g.fillRect(0, 0, 300, 300);
         g.setColor(65280);
         g.drawRect(12, 70, 150, 20);
         g.fillRect(14, 72, this.loadedCount * 150 / this.totalCount, 17);
         g.drawString("Loading...", 55, 110, 0);
      } else {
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
