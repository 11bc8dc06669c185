/*
 * Loads sprite sheet metadata and animation sequences from the game's data stream, draws frames
 * from the loaded sheets with clipping and mirroring, and plays tones or MIDI resources.
 * readHeader reads image names, per-frame geometry and sequence frame ids, each section after a
 * marker byte; readSequenceTable then stores each sequence's stream offset so loadSequence can
 * seek there and parse it on first request, caching the result. useMasks must be set before
 * readHeader, since the mask arrays are only allocated there. Drawing positions are relative to
 * the clip rectangle from setClipRect, and the region, dest and transform fields are scratch
 * values overwritten on each draw call. Sound state lives in static fields, so all instances share
 * one player.
 */
package BelvoLor;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

public class SpriteEngine implements PlayerListener {
   private static final int KIND_SEQUENCE = 2;
   private static final int KIND_MIDI = 1;
   int drawXHint;
   private static final int KIND_NONE = 0;
   int spriteIndex;
   /**
    * Shared by every instance; playSound replaces it and stopSound releases it.
    */
   private static Player currentPlayer = null;
   private Image[] cachedImages;
   // -1 repeats forever, a positive value counts the remaining restarts
   private static int playLoops = 0;
   String[] imageNames;
   Image[] images;
   int[] sequenceIds;
   Animation[] sequences;
   Image[] maskImages;
   boolean[] imageLoaded;
   boolean useMasks;
   int clipHeight;
   int clipX;
   int clipWidth;
   public short[] offsetX;
   public short[] offsetY;
   public short[] frameHeights;
   public int[] frameImageIds;
   public short[] frameWidths;
   public short[] anchorX;
   public short[] anchorY;
   public int[] firstFrameIndex;
   public int[] sequenceFrameIds;
   int clipY;
   public int frameCount;
   int imageCount;
   public int sequenceFrameCount;
   int sequenceCount;
   CMain game;
   int regionHeight;
   int regionX;
   int regionY;
   int regionWidth;
   int destX;
   int destY;
   int transformFlags;
   int scratch;
   int sequenceHeaderFlag;

   public SpriteEngine(CMain game) {
      this.imageCount = 0;
      this.maskImages = null;
      this.useMasks = false;
      this.frameCount = 0;
      this.clipY = 0;
      this.clipX = 0;
      this.clipHeight = game.screenHeight();
      this.clipWidth = game.screenWidth();
      this.game = game;
   }

   /**
    * Sets the clip as well as filling, so later drawing stays confined to the rectangle until the
    * clip changes.
    */
   public void fillClip(Graphics g, int color) {
      g.setColor(color);
      g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
      g.fillRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
   }

   public boolean hasImage(int index) {
      return this.images[index] != null;
   }

   /**
    * Returns false as soon as a marker byte does not match, leaving arrays from earlier sections
    * filled and later ones unchanged.
    */
   public boolean readHeader() throws IOException {
      if (this.game.readByte() != 174) {
         return false;
      } else {
         this.imageCount = this.game.readByte();
         if (this.imageCount > 0) {
            this.imageNames = new String[this.imageCount];
            this.images = new Image[this.imageCount];
            this.firstFrameIndex = new int[this.imageCount];

            for(int i = 0; i < this.imageCount; ++i) {
               this.imageNames[i] = this.game.readString();
            }
         }

         if (this.game.readByte() != 174) {
            return false;
         } else {
            this.frameCount = this.game.readShort();
            if (this.frameCount > 0) {
               this.frameImageIds = new int[this.frameCount];
               this.anchorX = new short[this.frameCount];
               this.anchorY = new short[this.frameCount];
               this.frameWidths = new short[this.frameCount];
               this.frameHeights = new short[this.frameCount];
               this.offsetX = new short[this.frameCount];
               this.offsetY = new short[this.frameCount];
               int lastImageId = -1;

               for(int frame = 0; frame < this.frameCount; ++frame) {
                  this.frameImageIds[frame] = this.game.readByte();
                  // remember the first frame that uses each image
                  if (this.frameImageIds[frame] > lastImageId) {
                     this.firstFrameIndex[this.frameImageIds[frame]] = frame;
                     lastImageId = this.frameImageIds[frame];
                  }

                  this.anchorX[frame] = this.game.readShort();
                  this.anchorY[frame] = this.game.readShort();
                  this.frameWidths[frame] = this.game.readShort();
                  this.frameHeights[frame] = this.game.readShort();
                  this.offsetX[frame] = this.game.readShort();
                  this.offsetY[frame] = this.game.readShort();
               }
            }

            if (this.game.readByte() != 174) {
               return false;
            } else {
               this.sequenceFrameCount = this.game.readByte();
               if (this.sequenceFrameCount > 0) {
                  this.sequenceFrameIds = new int[this.sequenceFrameCount];

                  for(int i = 0; i < this.sequenceFrameCount; ++i) {
                     this.sequenceFrameIds[i] = this.game.readShort();
                  }
               }

               if (this.useMasks) {
                  this.imageLoaded = new boolean[this.imageCount];
                  this.maskImages = new Image[this.frameCount];
               }

               return true;
            }
         }
      }
   }

