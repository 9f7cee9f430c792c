/*
 * Runs the shared game canvas. It turns key and touch events into per-frame key bitmasks, blits an
 * optional off-screen image, and draws a pause screen or a centered message. Event callbacks
 * change heldKeys, repeatedKeys and pendingReleases. Once per frame, flushInput takes a snapshot
 * that derives pressedKeys (newly pressed keys), and endFrame then applies releases and clears the
 * pointer. Game code polls these masks through isMaskSet, isMaskHeld, isConfirmPressed and the
 * other queries. All state is static, so a single canvas instance is assumed, and getInstance
 * creates it lazily.
 */
package unnamed;

public final class GameScreen extends Canvas {
    private static GameScreen instance;
    private static GameImage screenImage;
    private static boolean loading;
    private static boolean paused;
    /**
     * Set when the canvas is hidden while paused. With paused, it makes paint show the pause
     * screen and onKeyPressed/onKeyReleased drop input until the dismissing soft key is pressed.
     */
    private static boolean returnPressed = false;
    /**
     * When true, flushInput releases keys right after taking the snapshot, and releaseKeys also
     * sends synthetic releases for both soft keys.
     */
    private static boolean emulateSoftKeys = false;
    /**
     * Swaps the roles of the two soft-key masks: 4096 normally confirms, cancels and dismisses the
     * pause screen, and 8192 opens the menu. When set, the two are exchanged.
     */
    private static boolean softKeysSwapped = false;
    private static boolean hasSnapshot = false;
    private static int pointerY = -1;
    private static int pointerX = -1;
    private static String message;
    private static int messageColor;
    private static int messageBackground;
    /**
     * True between beginFrame and resetInput. It lets a second beginFrame close the previous frame
     * first.
     */
    private static boolean frameOpen = false;
    /**
     * Keys released before any snapshot saw them pressed. They stay in heldKeys until releaseKeys,
     * so a press and release between two frames still shows up once in pressedKeys.
     */
    private static int pendingReleases = 0;
    private static int repeatedKeys = 0;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;
    private static int heldKeys = 0;
    private static int prevHeldKeys = 0;
    private static int ACTION_UP = 1;
    private static int ACTION_DOWN = 2;
    private static int ACTION_LEFT = 3;
    private static int ACTION_RIGHT = 4;
    private static int ACTION_FIRE = 5;
    private static int ACTION_SOFT_LEFT = 6;
    private static int ACTION_SOFT_RIGHT = 7;
    private static int KEY_2 = 50;
    private static int KEY_1 = 49;
    private static int KEY_4 = 52;
    private static int KEY_3 = 51;
    private static int KEY_6 = 54;
    private static int KEY_5 = 53;
    private static int KEY_8 = 56;
    private static int KEY_7 = 55;
    private static int KEY_9 = 57;
    private static int KEY_0 = 48;
    private static int KEY_HASH = 35;
    private static int KEY_STAR = 42;
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Touches within edgeWidth of a side edge and inside the bottom strip act as the soft keys
     * instead of as pointer positions.
     */
    private static int edgeWidth = 40;
    private static int bottomStrip = 25;
    private static TranslatedGraphics graphics;

    protected GameScreen() {
       instance = this;
    }

    /**
     * Closes the current frame and forgets the pointer, so a tap is reported for only one frame.
     * If no frame was open, it opens one first so the frameOpen bookkeeping stays consistent.
     */
    private static void resetInput() {
       if(!frameOpen) {
          beginFrame();
       }

       frameOpen = false;
       pointerX = -1;
       pointerY = -1;
    }

    public static void setMessage(String text) {
      message = text;
      messageColor = 16777215;
      messageBackground = 0;
   }

    public static void updateAll() {
       if(instance != null) {
          instance.requestRepaint();
          instance.waitForRepaint();
       }

    }

    public static void startLoading(boolean flag) {
       SoundTools.sleep(200L);
       getInstance();
       SoundTools.sleep(200L);
    }

    public static boolean isPointerIn(int x, int y, int width, int height) {
       // Bounds are inclusive on both ends. With x=10 and width=20, pointer x values 10 through 30
       // match. It returns false when no pointer is recorded.
       return !hasPointer()?false:(pointerX < x || pointerX > x + width || pointerY < y || pointerY > y + height?false:true);
    }

    public static TranslatedGraphics getGraphics() {
       return graphics;
    }

    public static void drawFrame() {
       // Repaints synchronously first, because paint is what creates graphics when no off-screen
       // image exists.
       updateAll();

       // Busy-waits in 100 ms steps until some paint has assigned graphics.
       while(graphics == null) {
          SoundTools.sleep(100L);
       }

       graphics.fillScreen(0);
    }

   public static void main(int[] first, int[] second) { }

    public static boolean isConfirmPressed() {
       // Confirm is the active soft key or fire (256). It uses pressedKeys, so only the frame of
       // the press counts.
       return isMaskSet(softKeysSwapped?8192:4096) | isMaskSet(256);
    }

