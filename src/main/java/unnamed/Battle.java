/*
 * Runs a turn-based battle screen. runBattle opens the curtains and builds the shared instance,
 * then repeats rounds until the battle ends: planTurn takes the player's picks from the menu, each
 * picked skill is played against the enemy, and the enemy answers with one plain attack. A round
 * ends early on a win, a loss or a menu choice. Each animated step draws its frames through
 * drawAll, which stacks the background, both fighters, the flash overlay, the effect ring and the
 * status display, all offset by the camera position that updateCameraTo eases toward the active
 * cursor. initBattle has to run before any drawing, because it creates the cursors, images and
 * effect ring that every frame uses.
 */
package unnamed;

public class Battle {

   /**
    * Banner images used by drawTitleBanners and the status display. runBattle loads them for each
    * battle and sets them to null before it returns.
    */
   protected static GameImage leftBanner;
   protected static GameImage rightBanner;
   protected static GameImage vsBanner;
   protected static GameImage vsBannerBar;
   /**
    * Curtain images for the opening slide only. runBattle releases them as soon as initBattle has
    * finished.
    */
   public static GameImage curtainLeft;
   public static GameImage curtainRight;
   /**
    * The battle that is running. runBattle assigns it and clears it again before returning, so it
    * is null between battles.
    */
   public static Battle instance;
   /**
    * Set in initBattle as a share of the screen width: 15% on screens wider than 176 px, otherwise
    * 25%. updateCameraTo uses it for two things: the sideways camera offset, and the horizontal
    * distance at which the camera switches to its fast step.
    */
   private static int moveThreshold = 0;
   private int baseY;
   private int baseX;
   /**
    * The battlefield's right edge in world pixels, 435 after initBattle. With boardBottom it sets
    * the range the camera is clamped to.
    */
   private int boardRight;
   /**
    * Despite the name this is the height of the visible battle area. It is the full screen height
    * on screens up to 208 px tall, otherwise the screen height minus 65.
    */
   private int panelWidth;
   /**
    * Where the camera is heading. updateCameraTo recomputes it on every call before moving viewX
    * and viewY toward it.
    */
   private int targetX;
   private int targetY;
   /**
    * Running total for the current attack, kept by addDamage. A miss sets it and hitCount to -1,
    * and resetDamage zeroes both between attacks.
    */
   private int totalDamage;
   private int hitCount;
   private int boardBottom;
   /**
    * Top-left of the camera in world coordinates. Every draw call subtracts viewX and viewY from
    * world positions.
    */
   private int viewX;
   private int viewY;
   private Actor missEffect;
   /**
    * Created on first use from the animation of effects[0], so the effect ring must already exist.
    */
   private Actor flashEffect;
   /**
    * One menu slot index per step of the turn, with -1 for an empty step. planTurn fills it from
    * the menu, or reuses or replaces the previous pick.
    */
   public int[] selectedSkills;
   /**
    * Frames left to show the hit count and damage readout. addDamage sets it to 10 and drawStatus
    * counts it down.
    */
   private int messageTimer;
   public int[] skillTargets;
   /**
    * Index 0 holds the offset of the back layer and index 1 the offset of the front layer. Index 0
    * is nudged while the camera pans, so the back layer scrolls at a different rate from the
    * fighters.
    */
   private int[] shakeX;
   private int[] shakeY;
   private String popupText;
   /**
    * Countdown for the mode 1 background shake. setMode(1) sets it to 7.
    */
   private int hintFrames;
   /**
    * drawFlashOverlay counts this down and fills the screen on odd values while flashColor is
    * non-zero.
    */
   private int flashTimer;
   private int flashColor;
   private int popupY;
   private GameImage batFront;
   private GameImage batBack;
   /**
    * A Scroller with no owner, used only as a camera target that skill 9 moves above the attacker.
    */
   private Scroller idleCursor;
   /**
    * Built by buildSkills in the same order as selectedSkills, with null for empty slots.
    */
   public Skill[] skills;
   /**
    * The menu's enabled flags picked out per slot by selectFlags. Only an enabled slot makes the
    * attacker step forward.
    */
   public boolean[] skillEnabled;
   public Heroine player;
   private Enemy enemy;
   private Scroller playerCursor;
   private Scroller enemyCursor;
   /**
    * The cursor the camera follows. drawCursors draws it last, so it appears in front.
    */
   private Scroller activeCursor;
   /**
    * Ring of ten effect actors. An entry is free once its animation has ended.
    */
   private Actor[] effects;
   private int screenWidth;
   private int popupX;
   private int popupBottom;
   /**
    * True only when the battle was won. runBattle returns it.
    */
   private boolean battleOver = false;
   /**
    * The round loop in runBattle keeps going while this is true. A win, a finished loss or the
    * menu's instant-win choice clears it.
    */
   private boolean inputActive;
   /**
    * Frames the picked skill grid stays on screen after planning. It is set to 40 or 10 and
    * decremented each frame; -1 hides the grid at once.
    */
   public int stepDelay;
   /**
    * Background draw mode used by drawBatEffects: 0 normal, 1 shaking, 2 hidden, 3 shown only on
    * odd frames.
    */
   private int mode;
   /**
    * Width in pixels, on the HP bar scale, of enemy HP lost recently. drawStatus draws it and then
    * drains it by 13 each frame.
    */
   private int expGained;
   /**
    * Next slot in the effect ring that spawnEffect will try.
    */
   private int effectIndex;
   /**
    * True when a stageIndex was given. The value -1 means the enemy's name and sprite come from
    * per-scene tables instead of the enemy table.
    */
   private boolean isStoryBattle;
   private int stageLevel;
   private int stageIndex;
   private boolean isBoss;
   private boolean popupLeft;


   /**
    * Stores only the stage settings and counters. Cursors, images and effects are created later by
    * initBattle, so the object must not be drawn before that call.
    */
   protected Battle(int stageIndex, int stageLevel, boolean isBoss) {
      this.inputActive = true;
      this.stepDelay = 0;
      this.mode = 0;
      this.expGained = 0;
      this.effectIndex = 0;
      this.isStoryBattle = stageIndex != -1;
      this.stageLevel = stageLevel;
      this.stageIndex = stageIndex;
      this.isBoss = isBoss;
   }

   /**
    * Blocks until action 4 of the shared effect animation has played once at (x, y). Each tick
    * draws a full battle frame with the effect on top, and the camera keeps easing through
    * updateCursor.
    */
   private void playHitEffect(int x, int y) {
      if(this.flashEffect == null) {
         this.flashEffect = new Actor(this.effects[0].getAnimation());
      }

      this.flashEffect.posX = x;
      this.flashEffect.posY = y;
      this.flashEffect.setAction(4, true);

      while(!this.flashEffect.animEnded) {
         TranslatedGraphics g = GameWorld.beginFrame();
         this.updateCursor();
         this.drawAll(g);
         this.flashEffect.draw(g, this.viewX, this.viewY);
         this.flashEffect.advanceFrame();
         GameWorld.waitFrame();
      }

   }

