/*
 * Drives a scripted map scene: it runs script opcodes in onEvent and event records in onEventData,
 * draws the heroine's status overlay, and turns key and pointer input into minimap, swallow and
 * value-push actions. Opcodes that animate run their own blocking loop of GameWorld.beginFrame,
 * scene drawing and GameWorld.waitFrame, so the caller resumes only after the effect ends.
 * drawOverlay keeps the last drawn stats in fields seeded with Integer.MIN_VALUE and rebuilds bar
 * sizes and digit arrays only when a stat changes. The swallow icon actors that drawOverlay
 * creates are also the pointer targets tested in onUpdate, so tapping works only after the overlay
 * has drawn them with controls shown.
 */
package unnamed;

public final class BattleScene extends GameScene {
	/**
	 * Three-entry table passed to drawImageStrip along with the level digit indices.
	 */
	private static int[] digitSpacing = {
		7, 10, 6
	};
	/**
	 * Three-entry table passed to drawImageStrip along with the gold digit indices.
	 */
	private static int[] textOffsets = {
		3, 5, 4
	};
	/**
	 * One color per one-pixel column of the vertical exp bar, drawn left to right at x 9, 10 and
	 * 11.
	 */
	private static int[] expBarColors = {
		11075307, 6684384, 4316080
	};
	/**
	 * HP bar row colors: the first fills the 1-px top row, the second and third fill the two 3-px
	 * bands below it, 7 px in all.
	 */
	private static int[] hpBarColors = {
		16750453, 16728642, 13373184
	};
	private Actor swallowEffect;
	private Actor lockedSwallowEffect;
	private int[] statValueImage;
	private int[] levelImage;
	private GameImage hpBarImage;
	private GameImage cashIconImage;
	private GameImage frameImage;
	private GameImage portraitFrameImage;
	private GameImage goldIconImage;
	private GameImage arrowImage;
	private int[] cashImage;
	private Actor faceEffect;
	private Actor glowEffect;
	private Actor juqiEffect;
	private Actor[] addEffects;
	private StringBuffer textBuilder = new StringBuffer();
	/**
	 * Seeding these cache keys with Integer.MIN_VALUE makes the first drawOverlay call see a
	 * change and build every cached value, unless a stat really equals that value.
	 */
	private int lastExp = Integer.MIN_VALUE;
	private int expBarHeight = Integer.MIN_VALUE;
	private int lastHp = Integer.MIN_VALUE;
	private int lastMaxHp = Integer.MIN_VALUE;
	private int hpBarWidth = Integer.MIN_VALUE;
	private int hpTextSplit = Integer.MIN_VALUE;
	private int lastLevel = Integer.MIN_VALUE;
	private int lastGold = Integer.MIN_VALUE;

	public BattleScene(int id) {
		super(id);
	}