    public static boolean isCancelPressed() {
       return isMaskSet(softKeysSwapped?8192:4096);
    }
    public static GameScreen getInstance() {
      if (instance == null) {
         instance = new GameScreen();
      }

      return instance;
   }
    private static void updateInput() {
       if(hasSnapshot) {
          // A snapshot already taken has its deferred releases applied before the next one is
          // taken.
          releaseKeys();
       }

       // Edge detection: keys held now but not at the last snapshot. For example, prevHeldKeys=1
       // and heldKeys=1|256 give pressedKeys=256.
       pressedKeys = ~prevHeldKeys & heldKeys;
       prevHeldKeys = heldKeys;
       hasSnapshot = true;
    }

    public static boolean isTouchMode() {
       return softKeysSwapped;
    }

    public static void initScreenSize() {
      startLoading(true);    // 前后各延时200ms
      screenWidth = getInstance().getWidth();
      screenHeight = getInstance().getHeight();
    }

   public static void placeholder() {
   }

    public static boolean isAnimationEnabled() {
       return true;
    }

    public static void bindGraphics() {
       if(screenImage != null) {
          graphics = screenImage.getGraphics();
       }

    }

    public static boolean hasScreenImage() {
      return screenImage != null;
   }

    public static void unpause() {
      paused = false;
   }
    public static void beginLoading() {
      loading = true;
   }

    public static boolean isLoading() {
      return loading;
   }

    public static boolean isPaused() {
      return paused;
   }
    public static void resetSoftKeys() {
      emulateSoftKeys = false;
      softKeysSwapped = false;
   }

    public static void clearInput() {
       // Drops every held, pressed, repeated and deferred key and the pointer, so keys held across
       // a visibility change cannot stick.
       hasSnapshot = false;
       pressedKeys = 0;
       heldKeys = 0;
       prevHeldKeys = 0;
       repeatedKeys = 0;
       releasedKeys = 0;
       pendingReleases = 0;
       frameOpen = false;
       pointerX = -1;
       pointerY = -1;
    }

    public static boolean hasPointer() {
       // The value -1 in either coordinate means no pointer this frame.
       return pointerX != -1 && pointerY != -1;
    }

    public static boolean isKeyPressed(int mask) {
       return (heldKeys & mask) != 0;
    }

    public static boolean isGameOver() {
      return returnPressed;
   }

    public static void flushInput() {
       if(!emulateSoftKeys) {
          updateInput();
       } else {
          updateInput();
          releaseKeys();
       }

       beginFrame();
    }

    private static int keyToMask(int keyCode) {
       // Negative key codes are folded to positive, so -6 and -7 match ACTION_SOFT_LEFT and
       // ACTION_SOFT_RIGHT.
       if(keyCode < 0) {
          keyCode = -keyCode;
       }

       // Maps each direction/keypad pair and the other keys to one bit: up/2→1, down/8→2,
       // left/4→4, right/6→8, fire/5→256, 1→128, 3→16, 7→64, 9→32, 0→1024, #→512, *→2048, soft
       // left→4096, soft right→8192. Any other key gives 0.
       return keyCode != ACTION_UP && keyCode != KEY_2?(keyCode != ACTION_DOWN && keyCode != KEY_8?(keyCode != ACTION_LEFT && keyCode != KEY_4?(keyCode != ACTION_RIGHT && keyCode != KEY_6?(keyCode != ACTION_FIRE && keyCode != KEY_5?(keyCode == ACTION_SOFT_LEFT?4096:(keyCode == ACTION_SOFT_RIGHT?8192:(keyCode == KEY_1?128:(keyCode == KEY_3?16:(keyCode == KEY_7?64:(keyCode == KEY_9?32:(keyCode == KEY_0?1024:(keyCode == KEY_HASH?512:(keyCode == KEY_STAR?2048:0))))))))):256):4):8):2):1;
    }

    public static int getScreenWidth() {
       return screenWidth;
    }

    public static boolean isMaskSet(int mask) {
       return (pressedKeys & mask) != 0;
    }

    public static void endFrame() {
       if(!emulateSoftKeys) {
          releaseKeys();
       }

       resetInput();
    }

    private static void beginFrame() {
       // A frame left open is closed first, which clears the pointer from that frame.
       if(frameOpen) {
          resetInput();
       }

       frameOpen = true;
    }

    public static boolean isMaskHeld(int mask) {
       // True on the frame of the press or while the platform reports key repeats. onKeyReleased
       // clears the repeat bit.
       return isMaskSet(mask)?true:(repeatedKeys & mask) != 0;
    }