   /**
    * Copies the actor's position once, so the effect stays where it started even if the actor
    * moves. When the next ring slot is still playing, nothing is spawned.
    */
   private void spawnEffect(int action, Actor at) {
      int x = at.posX;
      int y = at.posY;
      // only the next slot of the ring is used; it is skipped while still playing
      if(this.effects[this.effectIndex].animEnded) {
         this.effects[this.effectIndex].setAction(action, true);
         this.effects[this.effectIndex].posX = x;
         this.effects[this.effectIndex].posY = y;
         ++this.effectIndex;
         // Advances the ring position through SoundTools.wrapIndex, bounded by the last valid
         // index.
         this.effectIndex = SoundTools.wrapIndex(this.effectIndex, this.effects.length - 1);
      }

   }

   /**
    * Hides the cursor behind a hit flash, moves it back to its origin and shows it again behind a
    * second flash. The travel loop only updates positions and draws no frames, so on screen the
    * move looks like a jump between the two flashes.
    */
   private void moveCursorAndWait(Scroller cursor) {
      cursor.visible = false;
      this.playHitEffect(cursor.posX, cursor.posY);
      cursor.returnToOrigin();
      byte moving = 1;

      while(moving != 0) {
         cursor.update();
         this.updateCursor();
         if(cursor.reachedTarget()) {
            moving = 0;
         }
      }

      // Called once the cursor is home. runBattle makes the same call after the attacker returns.
      cursor.toggleFlag();
      this.playHitEffect(cursor.posX, cursor.posY);
      cursor.visible = true;
   }

   /**
    * Builds a signed number for a floating popup. For example, 25 becomes "+25", 0 becomes "+0",
    * and a negative value keeps its own minus sign. The popup starts 10 px below the top of the
    * cursor's current frame. drawStatus raises it 2 px per frame and removes it once it is 20 px
    * above the start, which takes about 10 frames.
    */
   private void showPopup(Scroller cursor, int value, boolean left) {
      this.popupLeft = left;
      StringBuffer text = new StringBuffer();
      if(value >= 0) {
         text.append("+");
      }

      text.append(value);
      this.popupText = text.toString();
      this.popupY = cursor.posY + cursor.getAnimation().getFrameMinY(cursor.actionId) + 10;
      this.popupBottom = this.popupY - 20;
      this.popupX = cursor.posX;
   }

   /**
    * Changes which cursor the camera follows. With wait set, 8 frames are drawn so the camera has
    * time to ease across.
    */
   private void setCursorTarget(Scroller cursor, boolean wait) {
      this.activeCursor = cursor;
      if(wait) {
         this.waitFrames(8);
      }

   }

   /**
    * Moves the camera toward a cursor. The player's cursor gets an offset of -moveThreshold and an
    * enemy's gets +moveThreshold. For example, with a 240 px screen, moveThreshold is 36 and the
    * player at x 344 gives targetX = 344 - 120 - 36 = 188. The clamp range is [0, 195], so 188
    * stays as it is.
    */
   private void updateCameraTo(Scroller cursor, boolean snap, boolean clamp, boolean unusedFlag, boolean shake, int speed) {
      int offset = -moveThreshold;
      if(cursor.vitals instanceof Enemy) {
         offset = -offset;
      }

      this.targetX = cursor.posX - (this.screenWidth >> 1) + offset;
      this.targetY = cursor.posY - (this.panelWidth >> 1);
      if(clamp) {
         this.targetX = SoundTools.clamp(this.targetX, 0, this.boardRight + 0 - this.screenWidth);
         this.targetY = SoundTools.clamp(this.targetY, 0, this.boardBottom + 0 - this.panelWidth);
      }

      // Snap jumps the camera straight to the target. Otherwise each call moves the camera by at
      // most one step per axis, without passing the target.
      if(snap) {
         this.viewX = this.targetX;
         this.viewY = this.targetY;
      } else {
         int step = speed;
         int fastStep = 28;
         int shakeStep = 18;
         // far away targets are approached faster
         if(Math.abs(this.viewX - this.targetX) >= moveThreshold) {
            step = fastStep;
         } else {
            shakeStep = 10;
         }

         if(this.viewX < this.targetX) {
            this.viewX += step;
            if(this.viewX > this.targetX) {
               this.viewX = this.targetX;
            }

            if(shake) {
               this.shakeX[0] += shakeStep;
            }
         } else if(this.viewX > this.targetX) {
            this.viewX -= step;
            if(this.viewX < this.targetX) {
               this.viewX = this.targetX;
            }

            if(shake) {
               this.shakeX[0] -= shakeStep;
            }
         }

         // The vertical move reuses the horizontal step. The back layer shifts only when the move
         // does not reach the target on this call.
         if(this.viewY < this.targetY) {
            this.viewY += step;
            if(this.viewY > this.targetY) {
               this.viewY = this.targetY;
            } else if(shake) {
               this.shakeY[0] += shakeStep;
            }
         }

         if(this.viewY > this.targetY) {
            this.viewY -= step;
            if(this.viewY < this.targetY) {
               this.viewY = this.targetY;
            } else if(shake) {
               this.shakeY[0] -= shakeStep;
            }
         }

      }
   }

   /**
    * flashTimer 3 gives fills when the timer reads 3 and 1. At -1 drawFlashOverlay clears the
    * colour, so the flash lasts two filled frames out of four.
    */
   private void setFlash(Skill skill) {
      this.flashColor = skill.flashColor;
      this.flashTimer = 3;
   }

   /**
    * Draws the left and right images centred vertically, each with a bar cap on its outer side.
    * The gap between cap and screen edge is tiled with the alternate bar image. Each banner is
    * centred in its gap, 3 px lower than the images.
    */
   public static void drawTitleBanners(TranslatedGraphics g, int leftX, int rightX, GameImage left, GameImage right) {
      int y = GameScreen.getScreenHeight() - left.getHeight() >> 1;
      g.drawImageAnchored(left, leftX, y, 24);
      g.drawImageAnchored(right, rightX, y, 20);
      // margin is half of the horizontal space the left image leaves free. fillWidth is the part
      // of that space left over after one bar cap.
      int margin = (GameScreen.getScreenWidth() - left.getWidth()) / 2;
      int barWidth = SelectPanel.bottomBar.getWidth();
      int fillWidth = margin - barWidth;
      int leftBarX = leftX - margin - left.getWidth();
      int rightBarX = margin + rightX + left.getWidth();
      g.drawImageAnchored(SelectPanel.bottomBar, leftBarX, y, 20);
      g.drawImageFlipped(SelectPanel.bottomBar, true, false, rightBarX, y, 24);
      g.tileImageInRect(SelectPanel.bottomBarAlt, leftBarX + barWidth, y, fillWidth, SelectPanel.bottomBar.getHeight());
      g.tileImageInRect(SelectPanel.bottomBarAlt, rightBarX - barWidth - fillWidth, y, fillWidth, SelectPanel.bottomBar.getHeight());
      g.drawImageAnchored(leftBanner, leftX - left.getWidth() - (fillWidth >> 1), y + 3, 17);
      g.drawImageAnchored(rightBanner, rightX + left.getWidth() + (fillWidth >> 1), y + 3, 17);
   }