	/**
	 * Shows a full-screen page with an image and upward-scrolling text, then waits for the menu
	 * key; it blocks until the page is dismissed.
	 */
	private static void showStoryPage(int pageIndex, String text) {
		// pageIndex 0, 1 and 2 pick the three paths in the order listed; any other index throws
		// ArrayIndexOutOfBoundsException.
		GameImage pageImage = GameImage.load((new String[] {
			"/cg3.png", "/cg2.png", "/cg1.png"
		})[pageIndex]);
		boolean flag = true;

		// Only page 1 first fades the live scene out, repeating until animateFrames reports the
		// fade done.
		while (flag && pageIndex == 1) {
			TranslatedGraphics g = GameWorld.beginFrame();
			GameWorld.getScene().drawScene(g, false);
			if (g.animateFrames(true, 0)) {
				flag = false;
			}

			GameWorld.waitFrame();
		}

		int imgCenterX = GameScreen.getScreenWidth() >> 1;
		int imgY;
		// Screens under 320 px tall put the image 5 px from the top, taller ones 40 px.
		if (GameScreen.getScreenHeight() < 320) {
			imgY = 0 + 5;
		} else {
			imgY = 0 + 40;
		}

		// Text sits 5 px under the image with 10 px margins on the sides and bottom; on a 240x320
		// screen this gives a 220 px wide area.
		int textTop = imgY + pageImage.getHeight() + 5;
		int textAreaW = GameScreen.getScreenWidth() - 10 * 2;
		int textAreaH = GameScreen.getScreenHeight() - textTop - 10;
		String[] lines = SoundTools.wrapText(text, textAreaW);
		flag = true;
		// Starting at the bottom edge of the text area makes the first line enter from below.
		int yOffset = textTop + textAreaH;

		TranslatedGraphics g;
		// scroll the text upwards until it has left the clip area
		for (int imgH = 1; flag; GameWorld.waitFrame()) {
			g = GameWorld.beginFrame();
			g.fillScreen(0);
			g.drawImageAnchored(pageImage, imgCenterX, imgY, Graphics.HCENTER | Graphics.TOP);
			// Ends once the bottom of the last line (21 px per line) is above textTop. Example: 5
			// lines in a 200 px area need (200 + 105) / 2, about 153 frames at 2 px per frame.
			if (yOffset + lines.length * 21 < textTop) {
				flag = false;
			}

			int[] clip = g.pushClip(10, textTop, textAreaW, textAreaH);

			for (int i = 0; i < lines.length; ++i) {
				g.drawStringWithColor(lines[i], 10, yOffset + i * 21, Graphics.TOP | Graphics.LEFT, 16777215);
			}

			g.popClip(clip);
			g.drawImageAnchored(pageImage, imgCenterX, imgY, Graphics.HCENTER | Graphics.TOP);
			// imgH works as a flag: the fade-in is stepped each frame until animateFrames returns
			// true, then never called again.
			if (imgH != 0 && g.animateFrames(false, 0)) {
				imgH = 0;
			}

			yOffset -= 2;
		}

		flag = true;

		// After scrolling, only the image and the label stay on screen until the menu key is read.
		while (flag) {
			g = GameWorld.beginFrame();
			g.fillScreen(0);
			g.drawImageAnchored(pageImage, imgCenterX, imgY, Graphics.HCENTER | Graphics.TOP);
			g.setColorReturnPrevious(16777215);
			g.drawCenteredLabels(null, "返回");
			if (GameScreen.isMenuKey()) {
				flag = false;
			}

			GameWorld.waitFrame();
		}

		// For page 1 only, fades to color 0xFFFFFF and then back into the live scene, so the story
		// page returns to play smoothly.
		for (boolean fadingOut = true; fadingOut && pageIndex == 1; GameWorld.waitFrame()) {
			g = GameWorld.beginFrame();
			g.fillScreen(0);
			g.drawImageAnchored(pageImage, imgCenterX, imgY, Graphics.HCENTER | Graphics.TOP);
			if (g.animateFrames(true, 16777215)) {
				fadingOut = false;
			}
		}

		for (boolean fadingIn = true; fadingIn && pageIndex == 1; GameWorld.waitFrame()) {
			g = GameWorld.beginFrame();
			GameWorld.getScene().drawScene(g, false);
			if (g.animateFrames(false, 16777215)) {
				fadingIn = false;
			}
		}

	}

	/**
	 * Plays the glow animation once at a world position over the live scene, blocking until it
	 * ends; the actor is created once and reused.
	 */
	private void playGlowEffect(int x, int y) {
		if (this.glowEffect == null) {
			this.glowEffect = new Actor("/k_shanguang", (byte) 0);
		}

		this.glowEffect.setPosition(x, y);
		this.glowEffect.setAction(0, true);

		while (!this.glowEffect.animEnded) {
			TranslatedGraphics g = GameWorld.beginFrame();
			this.updateCamera(false);
			this.drawScene(g, true);
			this.glowEffect.draw(g, super.cameraX, super.cameraY);
			this.glowEffect.advanceFrame();

			GameWorld.waitFrame();
		}

	}

	/**
	 * Scrolls wrapped text from below the screen bottom upward at 3 px per frame with 22 px lines,
	 * blocking until it has all left the top.
	 */
	private static void showCredits(String text) {
		String[] lines = SoundTools.wrapText(text, GameScreen.getScreenWidth() - 30);
		int y = GameScreen.getScreenHeight() + 5;
		boolean flag = true;

		int i;
		while (flag) {
			TranslatedGraphics g = GameWorld.beginFrame();
			g.fillScreen(0);
			g.setColorReturnPrevious(16777215);
			for (i = 0; i < lines.length; ++i) {
				// A line is drawn only if it lies between 44 px above the top and the screen
				// bottom, so off-screen lines are skipped.
				if (i * 22 + y + 22 + 22 >= 0 && i * 22 + y <= GameScreen.getScreenHeight()) {
					g.drawStringAt(lines[i], 15, y + i * 22, Graphics.TOP | Graphics.LEFT);
				}
			}

			// The inner loop leaves i equal to lines.length, so this checks the bottom of the
			// whole block. Example: 10 lines on a 320 px screen start with the bottom at 545 and
			// need about 182 frames.
			if (i * 22 + y <= 0) {
				flag = false;
			}

			y -= 3;

			GameWorld.waitFrame();
		}

	}

	/**
	 * Redraws the scene each frame while animateFrames steps a fade out (true) or in (false),
	 * returning when the fade reports done.
	 */
	private void fade(boolean fadeOut) {
		boolean fading = true;

		while (fading) {
			TranslatedGraphics g = GameWorld.beginFrame();
			this.drawScene(g, false);
			if (g.animateFrames(fadeOut, 0)) {
				fading = false;
			}

			GameWorld.waitFrame();
		}

	}

