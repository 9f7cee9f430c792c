/*
 * Draws the game's menu pages (skills, items, equipment, quests, team, map), along with dialogs,
 * the loading screen, the battle status bars and an animated selection cursor. Everything is
 * static and shares static image fields. loadIcons, loadTabImages, loadPanelImages and
 * loadFooterImages fill those fields, and releaseImages and releaseFooterImages clear them, so
 * each draw method depends on its loader having run. Most pages call saveClip to shift drawing
 * into a centred 176x208 area and call restoreClip when done, and all of them share one savedClip
 * field. The cursor setters only pick a target, and updateCamera moves the widget toward it each
 * frame. Scrolling text boxes keep their wrapped lines and scroll offset from one frame to the
 * next.
 */
package unnamed;

public final class SelectPanel {
	private static final int[] LOCKED_COLORS = {0x000000, 0x5A5A5A};
	private static final int[] UNLOCKED_COLORS = {0xFF0000, 0x5A5A5A};
	/**
	 * Index 0 is the normal text colour. Index 1 is used as the one-pixel shadow colour in
	 * drawChoiceList and drawInfoList.
	 */
	public static final int[] textColors = {6039817, 13414282};
	/**
	 * Outer line, middle line and inner fill, in that order, as used by drawFrameBorder and the
	 * tab strip.
	 */
	private static final int[] frameColors = {10975288, 16772790, 16767884};
	private static final int[] bgColors = {10975288, 16768391, 4995378};
	/**
	 * Four layers of the statistics panel, from the outermost outline to the fill colour.
	 */
	private static final int[] tabColors = {16767884, 14069604, 7426865, 9473334};
	/**
	 * drawItemCell reads all four entries, while drawGradientFill reads only the first three.
	 */
	private static final int[] selectedTabColors = {12340737, 16757535, 15832585, 13395974};
	private static final int[] unselectedTabColors = {7361082, 8810056, 8152908, 6968381};
	private static final int[] panelColors = {918273, 13141339, 16767884};
	/**
	 * Five colours for drawProgressBar: inset frame, bevel, inner outline, filled part and
	 * unfilled part.
	 */
	private static final int[] barColors = {6772539, 1836545, 11096320, 15763479, 1836545};
	/**
	 * Spacing table passed with numFont whenever digits are drawn from that image.
	 */
	public static final int[] fontSpacing = {5, 7, 4};
	private static final int[] labelSpacing = {5, 8, 6};
	private static final int[] timeSpacing = {7, 9, 7};
	/**
	 * Each row holds four per-side colours for drawBevelRectWithWidth. Row 0 comes from the outer
	 * frame colour and row 1 from the middle frame colour.
	 */
	private static final int[][] slotColors = {{frameColors[0], frameColors[0], -1, frameColors[0]}, {frameColors[1], frameColors[1], -1, frameColors[1]}};
	private static final int[] levelSpacing = {13, 15, 13};
	private static final int[] priceSpacing = {8, 11, 8};
	private static final int[] hpColors = {16169848, 11233083, 15159824, -1};
	/**
	 * Starts at 169 and is overwritten by every drawStatusBar call with the inner width of the
	 * enemy bar, which is public for other code to read.
	 */
	public static int hpBarWidth = 169;
	/**
	 * Animated cursor created in loadPanelImages. Its visible flag also tells setCursorTarget
	 * whether the cursor has been placed yet.
	 */
	private static Actor selectWidget;
	private static GameImage loadingImage;
	private static GameImage barImage;
	public static GameImage numFont;
	public static GameImage bottomBar;
	public static GameImage bottomBarAlt;
	public static GameImage letterboxFill;
	private static GameImage slotImage;
	private static GameImage arrowImage;
	private static GameImage titleFont;
	private static GameImage headerFont;
	private static GameImage skillIcons;
	private static GameImage skillIconsGray;
	private static GameImage coinIcon;
	private static GameImage levelFont;
	private static GameImage goldFont;
	private static GameImage noneIcon;
	private static GameImage buquIcon;
	private static GameImage buquIconOff;
	private static GameImage statsBackground;
	private static GameImage infoPanelFill;
	private static GameImage titleFill;
	private static GameImage statLabels;
	private static GameImage dialogImage;
	private static GameImage itemIcons;
	private static GameImage weaponIcons;
	private static GameImage emptyTabImage;
	private static GameImage categoryLabels;
	private static GameImage selectMarker;
	private static GameImage normalBg;
	private static GameImage selectedBg;
	private static GameImage moneyIcon;
	private static GameImage memberBarFill;
	private static GameImage memberStatLabels;
	private static GameImage starIcon;
	private static GameImage rowIcon;
	private static GameImage tabEdges;
	private static GameImage memberPortraits;
	private static GameImage gradientFill;
	private static GameImage labelFont;
	private static GameImage[] slotFrames;
	private static GameImage sideTabs;
	/**
	 * wrappedNames and currentName cache drawNameList's last input and its wrapped lines.
	 * wrappedDescs and currentDesc do the same for drawDescBox.
	 */
	private static String[] wrappedNames;
	private static String currentName;
	private static String[] wrappedDescs;
	private static String currentDesc;
	/**
	 * Translation that saveClip replaced, restored by restoreClip. Because this is one field, a
	 * second saveClip before restoreClip overwrites the first saved value.
	 */
	private static int[] savedClip;

	/**
	 * Four nested layers, each one pixel further in: a bevel outline, two outlines, then a fill
	 * inset by 3 on each side. Width and height must be above 6 for the fill to have any area.
	 */
	private static void drawFrameBorder(TranslatedGraphics graphics, int x, int y, int width, int height) {
		graphics.drawBevelRect(x, y, width, height, 1, frameColors[0]);
		graphics.drawRectWithColor(x + 1, y + 1, width - 2, height - 2, frameColors[0]);
		graphics.drawRectWithColor(x + 2, y + 2, width - 4, height - 4, frameColors[1]);
		graphics.fillRectWithColor(x + 3, y + 3, width - 6, height - 6, frameColors[2]);
	}

	/**
	 * Two outlines and a fill, each one pixel further in, so colors needs at least three entries.
	 */
	private static void drawGradientFill(TranslatedGraphics graphics, int x, int y, int width, int height, int[] colors) {
		graphics.drawRectWithColor(x, y, width, height, colors[0]);
		graphics.drawRectWithColor(x + 1, y + 1, width - 2, height - 2, colors[1]);
		graphics.fillRectWithColor(x + 2, y + 2, width - 4, height - 4, colors[2]);
	}

	/**
	 * A fixed 26-pixel-high header bar. The inset frame is drawn first, offset by one pixel, so
	 * the bevel and border drawn after it overlap it, and the title image is tiled over the inner
	 * 22 rows.
	 */
	private static void drawHeaderFill(TranslatedGraphics graphics, int x, int y, int width) {
		graphics.drawInsetFrame(x + 1, y + 1, width, 26, 7829367);
		graphics.drawBevelRect(x, y, width, 26, 1, frameColors[0]);
		graphics.drawRectWithColor(x + 1, y + 1, width - 2, 24, frameColors[1]);
		graphics.tileImageInRect(titleFill, x + 2, y + 2, width - 4, 22);
	}

	/**
	 * images[0] is the end cap, drawn at the top and again flipped at the bottom. images[1] is
	 * tiled between the caps as the track, and images[2] is the thumb. All scroll bars share the
	 * single scrollPos field, so switching pages makes the thumb glide from where the last bar
	 * left it.
	 */
	private static void drawScrollBar(TranslatedGraphics graphics, GameImage[] images, int x, int y, int height, int value, int maxValue) {
		int thumbY = y + images[0].getHeight();
		int thumbLength = height - (images[0].getHeight() << 1);
		int thumbEndY = thumbY + 2;
		graphics.drawImageFlipped(images[0], false, false, x, y, 20);
		graphics.drawImageFlipped(images[0], false, true, x, y + height, 36);
		graphics.tileImageInRect(images[1], x, thumbY, images[0].getWidth(), thumbLength);
		// The thumb offset scales value to the track length minus 4. For example, height 54 with a
		// 10-pixel cap gives a track of 34, and value 5 of 10 gives 5*30/10 = 15. A maxValue of
		// zero would divide by zero.
		int thumbHeight = (value * (thumbLength - 4)) / maxValue;
		// Integer.MIN_VALUE means no bar has been drawn yet, so the first frame places the thumb
		// directly instead of animating it.
		if (scrollPos == Integer.MIN_VALUE) {
			scrollPos = thumbHeight;
		} else if (scrollPos != thumbHeight) {
			// Each frame moves the thumb halfway toward its target; for example a stored 10 and a
			// target of 30 give 20, then 25, then 27, and so on until they match. The last pixel
			// is taken whole, since the halfway point rounds down.
			int smoothedHeight = (thumbHeight + scrollPos) >> 1;
			if (smoothedHeight == scrollPos)
				smoothedHeight = thumbHeight;
			scrollPos = smoothedHeight;
			thumbHeight = smoothedHeight;
		}
		graphics.drawImageFlipped(images[2], false, false, x, thumbEndY + thumbHeight, 6);
	}

	/**
	 * A 20-pixel-high choice cell: outline, inner bevel, a 10-pixel upper band in colors[2] and a
	 * 6-pixel lower band in colors[3]. All four entries of colors are read.
	 */
	private static void drawItemCell(TranslatedGraphics graphics, int x, int y, int width, int[] colors) {
		graphics.drawBevelRect(x, y, width, 20, 1, colors[0]);
		graphics.drawBevelRectWithWidth(x + 1, y + 1, width - 2, 18, new int[]{colors[1], -1, colors[1], colors[1]});
		graphics.fillRectWithColor(x + 2, y + 2, width - 3, 10, colors[2]);
		graphics.fillRectWithColor(x + 2, y + 10 + 2, width - 3, 6, colors[3]);
	}