   /**
    * Plays the opening, runs rounds until the battle ends, waits for the closing animation on a
    * win, then releases the shared images. Returns true only when the battle was won.
    */
   public static boolean runBattle(int stageIndex, int stageLevel, boolean isBoss) {
      if(SoundTools.soundEnabled) {
         SoundTools.playSound(1);
      }

      GameWorld.getScene().clearTempBuffer();
      leftBanner = GameImage.load("/i_52.png");
      if(GameWorld.getWorldState().companion == 0) {
         rightBanner = GameImage.load("/i_51.png");
      } else {
         rightBanner = GameImage.load("/i_50.png");
      }

      curtainLeft = GameImage.load("/i_53.png");
      curtainRight = GameImage.load("/i_54.png");
      SelectPanel.loadFooterImages();
      // The curtains close in three steps. For example, a 240 px screen with a 120 px curtain
      // gives openWidth 180 and a step of 60, so curtainX goes 60, 120, 180 and then stops.
      int openWidth = (GameScreen.getScreenWidth() + curtainLeft.getWidth()) / 2;
      int openStep = openWidth / 3;
      byte opening = 1;
      int curtainX = 0;

      while(opening != 0) {
         TranslatedGraphics g = GameWorld.beginFrame();
         curtainX += openStep;
         if(curtainX >= openWidth) {
            opening = 0;
            curtainX = openWidth;
         }

         drawTitleBanners(g, curtainX, GameScreen.getScreenWidth() - curtainX, curtainLeft, curtainRight);
         GameWorld.waitFrame();
      }

      // Five frames in which the screen is filled on frames 0, 2 and 4, giving three flashes.
      for(int flash = 0; flash < 5; ++flash) {
         TranslatedGraphics g = GameWorld.beginFrame();
         GameWorld.getScene().draw(g);
         drawTitleBanners(g, curtainX, GameScreen.getScreenWidth() - curtainX, curtainLeft, curtainRight);
         if(flash % 2 == 0) {
            g.fillScreen(16777215);
         }

         GameWorld.waitFrame();
      }

      SelectPanel.drawLoadingProgress(0);
      // The first stage uses the SkillMenu subclass until SkillMenu.initialized is set, and saves
      // record 4 first.
      if(stageIndex == 0 && !SkillMenu.initialized) {
         instance = new SkillMenu(stageIndex, stageLevel, isBoss);
         GameWorld.saveRecord(4);
      } else {
         instance = new Battle(stageIndex, stageLevel, isBoss);
      }

      SelectPanel.drawLoadingProgress(10);
      // Must run before waitFrames or any drawing, because it creates the cursors and effects
      // those use.
      instance.initBattle();
      curtainLeft = null;
      curtainRight = null;
      Battle scene = instance;
      scene.waitFrames(5);
      // Story battles show the enemy table's speaker line when the speaker is not blank. Other
      // battles sometimes show a random companion line instead, depending on the roll.
      if(scene.stageIndex != -1) {
         String speaker = GameData.enemyTable[scene.stageIndex][2];
         String line = GameData.enemyTable[scene.stageIndex][3];
         if(SoundTools.isNotBlank(speaker)) {
            GameMenu.showScrollList(speaker, line, scene, true);
         }
      } else if(SoundTools.randomInRange(0, 100) >= 50) {
         int lineIndex = SoundTools.randomInRange(0, GameData.dialogues[scene.player.companion].length - 1);
         GameMenu.showScrollList(scene.player.getCompanionName(), GameData.dialogues[scene.player.companion][lineIndex], scene, false);
      }

      vsBanner = null;
      vsBannerBar = null;
      scene.waitFrames(2);
      // The camera pans to the enemy and then back to the player, 8 drawn frames each.
      scene.setCursorTarget(scene.enemyCursor, true);
      scene.setCursorTarget(scene.playerCursor, true);

      // One pass per round. planTurn may already end the battle, which is why inputActive is
      // checked again before the attack phase.
      while(scene.inputActive) {
         scene.planTurn();
         if(scene.inputActive) {
            Scroller attacker = scene.playerCursor;
            Scroller defender = scene.enemyCursor;
            boolean advanced = false;
            int slot = 0;

            // Not a real loop. continue steps through the slots, and every path ends in one of the
            // breaks after the enemy's turn.
            while(true) {
               if(slot < scene.selectedSkills.length) {
                  if(scene.selectedSkills[slot] == -1) {
                     ++slot;
                     continue;
                  }

                  // The first enabled, non-empty slot makes the attacker slide up to the defender.
                  // advanced makes sure this happens at most once per round and that the attacker
                  // walks back afterwards.
                  if(!advanced && scene.skillEnabled[slot]) {
                     byte approaching = 1;
                     attacker.slideTo(defender);

                     while(approaching != 0) {
                        TranslatedGraphics g = GameWorld.beginFrame();
                        attacker.update();
                        scene.updateCursor();
                        scene.drawAll(g);
                        if(attacker.reachedTarget()) {
                           approaching = 0;
                        }

                        GameWorld.waitFrame();
                     }

                     scene.waitFrames(2);
                     advanced = true;
                  }

                  // slot value 7 means drinking a potion instead of a skill
                  if(7 == scene.selectedSkills[slot]) {
                     attacker.cycleAction();
                     scene.spawnEffect(3, attacker);
                     byte drinking = 1;
                     int countdown = 10;

                     while(drinking != 0) {
                        TranslatedGraphics g = GameWorld.beginFrame();
                        // The potion takes effect after the countdown passes zero, about 11 frames
                        // in.
                        if(countdown-- < 0) {
                           Heroine hero = scene.player;
                           hero.removeItemId((short) 36, (short) 1);
                           // Heals 30% of maxHp, for example 150 of 500. At full HP nothing is
                           // healed and the popup shows 0.
                           scene.showPopup(attacker, hero.hp >= hero.maxHp?0:hero.heal(hero.maxHp * 30 / 100), false);
                           drinking = 0;
                        }

                        scene.drawAll(g);
                        GameWorld.waitFrame();
                     }
                  } else {
                     Skill skill = scene.skills[slot];
                     attacker.setAction(skill.actionIndex, true);
                     // The base damage is scaled to 60% and then by (level + 10) / 10. For
                     // example, a base of 200 at level 5 gives 120 and then 180. Integer division
                     // runs left to right, so changing the order changes the rounding. A miss (-1)
                     // is kept as it is.
                     int damage = attacker.compute(defender, skill);
                     if(damage != -1) {
                        damage = damage * 60 / 100 * (skill.level + 10) / 10;
                     }
                     if(attacker.vitals instanceof Heroine) {
                        Heroine hero = (Heroine)attacker.vitals;
                        // Mana cannot go below 0. Skills 8 and 9 also use up all affection, which
                        // getSkillBlockReason requires to be full.
                        hero.mana -= skill.cost;
                        hero.mana = (short)Math.max(0, hero.mana);
                        if(skill.skillId == 8 || skill.skillId == 9) {
                           hero.affection = 0;
                        }
                     }

                     if(damage == -1) {
                        // A miss pushes the defender back 15 px while the animation plays. The
                        // same amount is taken back after the loop.
                        defender.posX += 15;
                        scene.addDamage(-1);
                     } else if(attacker.vitals instanceof Heroine) {
                        Heroine hero = (Heroine)attacker.vitals;

                        // Only the first high-tier equipment entry whose id matches the skill id
                        // gains use experience.
                        for(int i = 0; i < hero.equipIds.length; ++i) {
                           if(ItemData.isHighTier(hero.equipIds[i]) && hero.equipIds[i] == skill.skillId) {
                              ++hero.equipExp[i];
                              break;
                           }
                        }
                     }

                     int[] hits = splitDamage(damage, skill.hitTimings.length);
                     if(attacker.vitals instanceof Heroine && skill.skillId == 8) {
                        scene.setMode(3);
                     }

                     if(attacker.vitals instanceof Heroine && skill.skillId == 9) {
                        scene.setMode(2);
                     }

                     // Each unlockLevels entry that equals the skill id spawns every effect listed
                     // in the skillGroups row with the same index.
                     for(int group = 0; group < GameData.unlockLevels.length; ++group) {
                        if(GameData.unlockLevels[group] == skill.skillId) {
                           for(int i = 0; i < GameData.skillGroups[group].length; ++i) {
                              scene.spawnEffect(GameData.skillGroups[group][i], attacker);
                           }
                        }
                     }

                     Scroller cameraTarget = scene.activeCursor;
                     int hitIndex = 0;
                     byte animating = 1;
                     int hpBefore = 0;
                     boolean clampCamera = true;
                     boolean shakeBackground = true;
                     int cameraSpeed = 2;
                     int frame = 0;

                     // The attack plays one frame per pass. On each frame listed in hitTimings,
                     // the next element of hits is applied, so hitIndex follows the hits in order.
                     // The loop ends when the attacker's animation is done.
                     while(animating != 0) {
                        TranslatedGraphics g = GameWorld.beginFrame();
                        scene.updateCameraTo(cameraTarget, false, clampCamera, true, shakeBackground, cameraSpeed);
                        scene.drawAll(g);
                        if(damage != -1) {
                           if(SoundTools.containsShort((short)frame, skill.hitTimings)) {
                              scene.spawnEffect(2, defender);
                              if(defender.vitals instanceof Enemy) {
                                 // HP before the hit is recorded only for an enemy defender. The
                                 // drop then adds to the drain bar; for example, 50 of 300 HP on a
                                 // 60 px bar adds 10 px.
                                 hpBefore = defender.vitals.hp;
                              }

                              // critChance is out of 1000. A crit
                              // raises the hit by 50% and flashes the screen in the skill's
                              // colour.
                              if(attacker.vitals instanceof Heroine && SoundTools.randomInRange(0, 1000) <= ((Heroine)attacker.vitals).critChance) {
                                 // For example, a 40-point hit becomes 60.
                                 hits[hitIndex] = hits[hitIndex] * 150 / 100;
                                 scene.setFlash(skill);
                              }

                              defender.vitals.damage(hits[hitIndex]);
                              if(skill.skillId == 7) {
                                 // Skill 7 heals the attacker by 10% of each hit, rounded down; a
                                 // 45-point hit heals 4.
                                 int drain = hits[hitIndex] * 10 / 100;
                                 attacker.vitals.heal(drain);
                              }

                              scene.addDamage(hits[hitIndex]);
                              if(defender.vitals instanceof Enemy) {
                                 scene.expGained += (hpBefore - defender.vitals.hp) * SelectPanel.hpBarWidth / defender.vitals.maxHp;
                              }

                              ++hitIndex;
                              defender.playAction(1);
                           } else {
                              defender.playAction(0);
                           }

                           // For skill 8 the background blinks from the start, disappears on frame
                           // 5 and blinks again from frame 18. Mode 0 is restored after the loop.
                           if(attacker.vitals instanceof Heroine && skill.skillId == 8) {
                              if(frame == 5) {
                                 scene.setMode(2);
                              } else if(frame == 18) {
                                 scene.setMode(3);
                              }
                           }

                           // skill 9 lifts the camera above the attacker and brings it back
                           if(attacker.vitals instanceof Heroine && skill.skillId == 9) {
                              // On frame 4 the camera goes unclamped to a point 245 px above the
                              // attacker at speed 20. On frame 17 it comes back clamped at speed
                              // 40.
                              if(frame == 4) {
                                 scene.idleCursor.posX = attacker.posX + 20;
                                 scene.idleCursor.posY = attacker.posY - 245;
                                 cameraTarget = scene.idleCursor;
                                 cameraSpeed = 20;
                                 shakeBackground = false;
                                 clampCamera = false;
                              } else if(frame == 17) {
                                 shakeBackground = false;
                                 cameraTarget = attacker;
                                 cameraSpeed = 40;
                                 clampCamera = true;
                              }
                           }

                           // A frame listed in followUpHits starts a short background shake
                           // through mode 1.
                           if(SoundTools.containsShort((short)frame, skill.followUpHits)) {
                              scene.setMode(1);
                           }
                        }

                        // A heroine gains 10 affection each time a skill animation finishes,
                        // capped at maxAffection.
                        if(attacker.isDone()) {
                           if(attacker.vitals instanceof Heroine) {
                              Heroine hero = (Heroine)attacker.vitals;
                              hero.affection += 10;
                              hero.affection = (short)Math.min(hero.maxAffection, hero.affection);
                           }

                           animating = 0;
                        }

                        ++frame;
                        // frame is kept in short range so it can be compared with the short values
                        // in hitTimings.
                        frame = (short)frame;
                        GameWorld.waitFrame();
                     }

                     scene.setMode(0);
                     if(damage == -1) {
                        defender.posX -= 15;
                     }
                  }

                  // A dead defender skips the remaining slots and goes straight to the death check
                  // below.
                  if(!defender.vitals.isDead()) {
                     ++slot;
                     continue;
                  }
               } else {
                  // After the last slot, an attacker that stepped forward slides back to its
                  // origin.
                  scene.waitFrames(2);
                  if(advanced) {
                     byte returning = 1;
                     attacker.returnToOrigin();

                     while(returning != 0) {
                        TranslatedGraphics g = GameWorld.beginFrame();
                        attacker.update();
                        scene.updateCursor();
                        scene.drawAll(g);
                        if(attacker.reachedTarget()) {
                           returning = 0;
                        }

                        GameWorld.waitFrame();
                     }

                     attacker.toggleFlag();
                  }

                  scene.waitFrames(2);
               }

               // finishBattle(true) clears inputActive, so the round loop ends after this break.
               if(scene.enemy.isDead()) {
                  scene.finishBattle(true);
                  break;
               }

               scene.resetDamage();
               scene.setCursorTarget(scene.enemyCursor, true);
               // The enemy always uses one plain Skill(0, 0) attack, held in a one-element array
               // so it follows the same slot pattern as the player.
               Skill enemySkill = new Skill(0, 0);
               Scroller enemyAttacker = scene.enemyCursor;
               Scroller target = scene.playerCursor;
               Skill[] enemySkills = new Skill[] {enemySkill};
               // The enemy approaches the same way moveCursorAndWait works: a flash at each end,
               // and position updates only, with no drawn frames during the slide.
               enemyAttacker.visible = false;
               scene.playHitEffect(enemyAttacker.posX, enemyAttacker.posY);
               byte approaching = 1;
               enemyAttacker.slideTo(target);

               while(approaching != 0) {
                  enemyAttacker.update();
                  scene.updateCursor();
                  if(enemyAttacker.reachedTarget()) {
                     approaching = 0;
                  }
               }

               scene.playHitEffect(enemyAttacker.posX, enemyAttacker.posY);
               enemyAttacker.visible = true;
               scene.waitFrames(2);
               int attackIndex = 0;

               while(true) {
                  if(attackIndex < enemySkills.length) {
                     if(enemySkills[attackIndex] == null) {
                        ++attackIndex;
                        continue;
                     }

                     Skill attack = enemySkills[attackIndex];
                     enemyAttacker.setAction(attack.actionIndex, true);
                     int enemyDamage = enemyAttacker.compute(target, attack);
                     if(enemyDamage == -1) {
                        target.posX += 15;
                        scene.addDamage(-1);
                     }

                     // The damage is split by the same weights as the player's hits, but only one
                     // hit lands.
                     int[] enemyHits = splitDamage(enemyDamage, attack.hitTimings.length);
                     Scroller enemyCamera = scene.activeCursor;
                     scene.spawnEffect(5, enemyAttacker);
                     short enemyFrame = 0;
                     int enemyHitIndex = 0;
                     int targetHpBefore = 0;
                     byte attacking = 1;

                     while(attacking != 0) {
                        TranslatedGraphics g = GameWorld.beginFrame();
                        scene.updateCameraTo(enemyCamera, false, true, true, true, 2);
                        scene.drawAll(g);
                        if(enemyDamage != -1) {
                           // The single hit lands on frame 5. The roll raises it by 20%, for
                           // example 50 to 60, and flashes the screen in the attack's colour.
                           if(enemyFrame == 5) {
                              scene.spawnEffect(2, target);
                              if(SoundTools.randomInRange(0, 100) <= 20) {
                                 enemyHits[enemyHitIndex] = enemyHits[enemyHitIndex] * 120 / 100;
                                 scene.setFlash(attack);
                              }

                              if(target.vitals instanceof Enemy) {
                                 targetHpBefore = target.vitals.hp;
                              }

                              target.vitals.damage(enemyHits[enemyHitIndex]);
                              scene.addDamage(enemyHits[enemyHitIndex]);
                              if(target.vitals instanceof Enemy) {
                                 scene.expGained += (targetHpBefore - target.vitals.hp) * SelectPanel.hpBarWidth / target.vitals.maxHp;
                              }

                              ++enemyHitIndex;
                              target.playAction(1);
                           } else {
                              target.playAction(0);
                           }
                        }

                        if(enemyAttacker.isDone()) {
                           attacking = 0;
                        }

                        ++enemyFrame;
                        GameWorld.waitFrame();
                     }

                     scene.setMode(0);
                     boolean landed;
                     if(enemyDamage == -1) {
                        target.posX -= 15;
                        landed = false;
                     } else {
                        landed = true;
                     }

                     // When the hero dies, the battle only goes on if item 49 is held and the
                     // player agrees to use it. The break leaves the attack loop early and skips
                     // the enemy's walk back.
                     if(landed) {
                        if(target.vitals.isDead()) {
                           // item 49 revives the hero on the spot
                           Heroine hero = scene.player;
                           boolean hasRevive = false;

                           for(int i = 0; i < hero.itemIds.length; ++i) {
                              if(hero.itemIds[i] == 49 && hero.itemCounts[i] > 0) {
                                 hasRevive = true;
                                 break;
                              }
                           }

                           if(!hasRevive) {
                              break;
                           }

                           GameMenu.showDialog(null, null, "主角阵亡|可以使用|不屈意志|满血满气|原地复活");
                           if(!GameMenu.confirm("是否使用不屈意志")) {
                              break;
                           }

                           GameMenu.showDialog(null, null, "使用不屈意志|满血满气|原地复活");
                           scene.player.removeItemId((short)49, (short)1);
                           scene.player.restoreVitals();
                        }

                        ++attackIndex;
                        continue;
                     }
                  }

                  // Reached once every attack has played. The enemy returns to its side through
                  // moveCursorAndWait.
                  scene.waitFrames(2);
                  scene.moveCursorAndWait(enemyAttacker);
                  scene.waitFrames(2);
                  break;
               }

               // finishBattle(false) returns false when the purchase choice restarts the round, so
               // the loop continues with the player's turn.
               if(scene.player.isDead() && scene.finishBattle(false)) {
                  break;
               }

               scene.resetDamage();
               scene.setCursorTarget(scene.playerCursor, true);
               break;
            }
         }
      }

      // After a win, frames keep being drawn until g.animateFrames reports that it has finished.
      // After a loss this loop is skipped.
      byte waiting = 1;

      while(waiting != 0 && scene.battleOver) {
         TranslatedGraphics g = GameWorld.beginFrame();
         scene.drawAll(g);
         if(g.animateFrames(true, 0)) {
            waiting = 0;
         }

         GameWorld.waitFrame();
      }

      SelectPanel.releaseFooterImages();
      // The result is read before instance is cleared.
      boolean won = Battle.instance.battleOver;
      instance = null;
      leftBanner = null;
      rightBanner = null;
      vsBanner = null;
      vsBannerBar = null;
      if(SoundTools.soundEnabled) {
         SoundTools.playSound(0);
      }

      GameScreen.clearInput();
      return won;
   }