	private void toggleSwallow() {
		// The record store flag is toggled first, whatever the purchase state; the animation below
		// only plays when purchase 2 is owned.
		GameWorld.getRecordStore().toggleSwallow();
		SmsStore store = GameWorld.getRecordStore();
		GameWorld.getRecordStore();
		if (store.isPurchased(2)) {
			// Action 0 plays when swallowing has just been switched on, action 1 when switched
			// off.
			int animIdx = GameWorld.getRecordStore().isSwallowing() ? 0 : 1;
			// juqiEffect is dropped by clearTempBuffer, so it is rebuilt lazily here after a
			// buffer clear.
			if (this.juqiEffect == null) {
				this.juqiEffect = new Actor("/k_juqi", (byte) 0);
			}

			this.juqiEffect.setPosition(super.player.posX, super.player.posY);
			this.juqiEffect.playAction(animIdx);

			boolean flag = true;

			while (flag) {
				TranslatedGraphics g = GameWorld.beginFrame();
				this.drawScene(g, false);
				this.juqiEffect.draw(g, super.cameraX, super.cameraY);
				this.juqiEffect.advanceFrame();
				if (this.juqiEffect.animEnded) {
					flag = false;
				}

				GameWorld.waitFrame();
			}

		}
	}

	@Override
	public final Object loadResource(String key) {
		Object result = null;
		if (SoundTools.isNotBlank(key)) {
			// Screens 176 px wide or narrower get still images only; wider screens get animated
			// actors, or the banner images when Battle has a banner set.
			if (GameScreen.getScreenWidth() <= 176) {
				if (!"\u53f6\u95ee\u5929".equals(key) && !"\u9752\u5e74".equals(key)) {
					if ("\u5c0f\u552f".equals(key)) {
						if (super.tempBuffer[1] == null) {
							super.tempBuffer[1] = GameImage.load("/i_44.png");
						}

						result = super.tempBuffer[1];
					} else if ("\u9f99\u5973".equals(key) || "\u5c11\u5973".equals(key)) {
						if (super.tempBuffer[2] == null) {
							super.tempBuffer[2] = GameImage.load("/i_43.png");
						}

						result = super.tempBuffer[2];
					}
				} else {
					if (super.tempBuffer[0] == null) {
						super.tempBuffer[0] = GameImage.load("/i_45.png");
					}

					result = super.tempBuffer[0];
				}
			} else if (!"\u53f6\u95ee\u5929".equals(key) && !"\u9752\u5e74".equals(key)) {
				if ("\u5c0f\u552f".equals(key)) {
					// With a right banner the image goes into Battle.vsBannerBar, which this key
					// and the next key group share; once set it is returned as is.
					if (Battle.rightBanner != null) {
						if (Battle.vsBannerBar == null) {
							Battle.vsBannerBar = GameImage.load("/i_rolehead02.png");
						}

						result = Battle.vsBannerBar;
					} else {
						if (super.tempBuffer[1] == null) {
							super.tempBuffer[1] = new Actor(new Animation("/a_rolehead02", 0, true));
						}

						result = super.tempBuffer[1];
					}
				} else if ("\u9f99\u5973".equals(key) || "\u5c11\u5973".equals(key)) {
					if (Battle.rightBanner != null) {
						if (Battle.vsBannerBar == null) {
							Battle.vsBannerBar = GameImage.load("/i_rolehead03.png");
						}

						result = Battle.vsBannerBar;
					} else {
						if (super.tempBuffer[2] == null) {
							super.tempBuffer[2] = new Actor(new Animation("/a_rolehead03", 0, true));
						}

						result = super.tempBuffer[2];
					}
				}
			} else if (Battle.leftBanner != null) {
				if (Battle.vsBanner == null) {
					Battle.vsBanner = GameImage.load("/i_rolehead01.png");
				}

				result = Battle.vsBanner;
			} else {
				if (super.tempBuffer[0] == null) {
					super.tempBuffer[0] = new Actor(new Animation("/a_rolehead01", 0, true));
				}

				result = super.tempBuffer[0];
			}
		}

		return result;
	}

