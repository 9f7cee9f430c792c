/*
 * Sells in-game rewards that are paid for by sending text messages. describe builds an item's
 * price text, chooseItem or purchaseFromList lets the player confirm it, purchase sends the
 * messages one by one through sendOnce, sendToOperator and sendText, and applyReward grants the
 * effect. The instance state is shared by all items: the purchased flags, the paid credit left
 * over from partial payments, and levelIndex with levelLimit. writeState and readState persist
 * this state in one fixed field order, and showSending and hideSending bracket each send loop.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SmsStore {
	/**
	 * Indexed by item id 0 to 10, parallel to costs and unitFees, which also hold 11 entries;
	 * describe reads all three at the same index.
	 */
	static String[] messages = {
			"\u53e4\u5f80\u4eca\u6765\uff0c\u6709\u94b1\u5c31\u662f\u786c\u9053\u7406\uff01\u7acb\u523b\u83b7\u5f9710000\u91d1\u3002",
			"\u5bcc\u53ef\u654c\u56fd\uff0c\u8170\u7f20\u4e07\u8d2f\u8c01\u4e0e\u4e89\u950b\uff01\u7acb\u523b\u83b7\u5f9730000\u91d1\u3002",
			"\u83b7\u5f97\u541e\u98df\u5929\u5730\u6a21\u5f0f\uff0c\u53ef\u4ee5\u5c06\u5730\u56fe\u4e0a\u78b0\u5230\u7684\u654c\u4eba\u541e\u98df\uff0c\u5e76\u7acb\u523b\u8f6c\u5316\u4e3a\u91d1\u5e01\u3002",
			"\u5c11\u5973\u6740\u624b\uff0c\u5f53\u4e4b\u65e0\u6127\u3002\u4e0e\u7f8e\u7709\u5e76\u80a9\u4f5c\u6218\u65f6\uff0c\u53ef\u4ee5\u989d\u5916\u589e\u52a0\u5973\u5b69\u597d\u611f\u3002",
			"\u5251\u795e\u4e00\u7b11\uff0c\u5730\u52a8\u5c71\u6447\uff01\u6218\u6597\u4e2d\u6bcf\u56de\u5408\u771f\u6c14\u5b8c\u5168\u6062\u590d\uff0c\u795e\u6280\u8fde\u62db\u968f\u610f\u7ec4\u5408\u3002",
			"\u51b2\u7834\u7b49\u7ea7\u9650\u5236\uff0c\u8d85\u795e\u7b11\u50b2\u4e09\u56fd\uff01",
			"\u7acb\u5373\u590d\u6d3b\uff0c\u5e76\u83b7\u8d60\u836f\u54c1\u5927\u793c\u5305(\u519b\u7cae\u4e38x30\uff0c\u4e0d\u5c48\u610f\u5fd7x10)\u3002",
			"\u7acb\u5373\u590d\u6d3b\uff0c\u5e76\u65e0\u89c6\u89c4\u5219\u77ac\u95f4\u79d2\u6740\u5f3a\u654c\uff01",
			"\u89e3\u653e\u5185\u5fc3\u8e81\u52a8\uff0c\u51b2\u7834\u8ff7\u9999\u675f\u7f1a\uff01\u7ee7\u7eed\u6e38\u620f\u9700\u6b63\u7248\u9a8c\u8bc1\uff1a\u76f4\u63a5\u5f00\u901a\u6240\u6709\u5173\u5361\u5e76\u83b7\u8d605000\u91d1\uff01",
			"\u8fde\u5347\u4e09\u7ea7\uff0c\u5feb\u901f\u767b\u9876\uff0c\u6c14\u541e\u5c71\u6cb3\uff0c\u6240\u5411\u65e0\u654c\uff01",
			"\u65e0\u89c6\u89c4\u5219\u77ac\u79d2\u5f3a\u654c\uff01"
	};
	/**
	 * Total price per item; maxCount divides it by the matching unitFees entry, e.g. item 1 needs
	 * 4 / 2 = 2 messages and item 0 needs 1.
	 */
	final int[] costs = { 2, 4, 2, 2, 2, 2, 2, 2, 4, 2, 2 };
	final int[] unitFees = { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
	/**
	 * Holds 11 + 9 = 20 flags, but applyReward sets only ids 2, 3, 4 and 8; readState replaces the
	 * array with whatever length was saved.
	 */
	private int[] purchased = new int[costs.length + 9];
	/**
	 * Credit in the same units as costs, shared by every item; addPaid raises it after a short
	 * payment and spend lowers it.
	 */
	int paid = 0;
	/**
	 * levelLimit must be reassigned from this table whenever levelIndex changes, as applyReward
	 * case 5 and readState do.
	 */
	private int[] levelCaps = { 31, Integer.MAX_VALUE };
	private int levelIndex = 0;
	public int levelLimit = levelCaps[levelIndex];
	/**
	 * Only has an effect while item 2 is owned; isSwallowing returns false otherwise.
	 */
	private boolean swallowMode = false;

	/**
	 * Callers show entry 0 after a successful purchase, entry 1 after a failed one and entry 2 on
	 * cancel.
	 */
	private static String[] sendResults() {
		return new String[] {
				"\u53d1\u9001\u6210\u529f\uff0c\u8bf7\u53ca\u65f6\u5b58\u6863",
				"\u53d1\u9001\u5931\u8d25",
				"\u53d1\u9001\u53d6\u6d88" };
	}

	/**
	 * The two soft-key labels drawn by both scrolling viewers: true gives the confirm side, false
	 * the back side.
	 */
	private static String actionLabel(boolean play) {
		return play ? "\u70b9\u64ad" : "\u8fd4\u56de";
	}

	public static int[] menuIds() {
		return new int[] { 9, 3, 4, 5, 6, 7 };
	}

	/**
	 * Despite the name, shows splash images: each non-null path is loaded and drawn centred over
	 * colors[i] for 20 frames, so colors must be at least as long as paths.
	 */
	public static void sendMessages(String[] paths, int[] colors) {
		if (paths != null)
			for (int i = 0; i < paths.length; i++) {
				int remaining = 20;
				if (paths[i] != null) {
					GameImage img = GameImage.load(paths[i]);
					while (remaining-- > 0) {
						TranslatedGraphics g = GameWorld.beginFrame();
						g.fillScreen(colors[i]);
						g.drawImageCentered(img);
						GameWorld.waitFrame();
					}
				}
			}
	}

	/**
	 * Draws one black frame with white centred text when a screen image exists, otherwise sets and
	 * repaints a status message; hideSending undoes these steps in reverse order.
	 */
	public static void showSending() {
		if (GameScreen.hasScreenImage()) {
			TranslatedGraphics g = GameWorld.beginFrame();
			g.fillScreen(0);
			g.drawStringCenteredWithY("\u77ed\u4fe1\u53d1\u9001\u4e2d...", 0xffffff);
			GameWorld.waitFrame();
		} else {
			GameScreen.setMessage("\u77ed\u4fe1\u53d1\u9001\u4e2d..");
			GameScreen.updateAll();
		}
		if (UrlLauncher.isActive())
			GameScreen.startLoading(false);
	}

	// Sends the text as an SMS to the given number.
	private static boolean sendText(String text, String number) {
		String url = "sms://" + number;
		MessageConnection conn = null;
		LabeledAddress msg = null;
		try {
			conn = (MessageConnection) Connector.openConnection(url);
			msg = (LabeledAddress) conn.newMessage("text");
			msg.setAddressLabel(text);
			for (int i = 0; i <= 0; i++)
				conn.send(msg);
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		} finally {
			if (conn != null)
				try {
					conn.close();
				} catch (Exception exception) {
				}
		}
		return true;
	}

	public static void hideSending() {
		if (UrlLauncher.isActive())
			GameScreen.startLoading(true);
		if (!GameScreen.hasScreenImage()) {
			GameScreen.setMessage(null);
			GameScreen.updateAll();
		}
	}

	/**
	 * Scrollable confirmation viewer that loops one frame at a time until the confirm key (returns
	 * true) or the menu key (returns false) is pressed.
	 */
	public static boolean chooseItem(String title) {
		int scrollOffset = 5;
		// Holds the screen width, which is used as the clip width.
		int height = GameScreen.getScreenWidth();
		int areaHeight = GameScreen.getScreenHeight() - 5 - 30;
		String[] lines = SoundTools.wrapTextToWidth(title,
				GameScreen.getScreenWidth() - 15);
		int lineSpacing = BitmapFont.getInstance().getGlyphWidth() + 3;
		boolean loop = true;
		boolean shouldShowSkillPointsConfirm = false;
		while (loop) {
			TranslatedGraphics g = GameWorld.beginFrame();
			if (GameScreen.isKeyPressed(1)) {
				// Key 1 scrolls up by 10 but never past the top offset of 5.
				if (scrollOffset + 10 < 5) {
					scrollOffset += 10;
				} else {
					scrollOffset = 5;
				}
			} else if (GameScreen.isKeyPressed(2)) {
				if (lines.length > 5) {
					// Puts the last line at the bottom of a five-line window, e.g. spacing 15 and
					// 8 lines gives -120 + 5 + 75 = -40.
					int minScroll = -lineSpacing * lines.length + 5
							+ lineSpacing * 5;
					if (scrollOffset - 10 > minScroll) {
						scrollOffset -= 10;
					} else {
						scrollOffset = minScroll;
					}
				}
			} else if (GameScreen.isMenuKey()) {
				loop = false;
				shouldShowSkillPointsConfirm = false;
			} else if (GameScreen.isConfirmPressed()) {
				loop = false;
				shouldShowSkillPointsConfirm = true;
			}
			SelectPanel.drawBorderRect(g, 0, 0, GameScreen.getScreenWidth(),
					GameScreen.getScreenHeight());
			g.setColorReturnPrevious(SelectPanel.textColors[0]);
			// pushClip returns the previous clip, which popClip restores so the labels below are
			// drawn unclipped.
			int[] prev = g.pushClip(0, 5, height, areaHeight);
			for (int i = 0; i < lines.length; i++) {
				int y = i * lineSpacing + scrollOffset;
				// Skips lines lying more than one glyph width off screen.
				if (y > -g.getFont().getGlyphWidth()
						&& y < GameScreen.getScreenHeight()
								+ g.getFont().getGlyphWidth())
					g.drawStringAt(lines[i], 7, y, 20);
			}
			g.popClip(prev);
			g.setColorReturnPrevious(SelectPanel.textColors[0]);
			g.drawCenteredLabels(actionLabel(true),
					actionLabel(false));
			GameWorld.waitFrame();
		}
		return shouldShowSkillPointsConfirm;
	}

	/**
	 * Grants the effect for an item id; ids 2, 3, 4 and 8 only set ownership flags that other
	 * methods read later.
	 */
	private void applyReward(int selected) {
		String msg;
		switch (selected) {
		case 0:
			GameWorld.getWorldState().changeGold(10000);
			msg = "\u83b7\u5f97\u91d1\u94b110000";
			break;
		case 1:
			GameWorld.getWorldState().changeGold(30000);
			msg = "\u83b7\u5f97\u91d1\u94b130000";
			break;
		case 2:
			purchased[selected] = 1;
			msg = "\u83b7\u5f97\u541e\u98df\u5929\u5730\u6a21\u5f0f";
			break;
		case 3:
			purchased[selected] = 1;
			msg = "\u5c11\u5973\u6740\u624b\u5df2\u5f00\u542f";
			break;
		case 4:
			purchased[selected] = 1;
			msg = "\u5251\u795e\u4e00\u7b11\u6a21\u5f0f\u5df2\u5f00\u542f";
			break;
		case 5:
			// Read before the increment so the notice reports the old cap, e.g. 31 when levelLimit
			// moves from 31 to Integer.MAX_VALUE.
			int oldLimit = levelCaps[levelIndex];
			levelIndex++;
			levelLimit = levelCaps[levelIndex];
			msg = oldLimit + "\u7b49\u7ea7\u4e0a\u9650\u5df2\u5f00\u542f";
			break;
		case 6:
			GameWorld.getWorldState().addItemId((short) 36, (short) 30);
			GameWorld.getWorldState().addItemId((short) 49, (short) 10);
			GameWorld.getWorldState().restoreVitals();
			msg = "\u539f\u5730\u590d\u6d3b\u5e76\u83b7\u5f97\u5927\u793c\u5305";
			break;
		case 7:
			GameWorld.getWorldState().restoreVitals();
			msg = "\u539f\u5730\u590d\u6d3b\u5e76\u79d2\u6740\u654c\u4eba";
			break;
		case 8:
			purchased[selected] = 1;
			GameWorld.getWorldState().changeGold(5000);
			msg = "\u5267\u60c5\u5df2\u5f00\u542f";
			break;
		case 9:
			// Raises the level by three and lists each step separated by '|', with no separator
			// after the last, e.g. level 10 gives 11, 12, 13.
			Heroine h = GameWorld.getWorldState();
			int i = h.level;
            StringBuffer info = new StringBuffer();
            for (int step = 0; step < 3; step++)
            {
                i++;
                info.append("\u7b49\u7ea7\u63d0\u5347\u81f3");
                info.append(i);
                info.append("\u7ea7");
                if(step != 2)
                {
                    info.append("|");
                }
            }
            h.level = (short)i;
            // Stats are recalculated only after the new level is stored, then vitals are refilled.
            h.recalcStats();
            h.restoreVitals();
            GameMenu.showDialog(null, null, info.toString());
            msg = null;
            break;
		default:
			msg = null;
			break;
		}
		// only rewards with a short notice set msg
		if (msg != null)
			GameMenu.showNotice(msg);
		// Runs for every id, including unknown ones.
		GameWorld.saveRecord(4);
	}

	public static void dismiss() {
		GameMenu.askMusicOn();
	}

	public final boolean sendToOperator() {
		// getOperatorAddress returns the message body first and the destination number second.
		String[] arr = getOperatorAddress();
		return sendText(arr[0], arr[1]);
	}

	/**
	 * Builds the offer text: the item message, its total cost, the messages still needed from
	 * remainingCount and the per-message fee, plus a '|'-separated credit part when paid is above
	 * zero.
	 */
	public String describe(int index) {
		StringBuffer info = new StringBuffer();
		info.append(messages[index]);
		info.append("\u53ea\u9700\u4fe1\u606f\u8d39");
		info.append(costs[index]);
		info.append("\u5143\u3002");
		info.append("\u9700\u53d1\u9001\u77ed\u4fe1");
		info.append(remainingCount(index));
		info.append("\u6761\u3002");
		info.append(unitFees[index]);
		info.append("\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002");
		if (paid > 0) {
			info.append("|");
			info.append("\u60a8\u5df2\u652f\u4ed8");
			info.append(paid);
			info.append("\u5143\u3002");
		}
		return info.toString();
	}

	/**
	 * If item 2 is owned, flips the mode; otherwise runs the full buy flow, whose applyReward sets
	 * the flag, and switches the mode on only if that succeeds.
	 */
	public final void toggleSwallow() {
		if (isPurchased(2)) {
			swallowMode = !swallowMode;
		} else if (buy(2)) {
			swallowMode = true;
			GameMenu.showNotice("\u8fdb\u5165\u541e\u98df\u5929\u5730\u6a21\u5f0f");
		}
	}

	/**
	 * Must read fields in the exact order writeState writes them: the flag array, paid,
	 * levelIndex, one flag, then four reserved ints.
	 */
	public final void readState(DataInputStream in) throws IOException {
		purchased = SoundTools.readIntArray(in);
		paid = in.readInt();
		levelIndex = in.readInt();
		// Derived again from the restored index instead of being stored.
		levelLimit = levelCaps[levelIndex];
		int exit = in.readInt();
		// Any non-zero value counts as true.
		if (exit == 0) {
			SkillMenu.initialized = false;
		} else {
			SkillMenu.initialized = true;
		}
		// reserved slots
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
	}

	public final void writeState(DataOutputStream out) throws IOException {
		SoundTools.writeIntArray(out, purchased);
		out.writeInt(paid);
		out.writeInt(levelIndex);
		if (SkillMenu.initialized) {
			out.writeInt(1);
		} else {
			out.writeInt(0);
		}
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
	}

	/**
	 * options holds item ids, but the returned value is an index into options, or -1 on cancel or
	 * failed payment; it needs at least one option because allStrings[0] is read.
	 */
	public final int purchaseFromList(int[] options) {
		int result;
		String[] names = sendResults();
		String[] infos = new String[options.length];
		for (int i = 0; i < options.length; i++) {
			infos[i] = describe(options[i]);
		}
		result = 0;
		// Holds the screen width and is used as the clip width.
		int areaHeight = GameScreen.getScreenWidth();
		int clipHeight = GameScreen.getScreenHeight() - 26 - 30;
		String allStrings[][] = new String[infos.length][];
		for (int i = 0; i < allStrings.length; i++) {
			allStrings[i] = SoundTools.wrapText(infos[i],
					GameScreen.getScreenWidth() - 15);
		}
		int running = 1;
		// Line spacing: glyph width plus 3 pixels.
		int i = BitmapFont.getInstance().getGlyphWidth() + 3;
		// The animation's action number follows the selected option index.
		Actor actor = new Actor(new Animation("/k_cost", 0, true));
		actor.playAction(0);
		String firstLines[] = allStrings[0];
		// Text starts at 26, below the animation drawn near the top; key 1 clamps scrolling back
		// to this value.
		int scrollOffset = 26;
		String cur[] = firstLines;
		do {
			// After a confirm or menu key, the rest of that frame is still drawn, and the loop
			// exits at the top of the next pass.
			if (running == 0) {
				break;
			}
			TranslatedGraphics g = GameWorld.beginFrame();
			if (GameScreen.isKeyPressed(1)) {
				if (scrollOffset + 10 < 26) {
					scrollOffset += 10;
				} else {
					scrollOffset = 26;
				}
			} else if (GameScreen.isKeyPressed(2)) {
				if (cur.length > 5) {
					int minScroll = -i * cur.length + 26 + i
							* 5;
					if (scrollOffset - 10 > minScroll) {
						scrollOffset -= 10;
					} else {
						scrollOffset = minScroll;
					}
				}
			} else if (GameScreen.isMenuKey()) {
				running = 0;
				result = -1;
			} else if (GameScreen.isConfirmPressed()) {
				running = 0;
			} else if (GameScreen.isMaskSet(12)) {
				// When mask 12 is set, the index is passed through GameMenu.wrapIndex with the
				// option count, and its text, animation action and scroll position are reset.
				result = GameMenu.wrapIndex(result, infos.length);
				cur = allStrings[result];
				actor.playAction(result);
				scrollOffset = 26;
			}
			SelectPanel.drawBorderRect(g, 0, 0, GameScreen.getScreenWidth(),
					GameScreen.getScreenHeight());
			actor.drawAt(g, GameScreen.getScreenWidth() >> 1, 3 + 4);
			actor.advanceFrame();
			g.setColorReturnPrevious(SelectPanel.textColors[0]);
			int view[] = g.pushClip(0, 26, areaHeight,
					clipHeight);
			for (int p = 0; p < cur.length; p++) {
				int linePosY = p * i + scrollOffset;
				if (linePosY > -g.getFont().getGlyphWidth()
						&& linePosY < GameScreen.getScreenHeight()
								+ g.getFont().getGlyphWidth())
					g.drawStringAt(cur[p], 7, linePosY, 20);
			}
			g.popClip(view);
			g.setColorReturnPrevious(SelectPanel.textColors[0]);
			g.drawCenteredLabels(actionLabel(true),
					actionLabel(false));
			GameWorld.waitFrame();
		} while (true);
		if (result != -1) {
			// Converts the chosen index back to an item id for both payment and reward.
			boolean isPurchase = purchase(options[result]);
			if (isPurchase) {
				applyReward(options[result]);
				GameMenu.showNotice(names[0]);
			} else {
				GameMenu.showNotice(names[1]);
				result = -1;
			}
		} else {
			GameMenu.showNotice(names[2]);
			result = -1;
		}
		return result;
	}

	/**
	 * Sends up to remainingCount messages, stops at the first failure, and adds unitFees for each
	 * success. If old credit plus the new fees covers the cost, only the part paid from credit is
	 * spent; otherwise all new fees become credit. Example: cost 4, paid 0, one of two sends
	 * succeeds, so 2 < 4 and credit becomes 2; next time 1 message is needed, 2 + 2 >= 4, and
	 * spend(2) returns paid to 0.
	 */
	public boolean purchase(int selected) {
		int cnt = remainingCount(selected);
		if (UrlLauncher.isActive())
			GameScreen.startLoading(false);
		showSending();
		int feePaid = 0;
		for (int i = 0; i < cnt; i++) {
			if (!sendOnce(selected))
				break;
			feePaid += unitFees[selected];
		}
		hideSending();
		if (UrlLauncher.isActive())
			GameScreen.startLoading(true);
		if (paid + feePaid >= costs[selected]) {
			spend(costs[selected] - feePaid);
			return true;
		}
		addPaid(feePaid);
		return false;
	}

	public boolean canPurchase(int selected) {
		return false;
	}

	public boolean sendOnce(int selected) {
		// Ignores the item id, so every item sends the same message.
		return sendToOperator();
	}

	public void showLogo() {
		// Shows one logo image on white for 20 frames.
		sendMessages(new String[] { "/logo_yesky.png" },
				new int[] { 0xffffff });
	}

	public final boolean isSwallowing() {
		return isPurchased(2) ? swallowMode : false;
	}

	/**
	 * Saves the record after each change, as addPaid does.
	 */
	public final void spend(int amount) {
		paid -= amount;
		GameWorld.saveRecord(4);
	}

	public int[] allIds() {
		return new int[] { 0, 1, 2, 3, 4, 5 };
	}

	public String getTitle() {
		// The app's name from its properties, framed by fixed characters, with fixed text after
		// '|'.
		String name = UrlLauncher.getAppProperty("MIDlet-Name");
		return "\u300a" + name + "\u300b|" + "\u5f00\u53d1\u516c\u53f8\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4";
	}

	// SMS body and destination number
	public String[] getOperatorAddress() {
		// Body built from fixed tokens joined by single spaces.
		String content = "X13" + " " + "null" + " " + "03" + " " + "34";
		String dest = "10086";
		return new String[] { content, dest };
	}

	public final void addPaid(int amount) {
		paid += amount;
		GameWorld.saveRecord(4);
	}

	public final boolean isPurchased(int id) {
		return purchased[id] != 0;
	}

	public final int maxCount(int id) {
		// Integer division, so a cost that is not a multiple of the fee rounds down.
		return costs[id] / unitFees[id];
	}

	public final int remainingCount(int id) {
		// Without credit, the full count; with credit at or above the cost, 0; otherwise the
		// uncovered cost divided by the fee, e.g. cost 4 and paid 2 gives 1.
		return paid > 0 ? (paid >= costs[id] ? 0 : (costs[id] - paid)
				/ unitFees[id]) : maxCount(id);
	}

	/**
	 * Shows the offer, and on confirmation pays and grants the item, showing the matching result
	 * notice; input is cleared before returning on every path.
	 */
	public final boolean buy(int id) {
		String[] names = sendResults();
		boolean success;
		if (chooseItem(describe(id))) {
			if (purchase(id)) {
				applyReward(id);
				GameMenu.showNotice(names[0]);
				success = true;
			} else {
				GameMenu.showNotice(names[1]);
				success = false;
			}
		} else {
			GameMenu.showNotice(names[2]);
			success = false;
		}
		GameScreen.clearInput();
		return success;
	}
}