   /**
    * Picks flags[indices[i]] for each index and uses false where the index is -1. For example,
    * indices {2, -1} give {flags[2], false}. Each non-negative index must be a valid position in
    * flags.
    */
   public static boolean[] selectFlags(int[] indices, boolean[] flags) {
      boolean[] result = new boolean[indices.length];

      for(int i = 0; i < indices.length; ++i) {
         if(indices[i] == -1) {
            result[i] = false;
         } else {
            result[i] = flags[indices[i]];
         }
      }

      return result;
   }

   /**
    * The camera's normal move: clamped to the board, at speed 20, with the back-layer shift.
    */
   private void moveCursorTo(Scroller cursor, boolean snap) {
      this.updateCameraTo(cursor, snap, true, true, true, 20);
   }

   /**
    * Handles a win or a loss and returns whether the battle is over. On a loss, the purchase list
    * decides. No choice (-1) ends the battle as lost. Choice 1 kills the enemy at once and counts
    * as a win. Any other choice sends the enemy back, turns input on again and returns false so
    * the round loop continues.
    */
   private boolean finishBattle(boolean won) {
      this.inputActive = false;
      this.battleOver = won;
      StringBuffer message = new StringBuffer();
      boolean finished;
      if(won) {
         this.enemyCursor.visible = false;
         this.spawnEffect(0, this.enemyCursor);
         this.waitFrames(5);
         this.player.collectRewards(this.enemy, message, this.stageIndex);
         GameMenu.showDialog(GameImage.load("/k_win.png"), null, message.toString(), this);
         GameWorld.getRecordStore();
         SmsStore store = GameWorld.getRecordStore();
         GameWorld.getRecordStore();
         // A purchased offer 3 adds an extra message from the companion after the win dialog.
         if(store.isPurchased(3)) {
            message.delete(0, message.length());
            this.player.applyKillEffect(message);
            GameMenu.showScrollList(this.player.getCompanionName(), message.toString(), this, false);
            vsBanner = null;
            vsBannerBar = null;
         }

         finished = true;
      } else {
         this.waitFrames(4);
         this.playerCursor.visible = false;
         this.waitFrames(1);
         GameWorld.getRecordStore();
         GameMenu.showDialog(GameImage.load("/k_lose.png"), null, "主角阵亡...|可以选择复活功能");
         GameWorld.getRecordStore();
         SmsStore store = GameWorld.getRecordStore();
         int[] options = new int[2];
         GameWorld.getRecordStore();
         options[0] = 6;
         GameWorld.getRecordStore();
         options[1] = 7;
         int choice = store.purchaseFromList(options);
         if(choice != -1) {
            this.playerCursor.visible = true;
            if(choice == 1) {
               this.waitFrames(3);

               // Flashes on frames 1 and 3.
               for(int flash = 1; flash < 4; ++flash) {
                  TranslatedGraphics g = GameWorld.beginFrame();
                  this.drawAll(g);
                  if(flash % 2 == 1) {
                     g.fillScreen(16777215);
                  }

                  GameWorld.waitFrame();
               }

               this.spawnEffect(2, this.enemyCursor);
               this.waitFrames(4);
               this.spawnEffect(0, this.enemyCursor);
               this.enemyCursor.visible = false;
               int hpBefore = this.enemy.hp;
               // Deals the enemy's whole HP, so the drain bar grows by the full HP bar width.
               this.enemy.damage(hpBefore);
               int exp = this.expGained;
               this.expGained = (hpBefore - this.enemy.hp) * SelectPanel.hpBarWidth / this.enemy.maxHp + exp;
               this.waitFrames(10);
               this.player.collectRewards(this.enemy, message, this.stageIndex);
               GameMenu.showDialog(GameImage.load("/k_win.png"), null, message.toString(), this);
               GameWorld.getRecordStore();
               SmsStore winStore = GameWorld.getRecordStore();
               GameWorld.getRecordStore();
               if(winStore.isPurchased(3)) {
                  message.delete(0, message.length());
                  this.player.applyKillEffect(message);
                  GameMenu.showScrollList(this.player.getCompanionName(), message.toString(), this, false);
                  vsBanner = null;
                  vsBannerBar = null;
               }

               this.battleOver = true;
               finished = true;
            } else {
               this.waitFrames(2);
               this.moveCursorAndWait(this.enemyCursor);
               this.waitFrames(2);
               this.inputActive = true;
               finished = false;
            }
         } else {
            finished = true;
         }
      }

      return finished;
   }