	@Override
	public final void onEvent(int opCode, short[] operands) {
		switch (opCode) {
		case 1: {
			// Runs frames + 1 frames before stopping: with operands[0] = 2 the counter goes 1, 0,
			// -1 and three frames are drawn.
			short frames = operands[0];

			for (boolean running = true; running; GameWorld.waitFrame()) {
				TranslatedGraphics g = GameWorld.beginFrame();
				this.updateCamera(true);
				this.drawScene(g, true);
				--frames;
				if (frames < 0) {
					running = false;
				}
			}

			return;
		}
		case 2: {
			short titleIndex = operands[0];
			short contentIndex = operands[1];
			short style = operands[2];
			String content = ScriptEngine.getString(contentIndex);
			String title = ScriptEngine.getString(titleIndex);
			GameMenu.showScrollList(title, content, this, style);
			GameScreen.clearInput();
			return;
		}
		case 3: {
			// Shows each wrapped line centered over the scene for up to 15 frames, skipping ahead
			// on confirm; the frame that ends a line draws only the scene.
			int textIndex = operands[0];
			String text = ScriptEngine.getString(textIndex);
			String[] lines = TextDataReader.wrapColoredText(text, GameScreen.getScreenWidth() - 50);
			int plen = SelectPanel.textColors[0];
			int len = 15;
			boolean flag = true;

			// show each line for a few frames or until a key is pressed
			for (int i = 0; i < lines.length; ++i) {
				String s = lines[i];
				int width = TextDataReader.measureText(s);

				while (flag) {
					TranslatedGraphics g = GameWorld.beginFrame();
					this.updateCamera(true);
					this.drawScene(g, true);
					if (len <= 0 || GameScreen.isConfirmPressed()) {
						flag = false;
					} else {
						SelectPanel.drawCenteredMessage(g, s, plen, width);
						--len;
					}

					GameWorld.waitFrame();
				}

				// The next line starts in the color TextDataReader holds after the current line,
				// so a color set in one line carries over to the next.
				plen = TextDataReader.currentColor;
				len = 15;
				flag = true;
			}

			return;
		}
		case 4: {
			int varIndex = operands[0];
			// Stores a random value from randomInRange(0, 99) in the script variable; that range
			// fits in a byte.
			ScriptEngine.variables[varIndex] = (byte) SoundTools.randomInRange(0, 99);
			return;
		}
		case 5: {
			super.state = operands[0];
			return;
		}
		case 6: {
			short duration = operands[0];
			short colorIndex = operands[1];
			int color = GameData.colors[colorIndex];
			// Doubling the duration gives color and scene frames in turn. Example: duration 3
			// gives 6 frames, color first on even counts, scene on odd, then the loop ends at 0.
			int flashFrames = duration << 1;

			// alternate between a solid color and the scene
			for (boolean flag2 = true; flag2; GameWorld.waitFrame()) {
				TranslatedGraphics g = GameWorld.beginFrame();
				this.updateCamera(false);
				if (flashFrames > 0) {
					if (flashFrames % 2 == 0) {
						g.fillScreen(color);
					} else {
						this.drawScene(g, false);
					}
				} else {
					flag2 = false;
				}

				--flashFrames;
			}

			return;
		}
		case 7: {
			short actorIndex = operands[0];
			super.cameraFocus = this.getActor(actorIndex);
			return;
		}
		case 8: {
			short faceAction = operands[0];
			if (this.faceEffect == null) {
				this.faceEffect = new Actor(new Animation("/k_face", 0, true));
			}

			this.faceEffect.setAction(faceAction, true);

			boolean flag = true;

			while (flag) {
				TranslatedGraphics g = GameWorld.beginFrame();
				this.updateCamera(true);
				this.drawScene(g, true);

				// One shared face actor is moved above each listed actor's head (posY minus its
				// current height) and drawn there, so every target shows the same frame.
				for (int i = 1; i < operands.length; ++i) {
					int actorIndex = operands[i];
					Actor target = this.getActor(actorIndex);
					this.faceEffect.posX = target.posX;
					this.faceEffect.posY = target.posY - target.getCurrentHeight();
					this.faceEffect.draw(g, super.cameraX, super.cameraY);
				}

				this.faceEffect.advanceFrame();
				if (this.faceEffect.animEnded) {
					flag = false;
				}

				GameWorld.waitFrame();
			}

			return;
		}
		case 9: {
			int actorIndex = operands[0];
			int actionType = operands[1];
			Actor actor = this.getActor(actorIndex);
			actor.setAction(actionType, false);
			return;
		}
		case 10: {
			// updateCamera moves the camera toward the target; this loop waits until it clears
			// cameraMoving, then restores speed 8.
			super.cameraMoving = true;
			super.targetX = operands[0];
			super.targetY = operands[1];
			super.cameraSpeed = operands[2];
			super.needsCameraSnap = false;

			boolean flag = true;

			while (flag) {
				TranslatedGraphics g = GameWorld.beginFrame();
				this.updateCamera(false);
				this.drawScene(g, true);
				if (!super.cameraMoving) {
					flag = false;
				}

				GameWorld.waitFrame();
			}

			super.cameraSpeed = 8;
			return;
		}
		case 11: {
			int actorIndex = operands[0];
			short distance = operands[1];
			short speed = operands[2];
			short direction = operands[3];
			Actor actor = this.getActor(actorIndex);
			actor.active = true;
			// paused marks the actor as still walking; opcode 12 moves paused actors and clears
			// the flag on arrival.
			actor.paused = true;
			actor.loop = true;
			actor.speed = speed;
			// Direction 0 moves up, 1 down, 2 left and 3 right by distance pixels; any other value
			// keeps the old targets and velocities.
			switch (direction) {
			case 0:
				actor.moveTargetY = actor.posY - distance;
				actor.moveTargetX = actor.posX;
				actor.velocityY = -speed;
				actor.velocityX = 0;
				break;
			case 1:
				actor.moveTargetY = actor.posY + distance;
				actor.moveTargetX = actor.posX;
				actor.velocityY = speed;
				actor.velocityX = 0;
				break;
			case 2:
				actor.moveTargetX = actor.posX - distance;
				actor.moveTargetY = actor.posY;
				actor.velocityX = -speed;
				actor.velocityY = 0;
				break;
			case 3:
				actor.moveTargetX = actor.posX + distance;
				actor.moveTargetY = actor.posY;
				actor.velocityX = speed;
				actor.velocityY = 0;
			}

			// The walk animation for each direction is action direction + 4.
			actor.setAction(direction + 4, false);
			return;
		}
		case 12: {
			boolean flag = true;

			// move the actors until none of them is still walking
			while (flag) {
				TranslatedGraphics g = GameWorld.beginFrame();
				this.updateCamera(false);

				// An actor arrives once it is within speed pixels of its target on its moving
				// axis; it then stops and cycles its action.
				for (int i = this.actorCount - 1; i >= 0; --i) {
					Actor actor = this.getActor(i);
					if (actor.paused) {
						actor.update();
					}

					actor.prevX = actor.posX;
					actor.prevY = actor.posY;
					if (actor.velocityX != 0 && Math.abs(actor.posX - actor.moveTargetX) <= actor.speed
							|| actor.velocityY != 0 && Math.abs(actor.posY - actor.moveTargetY) <= actor.speed) {
						actor.paused = false;
						actor.velocityX = 0;
						actor.velocityY = 0;
						actor.moveTargetX = -1;
						actor.moveTargetY = -1;
						actor.cycleAction();
					}

					actor.advanceFrame();
					boolean stopped = true;

					// After each actor, every actor is checked; once none is still paused, the
					// loop ends at once, even mid-pass.
					for (int j = 0; j < this.actorCount; ++j) {
						Actor other = this.actors[j];
						if (other.paused) {
							stopped = false;
							break;
						}
					}

					if (stopped) {
						flag = false;
						break;
					}
				}

				this.drawScene(g, true);
				GameWorld.waitFrame();
			}

			// The player's speed goes back to 8 after any scripted walk.
			super.player.speed = 8;
			return;
		}
		case 13: {
			int actorIndex = operands[0];
			int scrollSpeed = operands[1];
			int zoomSpeed = operands[2];
			int targetZoom = operands[3];
			Actor actor = this.getActor(actorIndex);
			actor.active = true;
			// operands[1] becomes the action and operands[2] and operands[3] become the x and y
			// position.
			actor.setAction(scrollSpeed, false);
			actor.posX = zoomSpeed;
			actor.posY = targetZoom;
			return;
		}
		case 14: {
			int actorIndex = operands[0];
			Actor actor = this.getActor(actorIndex);
			actor.active = false;
			return;
		}
		case 15:
			this.fade(true);
			return;
		case 16:
			this.fade(false);
			return;

		case 17:
			// The letterbox grows 2 px per frame up to a sixth of the screen width, clamped at the
			// end; a 240 px screen gives 40 px in 20 frames.
			for (super.letterbox = 0; super.letterbox < GameScreen.getScreenWidth() / 6; GameWorld.waitFrame()) {
				super.letterbox += 2;
				TranslatedGraphics g = GameWorld.beginFrame();
				if (super.letterbox > GameScreen.getScreenWidth() / 6) {
					super.letterbox = GameScreen.getScreenWidth() / 6;
				}

				this.drawScene(g, false);
			}

			return;
		case 18:
			// Shrinks the letterbox 2 px per frame, clamped at 0.
			for (; super.letterbox > 0; GameWorld.waitFrame()) {
				super.letterbox -= 2;
				TranslatedGraphics g = GameWorld.beginFrame();
				if (super.letterbox < 0) {
					super.letterbox = 0;
				}

				this.drawScene(g, false);
			}

			return;
		case 19:
			int sceneId = operands[0];
			int spawnIndex = operands[1];
			int fadeType = operands[2];
			GameWorld.requestScene(sceneId, spawnIndex, fadeType);
			return;
		case 20: {
			int idx = operands[0];
			String credits = ScriptEngine.getString(idx);
			showCredits(credits);
			GameWorld.reset();
			return;
		}
		case 21: {
			int idx = operands[0];
			String credits = ScriptEngine.getString(idx);
			// Same as opcode 20: credits roll, then the world is reset.
			showCredits(credits);
			GameWorld.reset();
			return;
		}
		case 22: {
			short resultVar = operands[0];
			String prompt = ScriptEngine.getString(operands[1]);
			if (GameMenu.confirm(prompt)) {
				ScriptEngine.variables[resultVar] = 1;
			} else {
				ScriptEngine.variables[resultVar] = 0;
			}

			return;
		}
		case 23:
			short id = operands[0];
			GameWorld.addId(id);
			return;
		case 24:
			short idx = operands[0];
			GameWorld.removeId(idx);
			return;
		case 25:
			short itemIdx = operands[0];
			short amount = operands[1];
			GameWorld.getWorldState().addItemId(itemIdx, amount);
			return;
		case 26: {
			// The exp amount is the second operand; addExp writes its messages into sb for the
			// dialog.
			short expAmount = operands[1];
			StringBuffer sb = new StringBuffer();
			GameWorld.getWorldState().addExp(expAmount, sb);
			GameMenu.showDialog(null, null, sb.toString());
			return;
		}

		case 27:
			short weaponId = operands[1];
			GameWorld.getWorldState().addEquipment(weaponId);
			return;
		case 28:
			GameWorld.getWorldState().restoreVitals();
			return;
		case 29: {
			short varIdx = operands[0];
			int useFlag = operands[1];
			short goldCost = operands[2];
			// useFlag 1 makes the change negative: cost 50 becomes tryChangeGold(-50); any other
			// flag passes the amount as given.
			if (useFlag == 1) {
				goldCost = (short) (-goldCost);
			}

			// When tryChangeGold fails, the result variable is 0, a notice is shown, and purchase 0
			// is offered.
			if (!GameWorld.getWorldState().tryChangeGold(goldCost)) {
				ScriptEngine.variables[varIdx] = 0;
				GameMenu.showNotice("金钱不足");
				GameWorld.getRecordStore();
				SmsStore store = GameWorld.getRecordStore();
				GameWorld.getRecordStore();
				store.buy(0);
			} else {
				ScriptEngine.variables[varIdx] = 1;
			}

			return;
		}
		case 30:
			int actorIndex = operands[0];
			int action = operands[1];
			short newX = operands[2];
			short newY = operands[3];
			Actor actor = this.getActor(actorIndex);
			actor.active = false;
			// The actor is hidden while the glow plays at its old spot and then at the new one,
			// and reappears only after it has moved.
			this.playGlowEffect(actor.posX, actor.posY);
			this.playGlowEffect(newX, newY);
			actor.setAction(action, false);
			actor.posX = newX;
			actor.posY = newY;
			actor.active = true;
			return;
		case 31:
			int companion = operands[0];
			// The script operand counts companions from 1; setCompanion takes a 0-based index.
			GameWorld.getWorldState().setCompanion(companion - 1, false);
			return;
		case 32:
			int resultVar = operands[0];
			int stage = operands[1];
			boolean boss = operands[2] == 1;
			// The stage's first GameData.stages entry is passed as runBattle's second argument;
			// the variable gets 1 if runBattle returns true.
			if (Battle.runBattle(stage, GameData.stages[stage][0], boss)) {
				ScriptEngine.variables[resultVar] = 1;
			} else {
				ScriptEngine.variables[resultVar] = 0;
			}

			return;
		case 33:
			short shopIndex = operands[0];
			GameMenu.runShopMenu(shopIndex);
			return;
		case 34:
			short itemId = operands[0];
			short count = operands[1];
			GameWorld.getWorldState().removeItemId(itemId, count);
			return;
		case 35: {
			// Script variable 20 selects the item; its rate is added as exp and its maxCount as
			// gold, and their messages are joined with the name by '|' for the dialog.
			ItemData item = new ItemData(ScriptEngine.variables[20]);
			StringBuffer sb = new StringBuffer();
			sb.append(item.name);
			sb.append("|");
			GameWorld.getWorldState().addExp(item.rate, sb);
			sb.append("|");
			GameWorld.getWorldState().addGold(item.maxCount, sb);
			GameMenu.showDialog(GameImage.load("/i_55.png"), null, sb.toString());
			return;
		}
		case 36:
			int imgIdx = operands[0];
			int textIdx = operands[1];
			showStoryPage(imgIdx, ScriptEngine.getString(textIdx));
			return;
		case 37:
			super.minimapVisible = operands[0] == 1;
			return;
		case 38: {
			int varIdx = operands[0];
			GameWorld.getRecordStore();
			SmsStore store = GameWorld.getRecordStore();
			GameWorld.getRecordStore();
			// An owned purchase 8 sets the result to 1 at once; otherwise the result follows the
			// buy attempt.
			if (!store.isPurchased(8)) {
				SmsStore buyStore = GameWorld.getRecordStore();
				GameWorld.getRecordStore();
				boolean success = buyStore.buy(8);
				if (success) {
					ScriptEngine.variables[varIdx] = 1;
				} else {
					ScriptEngine.variables[varIdx] = 0;
				}
			} else {
				ScriptEngine.variables[varIdx] = 1;
			}

			return;
		}
		}

		// Reached only by opcodes without a case above.
		SoundTools.showError("no implements command_" + opCode, new IllegalStateException());
	}