	/**
	 * Draws the skill page: a scrollable list of skills and the description of the selected one.
	 */
	public static void drawSkillEntryList(TranslatedGraphics graphics, Object[] items, int selectedIndex, int scrollOffset, int scrollMax) {
		// Everything below is in 176x208 page coordinates until restoreClip.
		saveClip(graphics);
		drawFrameBackground(graphics);
		// The page uses a full-height frame. The raised tab comes from GameMenu.menuIndex, not
		// from the 2 passed here.
		drawTabStrip(graphics, 2, true);

		// With no entries only the empty message is drawn. Otherwise selectedIndex must be a valid
		// index holding a Skill, because its description is read after the loop.
		if (items.length > 0) {
			graphics.drawBevelRect(16, 36, 146, 56, 1, 10975288);
			graphics.fillRectWithColor(153, 37, 9, 54, 10975288);
			drawScrollBar(graphics, slotFrames, 153, 37, 54, scrollOffset, scrollMax);

			// The slot image's width serves as both its width and its height, and rows are spaced
			// two pixels apart.
			int lineOffset = 50;
			int slotHeight = slotImage.getWidth();
			int stride = slotHeight + 2;

			for (int lineIndex = 0; lineIndex < items.length; lineIndex++) {
				Skill entry = (Skill) items[lineIndex];
				if (entry == null) {
					continue;
				}

				// Each non-null entry is drawn at its index times stride, starting at lineOffset.
				// scrollOffset only moves the scroll bar thumb and does not shift the rows.
				int lineY = lineIndex * stride;
				graphics.drawImageCell(rowIcon, 2, 0, 47, lineOffset + lineY, 20);
				graphics.drawImageCell(rowIcon, 2, 1, 148, lineOffset + lineY, 24);
				graphics.drawLineWithColor(65, 63 + lineY, 130, 63 + lineY, 15120485);

				graphics.drawImageAnchored(slotImage, 24, lineOffset + lineY - 7, 20);
				drawSkillIcon(graphics, entry.skillId, 24, lineOffset + lineY - 7, true);

				// The selected row's name is red, and the others use the colour stored in
				// textColors[0].
				if (lineIndex == selectedIndex) {
					graphics.drawCenteredStringWithColor(entry.name, 16, lineOffset + lineY - 7, 146, slotHeight, 0xFF0000);
				} else {
					graphics.drawCenteredStringWithColor(entry.name, 16, lineOffset + lineY - 7, 146, slotHeight, 6039817);
				}
			}

			graphics.drawInsetFrame(17, 100, 142, 91, 15120485);
			graphics.drawBevelRect(17, 100, 142, 91, 1, 10975288);
			// drawNameList re-wraps only when it gets a different String, so passing the same
			// description each frame keeps its scroll position.
			drawNameList(graphics, ((Skill) items[selectedIndex]).description);
		} else {
			graphics.drawCenteredStringWithColor("\u6682\u65e0\u6280\u80fd", 0, 21, 176, 136, 6039817); // 暂无技能
		}

		restoreClip(graphics);
	}

	/**
	 * Converts a row-major index in a four-column grid into the lower-right corner of that cell,
	 * using the same origin (66, 60) and spacing as drawItemInventoryGrid. With a 20-pixel slot,
	 * index 5 is column 1, row 1: x = 22 + 66 + 20 = 108 and y = 23 + 60 + 20 = 103.
	 */
	public static void setCursorToSlotGrid(int index) {
		int slotHeight = slotImage.getWidth();
		int cellX = slotHeight + 2;
		int cellY = slotHeight + 3;
		int x = (index % 4) * cellX + 66 + slotHeight;
		int y = (index / 4) * cellY + 60 + slotHeight;
		setCursorTarget(x, y);
	}