   // splits total damage over the hits, later hits weighing more
   private static int[] splitDamage(int total, int count) {
      int[] parts = new int[count];
      int weightSum = (count + 1) * count / 2;
      int sum = 0;

      for(int i = 0; i < parts.length; ++i) {
         parts[i] = Math.max(1, (i + 1) * total / weightSum);
         sum += parts[i];
      }

      parts[count - 1] += total - sum;
      return parts;
   }

   /**
    * Maps the menu slot to a skill id through the companion's table and checks whether the player
    * has that equipment.
    */
   private boolean hasSkill(int index) {
      return this.player.hasEquipment(this.getTargetTable()[index]);
   }

   /**
    * Entering mode 1 restarts its 7-frame shake. drawBatEffects goes back to mode 0 when the shake
    * ends.
    */
   private void setMode(int mode) {
      this.mode = mode;
      switch(mode) {
      case 1:
         this.hintFrames = 7;
         break;
      default:
         break;
      }
   }

   /**
    * Resets both fighters with cycleAction, then draws the given number of frames while the camera
    * keeps easing toward the active cursor.
    */
   private void waitFrames(int frames) {
      this.playerCursor.cycleAction();
      this.enemyCursor.cycleAction();

      while(frames-- > 0) {
         TranslatedGraphics g = GameWorld.beginFrame();
         this.updateCursor();
         this.drawAll(g);
         GameWorld.waitFrame();
      }

   }