	@Override
	public final void onEventData(int[] data) {
		switch (data[0]) {
		case 0:
			GameMenu.showSystemMenu();
			return;
		case 1:
			GameMenu.runGameLoop();
			return;
		case 2:
			int npcId = data[1];
			short difficulty = GameData.sceneLevels[GameWorld.getScene().sceneId];
			// Encounter level is random within the scene level plus or minus 2, never below 1:
			// scene level 2 gives 1 to 4.
			int level = SoundTools.randomInRange(Math.max(1, difficulty - 2), difficulty + 2);
			if (Battle.runBattle(-1, level, false)) {
				Actor npc = this.getActor(npcId);
				// Winning hides the NPC and zeroes its elapsed counter; losing resets the whole
				// world.
				npc.elapsed = 0;
				npc.visible = false;
			} else {
				GameWorld.reset();
			}

			return;
		case 3:
			ScriptEngine.runScript(data[1]);
			return;
		case 4:
			// A pool of 10 actors shares one animation; starting with animEnded true marks each
			// one free.
			if (this.addEffects == null) {
				this.addEffects = new Actor[10];
				Animation anim = new Animation("/k_add1", 0, true);

				int i;
				for (i = 0; i < this.addEffects.length; ++i) {
					this.addEffects[i] = new Actor();
					this.addEffects[i].setAnimation(anim);
					this.addEffects[i].animEnded = true;
				}
			}

			// reuse the first effect that has finished playing
			for (int i = 0; i < this.addEffects.length; ++i) {
				if (this.addEffects[i].animEnded) {
					this.addEffects[i].setAction(0, true);
					this.addEffects[i].posX = super.player.posX;
					this.addEffects[i].posY = super.player.posY - 10;
					return;
				}
			}

			return;
		default:
			return;
		}
	}