   /**
    * Returns true without reloading when the image is already present; on an IOException the slot
    * stays null, which the draw methods treat as nothing to draw.
    */
   public boolean loadImage(int index) {
      if (this.images[index] == null) {
         try {
            this.images[index] = Image.createImage("/" + this.imageNames[index]);
         } catch (IOException e) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns null for an out-of-range index or a bad marker; a parsed sequence is cached and
    * returned unchanged on later calls.
    */
   public Animation loadSequence(int index) throws IOException {
      if (index >= 0 && index < this.sequenceCount) {
         if (this.sequences[index] != null) {
            return this.sequences[index];
         } else {
            // Reading starts at the offset stored by readSequenceTable, so that table must be read
            // first.
            this.game.seekTo(this.sequenceIds[index]);
            this.sequences[index] = new Animation();
            if (this.game.readByte() != 234) {
               // Clearing the cached slot on a bad marker lets a later call try again instead of
               // returning an empty Animation.
               this.sequences[index] = null;
               return null;
            } else {
               this.sequences[index].imageId = this.game.readByte();
               this.sequences[index].baseFrame = this.game.readShort();
               this.sequences[index].modeCount = this.game.readByte();
               // The nesting is read depth-first: each mode's strips, and each strip's frames,
               // follow it in the stream before the next mode.
               this.sequences[index].modes = new Mode[this.sequences[index].modeCount];

               for(int modeIndex = 0; modeIndex < this.sequences[index].modeCount; ++modeIndex) {
                  this.sequences[index].modes[modeIndex] = new Mode();
                  Mode mode = this.sequences[index].modes[modeIndex];
                  mode.nextMode = this.game.readByte();
                  mode.stripCount = this.game.readByte();
                  mode.strips = new Strip[mode.stripCount];

                  for(int stripIndex = 0; stripIndex < mode.stripCount; ++stripIndex) {
                     mode.strips[stripIndex] = new Strip();
                     Strip strip = mode.strips[stripIndex];
                     strip.frameCount = this.game.readByte();
                     strip.nextFacing = this.game.readByte();
                     strip.frames = new Frame[strip.frameCount];

                     for(int frameIndex = 0; frameIndex < strip.frameCount; ++frameIndex) {
                        strip.frames[frameIndex] = new Frame();
                        Frame frame = strip.frames[frameIndex];
                        frame.frameOffset = this.game.readByte();
                        frame.duration = this.game.readByte();
                     }
                  }
               }

               // The return value is ignored, so the sequence is returned even if its image failed
               // to load; drawFrame then skips the frames of that image.
               this.game.sprites.loadImage(this.sequences[index].imageId);
               return this.sequences[index];
            }
         }
      } else {
         return null;
      }
   }

   /**
    * After the offsets, an unsigned short gives the next stream position, so the stream is left
    * past the table.
    */
   public boolean readSequenceTable() throws IOException {
      if (this.game.readByte() != 231) {
         return false;
      } else {
         this.sequenceCount = this.game.readByte();
         if (this.sequenceCount > 0) {
            this.sequences = new Animation[this.sequenceCount];
            this.sequenceIds = new int[this.sequenceCount];

            for(int i = 0; i < this.sequenceCount; ++i) {
               this.sequenceIds[i] = this.game.readShort();
            }
         }

         this.game.seekTo(this.game.readUnsignedShort());
         return true;
      }
   }

   public final void playSound(int sound) {
      // Stopping first means at most one player exists, even when sound is disabled.
      this.stopSound();
      if (!this.game.gameScreen.musicEnabled) {
         return;
      }

      // Values 5, 6 and 7 each pick a note; any other value above 4 keeps note 0.
      if (sound > 4) {
         try {
            playLoops = 0;
            currentPlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
            currentPlayer.realize();
            int note = 0;
            switch (sound) {
               case 5:
                  note = 56;
                  break;
               case 6:
                  note = 48;
                  break;
               case 7:
                  note = 64;
                  break;
            }
            // tone sequence: version 1, tempo 30, volume 100, one note, then a rest
            byte[] sequence = {ToneControl.VERSION, 1, ToneControl.TEMPO, 30, ToneControl.SET_VOLUME, 100, (byte) note, 8, ToneControl.SILENCE, 8};
            ToneControl toneControl = (ToneControl) currentPlayer.getControl("ToneControl");
            toneControl.setSequence(sequence);
         } catch (IOException e) {
         } catch (MediaException e) {
         }
      } else {
         InputStream stream = null;
         playLoops = 0;
         // Sounds 3 and 4 loop forever through playerUpdate; other MIDI sounds and all tones play
         // once.
         if (sound == 3 || sound == 4) {
            playLoops = -1;
         }

         // builds "/m<sound>.mid"
         StringBuffer path = new StringBuffer("/m.mid");
         // Inserting at index 2 puts the number between "/m" and ".mid": sound 3 gives "/m3.mid".
         path.insert(2, sound);

         try {
            stream = this.getClass().getResourceAsStream(path.toString());
         } catch (Exception e) {
         }

         try {
            currentPlayer = Manager.createPlayer(stream, "audio/midi");
         } catch (MediaException e) {
         } catch (IOException e) {
         }

         // The stream is closed only when no player took it over; stopSound has already set
         // currentPlayer to null, so a null here means creation failed.
         if (currentPlayer == null && stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }
      }

      if (currentPlayer != null) {
         try {
            currentPlayer.addPlayerListener(this);
            // Each start plays once; further repeats come from playerUpdate restarting the player
            // rather than from the loop count.
            currentPlayer.setLoopCount(1);
            currentPlayer.start();
         } catch (MediaException e) {
         }
      }
   }

   /**
    * Frames outside 0 to frameCount - 1, and frames whose image or mask is not loaded, are skipped
    * without drawing.
    */
   public void drawFrame(Graphics g, int frame, int x, int y) {
      if (frame >= 0 && frame < this.frameCount) {
         if (this.useMasks) {
            if (this.maskImages[frame] == null) {
               return;
            } else {
               // In mask mode the sign of the width or height only selects whether the offset is
               // added or subtracted; no transform is applied.
               if (this.frameWidths[frame] < 0) {
                  this.destX = this.clipX + x + this.offsetX[frame];
               } else {
                  this.destX = this.clipX + x - this.offsetX[frame];
               }

               if (this.frameHeights[frame] < 0) {
                  this.destY = this.clipY + y + this.offsetY[frame];
               } else {
                  this.destY = this.clipY + y - this.offsetY[frame];
               }

               g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
               g.drawImage(this.maskImages[frame], this.destX, this.destY, Graphics.TOP | Graphics.LEFT);
            }
         } else if (this.images[this.frameImageIds[frame]] == null) {
            return;
         } else {
            this.transformFlags = 0;
            Graphics target = g;
            // a negative width or height means the frame is drawn mirrored
            if (this.frameWidths[frame] > 0) {
               // regionX is where the frame's visible rectangle starts inside the clip, and destX
               // places the whole sheet so that sheet column anchorX lands there: x 100, anchorX
               // 40, offsetX 3 give regionX 97 and destX 57 with clipX 0, and 57 + 40 = 97.
               this.regionX = x - this.offsetX[frame];
               this.regionWidth = this.frameWidths[frame];
               this.destX = this.clipX + x - (this.anchorX[frame] + this.offsetX[frame]);
            } else {
               this.regionX = x + this.offsetX[frame];
               this.regionWidth = -this.frameWidths[frame];
               // Mirroring flips the whole sheet, so the anchor is measured from the sheet's right
               // edge instead of its left.
               this.destX = this.clipX + x - (this.images[this.frameImageIds[frame]].getWidth() - (this.anchorX[frame] + this.offsetX[frame]));
               this.transformFlags |= Sprite.TRANS_MIRROR;
            }

            if (this.frameHeights[frame] > 0) {
               this.regionY = y - this.offsetY[frame];
               this.regionHeight = this.frameHeights[frame];
               this.destY = this.clipY + y - (this.anchorY[frame] + this.offsetY[frame]);
            } else {
               this.regionY = y + this.offsetY[frame];
               this.regionHeight = -this.frameHeights[frame];
               this.destY = this.clipY + y - (this.images[this.frameImageIds[frame]].getHeight() - (this.anchorY[frame] + this.offsetY[frame]));
               // When both sizes are negative the OR of the two flags equals Sprite.TRANS_ROT180,
               // flipping the sheet in both directions.
               this.transformFlags |= Sprite.TRANS_MIRROR_ROT180;
            }

            // A frame whose region lies wholly outside the clip rectangle draws nothing and leaves
            // the Graphics clip unchanged.
            if (this.regionX + this.regionWidth >= 0 && this.regionY + this.regionHeight >= 0 && this.regionX < this.clipWidth && this.regionY < this.clipHeight) {
               // Trimming keeps the region inside the clip rectangle: regionX -5 with width 16
               // becomes regionX 0 with width 11.
               if (this.regionX < 0) {
                  this.regionWidth += this.regionX;
                  this.regionX = 0;
               }

               if (this.regionY < 0) {
                  this.regionHeight += this.regionY;
                  this.regionY = 0;
               }

               if (this.regionX + this.regionWidth > this.clipWidth) {
                  this.regionWidth = this.clipWidth - this.regionX;
               }

               if (this.regionY + this.regionHeight > this.clipHeight) {
                  this.regionHeight = this.clipHeight - this.regionY;
               }

               // The whole sheet is drawn, but this clip lets only the frame's rectangle reach the
               // screen.
               g.setClip(this.clipX + this.regionX, this.clipY + this.regionY, this.regionWidth, this.regionHeight);
               if (this.regionHeight > 0 && this.regionWidth > 0) {
                  target.drawRegion(this.images[this.frameImageIds[frame]], 0, 0, this.images[this.frameImageIds[frame]].getWidth(), this.images[this.frameImageIds[frame]].getHeight(), this.transformFlags, this.destX, this.destY, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      }
   }

   /**
    * Places the sheet like an unmirrored drawFrame, without the visibility test, trimming or
    * mirroring, so imageIndex can draw another sheet through the same frame geometry.
    */
   public void drawImageAt(Graphics g, int frame, int x, int y, int imageIndex) {
      if (frame >= 0 && frame < this.frameCount) {
         if (this.images[this.frameImageIds[frame]] == null) {
            return;
         }

         this.regionX = x - this.offsetX[frame];
         this.regionWidth = this.frameWidths[frame];
         this.regionY = y - this.offsetY[frame];
         this.regionHeight = this.frameHeights[frame];
         this.destX = x - (this.anchorX[frame] + this.offsetX[frame]);
         this.destY = y - (this.anchorY[frame] + this.offsetY[frame]);
         g.setClip(this.clipX + this.regionX, this.clipY + this.regionY, this.regionWidth, this.regionHeight);
         // an out-of-range image index falls back to the frame's own image
         if (imageIndex >= 0 && imageIndex < this.imageCount) {
            g.drawImage(this.images[imageIndex], this.clipX + this.destX, this.clipY + this.destY, Graphics.TOP | Graphics.LEFT);
         } else {
            g.drawImage(this.images[this.frameImageIds[frame]], this.clipX + this.destX, this.clipY + this.destY, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   public final void stopSound() {
      if (currentPlayer != null) {
         try {
            currentPlayer.stop();
         } catch (MediaException e) {
         }

         // Closing releases the player's resources, and the null tells playSound and playerUpdate
         // that nothing is playing.
         currentPlayer.close();
         currentPlayer = null;
         System.gc();
      }
   }

   /**
    * All later draw positions are offset by x and y, and drawFrame trims frames to width and
    * height.
    */
   public void setClipRect(int x, int y, int width, int height) {
      this.clipY = y;
      this.clipX = x;
      this.clipHeight = height;
      this.clipWidth = width;
   }

   /**
    * In mask mode only the frame masks of that image are dropped and the image is marked unloaded;
    * otherwise the image itself is dropped. Both paths return true.
    */
   public boolean unloadImage(int index) {
      if (this.useMasks) {
         if (this.imageLoaded[index]) {
            for(int frame = 0; frame < this.frameCount; ++frame) {
               if (this.frameImageIds[frame] == index && this.maskImages[frame] != null) {
                  this.maskImages[frame] = null;
               }
            }

            this.imageLoaded[index] = false;
         }
      } else if (this.images[index] != null) {
         this.images[index] = null;
      }

      System.gc();
      return true;
   }

   public boolean unloadSequence(int index) {
      if (this.sequences[index] != null) {
         if (this.sequences[index].imageId >= 0) {
            // The image is released even if other loaded sequences use it, so their frames are
            // skipped until the image is loaded again.
            this.unloadImage(this.sequences[index].imageId);
         }

         this.sequences[index] = null;
      }

      System.gc();
      return true;
   }

   public final void playerUpdate(Player player, String event, Object eventData) {
      if (event == PlayerListener.END_OF_MEDIA) {
         // playLoops 0 stops and releases the player at the end; -1 restarts it forever; a
         // positive count restarts and counts down, so 2 gives three plays in all.
         if (playLoops != -1 && playLoops <= 0) {
            this.stopSound();
         } else {
            try {
               currentPlayer.stop();
               currentPlayer.start();
            } catch (MediaException e) {
            }

            if (playLoops > 0) {
               --playLoops;
            }
         }

      }
   }

   /**
    * Parsed by loadSequence: an Animation holds modes, each mode holds strips, each strip holds
    * frames, and each count equals its array's length.
    */
   public class Frame {
      int frameOffset;
      int duration;
   }

   public class Strip {
      Frame[] frames;
      int nextFacing;
      int frameCount;
   }

   public class Mode {
      Strip[] strips;
      int nextMode;
      int stripCount;
   }

   public class Animation {
      Mode[] modes;
      int modeCount;
      short baseFrame;
      int imageId;
   }
}