   /**
    * A miss sets both counters to -1, and a later hit in the same attack counts on from there.
    * Either way the readout shows for 10 frames.
    */
   private void addDamage(int damage) {
      if(damage != -1) {
         ++this.hitCount;
         this.totalDamage += damage;
      } else {
         this.hitCount = -1;
         this.totalDamage = -1;
      }

      this.messageTimer = 10;
   }

   private void updateCursor() {
      this.moveCursorTo(this.activeCursor, false);
   }

   private void resetDamage() {
      this.hitCount = 0;
      this.totalDamage = 0;
   }

   /**
    * Nine flags, one per menu entry. Entries 0 to 6 need the matching skill, and entry 6 also
    * needs full affection. Entry 7 needs at least one item 36. Entry 8 is always on.
    */
   public final boolean[] getSkillFlags() {
      return new boolean[]{this.hasSkill(0), this.hasSkill(1), this.hasSkill(2), this.hasSkill(3), this.hasSkill(4), this.hasSkill(5), this.hasSkill(6) && this.player.isAffectionFull(), this.player.getItemCount(36) > 0, true};
   }

   public final boolean[] getSkillFlagsCopy() {
      return this.getSkillFlags();
   }

   /**
    * Returns null when the entry can be used, otherwise the message for the menu. Only entry 6 can
    * also fail on affection.
    */
   public final String getSkillError(int index) {
      String error = null;
      if(index == 6) {
         if(!this.hasSkill(index)) {
            error = "尚未习得技能";
         } else if(!this.player.isAffectionFull()) {
            error = "怒气不足";
         }
      } else if(!this.hasSkill(index)) {
         error = "尚未习得技能";
      }

      return error;
   }

   public void initBattle() {
      SelectPanel.loadIcons();
      SelectPanel.drawLoadingProgress(50);
      this.player = GameWorld.getWorldState();
      this.enemy = new Enemy(this.isStoryBattle, (short)this.stageLevel, this.isBoss);
      // The shulin.png tile set gets both a tiled back layer and a front layer. Every other scene
      // gets only the front image, and the back layer is skipped when drawing.
      if("shulin.png".equals(GameWorld.getString(GameWorld.getScene().level.tileImageId))) {
         this.batBack = GameImage.load((new StringBuffer()).append("/bat_").append(1).append("_2.png").toString());
         SelectPanel.drawLoadingProgress(60);
         this.batFront = GameImage.load((new StringBuffer()).append("/bat_").append(1).append("_1.png").toString());
         SelectPanel.drawLoadingProgress(70);
      } else {
         this.batBack = null;
         SelectPanel.drawLoadingProgress(60);
         this.batFront = GameImage.load("/bat_0_2.png");
         SelectPanel.drawLoadingProgress(70);
      }

      this.shakeX = new int[2];
      this.shakeY = new int[2];
      this.baseY = 0;
      this.baseX = 0;
      this.boardRight = 435;
      this.boardBottom = 280;
      this.screenWidth = GameScreen.getScreenWidth();
      if(GameScreen.getScreenHeight() <= 208) {
         this.panelWidth = GameScreen.getScreenHeight();
      } else {
         GameScreen.getScreenHeight();
         this.panelWidth = GameScreen.getScreenHeight() - 65;
      }

      // The front layer is placed so that its bottom sits 5 px below the board's bottom edge.
      this.shakeY[0] = 5;
      this.shakeY[1] = this.boardBottom - this.batFront.getHeight() + 5;
      if(GameScreen.getScreenWidth() > 176) {
         moveThreshold = this.screenWidth * 15 / 100;
      } else {
         moveThreshold = this.screenWidth * 25 / 100;
      }

      // The player stands 38% of the screen width in from the board's right edge. The enemy
      // mirrors that position from the left; with a 240 px screen the player is at x 344 and the
      // enemy at x 91.
      this.playerCursor = new Scroller(this.player, this.boardRight - this.screenWidth * 38 / 100, 253);
      if(this.player.companion == 0) {
         this.playerCursor.setAnimation(new Animation("/zd-man1", 0, true));
      } else {
         this.playerCursor.setAnimation(new Animation("/zd-man2", 0, true));
      }

      this.playerCursor.cycleAction();
      SelectPanel.drawLoadingProgress(80);
      this.enemyCursor = new Scroller(this.enemy, this.boardRight - this.playerCursor.posX, this.playerCursor.posY);
      String sprite;
      if(this.stageIndex != -1) {
         this.enemy.name = GameData.enemyTable[this.stageIndex][0];
         sprite = GameData.enemyTable[this.stageIndex][1];
         this.enemyCursor.setAnimation(new Animation((new StringBuffer()).append("/").append(sprite).toString(), 0, true));
      } else {
         this.enemy.name = GameData.monsterNames[GameWorld.getScene().getSceneId()];
         sprite = GameData.spriteNames[GameWorld.getScene().getSceneId()];
         this.enemyCursor.setAnimation(new Animation((new StringBuffer()).append("/").append(sprite).toString(), 0, true));
      }

      SelectPanel.drawLoadingProgress(90);
      this.enemyCursor.cycleAction();
      // The camera starts snapped onto the player, with no easing.
      this.activeCursor = this.playerCursor;
      this.moveCursorTo(this.activeCursor, true);
      this.idleCursor = new Scroller(null, 0, 0);
      this.resetDamage();
      // Every effect starts marked as ended so that spawnEffect can use any slot.
      this.effects = new Actor[10];
      Animation effectAnimation = new Animation("/effect", 0, true);

      for(int i = 0; i < this.effects.length; ++i) {
         this.effects[i] = new Actor();
         this.effects[i].setAnimation(effectAnimation);
         this.effects[i].animEnded = true;
      }

      GameWorld.getRecordStore();
      this.missEffect = new Actor("/miao", (byte)0);
      this.missEffect.playAction(0);
      SelectPanel.drawLoadingProgress(100);
   }

