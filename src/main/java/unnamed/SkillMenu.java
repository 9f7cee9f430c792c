/*
 * Runs a battle whose first planTurn is a keyed tutorial. For each of five steps, it redraws the
 * battle, a framed tip panel with scrolling text and an animated figure, and accepts only the key
 * that step's pattern allows. Accepted keys choose skills, spend mana, and add scrolling status
 * lines. When all steps are done, the static initialized flag is set, a record is saved, and the
 * chosen skills feed the normal battle fields. Later turns go straight to Battle.planTurn.
 */
package unnamed;

public final class SkillMenu extends Battle {

   private int[][] panelPositions;
   private int[] panelSlots;
   private int[][] keyPatterns;
   private int[] accentColors;
   private int[] borderColors;
   public static boolean initialized = false;
   /**
    * Maps each key-grid index to a key mask. By keyToMask, indices 0 to 8 are keys 1, 2, 3, 6, 5,
    * 4, 7, 8 and 9.
    */
   private static int[] keyMasks = new int[] {128, 1, 16, 8, 256, 4, 64, 2, 32};
   private Actor menu;
   private GameImage frameImage;
   private GameImage iconImage;
   private String[] textLines;
   private int scrollOffset;
   private String lastText;
   private GameImage overlayTint;


   public SkillMenu(int sceneId, int level, boolean flag) {
      super(sceneId, level, flag);
      // Animation action played in each tutorial step's panel.
      this.panelSlots = new int[] {0, 0, 0, 1, 2};
      // Per-step accepted input: the entry at position k must equal keyMasks[k]. Steps 0 to 2
      // accept only index 0 (mask 128). Step 3 accepts only index 1, because its first entry is
      // -1. Step 4 accepts only index 2.
      this.keyPatterns = new int[][] {{128}, {128}, {128}, {-1, 1}, {-1, -1, 16}};
      // Side colors in top, right, bottom and left order. The -1 at index 2 leaves the bottom
      // sides of both frame outlines undrawn.
      this.accentColors = new int[] {0, 0, -1, 0};
      this.borderColors = new int[] {12960707, 12960707, -1, 12960707};
      this.scrollOffset = 0;
      this.lastText = null;
      // Panel anchors shift by screen height so the panel sits over the battle scene. Rows are
      // indexed by tutorial step.
      if(GameScreen.getScreenHeight() <= 208) {
         this.panelPositions = new int[][]{{12, 134}, {12, 134}, {12, 134}, {36, 134}, {60, 134}};
      } else if(GameScreen.getScreenHeight() <= 240) {
         this.panelPositions = new int[][]{{12, 100}, {12, 100}, {12, 100}, {36, 100}, {60, 100}};
      } else {
         this.panelPositions = new int[][]{{12, 180}, {12, 180}, {12, 180}, {36, 180}, {60, 180}};
      }

   }
   /**
    * 绘制矩形四边，支持逐边设色，各边两端按内缩量缩短
    * @param g          TranslatedGraphics画布
    * @param lineWidth  各边两端的内缩量
    * @param x          矩形左上角X坐标
    * @param y          矩形Y坐标
    * @param width      矩形宽度
    * @param height     矩形高度
    * @param colors     颜色数组[0]上边,[1]右边,[2]下边,[3]左边,负值=不绘制
    */
   private static void drawFrameSides(TranslatedGraphics g, int lineWidth, int x, int y, int width, int height, int[] colors) {
      int r = width - 1;      // 右边缘X
      int b = height - 1;     // 底边缘Y
      if(colors[0] >= 0) {
         // Each side is shortened by lineWidth at both ends, leaving the corners for
         // drawImageCorners.
         g.drawLineWithColor(x + lineWidth, y, x + r - lineWidth, y, colors[0]);         // 上边（水平像素级）
      }

      if(colors[1] >= 0) {
         g.drawLineWithColor(x + r, y + lineWidth, x + r, y + b - lineWidth, colors[1]);         // 右边（垂直像素级）
      }

      if(colors[2] >= 0) {
         g.drawLineWithColor(r + x - lineWidth, y + b, x + lineWidth, y + b, colors[2]);         // 下边
      }

      if(colors[3] >= 0) {
         g.drawLineWithColor(x, y + b - lineWidth, x, y + lineWidth, colors[3]);         // 左边
      }

   }
   /**
    * Draws step index's panel. It draws the outline and tint, then the wrapped tip text scrolled
    * inside a 110x70 clip, then the animated figure at the frame's bottom-right. initBattle must
    * have loaded the images and the Actor first.
    */
   private void drawPanel(TranslatedGraphics g, int index) {
      int anchorX = this.panelPositions[index][0];     // 面板锚点X
      int anchorY = this.panelPositions[index][1];     // 面板锚点Y
      int frameX = anchorX - 10;                        // 框架左边（偏移-10）
      // With anchor (12,134), the 130x80 frame starts at (2,32), and the text area starts at
      // (12,37).
      int frameY = anchorY - 22 - 80;                  // 框架上边（偏移-22-80，即高度80向上偏移）
      drawFrameSides(g, 7, frameX, frameY, 130, 80, this.accentColors);
      drawFrameSides(g, 6, frameX + 1, frameY + 1, 128, 78, this.borderColors);
      g.drawLineWithColor(anchorX - 3, anchorY - 23, anchorX, anchorY - 23, this.accentColors[0]);
      g.drawLineWithColor(anchorX - 3, anchorY - 24, anchorX, anchorY - 24, this.borderColors[0]);
      g.drawLineWithColor(anchorX + 7, anchorY - 23, anchorX + 112, anchorY - 23, this.accentColors[0]);
      g.drawLineWithColor(anchorX + 7, anchorY - 24, anchorX + 112, anchorY - 24, this.borderColors[0]);
      g.tileImageInRect(this.overlayTint, frameX + 2, frameY + 2, 126, 76);
      g.tileImageInRect(this.overlayTint, anchorX + 2, anchorY - 24, 5, 7);
      g.tileImageInRect(this.overlayTint, anchorX + 2, anchorY - 17, 3, 11);
      g.drawImageCorners(this.frameImage, frameX, frameY, 130, 80);
      g.drawImageAnchored(this.iconImage, anchorX, anchorY, 36);
      String tip = GameData.tips[index];
      if(tip != null) {
         int textLeft = this.panelPositions[index][0];  // 文本区左边
         int textTop = this.panelPositions[index][1];  // 文本区顶边
         int textX = textLeft - 10 + 10;              // 文本X（内边距10）
         int textY = textTop - 22 - 70 - 5 ;           // 文本Y（内边距5）
         // The tip is re-wrapped only when it changes by reference or content, so the scroll
         // position survives from frame to frame.
         if(tip != this.lastText || this.lastText.equals(tip) == false) {
            this.lastText = tip;
            this.textLines = SoundTools.wrapText(tip, 110);   // 文本限宽110像素
            // More than 3 lines overflow the 70 px clip (the fourth starts at 63 px), so the text
            // starts just below the clip (offset 70) and scrolls up.
            if(this.textLines.length > 3) {       // >3行启用滚动
               this.scrollOffset = 70;
            } else {
               this.scrollOffset = 0;
            }
         }

         int[] clip = g.pushClip(textX, textY, 110, 70);   // 裁剪区域（宽110高70）
         for(int line = 0; line < this.textLines.length; ++line) {  // 逐行绘制
            int lineY = this.scrollOffset + line * 21;   // 每行21像素间距
            if(lineY >= -21 && lineY <= 70) {     // 只绘制可见范围内的行
               g.drawStringWithColor(this.textLines[line], textX, textY + lineY, 20, 0);
            }
         }

         g.popClip(clip);                     // 恢复裁剪
         if(this.textLines.length > 3) {          // 滚动动画
            this.scrollOffset -= 2;               // 每帧上移2像素
            // The offset resets once the last line's bottom passes above the clip. With 5 lines it
            // resets below -104, which is 88 frames after starting at 70.
            if(this.scrollOffset + this.textLines.length * 21 - 1 < 0) {
               this.scrollOffset = 70;            // 滚出后重置到底部
            }
         }
      }

      this.menu.playAction(this.panelSlots[index]);  // 按面板序号播放对应动画
      // The figure is drawn 5 px inside the frame's bottom-right corner.
      this.menu.drawAt(g, frameX + 130 - 5, frameY + 80 - 5);    // 右下角绘制
      this.menu.advanceFrame();
   }