	@Override
	public final void drawOverlay(TranslatedGraphics g, boolean showControls) {
		Heroine heroine;
		// All six images load together, so one null check on frameImage covers them.
		if (this.frameImage == null) {
			this.frameImage = GameImage.load("/k_03.png");
			this.hpBarImage = GameImage.load("/k_11.png");
			this.portraitFrameImage = GameImage.load("/k_12.png");
			this.goldIconImage = GameImage.load("/k_92.png");
			this.cashIconImage = GameImage.load("/k_18.png");
			this.arrowImage = GameImage.load("/i_94.png");
		}

		final int x = 5;
		final int y = 5;
		heroine = GameWorld.getWorldState();
		g.tileImageInRect(SelectPanel.letterboxFill, 9, 7, 3, 34);
		if (heroine.exp > 0) {
			if (this.lastExp != heroine.exp) {
				this.lastExp = heroine.exp;
				// Exp fills up to 34 px, growing up from y 41. Example: exp 17 of 68 gives 17 * 34
				// / 68 = 8 px; values over the need are capped at 34.
				this.expBarHeight = this.lastExp * 34 / heroine.expNeeded;
				this.expBarHeight = Math.min(this.expBarHeight, 34);
			}

			for (int i = 0; i < expBarColors.length; ++i) {
				g.fillRectWithColor(9 + i, 41 - this.expBarHeight, 1, this.expBarHeight, expBarColors[i]);
			}
		}

		final int barX = 41;
		final int barY = 31;
		final int h = 7;
		g.tileImageInRect(SelectPanel.letterboxFill, barX, barY, 54, h);
		if (heroine.hp > 0) {
			// This uses lastHp as its change check but never writes it. lastHp is written further
			// down, so in the first frame after an hp change the width is still recomputed.
			// Example: hp 27 of maxHp 54 gives 27 * 54 / 54 = 27 px. The width is capped at 54,
			// the width of the tiled track.
			if (this.lastHp != heroine.hp) {
				this.hpBarWidth = heroine.hp * 54 / heroine.maxHp;
				this.hpBarWidth = Math.min(this.hpBarWidth, 54);
			}

			g.fillRectWithColor(barX, barY, this.hpBarWidth, 1, hpBarColors[0]);
			g.fillRectWithColor(barX, barY + 1, this.hpBarWidth, 3, hpBarColors[1]);
			g.fillRectWithColor(barX, barY + 4, this.hpBarWidth, 3, hpBarColors[2]);
		}

		g.drawImageAnchored(this.frameImage, x + 0, y + 0, Graphics.TOP | Graphics.LEFT);
		// Level digits are converted to image indices only when the level changes.
		if (this.lastLevel != heroine.level) {
			this.lastLevel = heroine.level;
			this.levelImage = SoundTools.toNoteIndices(Integer.toString(this.lastLevel));
		}

		g.drawImageStrip(this.hpBarImage, this.levelImage, digitSpacing, 48 + x + 3, y + 2, Graphics.TOP | Graphics.RIGHT);
		g.drawImageAnchored(this.portraitFrameImage, 48 + x + 3, y + 0, Graphics.TOP | Graphics.LEFT);
		// rebuild the "current/max" digits only when the values change
		if (this.lastHp != heroine.hp || this.lastMaxHp != heroine.maxHp) {
			this.lastHp = heroine.hp;
			this.lastMaxHp = heroine.maxHp;
			this.textBuilder.delete(0, this.textBuilder.length());
			this.textBuilder.append(heroine.hp);
			// hpTextSplit is the index of the last HP digit: hp 120 with maxHp 200 builds
			// "120/200" and splits at 2.
			this.hpTextSplit = this.textBuilder.length() - 1;
			this.textBuilder.append("/");
			this.textBuilder.append(heroine.maxHp);
			this.statValueImage = SoundTools.toNoteIndices(this.textBuilder.toString());
		}

		g.drawImageStripAligned(SelectPanel.numFont, this.statValueImage, SelectPanel.fontSpacing, 68, 34, 3,
				this.hpTextSplit);

		// The gold icon is anchored 22 px from the right and 3 px from the bottom; the gold digits
		// sit 23 px left of it and 5 px higher.
		int x3 = GameScreen.getScreenWidth() - 22;
		int y3 = GameScreen.getScreenHeight() - 3;
		int x2 = x3 - 23;
		int y2 = y3 - 5;

		g.drawImageAnchored(this.goldIconImage, x3, y3, Graphics.BOTTOM | Graphics.RIGHT);
		if (this.lastGold != heroine.gold) {
			this.lastGold = heroine.gold;
			this.cashImage = SoundTools.toNoteIndices(Integer.toString(heroine.gold));
		}

		g.drawImageStrip(this.cashIconImage, this.cashImage, textOffsets, x2, y2, 3);
		if (showControls) {
			g.drawImageCell(this.arrowImage, 2, 1, 3, GameScreen.getScreenHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImageCell(this.arrowImage, 2, 0, GameScreen.getScreenWidth() - 3, GameScreen.getScreenHeight() - 3,
					Graphics.BOTTOM | Graphics.RIGHT);

			GameWorld.getRecordStore();
			int x4 = (GameScreen.getScreenWidth() >> 1) - 9;
			int y4 = GameScreen.getScreenHeight() - 23;
			Actor tunshi;
			// Swallowing animates the icon; owned but off shows a still frame of the same actor;
			// not owned shows a separate actor built without the byte argument.
			if (GameWorld.getRecordStore().isSwallowing()) {
				if (this.swallowEffect == null) {
					this.swallowEffect = new Actor("/k_tunshi", (byte) 0);
					this.swallowEffect.playAction(0);
				}

				tunshi = this.swallowEffect;
				tunshi.drawAt(g, x4, y4);
				this.swallowEffect.advanceFrame();
			} else {
				SmsStore store = GameWorld.getRecordStore();
				GameWorld.getRecordStore();
				if (store.isPurchased(2)) {
					if (this.swallowEffect == null) {
						this.swallowEffect = new Actor("/k_tunshi", (byte) 0);
						this.swallowEffect.playAction(0);
					}

					tunshi = this.swallowEffect;
					tunshi.setFrame();
					tunshi.drawAt(g, x4, y4);
				} else {
					if (this.lockedSwallowEffect == null) {
						this.lockedSwallowEffect = new Actor("/k_tunshi");
						this.lockedSwallowEffect.playAction(0);
					}

					tunshi = this.lockedSwallowEffect;
					tunshi.setFrame();
					tunshi.drawAt(g, x4, y4);
				}
			}
		}

		// Draws and advances only the pickup effects still playing, started in onEventData.
		if (this.addEffects != null) {
			for (int i = 0; i < this.addEffects.length; ++i) {
				if (!this.addEffects[i].animEnded) {
					this.addEffects[i].draw(g, super.cameraX, super.cameraY);
					this.addEffects[i].advanceFrame();
				}
			}
		}

	}

	@Override
	public final void clearTempBuffer() {
		super.clearTempBuffer();
		this.juqiEffect = null;
	}

	@Override
	protected final void onUpdate() {
		// Mask 1024 toggles the minimap first; mask 128 blocks the swallow toggle and value pushes
		// that frame.
		if (GameScreen.isMaskSet(1024)) {
			this.toggleMinimap();
		} else if (!GameScreen.isMaskSet(128)) {
			if (GameScreen.isMaskSet(64)) {
				GameWorld.getRecordStore();
				GameWorld.getRecordStore();
				this.toggleSwallow();
			} else if (GameScreen.isMaskSet(4096)) {
				this.pushValue(0);
			} else if (GameScreen.isMaskSet(8192)) {
				this.pushValue(1);
			}
		}

		GameWorld.getRecordStore();
		// The swallow icon wins over the locked icon as hit target; both are null until
		// drawOverlay has drawn controls.
		Actor tunshi = this.swallowEffect != null ? this.swallowEffect : null;
		if (tunshi == null) {
			tunshi = this.lockedSwallowEffect;
		}

		// tapping the swallow button acts like the key
		if (tunshi != null) {
			int w = tunshi.getAnimation().getWidth();
			int h = tunshi.getAnimation().getHeight();
			// The hit box is where drawOverlay draws the icon, half the screen width minus 9 and
			// 23 px from the bottom, sized by the animation.
			if (GameScreen.isPointerIn((GameScreen.getScreenWidth() >> 1) - 9, GameScreen.getScreenHeight() - 23, w, h)) {
				GameWorld.getRecordStore();
				this.toggleSwallow();
			}
		}

	}
}