   /**
    * Layers are drawn from back to front. The first layer clears the screen, so nothing from the
    * previous frame remains.
    */
   public final void drawAll(TranslatedGraphics g) {
      this.drawBatEffects(g);
      this.drawCursors(g);
      this.drawFlashOverlay(g);
      this.drawEffects(g);
      this.drawStatus(g, true);
   }

   public final void drawHud(TranslatedGraphics g, int value) {
      SelectPanel.drawStatusBarInfo(g, this.player, leftBanner, rightBanner, value);
   }

   /**
    * Besides drawing, this advances the per-frame timers (drain bar, readout, popup, skill grid).
    * Calling it more than once a frame makes them run faster.
    */
   protected final void drawStatus(TranslatedGraphics g, boolean withBars) {
      if(withBars) {
         SelectPanel.drawStatusBars2(g, this.player, leftBanner, rightBanner);
      }

      SelectPanel.drawStatusBar(g, this.player, this.enemy, this.expGained);
      this.expGained -= 13;
      this.expGained = Math.max(0, this.expGained);
      if(this.messageTimer-- > 0) {
         SelectPanel.drawCoinInfo(g, this.hitCount, this.totalDamage);
      }

      if(this.popupText != null) {
         if(this.popupLeft) {
            SelectPanel.drawTitleNumber(g, this.popupText, this.popupX - this.viewX, this.popupY - this.viewY);
         } else {
            SelectPanel.drawHeaderNumber(g, this.popupText, this.popupX - this.viewX, this.popupY - this.viewY);
         }

         this.popupY -= 2;
         if(this.popupY <= this.popupBottom) {
            this.popupText = null;
         }
      }

      if(this.stepDelay-- > 0) {
         SelectPanel.drawSkillGrid(g, this.player, null, this.selectedSkills, null);
      }

   }

   /**
    * The action index is read from this.skills rather than from built, so skills must already hold
    * the built array, as planTurn ensures. Slots that are empty or not built get -1.
    */
   public final int[] mapSkillIds(int[] selection, Skill[] built) {
      int[] ids = new int[selection.length];

      for(int i = 0; i < selection.length; ++i) {
         if(selection[i] != -1 && built[i] != null) {
            ids[i] = this.skills[i].actionIndex;
         } else {
            ids[i] = -1;
         }
      }

      return ids;
   }

   /**
    * Turns menu slots into Skill objects through the companion table. A table entry of -1 leaves
    * the slot empty. Plain attacks get a combo step that advances through SoundTools.wrapIndex;
    * any other skill uses the player's equipment level and resets the combo.
    */
   public final Skill[] buildSkills(int[] selection, int[] table) {
      Skill[] built = new Skill[selection.length];
      int comboStep = 0;

      for(int i = 0; i < selection.length; ++i) {
         if(selection[i] != -1 && table[selection[i]] != -1) {
            int skillId = table[selection[i]];
            // plain attacks cycle through three combo steps
            if(skillId == 0) {
               built[i] = new Skill(comboStep, 0);
               comboStep = SoundTools.wrapIndex(comboStep + 1, 2);
            } else {
               built[i] = new Skill(skillId, this.player.getEquipLevel(skillId));
               comboStep = 0;
            }
         } else {
            built[i] = null;
         }
      }

      return built;
   }

   /**
    * Regenerates mana, then asks the menu for this turn's picks. A null result means the last
    * selection is repeated. If that selection is blocked, it is replaced by as many plain attacks
    * as mana allows plus one, capped at six; for example, 25 mana with a cost of 10 gives three.
    */
   public void planTurn() {
      this.regenerateMana();
      String blockReason = this.getSkillBlockReason();
      boolean[] flags = this.getSkillFlags();
      String[] errors = new String[]{this.getSkillError(0), this.getSkillError(1), this.getSkillError(2), this.getSkillError(3), this.getSkillError(4), this.getSkillError(5), this.getSkillError(6), null, null};
      int[] defaults = new int[]{-1, -1, -1, -1, -1, -1};
      int[] chosen = GameMenu.runBattle(this, this.player, flags, errors, defaults, this.missEffect);
      // -2 ends the battle at once as a win
      if(chosen != null && chosen[0] == -2) {
         this.inputActive = false;
         this.battleOver = true;
         StringBuffer message = new StringBuffer();
         this.stepDelay = -1;
         this.setCursorTarget(this.enemyCursor, false);
         this.updateCursor();

         // Eases the camera to the enemy without drawing frames, so on screen it jumps.
         while(this.viewX != this.targetX) {
            this.updateCursor();
         }

         this.waitFrames(4);

         for(int flash = 1; flash < 4; ++flash) {
            TranslatedGraphics g = GameWorld.beginFrame();
            this.drawAll(g);
            if(flash % 2 == 1) {
               g.fillScreen(16777215);
            }

            GameWorld.waitFrame();
         }

         this.spawnEffect(2, this.enemyCursor);
         this.waitFrames(4);
         this.spawnEffect(0, this.enemyCursor);
         this.enemyCursor.visible = false;
         int hpBefore = this.enemy.hp;
         this.enemy.damage(hpBefore);
         int exp = this.expGained;
         this.expGained = (hpBefore - this.enemy.hp) * SelectPanel.hpBarWidth / this.enemy.maxHp + exp;
         this.waitFrames(10);
         this.player.collectRewards(this.enemy, message, this.stageIndex);
         GameMenu.showDialog(GameImage.load("/k_win.png"), null, message.toString(), this);
         GameWorld.getRecordStore();
         SmsStore store = GameWorld.getRecordStore();
         GameWorld.getRecordStore();
         if(store.isPurchased(3)) {
            message.delete(0, message.length());
            this.player.applyKillEffect(message);
            GameMenu.showScrollList(this.player.getCompanionName(), message.toString(), this, false);
            vsBanner = null;
            vsBannerBar = null;
         }

         this.battleOver = true;
      } else {
         if(chosen != null) {
            this.selectedSkills = chosen;
         } else if(blockReason != null) {
            int count = Math.min(this.player.mana / (new Skill(0, 0)).cost + 1, defaults.length);

            for(int i = 0; i < count; ++i) {
               defaults[i] = 0;
            }

            this.selectedSkills = defaults;
         }

         this.skills = this.buildSkills(this.selectedSkills, this.getTargetTable());
         this.skillTargets = this.mapSkillIds(this.selectedSkills, this.skills);
         this.skillEnabled = selectFlags(this.selectedSkills, GameMenu.enabledFlags);
         // The grid of picked skills stays up for 40 frames on screens at least 320 px tall,
         // otherwise for 10.
         if(GameScreen.getScreenHeight() >= 320) {
            this.stepDelay = 40;
         } else {
            this.stepDelay = 10;
         }
      }

   }