	/**
	 * Draws the 4x4 item inventory grid with counts and border around selected cell.
	 */
	private static void drawItemInventoryGrid(TranslatedGraphics graphics, Item[] items, int selectedIndex, int scrollOffset, int scrollMax) {
		// Cells are 2 pixels apart across and 3 pixels apart down. items must have at least 16
		// entries, because all 16 are read whether or not they are null.
		int slotHeight = slotImage.getWidth();
		int cellX = slotHeight + 2;
		int cellY = slotHeight + 3;

		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				// row * 4 + col, giving row-major order that matches setCursorToSlotGrid.
				int index = (row << 2) + col;
				int x = col * cellX + 66;
				int y = row * cellY + 60;
				Item item = items[index];

				graphics.drawImageAnchored(slotImage, x, y, 20);
				if (item != null) {
					// drawItemIcon is given the cell centre, so icons of any size stay centred in
					// the slot.
					drawItemIcon(graphics, item.id, x + (slotHeight >> 1), y + (slotHeight >> 1));
					// A negative quantity hides the count, and zero is still shown.
					if (item.quantity >= 0) {
						drawNumber(graphics, item.quantity, x + slotHeight - 1, y + slotHeight - 1, 40);
					}
				}

				if (selectedIndex == index) {
					drawSelectionBorder(graphics, x, y, slotHeight, slotHeight);
				}
			}
		}

		// Scroll panel beside the grid
		graphics.drawBevelRect(60, 54, 106, 101, 1, 10975288);
		graphics.fillRectWithColor(157, 55, 9, 99, 10975288);
		drawScrollBar(graphics, slotFrames, 157, 55, 99, scrollOffset, scrollMax);
	}

	/**
	 * numFont is loaded here as well as in loadIcons, so either loader makes drawNumber usable.
	 */
	public static void loadTabImages() {
		statsBackground = GameImage.load("/k_99.png");
		infoPanelFill = GameImage.createFilled(0, 60);
		titleFill = GameImage.createFilled(0, 26);
		letterboxFill = GameImage.createFilled(0, 30);
		numFont = GameImage.load("/i_24.png");
	}

	/**
	 * Set by loadIcons and cleared by releaseFooterImages. It fills the empty part of the enemy
	 * bar and the labelled list background.
	 */
	private static GameImage panelFill;
	private static int scrollPos = Integer.MIN_VALUE;

	/**
	 * The first placement after the widget is hidden snaps straight to the target and makes it
	 * visible. After that, a new target sets each step to half the remaining distance, so
	 * updateCamera arrives in about two frames. For example, from 40 to 100 the step is 30, giving
	 * 70 and then 100. Calling again with the same target leaves the step alone, so calling this
	 * every frame does not restart the glide.
	 */
	private static void setCursorTarget(int x, int y) {
		if (selectWidget.visible) {
			if (targetX != x || targetY != y) {
				targetX = x;
				targetY = y;
				stepX = (targetX - curX) / 2;
				stepY = (targetY - curY) / 2;
			}
		} else {
			curX = x;
			curY = y;
			targetX = x;
			targetY = y;
			selectWidget.visible = true;
		}
	}

	/**
	 * Loads the shared battle and HUD images and redraws the loading screen at 20, 30 and 40
	 * percent along the way. Those calls draw loadingImage, so a drawLoadingProgress(0) call must
	 * come first.
	 */
	public static void loadIcons() {
		barImage = GameImage.load("/i_34.png");
		numFont = GameImage.load("/i_24.png");
		panelFill = GameImage.createFilled(0, 60);
		slotImage = GameImage.load("/i_20.png");
		drawLoadingProgress(20);
		arrowImage = GameImage.load("/i_37.png");
		titleFont = GameImage.load("/i_97.png");
		headerFont = GameImage.load("/i_98.png");
		drawLoadingProgress(30);
		skillIcons = GameImage.load("/k_skillicon.png");
		// The extra argument 1 loads a second version of the same sheet, which drawSkillIcon uses
		// for disabled skills. The bu-qu icon pair on the next lines follows the same pattern.
		skillIconsGray = GameImage.load("/k_skillicon.png", 1);
		levelFont = GameImage.load("/i_48.png");
		drawLoadingProgress(40);
		goldFont = GameImage.load("/i_49.png");
		coinIcon = GameImage.load("/i_47.png");
		noneIcon = GameImage.load("/i_96.png");
		buquIcon = GameImage.load("/i_buqu.png");
		buquIconOff = GameImage.load("/i_buqu.png", 1);
	}

	/**
	 * Draws and shows one whole frame: the current scene and its overlay, the curtains, then the
	 * loading image. Progress 0 loads that image and progress 100 drops it, so a sequence must
	 * begin with 0 and end with 100.
	 */
	public static void drawLoadingProgress(int progress) {
		TranslatedGraphics graphics = GameWorld.beginFrame();
		if (progress == 0) {
			loadingImage = GameImage.load("/k_loading.png");
		}
		GameWorld.getScene().drawScene(graphics, false);
		GameWorld.getScene().drawOverlay(graphics, true);
		int leftOffset = (GameScreen.getScreenWidth() + Battle.curtainLeft.getWidth()) / 2;
		Battle.drawTitleBanners(graphics, leftOffset, GameScreen.getScreenWidth() - leftOffset, Battle.curtainLeft, Battle.curtainRight);
		// Cell 1 of the two-cell loading image is drawn as the backdrop. A bottom slice of cell 0,
		// whose height is the progress percentage of the image height, is drawn over it.
		graphics.drawImageCell(loadingImage, 2, 1, GameScreen.getScreenWidth() >> 1, GameScreen.getScreenHeight() >> 1, 3);
		// For example, an image 40 high at 30 percent gives a 12-pixel slice taken from source row
		// 28, so the fill rises from the bottom.
		int clipHeight = (loadingImage.getHeight() * progress) / 100;
		graphics.drawImageWithFlags(loadingImage, 0, loadingImage.getHeight() - clipHeight, loadingImage.getWidth() / 2, clipHeight, false, false, GameScreen.getScreenWidth() >> 1, (GameScreen.getScreenHeight() + loadingImage.getHeight()) >> 1, 33);
		if (progress == 100) {
			loadingImage = null;
		}
		GameWorld.waitFrame();
	}

	/**
	 * Same drawing with no drag state and no selection sprite. The return value follows
	 * drawSkillGridWithSelection.
	 */
	public static int drawSkillGrid(TranslatedGraphics graphics, Heroine hero, boolean[] iconEnabled, int[] drawOrder, boolean[] iconVisibility) {
		return drawSkillGridWithSelection(graphics, hero, iconEnabled, drawOrder, iconVisibility, null, null);
	}

	/**
	 * Draws the 3x3 skill grid, the combo chain above it, an icon being moved between them and an
	 * optional sprite. It returns the grid index (0 to 8) of the visible slot under the pointer,
	 * -2 if the pointer is on the sprite, or -1 for neither. The sprite check runs last, so -2
	 * takes precedence.
	 */
	public static int drawSkillGridWithSelection(TranslatedGraphics graphics, Heroine hero, boolean[] iconEnabled, int[] drawOrder, boolean[] iconVisibility, int[] selectionState, Actor selectionSprite) {
		// The grid's top scales with screen height, with two fixed cases. Height 320 gives 182,
		// height 208 gives 118 + 19 = 137, and height 240 gives 240 - 139 = 101.
		int actionBarY = GameScreen.getScreenHeight() * 182 / 320;
		if (GameScreen.getScreenHeight() <= 208) {
			actionBarY = GameScreen.getScreenHeight() * 182 / 320 + 19;
		} else if (GameScreen.getScreenHeight() <= 240) {
			actionBarY = GameScreen.getScreenHeight() - 72 - 2 - 65;
		}

		int[] displayOrder;
		if (hero.companion == 0) {
			// The hero's companion picks which key-code table maps grid slots to skill icons.
			displayOrder = GameMenu.keyCodesC;
		} else {
			displayOrder = GameMenu.keyCodesD;
		}

		int highlightedIndex = -1;
		// When iconEnabled is null the grid is skipped. In that case iconVisibility is never read
		// and only the sprite can give a hit.
		if (iconEnabled != null) {
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					// row * 3 + col, written as a shift plus row.
					int index = (row << 1) + row + col;
					int iconX = col * 24 + 2;
					int iconY = row * 24 + actionBarY;
					graphics.drawImageAnchored(slotImage, iconX, iconY, 20);
					// Hidden slots can't be hit, and when hit areas overlap the later slot in loop
					// order wins.
					if (iconVisibility[index] && GameScreen.isPointerIn(iconX - 1, iconY - 1, 24, 24)) {
						highlightedIndex = index;
					}
					// A visible slot is drawn unless its index is 1 to 6 and equals
					// selectionState[0]. That icon is drawn instead at the drag position further
					// down.
					if (iconVisibility[index] && (index <= 0 || index > 6 || selectionState == null || selectionState[0] != index)) {
						drawSkillIcon(graphics, displayOrder[index], iconX, iconY, iconEnabled[index]);
						// Slot labels are one-based, so grid index 0 shows 1.
						drawNumber(graphics, index + 1, iconX + 1, iconY + 1, 20);
						// Slot 7 also shows how many of item 36 the hero holds. A negative count
						// is not drawn.
						if (index == 7) {
							int quantity = hero.getItemCount(36);
							if (quantity >= 0) {
								drawNumber(graphics, quantity, iconX + 18, iconY + 19, 40);
							}
						}
					}
				}
			}
		}

		int comboOffset;
		int comboSpacing;
		// Screens 176 wide or less pull the chain slots 4 pixels closer together and move the
		// arrows 4 pixels left.
		if (GameScreen.getScreenWidth() <= 176) {
			comboOffset = -4;
			comboSpacing = 29;
		} else {
			comboSpacing = 33;
			comboOffset = 0;
		}

		if (drawOrder != null) {
			// One slot is drawn per drawOrder entry, with an arrow after each one except the last.
			// An entry of -1 is an empty slot, and the continue skips only its icon.
			for (int i = 0; i < drawOrder.length; i++) {
				int baseX = i * comboSpacing + 2;
				if (i != drawOrder.length - 1) {
					graphics.drawImageAnchored(arrowImage, baseX + 20 + comboOffset, 41, 6);
				}
				graphics.drawImageAnchored(slotImage, baseX, 31, 20);
				graphics.drawRectWithColor(baseX, 31, 20, 20, 16768644);
				// The combo slot named in selectionState[1] leaves out its icon, because that icon
				// is drawn at the drag position.
				if (selectionState == null || selectionState[1] != i) {
					if (drawOrder[i] == -1) {
						continue;
					}
					drawSkillIcon(graphics, displayOrder[drawOrder[i]], baseX, 31, true);
				}
			}
		}

		// selectionState holds the grid index, the combo slot and a mode flag. The moving icon is
		// drawn at the midpoint between the grid cell and the combo slot. Mode 0 shows the icon in
		// that combo slot, which requires drawOrder, and any other mode shows the grid icon.
		if (selectionState != null) {
			int dragIndex = selectionState[0];
			int dragSlot = selectionState[1];
			// Adding the combo slot's x (slot * spacing + 2) to the grid cell's x (column * 24 +
			// 2) and halving gives the midpoint. The same is done for y, using grid row y and
			// chain y 31.
			int dragX = dragSlot * comboSpacing + (dragIndex % 3) * 24 + 2 + 2;
			int dragY = (dragIndex / 3) * 24 + actionBarY + 31;
			int iconX = dragX / 2;
			int iconY = dragY / 2;
			int spriteIndex = selectionState[2] == 0 ? drawOrder[dragSlot] : dragIndex;
			drawSkillIcon(graphics, displayOrder[spriteIndex], iconX, iconY, true);
		}

		if (selectionSprite != null) {
			// The sprite has fixed positions, chosen by whether the screen is at least 320 wide.
			// Its hit box is the animation's size, centred on the drawing point.
			int targetX = 37;
			int targetY = actionBarY - 40;
			if (GameScreen.getScreenWidth() >= 320) {
				targetX = 104;
				targetY = 130;
			}
			selectionSprite.drawAt(graphics, targetX, targetY);
			selectionSprite.advanceFrame();
			int width = selectionSprite.getAnimation().getWidth();
			int height = selectionSprite.getAnimation().getHeight();
			if (GameScreen.isPointerIn(targetX - (width >> 1), targetY - (height >> 1), width, height)) {
				highlightedIndex = -2;
			}
		}

		return highlightedIndex;
	}

	public static void setCursorToSelected() {
		// Tabs are 34 pixels apart, the same spacing drawTabStrip uses.
		setCursorTarget(GameMenu.menuIndex * 34 + 35, 25);
	}

	/**
	 * Rows follow the skill list spacing of slot size plus 2, starting just below its first row.
	 */
	public static void setCursorToSkill(int skillIndex) {
		int slotHeight = slotImage.getWidth();
		setCursorTarget(131, 43 + slotHeight + skillIndex * (slotHeight + 2));
	}

	public static void setCursorToSlot(int slotIndex) {
		setCursorTarget(70, 87 + slotIndex * 68);
	}

	/**
	 * Rows 20 pixels apart from 68 line up with the three category buttons in drawItemPanel.
	 */
	public static void setTabCursor(int tab) {
		setCursorTarget(54, tab * 20 + 68 + 16);
	}

	/**
	 * Two-column index into the equipment grid of drawEquipPanel, whose origin is (11, 112) with
	 * cells slot size plus 3 apart. The cursor goes to the lower-right corner of the cell.
	 */
	public static void setCursorToSlot2(int slot) {
		int slotHeight = slotImage.getWidth();
		int cellSpacing = slotHeight + 3;
		int cellX = (slot % 2) * cellSpacing + 11 + slotHeight;
		int cellY = (slot / 2) * cellSpacing + 112 + slotHeight;
		setCursorTarget(cellX, cellY);
	}

	public static void loadFooterImages() {
		bottomBar = GameImage.load("/i_35.png");
		bottomBarAlt = GameImage.load("/i_36.png");
	}

	/**
	 * Besides the two footer bars, this clears everything loadIcons set except numFont. That
	 * includes slotImage and skillIcons, which the menu pages share, so loadPanelImages must run
	 * again before a page is drawn.
	 */
	public static void releaseFooterImages() {
		bottomBar = null;
		bottomBarAlt = null;
		barImage = null;
		panelFill = null;
		slotImage = null;
		arrowImage = null;
		titleFont = null;
		headerFont = null;
		skillIcons = null;
		skillIconsGray = null;
		coinIcon = null;
		levelFont = null;
		goldFont = null;
		noneIcon = null;
		buquIcon = null;
		buquIconOff = null;
	}

	/**
	 * curX and curY are where the cursor widget is drawn, targetX and targetY are where it is
	 * heading, and stepX and stepY are how far it moves each frame.
	 */
	private static int curX = 0;
	private static int curY = 0;
	private static int targetX = 0;
	private static int targetY = 0;
	private static int stepX = 15;
	private static int stepY = 15;

	/**
	 * Moves the cursor one step per axis and snaps to the target once less than a step is left. It
	 * then draws the widget inside the 176x208 translation and advances its animation.
	 */
	public static void updateCamera(TranslatedGraphics graphics) {
		if (curX != targetX) {
			// Comparing magnitudes lets the same test work for steps in either direction.
			if (Math.abs(targetX - curX) < Math.abs(stepX)) {
				curX = targetX;
			} else {
				curX += stepX;
			}
		}

		if (curY != targetY) {
			if (Math.abs(targetY - curY) < Math.abs(stepY)) {
				curY = targetY;
			} else {
				curY += stepY;
			}
		}

		saveClip(graphics);
		selectWidget.drawAt(graphics, curX, curY);
		restoreClip(graphics);
		selectWidget.advanceFrame();
	}

	/**
	 * The icon sheet is cut into Skill.skillCount + 2 cells, and skillId picks the cell. Disabled
	 * icons come from the second sheet loaded with the extra argument.
	 */
	private static void drawSkillIcon(TranslatedGraphics graphics, int skillId, int x, int y, boolean enabled) {
		if (enabled) {
			graphics.drawImageCell(skillIcons, Skill.skillCount + 2, skillId, x, y, 20);
		} else {
			graphics.drawImageCell(skillIconsGray, Skill.skillCount + 2, skillId, x, y, 20);
		}
	}

	private static void drawNumber(TranslatedGraphics graphics, int value, int x, int y, int anchor) {
		graphics.drawImageFromString(numFont, Integer.toString(value), fontSpacing, x, y, anchor);
	}

	/**
	 * Passing -1 draws a single frame with a header image and no tabs. Any other value draws one
	 * tab per entry of GameMenu.equipTabs and raises the one at GameMenu.menuIndex. fullPanel
	 * picks between the full-height frame and one that leaves room for the statistics panel.
	 */
	private static void drawTabStrip(TranslatedGraphics graphics, int selectedTab, boolean fullPanel) {
		if (selectedTab == -1) {
			drawFrameBorder(graphics, 4, 4, 168, fullPanel ? 182 : 157);
			graphics.drawImageCenteredAt(emptyTabImage, 4, 4, 168, 22);
			return;
		}

		int activeTab = GameMenu.menuIndex;
		int totalTabs = GameMenu.equipTabs.length;

		for (int i = 0; i < totalTabs; i++) {
			GameImage tabBg;
			int labelY;
			int tabOffset;
			// Inactive tabs sit one pixel lower and show their label lower than the active tab.
			if (i != activeTab) {
				tabBg = normalBg;
				labelY = 6;
				tabOffset = 1;
			} else {
				tabBg = selectedBg;
				labelY = 4;
				tabOffset = 0;
			}

			int tabX = i * 34 + 4;
			int tabY = tabOffset + 4;
			graphics.drawBevelRectWithWidths(tabX, tabY, 32, 22, 1, slotColors[0]);
			graphics.drawBevelRectWithWidth(tabX + 1, tabY + 1, 30, 20, slotColors[0]);
			graphics.drawBevelRectWithWidth(tabX + 2, tabY + 2, 28, 18, slotColors[1]);
			graphics.fillRectWithColor(tabX + 3, tabY + 3, 26, 16, frameColors[2]);
			labelY += 4;
			graphics.drawImageGridCell(tabBg, 1, totalTabs, 0, i, false, false, i * 34 + 20, labelY, 17);
		}

		// After the frame is drawn, three rows of fill colour erase its top edge under the active
		// tab so the tab joins the panel. Two short side lines redraw the edge beside it. For tab
		// 2, the erased span is x 75 to 100.
		drawFrameBorder(graphics, 4, 22, 168, fullPanel ? 182 : 139);
		int selectedTabX = activeTab * 34 + 4 + 3;
		int selectedTabRight = selectedTabX + 25;
		graphics.drawLineWithColor(selectedTabX, 22, selectedTabRight, 22, frameColors[2]);
		graphics.drawLineWithColor(selectedTabX, 23, selectedTabRight, 23, frameColors[2]);
		graphics.drawLineWithColor(selectedTabX, 24, selectedTabRight, 24, frameColors[2]);
		graphics.drawLineWithColor(selectedTabX - 1, 22, selectedTabX - 1, 23, frameColors[1]);
		graphics.drawLineWithColor(selectedTabRight + 1, 22, selectedTabRight + 1, 23, frameColors[1]);
	}

	private static void drawPlate(TranslatedGraphics graphics, int x, int y, int width, int height) {
		graphics.fillRectWithColor(x, y, width, height, 15120485);
		graphics.drawBevelRect(x, y, width, height, 1, 10975288);
	}

	/**
	 * A fixed plate under the tabs holding one centred line, used for the name of the selected
	 * entry.
	 */
	private static void drawStateLabel(TranslatedGraphics graphics, String text) {
		drawPlate(graphics, 9, 27, 158, 22);
		graphics.drawCenteredStringWithColor(text, 9, 27, 158, 22, 200601);
	}

	/**
	 * Draws four boxes in a 2x2 grid, ordered attack, armor, crit and dodge to match the four
	 * cells of statLabels. With labels null, the hero's numbers are shown, or nothing if there is
	 * no hero. A null label requires a hero and throws otherwise. A label with a hero is appended
	 * to the number, so 12 with label "x" shows "12x". A label without a hero is shown by itself.
	 */
	private static void drawStatisticsPanel(TranslatedGraphics graphics, Heroine hero, String[] labels) {
		int[] stats = null;
		if (hero != null) {
			stats = new int[]{hero.attackPower, hero.armor, hero.critChance, hero.dodgeChance};
		}

		graphics.tileImageInRect(statsBackground, 4, 163, 168, 41);
		graphics.drawBevelRect(4, 163, 168, 41, 3, tabColors[0]);
		graphics.drawBevelRect(5, 164, 166, 39, 2, tabColors[1]);
		graphics.drawBevelRect(6, 165, 164, 37, 1, tabColors[2]);
		graphics.fillRectWithColor(7, 166, 162, 35, tabColors[3]);
		graphics.drawLineWithColor(7, 183, 169, 183, tabColors[2]);

		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 2; col++) {
				int index = (row << 1) + col;
				String text = null;
				if (labels == null) {
					if (stats != null) {
						text = Integer.toString(stats[index]);
					}
				} else if (labels[index] == null) {
					if (stats == null) {
						throw new IllegalArgumentException();
					}
					text = Integer.toString(stats[index]);
				} else if (stats != null) {
					text = new StringBuffer().append(stats[index]).append(labels[index]).toString();
				} else {
					text = labels[index];
				}

				// The label cell sits to the left of the value box. Columns are 79 pixels apart
				// and rows 18 pixels apart.
				graphics.drawImageGridCell(statLabels, 1, 4, 0, index, false, false, col * 79 + 11, row * 18 + 166 + 8, 6);
				graphics.drawBevelRect(col * 79 + 38, row * 18 + 168, 47, 13, 1, 14342263);
				graphics.fillRectWithColor(col * 79 + 38 + 1, row * 18 + 168 + 1, 45, 11, 14342263);
				if (text != null) {
					graphics.drawImageFromString(labelFont, text, labelSpacing, col * 79 + 38 + 23, row * 18 + 168 + 6 + 1, 3);
				}
			}
		}
	}

	/**
	 * Vertical offset of the wrapped lines inside the 81-pixel box. Text longer than four lines
	 * starts at 81, just below the box, and scrolls up.
	 */
	private static int nameScroll = 0;

	/**
	 * A null text draws nothing, and the last text and its scroll position are kept.
	 */
	private static void drawNameList(TranslatedGraphics graphics, String text) {
		if (text == null) {
			return;
		}

		// Any String that is a different object is wrapped again and restarts the scroll, even if
		// its content is equal. On the first call currentName is null, so the first test is true
		// and equals is never called on null.
		if (currentName != text || !currentName.equals(text)) {
			currentName = text;
			wrappedNames = TextDataReader.wrapText(text, 132);
			if (wrappedNames.length > 4) {
				nameScroll = 81;
			} else {
				nameScroll = 0;
			}
		}

		int[] clip = graphics.pushClip(22, 105, 132, 81);
		for (int i = 0; i < wrappedNames.length; i++) {
			int y = nameScroll + i * 21;
			// Only lines whose top falls between -21 and 81 are drawn. The clip trims the partly
			// visible ones.
			if (y >= -21 && y <= 81) {
				graphics.drawStringWithColor(wrappedNames[i], 22, y + 105, 20, textColors[0]);
			}
		}
		graphics.popClip(clip);

		// Each call moves the text up 2 pixels. Once the bottom of the last line has passed the
		// top, it starts again at 81. With six lines this happens after the offset drops below
		// -125.
		if (wrappedNames.length > 4) {
			nameScroll -= 2;
			if (nameScroll + wrappedNames.length * 21 - 1 < 0) {
				nameScroll = 81;
			}
		}
	}

	/**
	 * drawDescBox's equivalent of nameScroll, for a box 64 pixels tall showing three lines.
	 */
	private static int descScroll = 0;

	/**
	 * Pops up a description box next to a row of a four-column grid. Rows 0 to 2 get it below the
	 * row, and later rows get it higher up. Index 5 (row 1) gives 111, and index 13 (row 3) gives
	 * 2*23 + 88 - 64 = 70, each then moved up 5. It calls saveClip itself, so calling it between
	 * another saveClip and restoreClip replaces that saved translation.
	 */
	public static void drawDescBox(TranslatedGraphics graphics, String text, int index) {
		if (text == null) {
			return;
		}

		int offset = (index / 4);
		int topY;
		if (offset <= 2) {
			topY = offset * 23 + 88;
		} else {
			topY = (offset - 1) * 23 + 88 - 64;
		}

		// Same wrap cache as drawNameList, but with separate fields, a width of 122 and a
		// three-line limit.
		if (currentDesc != text || !currentDesc.equals(text)) {
			currentDesc = text;
			wrappedDescs = TextDataReader.wrapText(text, 122);
			if (wrappedDescs.length > 3) {
				descScroll = 64;
			} else {
				descScroll = 0;
			}
		}

		topY -= 5;
		saveClip(graphics);
		graphics.drawBorderFrame(gradientFill, topY);
		graphics.drawBevelRect(22, topY, 132, 74, 1, 12222977);
		graphics.drawRectWithColor(23, topY + 1, 130, 72, 12222977);

		// The clip confines the scrolling text to the inside of the frame. Lines whose top is
		// between -21 and 64 are drawn.
		int[] clip = graphics.pushClip(27, topY + 5, 122, 64);
		for (int i = 0; i < wrappedDescs.length; i++) {
			int y = descScroll + i * 21;
			if (y >= -21 && y <= 64) {
				graphics.drawStringWithColor(wrappedDescs[i], 27, topY + 5 + y, 20, 6697728);
			}
		}
		graphics.popClip(clip);
		restoreClip(graphics);

		// Scrolls 2 pixels per call and starts again from 64 after the last line has left the top.
		if (wrappedDescs.length > 3) {
			descScroll -= 2;
			if (descScroll + wrappedDescs.length * 21 - 1 < 0) {
				descScroll = 64;
			}
		}
	}

	/**
	 * Draws a title bar with centered text. When fullscreen is false the bar is laid
	 * out in the centered 176x208 area instead of the whole screen.
	 */
	public static void drawInfoBox(TranslatedGraphics graphics, String title, int fontIndex, boolean fullscreen) {
		// The 176x208 default matches the area saveClip translates into.
		int boxWidth = 176;
		int boxHeight = 208;
		if (fullscreen) {
			boxWidth = GameScreen.getScreenWidth();
			boxHeight = GameScreen.getScreenHeight();
		}
		if (!fullscreen) {
			saveClip(graphics);
		}
		// Centres the 26-pixel bar vertically, with 14-pixel side margins. A 208-high area puts
		// the bar at 91 and the text centre at 104.
		int boxY = (boxHeight - 26) >> 1;
		int textY = boxY + 13;
		drawHeaderFill(graphics, 14, boxY, boxWidth - 28);
		graphics.setColorReturnPrevious(fontIndex);
		graphics.drawStringAt(title, boxWidth >> 1, textY, 3);
		if (!fullscreen) {
			restoreClip(graphics);
		}
	}

	/**
	 * The bar is 26 high and sits 25 pixels above the screen's vertical centre, with 25-pixel side
	 * margins. textWidth comes from the caller and is used only to centre the text, which is not
	 * measured here.
	 */
	public static void drawCenteredMessage(TranslatedGraphics graphics, String text, int fontIndex, int textWidth) {
		int barY = (GameScreen.getScreenHeight() >> 1) - 13 - 12;
		drawHeaderFill(graphics, 25, barY, GameScreen.getScreenWidth() - 50);
		graphics.setColorReturnPrevious(fontIndex);
		TextDataReader.drawColoredText(graphics, text, (GameScreen.getScreenWidth() - textWidth) >> 1, barY + 13);
	}

	/**
	 * Draws a quantity dialog showing the title, selected/maximum count, total price and current money.
	 */
	public static void drawConfirmDialog(TranslatedGraphics graphics, String title, int priceEach, int selectedCount, int remainingCount, int currentMoney) {
		// The marker drawn at x 36 is hidden when the count equals the maximum. The one at x 140
		// is hidden when the count is 1.
		boolean selectedCountValid = selectedCount != 1;
		boolean remainingCountValid = selectedCount != remainingCount;

		StringBuffer buffer = new StringBuffer();
		buffer.append(selectedCount);
		buffer.append("/");
		buffer.append(remainingCount);
		buffer.append(" ");
		buffer.append("\u4e2a"); // 个
		String remainingText = buffer.toString();

		// One buffer is cleared and reused for each of the three strings.
		buffer.delete(0, buffer.length());
		buffer.append("\u603b\u4ef7\uff1a "); // 总价：
		// The total is an int product, so a value above Integer.MAX_VALUE wraps around.
		buffer.append(priceEach * selectedCount);
		String totalText = buffer.toString();

		buffer.delete(0, buffer.length());
		buffer.append("\u91d1\u94b1\uff1a "); // 金钱：
		buffer.append(currentMoney);
		String moneyText = buffer.toString();

		saveClip(graphics);
		drawBorderRect(graphics, 18, 41, 140, 125);
		graphics.drawCenteredStringWithColor(title, 18, 45, 140, 23, 6039817);
		graphics.drawCenteredStringWithColor(remainingText, 18, 70, 140, 23, 6039817);
		if (remainingCountValid) {
			graphics.drawImageGridCell(dialogImage, 1, 2, 0, 0, false, true, 36, 81, 3);
		}
		if (selectedCountValid) {
			graphics.drawImageGridCell(dialogImage, 1, 2, 0, 0, false, false, 140, 81, 3);
		}
		graphics.drawStringWithColor(totalText, 33, 106, 6, 6039817);
		graphics.drawStringWithColor(moneyText, 33, 131, 6, 6039817);
		graphics.setColorReturnPrevious(6039817);
		graphics.drawLeftRightLabels("\u786e\u5b9a", "\u53d6\u6d88", 18, 41, 140, 125, 6); // 确定, 取消
		restoreClip(graphics);
	}

	/**
	 * A fixed 123x57 panel centred on the screen, with the percentage shown beneath an 83-pixel
	 * bar.
	 */
	public static void drawProgressBar(TranslatedGraphics graphics, int percent) {
		int panelWidth = 123;
		int panelHeight = 57;
		int panelX = (GameScreen.getScreenWidth() - panelWidth) >> 1;
		int panelY = (GameScreen.getScreenHeight() - panelHeight) >> 1;
		drawBorderRect(graphics, panelX, panelY, panelWidth, panelHeight);

		int innerX = panelX + 22;
		int innerY = panelY + 11;
		graphics.drawStringWithColor(new StringBuffer().append(percent).append("%").toString(), innerX + 44, innerY + 14 + 11, 3, 0x000000);

		int[] colors = barColors;
		graphics.drawInsetFrame(innerX, innerY, 89, 14, colors[0]);
		graphics.drawBevelRect(innerX + 1, innerY + 1, 87, 12, 1, colors[1]);
		graphics.drawRectWithColor(innerX + 2, innerY + 2, 85, 10, colors[2]);
		// The filled and unfilled parts always add up to 83, so 50 percent gives 41 filled and 42
		// unfilled. Past 100 percent the fill grows beyond the bar and the unfilled part is
		// skipped.
		int fillWidth = (percent * 83) / 100;
		int remainingWidth = 83 - fillWidth;
		if (fillWidth > 0) {
			graphics.fillRectWithColor(innerX + 3, innerY + 3, fillWidth, 8, colors[3]);
		}
		if (remainingWidth > 0) {
			graphics.fillRectWithColor(innerX + 3 + fillWidth, innerY + 3, remainingWidth, 8, colors[4]);
		}
	}

	/**
	 * Draws a yes/no prompt and returns 1 for Yes, 0 for No, or -1 if no touch.
	 */
	public static int drawYesNoDialog(TranslatedGraphics graphics, String[] lines) {
		// Row height is the font's glyph width plus 4. The box is 165 wide and 56 pixels taller
		// than its rows, and it sits 10 pixels above the screen centre.
		int scale = BitmapFont.getInstance().getGlyphWidth() + 4;
		int boxHeight = lines.length * scale + 36 + 20;
		int boxX = (GameScreen.getScreenWidth() - 165) >> 1;
		int boxY = ((GameScreen.getScreenHeight() - boxHeight) >> 1) - 10;
		int textY = boxY + 18;
		int textX = boxX + 5;
		drawBorderRect(graphics, boxX, boxY, 165, boxHeight);
		graphics.setColorReturnPrevious(textColors[0]);
		// A single line is centred at half the box width. Several lines are left-aligned 5 pixels
		// in.
		boolean singleLine = lines.length == 1;

		for (int i = 0; i < lines.length; i++) {
			if (!singleLine) {
				graphics.drawStringAt(lines[i], textX, textY + i * scale, 20);
			} else {
				graphics.drawStringAt(lines[i], boxX + 82, textY + i * scale, 17);
			}
		}

		graphics.drawLeftRightLabels("\u662f", "\u5426", boxX, boxY, 165, boxHeight, 8);
		// The two hit areas are 30x30 squares at the box's lower-left and lower-right corners.
		// isPointerIn is given the graphics translation added to the coordinates, so it works in
		// screen coordinates. Yes is checked first.
		if (GameScreen.isPointerIn(boxX + graphics.getTranslateX(), boxY + boxHeight - 30 + graphics.getTranslateY(), 30, 30)) {
			return 1;
		}
		if (GameScreen.isPointerIn(boxX + 165 - 30 + graphics.getTranslateX(), boxY + boxHeight - 30 + graphics.getTranslateY(), 30, 30)) {
			return 0;
		}
		return -1;
	}

	/**
	 * Draws two numbers beside the coin icon, or the empty icon when count is -1.
	 */
	public static void drawCoinInfo(TranslatedGraphics graphics, int count, int price) {
		// The icon's position is 29 pixels in from the right edge, at 89/320 of the screen height.
		int infoX = GameScreen.getScreenWidth() - 29;
		int infoY = GameScreen.getScreenHeight() * 89 / 320;
		if (count != -1) {
			graphics.drawImageAnchored(coinIcon, infoX, infoY, 36);
			graphics.drawImageFromString(levelFont, Integer.toString(count), levelSpacing, infoX - 2, infoY, 40);
			graphics.drawImageFromString(goldFont, Integer.toString(price), priceSpacing, infoX + coinIcon.getWidth() - 5, infoY + 5, 24);
			return;
		}
		graphics.drawImageAnchored(noneIcon, infoX, infoY, 33);
	}

	/**
	 * Public entry point for the shared four-layer frame.
	 */
	public static void drawBorderRect(TranslatedGraphics graphics, int x, int y, int width, int height) {
		drawFrameBorder(graphics, x, y, width, height);
	}

	/**
	 * Item.itemCount cells across the sheet. Callers pass the cell centre.
	 */
	private static void drawItemIcon(TranslatedGraphics graphics, int iconId, int x, int y) {
		graphics.drawImageCell(itemIcons, Item.itemCount, iconId, x, y, 3);
	}

	/**
	 * A red outline with single points one pixel inside each corner.
	 */
	private static void drawSelectionBorder(TranslatedGraphics graphics, int x, int y, int width, int height) {
		graphics.drawBevelRect(x, y, width, height, 1, 0xFF0000);
		graphics.drawPoint(x + 1, y + 1);
		graphics.drawPoint(x + width - 1, y + 1);
		graphics.drawPoint(x + 1, y + height - 1);
		graphics.drawPoint(x + width - 1, y + height - 1);
	}

	public static void drawChoiceList(TranslatedGraphics graphics, int selectedChoice, String[][] choices) {
		int menuWidth = GameScreen.getScreenWidth() - 30;
		int menuX = (GameScreen.getScreenWidth() - menuWidth) >> 1;
		// menuY is used both as the top margin and as the gap between boxes, so n boxes of 42
		// pixels are spread evenly. With height 208 and three choices, (208 - 126) / 5 = 16, so
		// boxes start at 16, 74 and 132.
		int menuY = (GameScreen.getScreenHeight() - choices.length * 42) / (choices.length + 2);
		int menuSpacing = menuY + 42;
		drawBorderRect(graphics, 0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

		for (int i = 0; i < choices.length; i++) {
			int textColor = i != selectedChoice ? 6039817 : 0xFF0000;
			// Every box and label is drawn twice, first one pixel down and right in the shadow
			// colour, then in place. The selected box's outline is red.
			graphics.drawRectWithColor(menuX + 1, (i * menuSpacing) + menuY + 1, menuWidth, 42, textColors[1]);
			graphics.drawRectWithColor(menuX, menuY + (menuSpacing * i), menuWidth, 42, textColor);
			// choices[i] needs at least two entries because [1] is read. If that second entry is
			// empty, only the first line is shown, centred in the 42-pixel box. Otherwise each
			// line gets its own 20-pixel half of the box.
			if (TextDataReader.isEmpty(choices[i][1])) {
				graphics.drawCenteredStringWithColor(choices[i][0], menuX + 1, (i * menuSpacing) + menuY + 1, menuWidth, 42, textColors[1]);
				graphics.drawCenteredStringWithColor(choices[i][0], menuX, menuY + (menuSpacing * i), menuWidth, 42, 6039817);
			} else {
				for (int line = 0; line < choices[i].length; line++) {
					graphics.drawCenteredStringWithColor(choices[i][line], menuX + 1, (i * menuSpacing) + menuY + ((line * 40) / 2) + 1, menuWidth, 20, textColors[1]);
					graphics.drawCenteredStringWithColor(choices[i][line], menuX, menuY + (menuSpacing * i) + ((line * 40) / 2), menuWidth, 20, 6039817);
				}
			}
		}

		// The two soft-key labels get the same shadow-then-text treatment, with the shadow drawn
		// one pixel further out.
		graphics.setColorReturnPrevious(textColors[1]);
		graphics.drawTwoStrings("\u786e\u5b9a", "\u8fd4\u56de", GameScreen.getScreenWidth() + 1, GameScreen.getScreenHeight() + 1); // 确定, 返回
		graphics.setColorReturnPrevious(6039817);
		graphics.drawCenteredLabels("\u786e\u5b9a", "\u8fd4\u56de"); // 确定, 返回
	}

	/**
	 * Sizes and draws a popup of choice cells. enabled picks a 110-pixel width centred on the
	 * whole screen instead of a 70-pixel width centred in 176x208. highlightIndex picks which cell
	 * uses the selected colours, and focusIndex picks which label is drawn in the other text
	 * colour.
	 */
	public static void drawChoicePromptWithColors(TranslatedGraphics graphics, String title, String[] choices, int highlightIndex, boolean enabled, int focusIndex) {
		boolean hasChoices = choices != null;
		int contentWidth = 100;
		if (!enabled) {
			contentWidth = 60;
		}
		contentWidth += 10;

		// The title slot is always evaluated with no title text
		if (TextDataReader.isNotBlank(null)) {
			int titleWidth = graphics.getFont().stringWidth(null);
			if (titleWidth > contentWidth) {
				contentWidth = titleWidth + 10 + 8;
			}
		}

		// Height is 5 pixels of padding, plus 21 for each non-empty choice, minus 1, plus another
		// 5. Three choices give 5 + 63 - 1 + 5 = 72.
		int contentHeight = 0;
		boolean hasTitle = false;
		if (!TextDataReader.isEmpty((String) null)) {
			hasTitle = true;
			contentHeight = contentHeight + 36 + 10;
		} else {
			contentHeight += 5;
		}
		if (hasChoices) {
			for (int i = 0; i < choices.length; i++) {
				if (!TextDataReader.isEmpty(choices[i])) {
					contentHeight += 21;
				}
			}
			contentHeight--;
		}
		contentHeight += 5;

		int popupX = (176 - contentWidth) >> 1;
		int popupY = (208 - contentHeight) >> 1;
		if (enabled) {
			popupX = (GameScreen.getScreenWidth() - contentWidth) >> 1;
			popupY = (GameScreen.getScreenHeight() - contentHeight) >> 1;
		}
		// A popup taller than the area would get a negative top, which is moved to 1.
		if (popupY < 0) {
			popupY = 1;
		}

		int contentOffsetY = popupY + 5;
		int textX = popupX + 5;
		int itemWidth = contentWidth - 10;
		int choiceY = popupY + 5;
		if (hasTitle) {
			choiceY += 31;
		}

		// Draw popup frame
		graphics.fillRectWithColor(popupX, popupY, contentWidth, contentHeight, panelColors[2]);
		graphics.drawRectWithColor(popupX, popupY, contentWidth, contentHeight, panelColors[0]);
		graphics.drawRectWithColor(popupX + 1, popupY + 1, contentWidth - 2, contentHeight - 2, panelColors[1]);

		if (hasTitle) {
			graphics.drawStringCentered(null, popupX, contentOffsetY, contentWidth, 30, UNLOCKED_COLORS);
		}

		if (hasChoices) {
			// Cells are placed by array index, so an empty entry still takes its 21-pixel row
			// position.
			for (int i = 0; i < choices.length; i++) {
				if (!TextDataReader.isEmpty(choices[i])) {
					if (i != highlightIndex) {
						drawItemCell(graphics, textX, i * 21 + choiceY, itemWidth, unselectedTabColors);
					} else {
						drawItemCell(graphics, textX, i * 21 + choiceY, itemWidth, selectedTabColors);
					}
					int fontColor = i == focusIndex ? 0x00FFFF : 0xFFFFFF;
					graphics.drawCenteredStringWithColor(choices[i], textX, choiceY + i * 21, itemWidth, 20, fontColor);
				}
			}
		}
	}

	/**
	 * Draws a framed list of text lines, each with its own vertical offset and color.
	 */
	public static void drawLabeledList(TranslatedGraphics graphics, String[] labels, int[] ranges, int[] colors, int width, int height) {
		// The box position depends only on screen height, in three bands: up to 208, up to 240 and
		// taller. width and height come from the caller.
		int y;
		int x;
		if (GameScreen.getScreenHeight() <= 208) {
			y = 110;
			x = 74;
		} else if (GameScreen.getScreenHeight() <= 240) {
			y = 103;
			x = 170;
		} else {
			y = 195;
			x = 85;
		}

		int[] clip = graphics.pushClip(x, y, width, height);
		boolean framed = false;

		// The background fill and outline are drawn once, at the first non-null label. If every
		// label is null, nothing is drawn.
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] != null) {
				if (!framed) {
					graphics.tileImageInRect(panelFill, x + 1, y + 1, width - 2, height - 2);
				}
				// ranges[i] is measured from the box's bottom edge, so a negative value moves the
				// line up into the box.
				graphics.drawStringWithColor(labels[i], x + 5, ranges[i] + (y + height), 20, colors[i]);
				if (!framed) {
					graphics.drawBevelRect(x, y, width, height, 1, 4473924);
					framed = true;
				}
			}
		}

		graphics.popClip(clip);
	}

	/**
	 * confirmOnly becomes the enabled flag of the popup, choosing its width and centring. A focus
	 * index of -1 means no label takes the focus colour.
	 */
	public static void drawStringList(TranslatedGraphics graphics, String[] options, int selectedIndex, boolean confirmOnly) {
		drawChoicePromptWithColors(graphics, null, options, selectedIndex, confirmOnly, -1);
	}

	/**
	 * Draws a 60-pixel panel across the bottom of the screen, with a header tab 5 pixels above it.
	 * The tab is 80 wide, or 90 if the title is longer than four characters.
	 */
	public static void drawInfoList(TranslatedGraphics graphics, String title, String[] descriptions, int color, int[] lineWidths) {
		int boxHeight = GameScreen.getScreenHeight() - 60;
		int outerY = GameScreen.getScreenHeight() - 60 - 5 - 26;
		int innerY = boxHeight + 8;
		int boxWidth = 80;
		if (title.length() > 4) {
			boxWidth += 10;
		}

		int panelY = GameScreen.getScreenHeight() - 60;
		int boxFullWidth = GameScreen.getScreenWidth();
		graphics.drawBevelRect(0, panelY, boxFullWidth, 60, 1, frameColors[0]);
		graphics.drawRectWithColor(1, panelY + 1, boxFullWidth - 2, 58, frameColors[1]);
		graphics.tileImageInRect(infoPanelFill, 2, panelY + 2, boxFullWidth - 4, 56);
		drawHeaderFill(graphics, 0, outerY, boxWidth);
		graphics.setColorReturnPrevious(color);

		// Description rows are 24 pixels apart, starting 8 below the panel's top. Each row is
		// clipped to 20 pixels high and to the width given in lineWidths[i].
		for (int i = 0; i < descriptions.length; i++) {
			if (descriptions[i] != null) {
				int[] clip = graphics.pushClip(18, (i * 24) + innerY, lineWidths[i], 20);
				TextDataReader.drawColoredText(graphics, descriptions[i], 18, (i * 24) + innerY + 10);
				graphics.popClip(clip);
			}
		}

		int textX = (boxWidth >> 1) + 0;
		int textY = outerY + 13;
		// The title is drawn twice, first offset by one pixel in the shadow colour.
		graphics.drawStringWithColor(title, textX + 1, textY + 1, 3, textColors[1]);
		graphics.drawStringWithColor(title, textX, textY, 3, textColors[0]);
	}

	/**
	 * Passing -1 as mana keeps the hero's own mana value.
	 */
	public static void drawStatusBars2(TranslatedGraphics graphics, Heroine hero, GameImage image1, GameImage image2) {
		drawStatusBarInfo(graphics, hero, image1, image2, -1);
	}

	/**
	 * Draws three gauges 17 pixels apart for hp, mana and affection, each showing "current/max".
	 * Only a mana argument above zero replaces the hero's mana. barImage holds the three bar
	 * images stacked, each a third of its height.
	 */
	public static void drawStatusBarInfo(TranslatedGraphics graphics, Heroine hero, GameImage image1, GameImage image2, int mana) {
		int barHeight = bottomBar.getHeight();
		int barWidth = GameScreen.getScreenWidth();
		int barY = GameScreen.getScreenHeight() - barHeight;
		// Only screens wider than 176 get a frame behind the bottom bar.
		if (GameScreen.getScreenWidth() > 176) {
			drawFrameBorder(graphics, 0, barY, barWidth, barHeight);
		}

		int fillWidth = barImage.getWidth();
		int fillHeight = barImage.getHeight() / 3;
		int fillX = (GameScreen.getScreenWidth() - fillWidth) / 2;
		int fillY = barY + 9;
		int gaugeX = fillX - 2;
		int gaugeY = fillY - 2;
		int gaugeWidth = fillWidth + 4;
		int gaugeHeight = fillHeight + 4;
		int[][] stats = {{hero.hp, hero.maxHp}, {hero.mana, hero.maxMana}, {hero.affection, hero.maxAffection}};

		if (mana > 0) {
			stats[1][0] = mana;
		}

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < 3; i++) {
			graphics.drawInsetFrame(gaugeX + 0, gaugeY + i * 17, gaugeWidth, gaugeHeight, 10844985);
			graphics.drawBevelRect(gaugeX + 1 + 0, gaugeY + 1 + i * 17, gaugeWidth - 2, gaugeHeight - 2, 1, 2360839);
			// Each bar image is cropped to the current share of the full width. For a 100-pixel
			// bar, 30 of 120 gives 25 pixels. Each max must be non-zero.
			int fillPixels = (stats[i][0] * fillWidth) / stats[i][1];
			if (fillPixels > 0) {
				graphics.drawImageWithFlags(barImage, 0, i * fillHeight, fillPixels, fillHeight, false, false, fillX + 0, fillY + i * 17, 20);
			}
			buffer.delete(0, buffer.length());
			buffer.append(stats[i][0]);
			// Position of the last digit of the current value, passed so the strip can treat the
			// two halves of "current/max" differently.
			int delimiterIndex = buffer.length() - 1;
			buffer.append("/");
			buffer.append(stats[i][1]);
			graphics.drawStringImageStrip(numFont, buffer.toString(), fontSpacing, (fillWidth >> 1) + fillX + 0, gaugeY + 9 + i * 17, delimiterIndex);
		}

		graphics.drawImageAnchored(image1, 3, GameScreen.getScreenHeight() - 3, 36);
		graphics.drawImageAnchored(image2, GameScreen.getScreenWidth() - 3, GameScreen.getScreenHeight() - 3, 40);
	}

	/**
	 * Draws the enemy HP bar at the top of the screen, with optional damage preview.
	 * @param previewHp  width of a red overlay drawn after the filled part (0 or less = none)
	 */
	public static void drawStatusBar(TranslatedGraphics graphics, Heroine hero, Enemy enemy, int previewHp) {
		int barHeight = 24;
		// The bar is 173/240 of the screen width, so a 240-wide screen gives 173 and an inner fill
		// of 169, the starting value of hpBarWidth.
		int barWidth = GameScreen.getScreenWidth() * 173 / 240;
		int hpFill = barWidth - 4;
		hpBarWidth = hpFill;

		graphics.drawBevelRect(2, 2, barWidth, barHeight, 1, 8997674);
		graphics.drawRectWithColor(3, 3, barWidth - 2, barHeight - 2, 3745308);
		int filledWidth = ((barWidth - 4) * enemy.hp) / enemy.maxHp;
		// The empty part to the right of the current hp is tiled with the panel fill image.
		graphics.tileImageInRect(panelFill, 4 + filledWidth, 4, hpFill - filledWidth, barHeight - 4);

		if (enemy.hp > 0) {
			// An enemy with hp above zero whose share rounds to zero pixels still gets a one-pixel
			// sliver.
			if (filledWidth == 0) {
				graphics.fillRectWithColor(4, 4, 1, barHeight - 4, 15694633);
			} else {
				graphics.fillRectWithColor(4, 4, filledWidth, barHeight - 4, 15694633);
				graphics.drawBevelRectWithWidth(4, 4, filledWidth, barHeight - 4, hpColors);
			}
		}

		// The preview is drawn right after the filled part and is not limited to the bar width.
		if (previewHp > 0) {
			graphics.fillRectWithColor(4 + filledWidth, 4, previewHp, barHeight - 4, 0xFF0000);
		}

		graphics.drawStringWithColor(new StringBuffer().append(enemy.name).append("   \u7b49\u7ea7").append(enemy.level).toString(), 8, 14, 6, 16777215); // 等级

		// The icon and count are for item 49. With none held, the dimmed icon is drawn next to a
		// 0.
		if (hero.getItemCount(49) > 0) {
			graphics.drawImageAnchored(buquIcon, GameScreen.getScreenWidth() - 3, 3, 24);
			drawNumber(graphics, hero.getItemCount(49), GameScreen.getScreenWidth() - 3 - 2, 22, 40);
		} else {
			graphics.drawImageAnchored(buquIconOff, GameScreen.getScreenWidth() - 3, 3, 24);
			drawNumber(graphics, 0, GameScreen.getScreenWidth() - 3 - 2, 22, 40);
		}
	}

	/**
	 * A running battle draws the whole screen itself. Otherwise the current scene is drawn with
	 * the translation reset to (0, 0), and the previous translation is put back at the end. With
	 * no battle and no scene, nothing is drawn.
	 */
	public static void drawScreen(TranslatedGraphics graphics) {
		Battle scene = Battle.instance;
		GameScene callback = GameWorld.getScene();

		int[] clip;
		if (scene != null) {
			scene.drawAll(graphics);
		} else if (callback != null) {
			clip = graphics.setTranslation(0, 0);
			callback.drawScene(graphics, false);

			// Letterbox bars for wider screens
			if (GameScreen.getScreenWidth() > 176 && sideTabs == null) {
				sideTabs = GameImage.load("/i_56.png");
			}
			if (GameScreen.getScreenWidth() > 176) {
				graphics.tileImage(letterboxFill);
				graphics.drawImageCell(sideTabs, 2, 0, 3, GameScreen.getScreenHeight() - 3, 36);
				graphics.drawImageCell(sideTabs, 2, 1, GameScreen.getScreenWidth() - 3, GameScreen.getScreenHeight() - 3, 40);
				callback.drawOverlay(graphics, false);
			}

			graphics.setTranslationFromArray(clip);
		}
	}

	/**
	 * Centres the 176x208 design area on the screen. A 240x320 screen gives an offset of (32, 56),
	 * and a 176x208 screen gives (0, 0).
	 */
	public static void saveClip(TranslatedGraphics graphics) {
		int offsetX = (GameScreen.getScreenWidth() - 176) >> 1;
		int offsetY = (GameScreen.getScreenHeight() - 208) >> 1;
		savedClip = graphics.setTranslation(offsetX, offsetY);
	}

	public static void restoreClip(TranslatedGraphics graphics) {
		graphics.setTranslationFromArray(savedClip);
	}

	private static void drawFrameBackground(TranslatedGraphics graphics) {
		drawGradientFill(graphics, 0, 0, 176, 208, bgColors);
	}

	/**
	 * Clears the images set by loadPanelImages, including the cursor widget. After this, the
	 * cursor setters and updateCamera need loadPanelImages to run again.
	 */
	public static void releaseImages() {
		selectedBg = null;
		normalBg = null;
		moneyIcon = null;
		statLabels = null;
		slotImage = null;
		dialogImage = null;
		itemIcons = null;
		emptyTabImage = null;
		categoryLabels = null;
		gradientFill = null;
		weaponIcons = null;
		selectMarker = null;
		skillIcons = null;
		selectWidget = null;
		memberBarFill = null;
		memberStatLabels = null;
		starIcon = null;
		slotFrames = null;
		rowIcon = null;
		tabEdges = null;
		labelFont = null;
		memberPortraits = null;
	}

	public static void drawMapScreen(TranslatedGraphics graphics, GameImage mapImage, Actor heroSprite, Actor targetSprite) {
		saveClip(graphics);
		drawFrameBackground(graphics);
		drawTabStrip(graphics, 5, true);
		graphics.drawImageAnchored(mapImage, 18, 39, 20);
		graphics.drawRectWithColor(17, 38, mapImage.getWidth() + 2, mapImage.getHeight() + 2, 13141339);
		// mapPoints holds x,y pairs, so a point index is doubled to find its x. The scene's map
		// position gives the hero's point, and script variable 7 is mapped through sceneMapPoints
		// to give the target's point. Both are offset by the map's drawing origin.
		int heroPoint = GameWorld.getScene().getMapPosition() << 1;
		heroSprite.drawAt(graphics, GameData.mapPoints[heroPoint] + 18, GameData.mapPoints[heroPoint + 1] + 39);
		int targetPoint = GameData.sceneMapPoints[ScriptEngine.variables[7]] << 1;
		targetSprite.drawAt(graphics, GameData.mapPoints[targetPoint] + 18, GameData.mapPoints[targetPoint + 1] + 39);
		// Only the target sprite's animation advances here.
		targetSprite.advanceFrame();
		restoreClip(graphics);
	}

	public static void drawItemPanel(TranslatedGraphics graphics, Heroine hero, Item[] items, int selectedIndex, int scrollOffset, int scrollMax, int selectedCategory, String[] labels) {
		saveClip(graphics);
		drawFrameBackground(graphics);
		drawTabStrip(graphics, -1, false);
		drawStatisticsPanel(graphics, hero, labels);
		// -1 means nothing is selected. A selected index holding null shows the not-selected label
		// instead of an item name.
		if (selectedIndex == -1) {
			drawStateLabel(graphics, "\u8bf7\u9009\u62e9"); // 请选择
		} else if (items[selectedIndex] == null) {
			drawStateLabel(graphics, "\u672a\u9009\u62e9"); // 未选择
		} else {
			drawStateLabel(graphics, items[selectedIndex].name);
		}
		drawPlate(graphics, 10, 58, 48, 71);
		// Three category buttons 20 pixels apart, with the selected one drawn in the selected
		// colours.
		for (int i = 0; i < 3; i++) {
			if (selectedCategory == i) {
				drawGradientFill(graphics, 14, i * 20 + 68, 40, 16, selectedTabColors);
			} else {
				drawGradientFill(graphics, 14, i * 20 + 68, 40, 16, unselectedTabColors);
			}
			graphics.drawImageGridCell(categoryLabels, 1, 3, 0, i, false, false, 34, i * 20 + 68 + 8, 3);
		}
		int money = hero.gold;
		graphics.drawImageAnchored(moneyIcon, 34, 141, 3);
		drawNumber(graphics, money, 34, 156, 3);
		// items must hold at least 16 entries for the grid.
		drawItemInventoryGrid(graphics, items, selectedIndex, scrollOffset, scrollMax);
		restoreClip(graphics);
	}

	public static void drawEquipPanel(TranslatedGraphics graphics, Heroine hero, Item[] items, int selectedIndex, int scrollOffset, int scrollMax, Item[] equipped, String[] labels, Actor heroSprite) {
		drawEquipPanel(graphics, hero, items, selectedIndex, scrollOffset, scrollMax, equipped, labels, heroSprite, -1);
	}

	/**
	 * An inventory selection takes precedence over an equipped-slot selection for the label, and
	 * with both at -1 the choose prompt is shown.
	 */
	public static void drawEquipPanel(TranslatedGraphics graphics, Heroine hero, Item[] items, int selectedIndex, int scrollOffset, int scrollMax, Item[] equipped, String[] labels, Actor heroSprite, int selectedSlot) {
		saveClip(graphics);
		drawFrameBackground(graphics);
		drawTabStrip(graphics, 3, false);
		drawStatisticsPanel(graphics, hero, labels);
		if (selectedIndex == -1 && selectedSlot == -1) {
			drawStateLabel(graphics, "\u8bf7\u9009\u62e9"); // 请选择
		} else if (selectedIndex != -1) {
			if (items[selectedIndex] == null) {
				drawStateLabel(graphics, "\u672a\u9009\u62e9"); // 未选择
			} else {
				drawStateLabel(graphics, items[selectedIndex].name);
			}
		} else if (selectedSlot != -1) {
			if (equipped[selectedSlot] == null) {
				drawStateLabel(graphics, "\u672a\u88c5\u5907"); // 未装备
			} else {
				drawStateLabel(graphics, equipped[selectedSlot].name);
			}
		}
		drawPlate(graphics, 9, 54, 48, 55);
		// The weapon sheet has ten cells and is read from the end, so weaponId must be between 0
		// and 9.
		graphics.drawImageCell(weaponIcons, 10, 9 - GameWorld.getWorldState().weaponId, 14, 81, 6);
		heroSprite.drawAt(graphics, 41, 100);
		heroSprite.advanceFrame();
		int slotSize = slotImage.getWidth();
		int cellSpacing = slotSize + 3;
		// A 2x2 equipped grid using the same layout as setCursorToSlot2. equipped needs four
		// entries, and its selection border is a fixed 20x20 whatever the slot size.
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < 2; col++) {
				int index = (row << 1) + col;
				int x = col * cellSpacing + 11;
				int y = row * cellSpacing + 112;
				graphics.drawImageAnchored(slotImage, x, y, 20);
				Item item = equipped[index];
				if (item != null) {
					drawItemIcon(graphics, item.id, (slotSize >> 1) + x, (slotSize >> 1) + y);
				}
				if (selectedSlot == index) {
					drawSelectionBorder(graphics, x, y, 20, 20);
				}
			}
		}
		drawItemInventoryGrid(graphics, items, selectedIndex, scrollOffset, scrollMax);
		restoreClip(graphics);
	}

	public static void drawQuestPanel(TranslatedGraphics graphics, Object[] quests, int selectedIndex) {
		saveClip(graphics);
		drawFrameBackground(graphics);
		drawTabStrip(graphics, 4, true);
		// The header shows the name and level of the first quest, while the description below
		// follows selectedIndex, which must point to a non-null ItemData.
		if (quests.length > 0) {
			graphics.drawBevelRect(16, 36, 146, 56, 1, 10975288);
			graphics.fillRectWithColor(17, 37, 144, 54, 15120485);
			graphics.drawLineWithColor(tabEdges.getWidth() + 19, 39, 159 - tabEdges.getWidth(), 39, 16767884);
			graphics.drawLineWithColor(tabEdges.getWidth() + 19, 40, 159 - tabEdges.getWidth(), 40, 10975288);
			graphics.drawLineWithColor(tabEdges.getWidth() + 19, 41, 159 - tabEdges.getWidth(), 41, 16767884);
			graphics.drawLineWithColor(tabEdges.getWidth() + 19, 61, 159 - tabEdges.getWidth(), 61, 10975288);
			graphics.drawImageAnchored(tabEdges, 19, 39, 20);
			graphics.drawImageFlipped(tabEdges, true, false, 159, 39, 24);
			ItemData quest = (ItemData) quests[0];
			if (quest != null) {
				graphics.drawCenteredStringWithColor(quest.name, 19, 39, 140, 23, 200601);
			}
			graphics.drawBevelRect(19, 62, 140, 27, 1, 16767884);
			if (quest != null) {
				graphics.drawCenteredStringWithColor(new StringBuffer().append("\u4efb\u52a1\u7b49\u7ea7\uff1a").append(quest.level).toString(), 19, 62, 140,
						27, 0); // 任务等级：
			}
			graphics.drawInsetFrame(17, 100, 142, 91, 15120485);
			graphics.drawBevelRect(17, 100, 142, 91, 1, 10975288);
			drawNameList(graphics, ((ItemData) quests[selectedIndex]).descriptionCopy);
		} else {
			graphics.drawCenteredStringWithColor("\u6682\u65e0\u4efb\u52a1", 0, 21, 176, 187, 6039817); // 暂无任务
		}
		restoreClip(graphics);
	}

	public static void drawTeamPanel(TranslatedGraphics graphics, int[][] memberStats, String[] labels, boolean[] present) {
		saveClip(graphics);
		drawFrameBackground(graphics);
		drawTabStrip(graphics, 1, false);
		// With no hero given, the statistics panel shows only the labels.
		drawStatisticsPanel(graphics, null, labels);
		if (!present[0] && !present[1]) {
			graphics.drawCenteredStringWithColor("\u6682\u65e0\u961f\u53cb", 0, 21, 176, 136, 6039817); // 暂无队友
		} else {
			Heroine hero = GameWorld.getWorldState();
			int row = 0;
			// Each non-null member takes the next 67-pixel row, so null entries leave no gap. The
			// portrait, however, is picked by member index. Each stats array holds current and max
			// for two bars.
			for (int member = 0; member < memberStats.length; member++) {
				if (memberStats[member] != null) {
					int[] stats = memberStats[member];
					int rowY = row * 67 + 32;
					int labelY = rowY + 4;
					int digitsY = labelY + 1;
					int starsY = rowY + 20;
					StringBuffer buffer = new StringBuffer();
					for (int bar = 0; bar < 2; bar++) {
						int barOffset = bar * 29;
						GameImage fill = memberBarFill;
						int barY = rowY + barOffset;
						graphics.drawBevelRect(73, barY, 95, 19, 1, 14069604);
						graphics.drawRectWithColor(74, barY + 1, 93, 17, 14069604);
						graphics.drawBevelRect(74, barY + 1, 93, 17, 1, 7426865);
						if (fill != null) {
							graphics.tileImageInRect(fill, 75, barY + 2, 91, 15);
						}
						graphics.drawImageGridCell(memberStatLabels, 1, 2, 0, bar, false, false, 78, labelY + barOffset, 20);
						if (stats != null) {
							int current = stats[(bar << 1) + 0];
							int max = stats[(bar << 1) + 1];
							buffer.delete(0, buffer.length());
							buffer.append(current);
							int splitIndex = buffer.length() - 1;
							buffer.append("/");
							buffer.append(max);
							graphics.drawStringImageStrip(labelFont, buffer.toString(), labelSpacing, 135, digitsY + barOffset, splitIndex);
							// Stars out of five are rounded down, so 37 of 100 gives 1. Each bar
							// uses its own column of the 2x2 star sheet, with row 0 for filled
							// stars and row 1 for empty ones.
							int stars = current * 5 / max;
							for (int star = 0; star < 5; star++) {
								int frame = star < stars ? 0 : 1;
								graphics.drawImageGridCell(starIcon, 2, 2, bar, frame, false, false, star * 12 + 108, starsY + barOffset, 20);
							}
						}
					}
					graphics.drawImageCell(memberPortraits, 2, member, 7, row * 67 + 91, 36);
					row++;
				}
			}
			graphics.drawLineWithColor(6, 91, 169, 91, 15120485);
			int shown = 0;
			// Rows are counted again the same way, so the marker lands on the matching member's
			// row.
			for (int member = 0; member < memberStats.length; member++) {
				if (memberStats[member] != null) {
					int markerY = shown * 67;
					// Only the member whose index equals the hero's companion value gets the marker,
					// placed on that member's row.
					if (hero.companion == member) {
						markerY += 102;
						graphics.drawImageAnchored(selectMarker, 79, markerY, 40);
					}
					shown++;
				}
			}
		}
		restoreClip(graphics);
	}

	/**
	 * Loads the page images and creates the cursor widget hidden, so the first setCursorTarget
	 * call snaps it into place. slotImage and skillIcons are also set by loadIcons, and whichever
	 * loader runs last decides which image is used.
	 */
	public static void loadPanelImages() {
		moneyIcon = GameImage.load("/k_26.png");
		dialogImage = GameImage.load("/k_91.png");
		gradientFill = GameImage.createFilled(16118972, 80);
		labelFont = GameImage.load("/k_05.png");
		normalBg = GameImage.load("/k_07.png");
		selectedBg = GameImage.load("/k_08.png");
		statLabels = GameImage.load("/k_14.png");
		memberBarFill = GameImage.createFilled(0, 15);
		memberStatLabels = GameImage.load("/k_15.png");
		starIcon = GameImage.load("/k_01.png");
		slotImage = GameImage.load("/k_98.png");
		slotFrames = new GameImage[3];
		slotFrames[0] = GameImage.load("/k_96.png");
		slotFrames[1] = GameImage.load("/k_95.png");
		slotFrames[2] = GameImage.load("/k_97.png");
		rowIcon = GameImage.load("/k_94.png");
		tabEdges = GameImage.load("/k_93.png");
		selectWidget = new Actor("/k_select", (byte) 0);
		selectWidget.playAction(0);
		selectWidget.visible = false;
		skillIcons = GameImage.load("/k_skillicon.png");
		selectMarker = GameImage.load("/k_46.png");
		weaponIcons = GameImage.load("/k_40.png");
		emptyTabImage = GameImage.load("/k_41.png");
		categoryLabels = GameImage.load("/k_42.png");
		itemIcons = GameImage.load("/k_itemicon.png");
		memberPortraits = GameImage.load("/k_09.png");
	}

	/**
	 * drawHeaderNumber and drawTitleNumber use the same spacing table and differ only in the font
	 * image.
	 */
	public static void drawHeaderNumber(TranslatedGraphics graphics, String text, int x, int y) {
		graphics.drawImageFromString(headerFont, text, timeSpacing, x, y, 3);
	}

	public static void drawTitleNumber(TranslatedGraphics graphics, String text, int x, int y) {
		graphics.drawImageFromString(titleFont, text, timeSpacing, x, y, 3);
	}
}