    private static void releaseKeys() {
       // Takes a snapshot first if none exists, so deferred releases are never applied before
       // their press was seen.
       if(!hasSnapshot) {
          updateInput();
       }

       if(emulateSoftKeys) {
          // The synthetic releases -6 and -7 map to the soft-key masks after keyToMask negates
          // them.
          getInstance().onKeyReleased(-6);
          getInstance().onKeyReleased(-7);
       }

       // Releases that were deferred in onKeyReleased are applied only after the snapshot has seen
       // the key as pressed.
       heldKeys &= ~pendingReleases;
       pendingReleases = 0;
       // Clearing hasSnapshot makes the next updateInput take a fresh snapshot instead of
       // releasing again.
       releasedKeys = 0;
       hasSnapshot = false;
    }

    public static boolean isMenuKey() {
       return isMaskSet(softKeysSwapped?4096:8192);
    }

    public static int getScreenHeight() {
       return screenHeight;
    }

    @Override
    protected final void paint(Graphics g) {
       boolean softKeys = emulateSoftKeys;
       // Without an off-screen image, the shared graphics wraps the live paint context, so drawing
       // goes straight to the screen.
       if(screenImage == null) {
          graphics = new TranslatedGraphics(g);
       }

       // The pause screen replaces all normal drawing until the dismissing soft key clears
       // returnPressed.
       if(paused && returnPressed) {
          TranslatedGraphics pauseGraphics = new TranslatedGraphics(g);
          pauseGraphics.fillScreen(0);
          pauseGraphics.setColorReturnPrevious(16777215);
          pauseGraphics.drawStringCenteredDefault("游戏暂停");
          pauseGraphics.drawCenteredLabels("返回", null);
       } else {
          if(screenImage != null) {
             g.drawImage(screenImage.getImage(), 0, 0, 20);
          }

          if(message != null) {
             graphics.fillScreen(messageBackground);
             graphics.drawStringCenteredWithY(message, messageColor);
          }

       }
    }

    @Override
    protected final void hideNotify() {
       if(paused) {
          // Hiding while paused arms the pause screen shown on return.
          returnPressed = true;
          requestRepaint();
       }

       if(SoundTools.soundEnabled) {
          SoundTools.stopSound();
       }

       clearInput();
    }

    @Override
    protected final void showNotify() {
       // Sound resumes only when not paused. A paused game just repaints its pause screen.
       if(!paused) {
          if(SoundTools.soundEnabled) {
             SoundTools.replaySound();
          }
       } else {
          requestRepaint();
       }

       clearInput();
    }

    @Override
    protected final void onPointerPressed(int x, int y) {
       if(x >= 0 && x <= screenWidth && y >= 0 && y <= screenHeight) {
          // On a 240x320 screen, a touch with x<40 and y>295 acts as soft left, and one with x>200
          // and y>295 acts as soft right. Other touches inside the screen are stored as the
          // pointer.
          if(x < edgeWidth && y > screenHeight - bottomStrip) {
             // 左下角按下 触发 ACTION_SOFT_LEFT
             onKeyPressed(ACTION_SOFT_LEFT);
          } else if(x > screenWidth - edgeWidth && y > screenHeight - bottomStrip) {
             // 右下角按下 触发 ACTION_SOFT_RIGHT
             onKeyPressed(ACTION_SOFT_RIGHT);
          } else {

             pointerX = x;
             pointerY = y;
          }
       }

    }

    @Override
    protected final void onPointerReleased(int x, int y) {
       if(x >= 0 && x <= screenWidth && y >= 0 && y <= screenHeight) {
          if(x < edgeWidth && y > screenHeight - bottomStrip) {
             onKeyReleased(ACTION_SOFT_LEFT);
          } else if(x > screenWidth - edgeWidth && y > screenHeight - bottomStrip) {
             onKeyReleased(ACTION_SOFT_RIGHT);
          }
       }

    }

    @Override
    protected final void onKeyPressed(int keyCode) {
       int mask = keyToMask(keyCode);
       if (paused && returnPressed) {
          // On the pause screen, only the active soft key resumes. Other keys are not recorded in
          // heldKeys.
          if (!softKeysSwapped) {
             if (mask == 4096) {
                if (SoundTools.soundEnabled) {
                   SoundTools.replaySound();
                }

                returnPressed = false;
             }
          } else if (mask == 8192) {
             if (SoundTools.soundEnabled) {
                SoundTools.replaySound();
             }

             returnPressed = false;
          }
       } else {
          heldKeys |= mask;
       }

    }

    @Override
    protected final void onKeyReleased(int keyCode) {
       int mask = keyToMask(keyCode);
       if(!paused || !returnPressed) {
          // A key seen in the last snapshot is released now. Otherwise the release waits in
          // pendingReleases until the next snapshot has registered the press.
          if((prevHeldKeys & mask) != 0) {
             heldKeys &= ~mask;
          } else {
             pendingReleases |= mask;
          }

          releasedKeys |= mask;
          repeatedKeys &= ~mask;
       }

    }

    @Override
    protected final void onKeyRepeated(int keyCode) {
      // Repeat bits persist until the key's release clears them.
      repeatedKeys |= keyToMask(keyCode);
   }
}