   /**
    * Draws the inactive fighter first, so the cursor the camera follows always appears in front.
    */
   protected final void drawCursors(TranslatedGraphics g) {
      if(this.enemyCursor != this.activeCursor) {
         this.enemyCursor.draw(g, this.viewX, this.viewY);
         this.enemyCursor.advanceFrame();
      }

      this.playerCursor.draw(g, this.viewX, this.viewY);
      this.playerCursor.advanceFrame();
      if(this.enemyCursor == this.activeCursor) {
         this.enemyCursor.draw(g, this.viewX, this.viewY);
         this.enemyCursor.advanceFrame();
      }

   }

   protected final void regenerateMana() {
      Heroine hero = this.player;
      // Mana regenerates only when it is below max. On frame 4 of the 8, it adds level +
      // 100, or fills completely when offer 4 was bought, capped at maxMana.
      if(hero.mana < hero.maxMana) {
         int frames = 8;
         this.spawnEffect(3, this.playerCursor);

         while(frames-- > 0) {
            TranslatedGraphics g = GameWorld.beginFrame();
            // frames is already decremented here, so the gain lands on the fifth of the eight
            // frames.
            if(frames == 4) {
               Scroller cursor = this.playerCursor;
               Heroine target = this.player;
               int amount = target.level + 100;
               SmsStore store = GameWorld.getRecordStore();
               GameWorld.getRecordStore();
               if(store.isPurchased(4)) {
                  GameWorld.getRecordStore();
                  amount = target.maxMana - target.mana;
               }

               // The sum is cast back to short before the cap. The popup shows the amount added
               // before capping.
               target.mana = (short)(target.mana + amount);
               target.mana = (short)Math.min(target.maxMana, target.mana);
               this.showPopup(cursor, amount, true);
            }

            this.drawAll(g);
            GameWorld.waitFrame();
         }

      }
   }

   /**
    * Clears the screen, then draws the back and front layers with their offsets. Mode 1 adds small
    * random offsets, larger on the front layer. Mode 2 leaves the screen empty, and mode 3 skips
    * drawing on even frame counts.
    */
   protected final void drawBatEffects(TranslatedGraphics g) {
      g.fillScreen(0);
      int frontY = 0;
      int backY = 0;
      int backX = 0;
      int frontX = 0;
      switch(this.mode) {
      case 0:
      default:
         break;
      case 1:
         if(this.hintFrames-- <= 0) {
            this.hintFrames = 5;
            this.setMode(0);
         } else {
            backX = SoundTools.randomInRange(0, 2) - 1;
            backY = SoundTools.randomInRange(0, 2) - 1;
            frontX = SoundTools.randomInRange(0, 4) - 2;
            frontY = SoundTools.randomInRange(0, 4) - 2;
         }
         break;
      case 2:
         return;
      case 3:
         if(GameWorld.getFrameCount() % 2 == 0) {
            return;
         }
      }

      if(this.batBack != null) {
         int tile = 0;

         // Tiles the back layer rightwards from its offset. Tiles wholly left of the view are
         // skipped, and the loop stops after drawing the tile that reaches boardRight.
         while(true) {
            int x = tile * this.batBack.getWidth() + (this.shakeX[0] - this.viewX + backX);
            int y = this.shakeY[0] - this.viewY + backY;
            ++tile;
            if(this.batBack.getWidth() + x >= 0 && x <= this.boardRight) {
               g.drawImageAnchored(this.batBack, x, y, 20);
               if(x + this.batBack.getWidth() >= this.boardRight) {
                  break;
               }
            }
         }
      }

      if(this.batFront != null) {
         // The front layer uses the index 1 offsets, which the camera pan does not shift.
         g.drawImageAnchored(this.batFront, frontX + (this.shakeX[1] - this.viewX), frontY + (this.shakeY[1] - this.viewY), 20);
      }

   }

   /**
    * flashColor 1 picks one fill colour and any other non-zero value picks the other. Zero means
    * no flash.
    */
   protected final void drawFlashOverlay(TranslatedGraphics g) {
      if(this.flashColor != 0) {
         if(this.flashTimer < 0) {
            this.flashColor = 0;
         } else if(this.flashTimer-- % 2 == 1) {
            if(this.flashColor == 1) {
               g.fillScreen(16777215);
            } else {
               g.fillScreen(16711680);
            }
         }
      }

   }

   /**
    * Only effects still playing are drawn and advanced. Ended ones stay free for spawnEffect.
    */
   protected final void drawEffects(TranslatedGraphics g) {
      for(int i = 0; i < this.effects.length; ++i) {
         if(!this.effects[i].animEnded) {
            this.effects[i].draw(g, this.viewX, this.viewY);
            this.effects[i].advanceFrame();
         }
      }

   }

   /**
    * Companion 0 uses the first table and any other companion uses the second. The table maps menu
    * slots to skill ids.
    */
   public final int[] getTargetTable() {
      return this.player.companion == 0?GameMenu.keyCodesA:GameMenu.keyCodesB;
   }

   /**
    * Checks whether the previous selection can be repeated. It looks at potions against item 36,
    * then at each built skill in order: known, affection for skills 8 and 9, and running mana.
    * Returns null when every check passes. With no previous selection it always returns a reason.
    */
   protected final String getSkillBlockReason() {
      String reason = null;
      if(this.selectedSkills != null) {
         int potions = 0;

         for(int i = 0; i < this.selectedSkills.length; ++i) {
            if(this.selectedSkills[i] == 7) {
               ++potions;
            }
         }

         if(this.player.getItemCount(36) < potions) {
            reason = "药品不足";
         } else {
            int enoughMana = 1;
            int mana = this.player.mana;

            for(int i = 0; i < this.skills.length; ++i) {
               if(this.skills[i] != null) {
                  if(enoughMana == 0) {
                     reason = "真气不足";
                     break;
                  }

                  if(!this.player.hasEquipment(this.skills[i].skillId)) {
                     reason = "技能未习得";
                     break;
                  }

                  if((this.skills[i].skillId == 8 || this.skills[i].skillId == 9) && !this.player.isAffectionFull()) {
                     reason = "怒气不足";
                     break;
                  }

                  mana -= this.skills[i].cost;
                  if(mana < 0) {
                     enoughMana = 0;
                  }
               }
            }
         }
      } else {
         reason = "无法重复上次技能";
      }

      return reason;
   }
}