   @Override
   public final void initBattle() {
      // The base battle setup runs first. The panel assets are loaded afterward because planTurn's
      // drawPanel depends on them.
      super.initBattle();
      this.frameImage = GameImage.load("/k_71.png");
      this.iconImage = GameImage.load("/k_70.png");
      this.overlayTint = GameImage.createFilled(16777215, 50);
      this.menu = new Actor(new Animation("/k_72", 0, true));
      this.menu.playAction(0);
   }

   @Override
   public final void planTurn() {
      // initialized is static, so the tutorial runs once per run of the program, not once per
      // instance.
      if(initialized) {
         super.planTurn();
      } else {
         this.regenerateMana();
         this.getSkillBlockReason();
         boolean[] usable = this.getSkillFlags();
         // Nine entries to match the key grid. Indices 7 and 8 have no message, and entry 6 is
         // also shown when key 6 is not usable.
         String[] errors = new String[]{this.getSkillError(0), this.getSkillError(1), this.getSkillError(2), this.getSkillError(3), this.getSkillError(4), this.getSkillError(5), this.getSkillError(6), null, null};
         int[] chosenSkills = new int[]{-1, -1, -1, -1, -1, -1};
         Heroine hero = this.player;
         String[] lines = new String[20];
         int[] lineOffsets = new int[20];
         int[] lineColors = new int[20];
         StringBuffer prompt = new StringBuffer();
         short mana = hero.mana;
         // Per-height coordinates passed to the list drawing. scrX also sets how far lines scroll
         // before they are removed.
         final int scrX, scrY;
         if(GameScreen.getScreenHeight() <= 208) {
            scrX = 40;
            scrY = 98;
         } else if(GameScreen.getScreenHeight() <= 240) {
            scrX = 66;
            scrY = 136;
         } else {
            scrX = 47;
            scrY = 143;
         }

         boolean[] menuFlags = GameMenu.enabledMenuFlags();
         int sixthUsed = 0;
         int[] selection = null;
         int messageColor = 0;
         int chosenCount = 0;
         int lineIndex = 0;
         // Goes down by each accepted skill's cost and is drawn by drawHud. It can go negative,
         // because only a positive balance is checked before spending.
         int remainingMana = mana;

         for(int step = 0; step < this.keyPatterns.length; ++step) {
            int[] pattern = this.keyPatterns[step];
            boolean waiting = true;
            int countdown = 4;

            // 输入正确后再继续绘制4帧才进入下一步
            while(true) {
               int nextCountdown;
               if(!waiting) {
                  nextCountdown = countdown - 1;
                  if(countdown <= 0) {
                     break;
                  }
               } else {
                  nextCountdown = countdown;
               }

               TranslatedGraphics g = GameWorld.beginFrame();
               this.drawBatEffects(g);
               this.drawCursors(g);
               this.drawFlashOverlay(g);
               this.drawEffects(g);
               this.drawStatus(g, false);
               int touchedIndex = SelectPanel.drawSkillGridWithSelection(g, hero, usable, chosenSkills, menuFlags, selection, null);
               SelectPanel.drawLabeledList(g, lines, lineOffsets, lineColors, scrY, scrX);  // 绘制滚动提示信息
               this.drawHud(g, remainingMana);
               this.drawPanel(g, step);

               // 只有本帧成功选中技能时才保留选中标记
               selection = null;
               for(int key = 0; key < keyMasks.length; ++key) {
                  // A key counts if its mask was newly pressed or its grid cell was touched this
                  // frame, and only while the step still waits for input.
                  if(waiting && (GameScreen.isMaskSet(keyMasks[key]) || touchedIndex == key)) {
                     String error;
                     if(key < pattern.length && keyMasks[key] == pattern[key]) {
                        // Grid indices up to 6 also require the matching equipment. Without it,
                        // the key is ignored and no message is shown.
                        if(key > 6 || hero.hasEquipment(GameMenu.keyCodesA[key])) {
                           Skill skill = new Skill(this.getTargetTable()[key], 0);
                           if(usable[key] || key != 6) {
                              // Key 6 can be chosen only once in the tutorial.
                              if(key == 6 && sixthUsed != 0) {
                                 break;
                              }

                              if(usable[key]) {
                                 // A usable skill is taken only while its menu flag is on and mana
                                 // remains. Otherwise the key is ignored without a message.
                                 if(menuFlags[key] && remainingMana > 0) {
                                    sixthUsed = key == 6?1:sixthUsed;
                                    // Index 0 keeps its flag so steps 0 to 2 can all choose it.
                                    if(key != 0) {
                                       menuFlags[key] = false;
                                    }

                                    selection = new int[]{key, chosenCount, 0};
                                    chosenSkills[chosenCount] = key;
                                    prompt.append(skill.name);
                                    prompt.append("消耗");
                                    prompt.append(skill.cost);
                                    remainingMana -= skill.cost;
                                    messageColor = 65535;
                                    waiting = false;
                                    ++chosenCount;
                                    break;
                                 }
                                 break;
                              }

                              error = errors[key];

                              prompt.append(error);
                              messageColor = 16711680;
                              break;
                           }

                           error = errors[6];

                           prompt.append(error);
                           messageColor = 16711680;
                           break;
                        }
                     } else {
                        messageColor = 16711680;
                        prompt.append("请按教程输入指令");
                        break;
                     }
                  }
               }

               if(prompt.length() > 0) {
                  String[] wrapped = TextDataReader.wrapColoredText(prompt.toString(), scrY - 10);// 按宽度拆分提示信息
                  int part = 0;

                  // New prompt lines go into a 20-slot ring. Writing stops early if the target
                  // slot still holds a line that has not scrolled away.
                  while(part < wrapped.length && lines[lineIndex] == null) {
                     lines[lineIndex] = wrapped[part];
                     lineColors[lineIndex] = messageColor;
                     if(lineIndex == 0) {
                        // Each new line sits 20 px below the previous slot's current offset. Slot
                        // 0 uses slot 19 as its predecessor. A negative result is clamped to 0.
                        lineOffsets[lineIndex] = lineOffsets[lines.length - 1] + 20;
                     } else {
                        lineOffsets[lineIndex] = lineOffsets[lineIndex - 1] + 20;
                     }

                     lineOffsets[lineIndex] = lineOffsets[lineIndex] < 0?0:lineOffsets[lineIndex];
                     ++lineIndex;
                     lineIndex = SoundTools.wrapIndex(lineIndex, lines.length - 1);
                     ++part;
                  }

                  prompt.delete(0, prompt.length());
               }

               for(int i = 0; i < lines.length; ++i) {
                  // Lines scroll up 3 px per frame and are freed once they pass -scrX-25, which is
                  // -65 for scrX 40.
                  if(lineOffsets[i] < -scrX - 25) {
                     lines[i] = null;
                     lineOffsets[i] = 0;
                  } else {
                     lineOffsets[i] -= 3;
                  }
               }

               // The accepting frame resets countdown to 4. Frames then draw with countdown 4, 3,
               // 2 and 1, and the loop exits when it reaches 0.
               countdown = waiting ? 4 : nextCountdown;
               GameWorld.waitFrame();
            }
         }

         initialized = true;
         // Saves after initialized is set, so a saved record already counts the tutorial as done.
         GameWorld.saveRecord(4);
         this.selectedSkills = chosenSkills;
         // The skills chosen in the tutorial become the battle's skill set, their targets, and
         // their enabled flags.
         this.skills = this.buildSkills(this.selectedSkills, this.getTargetTable());
         this.skillTargets = this.mapSkillIds(this.selectedSkills, this.skills);
         this.skillEnabled = Battle.selectFlags(this.selectedSkills, GameMenu.enabledFlags);
         if(GameScreen.getScreenHeight() >= 320) {
            this.stepDelay = 40;
         } else {
            this.stepDelay = 10;
         }
      }

   }
}
