/*
 * Runs the game's modal screens as blocking frame loops: each loop opens a frame with
 * GameWorld.beginFrame, draws through SelectPanel or the frame's graphics, polls GameScreen input
 * and closes with GameWorld.waitFrame, so a caller does not get control back until an exit key or
 * a choice ends the loop. runGameLoop dispatches the five character tabs through the static
 * menuIndex, which checkMenuSwitch rewrites before a tab returns true. The item and shop grids
 * share static state (items, pageItems, pageCount, cursor) that setItems and loadItemPage must
 * fill before getItemStats or drawing reads it. The skill and quest lists share a two-row window
 * that resetWindow must set up before scrollWindow and selectWindow use it. Battle command entry,
 * save slots, record-store purchase menus, scrolling text and yes/no prompts are driven from here
 * too.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public final class GameMenu {

    /**
     * Framed variant: rows wrap to the screen width minus 38, so a 240-wide screen gives 202-pixel
     * rows.
     */
    public static void showNotice(String text) {
        showText(text, true);
    }

    /**
     * Unframed variant: the 176 base is fixed, so rows always wrap at 138 pixels whatever the
     * screen size.
     */
    public static void showInfo(String text) {
        showText(text, false);
    }

    /**
     * Shows the text one wrapped row at a time, each in its own frame loop. A row stays up for at
     * most 20 frames, and mask 256 or a pointer skips to the next row. Nothing is returned, so the
     * caller simply waits until every row has been shown or skipped.
     */
    private static void showText(String text, boolean frame) {
        // Width trace: framed on a 240-wide screen, 240 - 10 - 28 = 202; unframed, 176 - 10 - 28 =
        // 138.
        int width = (frame ? GameScreen.getScreenWidth() : 176) - 10 - 28;
        String[] textRows = SoundTools.wrapText(text, width);
        for (int index = 0; index < textRows.length; index++) {
            // The timer restarts for each row, so a long message with no input takes 20 frames per
            // row.
            short timer = 20;
            for (boolean loop = true; loop; ) {
                TranslatedGraphics g = GameWorld.beginFrame();
                // The stop tests run before drawing, so the frame that ends a row draws nothing
                // but still waits for its frame slot.
                loop = timer > 0;
                loop = loop && !GameScreen.isMaskSet(256) && !GameScreen.hasPointer();
                if (loop) {
                    SelectPanel.drawInfoBox(g, textRows[index], SelectPanel.textColors[0], frame);
                    timer--;
                }
                GameWorld.waitFrame();
            }
        }
    }

    /**
     * Scene overload: cb is redrawn behind the list each frame, and actionID picks the action of
     * the animated icon if the title resolves to an Actor.
     */
    public static void showScrollList(String title, String text, GameScene callback, short actionID) {
        showScrollList(title, text, callback, null, false, actionID);
    }

    /**
     * Battle overload: the battle scene is drawn behind the list, and showHp adds the skill grid
     * from a copy of the battle's skill flags.
     */
    public static void showScrollList(String title, String text, Battle scene, boolean showHp) {
        showScrollList(title, text, null, scene, showHp, 0);
    }

    /**
     * Pages through wrapped text two lines at a time. Each line is revealed 15 pixels per frame,
     * first line then second. Input either completes the reveal or, once both lines are fully
     * shown, turns the page. The loop ends when a page turn runs past the last line.
     */
    private static void showScrollList(String title, String text, GameScene cb, Battle scene,
                                       boolean showHp, int actionID) {
        int lineIndex = 0;
        int color = SelectPanel.textColors[0];
        Actor listIcon = null;
        GameImage scrollIcon = null;
        // The title doubles as a resource key: the current scene may return an Actor, which is
        // animated and drawn, or a GameImage, which is drawn still at the same spot; any other
        // result leaves both icons null.
        if (GameWorld.getScene() != null) {
            Object res = GameWorld.getScene().loadResource(title);
            if (res instanceof Actor) {
                listIcon = (Actor) res;
            } else if (res instanceof GameImage) {
                scrollIcon = (GameImage) res;
            }
        }
        if (listIcon != null) {
            // The actor is placed at the right screen edge, 60 pixels above the bottom, and its
            // action restarts from actionID.
            listIcon.posY = GameScreen.getScreenHeight() - 60;
            listIcon.posX = GameScreen.getScreenWidth();
            listIcon.setAction(actionID, true);
        }
        // Taken from the screen width minus 36, this value serves both as the wrap width and as
        // the reveal target for each line; on a 240-wide screen it is 204.
        int listHeight = GameScreen.getScreenWidth() - 36;
        String[] lines = TextDataReader.wrapColoredText(text, listHeight);
        boolean[] skillFlags = null;
        // The skill grid is drawn only for the battle overload with showHp set; the scene-callback
        // overload always passes a null battle.
        if (scene != null && showHp) {
            skillFlags = scene.getSkillFlagsCopy();
        }
        // counters: revealed width of each shown line, counters2: full width of each shown line
        int[] counters = new int[2];
        String[] shownLines = new String[2];
        int[] counters2 = new int[2];
        for (int i = 0; i < 2; i++) {
            if (i >= lines.length) {
                shownLines[i] = "";
            } else {
                shownLines[i] = lines[i];
            }
            counters2[i] = TextDataReader.measureText(shownLines[i]);
        }
        // These flags are passed to the skill grid as its bind flags; they are computed once and
        // do not change while the list is open.
        boolean[] menuBind = enabledMenuFlags();
        for (boolean loop = true; loop; ) {
            TranslatedGraphics g = GameWorld.beginFrame();
            // Only one background is drawn: the callback scene wins if both are given, and with
            // neither the list is drawn over the previous frame's content.
            if (cb != null) {
                cb.updateCamera(true);
                cb.draw(g);
            } else if (scene != null) {
                scene.drawAll(g);
                if (skillFlags != null) {
                    SelectPanel.drawSkillGrid(g, GameWorld.getWorldState(), skillFlags, null, menuBind);
                }
            }
            if (listIcon != null) {
                listIcon.draw(g, 0, 0);
            }
            if (scrollIcon != null) {
                g.drawImageAnchored(scrollIcon, GameScreen.getScreenWidth(), GameScreen.getScreenHeight() - 60, 40);
            }
            SelectPanel.drawInfoList(g, title, shownLines, color, counters);
            // A page turn needs both lines fully revealed (revealed width at least the measured
            // width) plus mask 256 or a pointer. lineIndex moves by two and the counters go back
            // to 0, so the next page reveals from the left.
            if ((counters[0] >= counters2[0] && counters[1] >= counters2[1]) &&
                    (GameScreen.isMaskSet(256) || GameScreen.hasPointer())) {
                lineIndex += 2;
                SoundTools.fillArray(counters, 0);
                // Past the last line the loop ends. Example: 5 lines give pages at 0, 2 and 4;
                // turning from 4 makes lineIndex 6, which ends the list.
                if (lineIndex >= lines.length) {
                    loop = false;
                } else {
                    for (int i = 0; i < 2; i++) {
                        if (i + lineIndex >= lines.length) {
                            shownLines[i] = "";
                        } else {
                            shownLines[i] = lines[i + lineIndex];
                        }
                        counters2[i] = TextDataReader.measureText(shownLines[i]);
                    }
                }
                // The next page starts in TextDataReader.currentColor as left after the
                // measureText calls above.
                color = TextDataReader.currentColor;
            } else if ((counters[0] >= listHeight && counters[1] >= listHeight) ||
                    (!GameScreen.isConfirmPressed() && !GameScreen.hasPointer())) {
                if (counters[0] < listHeight) {
                    // The reveal advances 15 pixels per frame. With listHeight 204, the first line
                    // reaches full width after 14 frames (210), and then the second line starts.
                    counters[0] += 15;
                } else if (counters[1] < listHeight) {
                    counters[1] += 15;
                } else if (GameScreen.isMaskSet(256) || GameScreen.hasPointer()) {
                    lineIndex += 2;
                    SoundTools.fillArray(counters, 0);
                    if (lineIndex >= lines.length) {
                        loop = false;
                    } else {
                        for (int i = 0; i < 2; i++) {
                            if (i + lineIndex >= lines.length) {
                                shownLines[i] = "";
                            } else {
                                shownLines[i] = lines[i + lineIndex];
                            }
                            counters2[i] = TextDataReader.measureText(shownLines[i]);
                        }
                    }
                    color = TextDataReader.currentColor;
                }
            } else {
                // Confirm or pointer input during the reveal jumps both lines to fully shown; a
                // later press then turns the page through the first branch.
                counters[0] = listHeight;
                counters[1] = listHeight;
            }
            GameWorld.waitFrame();
        }
    }

    /**
     * Moves an index by one step from mask bits pressed or held: bit 1 decrements and bit 2
     * increments, with bit 1 checked first. With modulus the result goes through
     * SoundTools.wrapIndex over 0..total-1; otherwise it is clamped, so index 2 of 3 with bit 2
     * stays 2. A non-positive total returns 0.
     */
    private static int cycleIndex(int index, int total, boolean modulus) {
        if (total <= 0) return 0;
        if (GameScreen.isMaskSet(1) || GameScreen.isMaskHeld(1)) {
            index--;
        } else if (GameScreen.isMaskSet(2) || GameScreen.isMaskHeld(2)) {
            index++;
        }
        if (modulus) {
            return SoundTools.wrapIndex(index, total - 1);
        }
        return SoundTools.clamp(index, 0, total - 1);
    }

    /**
     * Builds a Skill for each equipment id and level pair of the hero and keeps the ones whose
     * kind is 0 or 1. The list is sized to the id count and trimmed by copying it into an
     * exact-length array. equipLevels must be at least as long as equipIds.
     */
    private static Skill[] getUsableItems() {
        Heroine hero = GameWorld.getWorldState();
        short[] requiredRoot = new short[2];
        requiredRoot[0] = 0;
        requiredRoot[1] = 1;
        ObjectList tmpList = new ObjectList(hero.equipIds.length);
        for (int i = 0; i < hero.equipIds.length; i++) {
            Skill skill = new Skill(hero.equipIds[i], hero.equipLevels[i]);
            if (SoundTools.containsShort(skill.kind, requiredRoot)) {
                tmpList.add(skill);
            }
        }
        Skill[] tmp = new Skill[tmpList.size];
        tmpList.copyTo(tmp);
        return tmp;
    }

    /**
     * Absolute index into items, four per row, shared by the item tab, the shop grid, the unequip
     * screen and getItemStats, which reads the item under it. Any code that replaces items resets
     * it to 0.
     */
    private static int cursor;

    /**
     * Shows the in-game system menu. Its entries come from SmsStore.menuIds, and each id indexes
     * inGameLabels and selects the action below. Only the return entry, a successful load, a
     * confirmed quit or the menu key ends the loop; the other actions return to the menu.
     */
    public static void showSystemMenu() {
        GameWorld.getRecordStore();
        GameWorld.getRecordStore();
        int[] ids = SmsStore.menuIds();
        String[] labels = new String[ids.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = inGameLabels[ids[i]];
        }
        boolean loop = true;
        int index = 0;
        while (loop) {
            TranslatedGraphics g = GameWorld.beginFrame();
            SelectPanel.drawScreen(g);
            SelectPanel.drawChoicePromptWithColors(g, null, labels, index, true, 0);
            // Mask 3 steps the highlight with wrap-around over all entries.
            if (GameScreen.isMaskSet(3)) {
                index = cycleIndex(index, labels.length, true);
            } else if (GameScreen.isConfirmPressed()) {
                switch (ids[index]) {
                    case 3:
                        loop = false;
                        break;
                    case 4:
                        saveGame(true);
                        break;
                    case 5:
                        // Loading ends the menu only when saveGame reports that a record was read;
                        // cancelling the slot list keeps the menu open.
                        if (saveGame(false)) {
                            loop = false;
                        }
                        break;
                    case 6:
                        toggleMusic();
                        break;
                    case 7:
                        // A confirmed quit resets the world and closes the menu; declining keeps
                        // it open.
                        if (confirm("是否退出游戏？")) {
                            GameWorld.reset();
                            loop = false;
                        }
                        break;
                    case 9: {
                        // Each value indexes inGameLabels for its label and also selects the case
                        // below, so a list entry and its action are tied by position.
                        int[] giftIds = {8, 0, 1, 2, 10};
                        String[] giftLabels = new String[giftIds.length];
                        for (int i = 0; i < giftLabels.length; i++) {
                            giftLabels[i] = inGameLabels[giftIds[i]];
                        }
                        boolean giftLoop = true;
                        int giftIndex = 0;
                        // Nested list with its own frame loop; only the menu key leaves it and
                        // returns to the system menu.
                        while (giftLoop) {
                            TranslatedGraphics g2 = GameWorld.beginFrame();
                            SelectPanel.drawScreen(g2);
                            SelectPanel.drawStringList(g2, giftLabels, giftIndex, true);
                            if (GameScreen.isMaskSet(3)) {
                                giftIndex = cycleIndex(giftIndex, giftLabels.length, true);
                            } else if (GameScreen.isConfirmPressed()) {
                                switch (giftIds[giftIndex]) {
                                    case 0: {
                                        showDialog(null, "吞食天地", GameData.skillDescriptions[0], null);
                                        SmsStore records = GameWorld.getRecordStore();
                                        GameWorld.getRecordStore();
                                        // Record 2 acts as a toggle once bought: a confirmation
                                        // enters or leaves the mode, depending on isSwallowing.
                                        // Until then, choosing the entry starts the purchase.
                                        if (records.isPurchased(2)) {
                                            if (GameWorld.getRecordStore().isSwallowing()) {
                                                if (confirm("离开吞食天地模式")) {
                                                    GameWorld.getRecordStore().toggleSwallow();
                                                }
                                            } else if (confirm("进入吞食天地模式")) {
                                                GameWorld.getRecordStore().toggleSwallow();
                                            }
                                        } else {
                                            SmsStore buyer = GameWorld.getRecordStore();
                                            GameWorld.getRecordStore();
                                            buyer.buy(2);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        showDialog(null, "少女杀手", GameData.skillDescriptions[1], null);
                                        SmsStore records = GameWorld.getRecordStore();
                                        GameWorld.getRecordStore();
                                        // For records 3 and 4 a purchased item only shows a
                                        // notice; otherwise the purchase starts.
                                        if (records.isPurchased(3)) {
                                            showText("少女杀手已购买", true);
                                        } else {
                                            SmsStore buyer = GameWorld.getRecordStore();
                                            GameWorld.getRecordStore();
                                            buyer.buy(3);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        showDialog(null, "剑神一笑", GameData.skillDescriptions[2], null);
                                        SmsStore records = GameWorld.getRecordStore();
                                        GameWorld.getRecordStore();
                                        if (records.isPurchased(4)) {
                                            showText("剑神一笑已购买", true);
                                        } else {
                                            SmsStore buyer = GameWorld.getRecordStore();
                                            GameWorld.getRecordStore();
                                            buyer.buy(4);
                                        }
                                        break;
                                    }
                                    case 8: {
                                        GameWorld.getRecordStore();
                                        SmsStore records = GameWorld.getRecordStore();
                                        GameWorld.getRecordStore();
                                        records.buy(0);
                                        break;
                                    }
                                    case 10: {
                                        short level = GameWorld.getWorldState().level;
                                        // Levels 28 through 30 with a record-store levelLimit
                                        // below 50 route to purchase 5 after a notice; any other
                                        // level goes to purchase 9. Example: level 29 with a limit
                                        // of 40 buys 5, and level 31 buys 9.
                                        if (level >= 28 && level <= 30 && GameWorld.getRecordStore().levelLimit < 50) {
                                            showText("未冲破等级限制，无法升级", true);
                                            SmsStore records = GameWorld.getRecordStore();
                                            GameWorld.getRecordStore();
                                            records.buy(5);
                                        } else {
                                            SmsStore records = GameWorld.getRecordStore();
                                            GameWorld.getRecordStore();
                                            records.buy(9);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else if (GameScreen.isMenuKey()) {
                                giftLoop = false;
                            }
                            GameWorld.waitFrame();
                        }
                        break;
                    }
                    case 11:
                        showHelp("游戏帮助", "【描述】" +
                                "|赤壁之战，火烧连船，魏军大败，曹操败走华容道。天下三分，征伐不断，英雄辈出的辉煌时代正式拉开序幕。" +
                                "战场上一名死里逃生的兵士，手握神秘残剑找寻失去的记忆。" +
                                "|【规则】|独创情投意合的意中人以身化剑的" +
                                "心剑合一系统助您打遍天下无敌手，自由组合连招使战斗变的激烈多彩，游戏中的选择至关重要影响多重结局，" +
                                "挑战学武系统使你身兼三国名将各种绝世神功，官阶系统封侯拜将纵横三国无人能及，" +
                                "阵营系统辅佐明君一统三国，隐藏结局各种分支挑战更增探索乐趣。" +
                                "|【操作】" +
                                "|方向键上（或2键）：菜单指令向上/角色向上移动" +
                                "|方向键下（或8键）：菜单指令向下/角色向下移动" +
                                "|方向键左（或4键）：菜单指令向左/角色向左移动" +
                                "|方向键右（或6键）：菜单指令向右/角色向右移动" +
                                "|方向键中（或5键）：确定/对话/开启宝箱" +
                                "|7键：吞食天地模式" +
                                "|左软键：游戏中调出系统菜单" +
                                "|右软键：游戏中调出角色属性菜单" +
                                "||【战斗】" +
                                "|1键：攻击指令" +
                                "|2-6键：特殊技指令" +
                                "|7键：必杀技指令" +
                                "|8键：喝药指令" +
                                "|9键：自动战斗" +
                                "|左软键：执行当前已录入的战斗指令" +
                                "|右软键：取消上一个指令");
                        break;
                    default:
                        // Ids without a case do nothing except fetch the record store.
                        GameWorld.getRecordStore();
                        break;
                }
            } else if (GameScreen.isMenuKey()) {
                loop = false;
            }
            GameWorld.waitFrame();
        }
    }

    /**
     * Runs the character menu, where each tab runs its own loop. A tab returns true when
     * checkMenuSwitch has changed menuIndex, and the outer loop then dispatches the new tab.
     * False, or leaving the item tab without a switch, ends the menu. Panel images are loaded once
     * at entry and released once at exit.
     */
    public static void runGameLoop() {
        boolean loop = true;
        SelectPanel.loadPanelImages();
        while (loop) {
            switch (menuIndex) {
                case 0: {
                    // The item tab lists the hero's items from page row 0, with the cursor on the
                    // first slot.
                    setItems(GameWorld.getWorldState().getItems());
                    Heroine hero = GameWorld.getWorldState();
                    Item[] heroEquips = hero.getEquipments();
                    loadItemPage(0);
                    cursor = 0;
                    // A separate Actor copies the player's animation, playing action 5, so the
                    // panel can draw the hero without moving the scene's own player actor.
                    Actor sprite = new Actor(GameWorld.getScene().getPlayer().getAnimation());
                    sprite.playAction(5);
                    // loop is cleared up front, and only a tab switch below sets it back to true,
                    // so the menu key ends runGameLoop from this tab.
                    loop = false;
                    int page = 0;
                    for (boolean fl = true; fl; ) {
                        TranslatedGraphics g = GameWorld.beginFrame();
                        if (GameScreen.isMenuKey()) {
                            loop = false;
                            fl = false;
                        } else if (GameScreen.isConfirmPressed()) {
                            Heroine currentHero = GameWorld.getWorldState();
                            Item[] currentEquips = currentHero.getEquipments();
                            String[] strs = getItemStats(currentHero);
                            // The description box waits for the cursor to rest: every move or
                            // action sets timer back to 12, and the box shows once it drops below
                            // 0, which is 13 frames later.
                            int timer = 12;
                            for (boolean fl0 = true; fl0; ) {
                                TranslatedGraphics g2 = GameWorld.beginFrame();
                                if (GameScreen.isMenuKey()) {
                                    fl0 = false;
                                } else if (GameScreen.isConfirmPressed()) {
                                    // Confirm on an occupied slot opens the two-entry action list.
                                    // Equipment and other items get different labels, but entry 0
                                    // always means use or equip and entry 1 always means discard.
                                    if (cursor < items.length && items[cursor] != null) {
                                        Item item = items[cursor];
                                        boolean isOperate = false;
                                        String[] operateExts;
                                        if (Item.isEquipment(item)) {
                                            operateExts = equipActions;
                                        } else {
                                            operateExts = useActions;
                                        }
                                        int actionIndex = 0;
                                        for (boolean fl1 = true; fl1; ) {
                                            TranslatedGraphics g3 = GameWorld.beginFrame();
                                            // The action list is drawn between saveClip and
                                            // restoreClip, so its clipping does not leak into
                                            // later drawing.
                                            SelectPanel.saveClip(g3);
                                            SelectPanel.drawStringList(g3, operateExts, actionIndex, false);
                                            SelectPanel.restoreClip(g3);
                                            if (GameScreen.isConfirmPressed()) {
                                                if (actionIndex == 0) {
                                                    if (Item.isEquipment(item)) {
                                                        if (currentHero.level >= item.requiredLevel) {
                                                            // Equipping swaps by slot type: the new id goes into
                                                            // equipSlots[item.type], stats are recalculated, the
                                                            // item leaves the inventory, and the previously
                                                            // equipped id, unless it was -1, goes back as one
                                                            // unit.
                                                            short oldEquipId = currentHero.equipSlots[item.type];
                                                            currentHero.equipSlots[item.type] = item.id;
                                                            currentHero.recalcStats();
                                                            currentHero.removeItem(item);
                                                            if (oldEquipId != -1) {
                                                                currentHero.addItemId(oldEquipId, (short) 1);
                                                            }
                                                            isOperate = true;
                                                            showText("装备完毕", false);
                                                        } else {
                                                            isOperate = false;
                                                            showText("等级不足无法装备", false);
                                                        }
                                                    } else if (item.id == 36) {
                                                        if (currentHero.hp >= currentHero.maxHp) {
                                                            isOperate = false;
                                                            showText("不需要使用药品", false);
                                                        } else {
                                                            int recover = currentHero.maxHp * 30 / 100;
                                                            recover = currentHero.heal(recover);
                                                            currentHero.removeItemId(
                                                                    (short) 36, (short) 1);
                                                            isOperate = true;
                                                            showInfo("恢复" + recover + "点");
                                                        }
                                                    } else if (Item.isWeapon(item)) {
                                                        if (currentHero.level >= item.requiredLevel) {
                                                            short oldEquipId = currentHero.weaponId;
                                                            currentHero.weaponId = item.id;
                                                            currentHero.recalcStats();
                                                            currentHero.removeItem(item);
                                                            if (oldEquipId != -1) {
                                                                currentHero.addItemId(oldEquipId, (short) 1);
                                                            }
                                                            isOperate = true;
                                                            showInfo("成功使用称号");

                                                        } else {
                                                            isOperate = false;
                                                            showInfo("等级不足无法使用");
                                                        }
                                                    } else {
                                                        isOperate = false;
                                                        showInfo("无法使用该物品");
                                                    }
                                                } else {
                                                    if (Item.isEquipment(item)) {
                                                        // Discard removes the whole stack (item.quantity),
                                                        // and only equipment can be discarded; whether
                                                        // anything changed comes from removeItemId's result.
                                                        isOperate = currentHero.removeItemId(item.id, item.quantity);
                                                    } else {
                                                        isOperate = false;
                                                        showInfo("无法丢弃该物品");
                                                    }
                                                }
                                                fl1 = false;
                                            } else if (GameScreen.isMenuKey()) {
                                                // The menu key closes the action list with no
                                                // change, so the grid is not reloaded.
                                                isOperate = false;
                                                fl1 = false;
                                            } else if (GameScreen.isMaskSet(3)) {
                                                actionIndex = cycleIndex(actionIndex, operateExts.length, true);
                                            }
                                            GameWorld.waitFrame();
                                        }
                                        // Any change reloads the inventory from the hero and
                                        // returns the grid to the first row, because the list and
                                        // its indices may have shifted.
                                        if (isOperate) {
                                            setItems(GameWorld.getWorldState().getItems());
                                            loadItemPage(0);
                                            cursor = 0;
                                            currentEquips = currentHero.getEquipments();
                                            strs = getItemStats(currentHero);
                                            page = 0;
                                        }
                                    }
                                    timer = 12;
                                } else if (GameScreen.isMaskSet(3)) {
                                    // The grid shows four rows of four (16 slots), and page is the
                                    // first visible row. Moving up from the top visible row
                                    // scrolls back one row. Moving down from the bottom visible
                                    // row (page + 3) scrolls forward one row. Example: cursor 13
                                    // (row 3) with page 0 moving down gives page 1 and cursor 17.
                                    if (GameScreen.isMaskSet(1)) {
                                        if (cursor >= 4) {
                                            if ((page == cursor / 4)) {
                                                page--;
                                                loadItemPage(page);
                                            }
                                            cursor -= 4;
                                        }
                                    } else {
                                        // Moving down stops at the last row, row pageCount - 1.
                                        if (cursor < (pageCount - 1) * 4) {
                                            if ((page + 4 - 1 == cursor / 4)) {
                                                page++;
                                                loadItemPage(page);
                                            }
                                            cursor += 4;
                                        }
                                    }
                                    strs = getItemStats(currentHero);
                                    timer = 12;
                                } else if (GameScreen.isMaskSet(12)) {
                                    if (GameScreen.isMaskSet(8)) {
                                        // At column 0 the left input opens the unequip screen
                                        // instead of moving; a true result means equipment
                                        // changed, so the inventory and grid are reloaded.
                                        if (cursor % 4 == 0) {
                                            boolean ret = runUnequipMenu(sprite);
                                            if (ret) {
                                                setItems(GameWorld.getWorldState().getItems());
                                                loadItemPage(0);
                                                cursor = 0;
                                                currentEquips = currentHero.getEquipments();
                                                getItemStats(currentHero);
                                                page = 0;
                                            }

                                        } else {
                                            cursor--;
                                        }
                                    } else if (cursor % 4 != 3) {
                                        cursor++;
                                    }
                                    // The clamp keeps the cursor within pageCount rows of four,
                                    // even though empty slots can be selected.
                                    cursor = SoundTools.clamp(cursor, 0, pageCount * 4 - 1);
                                    strs = getItemStats(currentHero);
                                    timer = 12;
                                }

                                // Converts the absolute cursor into a slot within the 16 visible
                                // cells. Example: cursor 17 with page 1 gives 17 - 4 = 13, the
                                // first cell of the bottom visible row.
                                int slotIndex = cursor - (page << 2);
                                SelectPanel.drawScreen(g2);
                                // currentPage is the cursor's row, passed with the last row index,
                                // pageCount - 1, to the panel.
                                int currentPage = cursor / 4;
                                SelectPanel.drawEquipPanel(g2, currentHero, pageItems,
                                        slotIndex, currentPage, pageCount - 1, currentEquips, strs, sprite);
                                SelectPanel.setCursorToSlotGrid(slotIndex);
                                SelectPanel.updateCamera(g2);
                                String desc = null;
                                if (slotIndex < pageItems.length && pageItems[slotIndex] != null) {
                                    desc = pageItems[slotIndex].description;
                                }

                                // the description box appears after the cursor rests for a while
                                if (timer-- < 0) {
                                    SelectPanel.drawDescBox(g2, desc, slotIndex);
                                }
                                GameWorld.waitFrame();
                            }
                            // The overview redraws with the hero's equipment as it is after the
                            // grid session.
                            heroEquips = hero.getEquipments();
                        }

                        SelectPanel.drawScreen(g);
                        // Slot -1 and null stats draw the overview with no highlighted cell and no
                        // comparison numbers.
                        SelectPanel.drawEquipPanel(g, hero, pageItems,
                                -1, 0, pageCount - 1, heroEquips, null, sprite);
                        SelectPanel.setCursorToSelected();
                        SelectPanel.updateCamera(g);
                        if (checkMenuSwitch()) {
                            fl = false;
                            loop = true;
                        }
                        GameWorld.waitFrame();
                    }
                    // Leaving the item tab drops the shared arrays; every other user fills them
                    // again before reading.
                    pageItems = null;
                    items = null;
                }
                break;
                case 1:
                    loop = runForgeTab();
                    break;
                case 2:
                    loop = runSkillTab();
                    break;
                case 3:
                    loop = runQuestTab();
                    break;
                case 4:
                    loop = showWorldMap();
                    break;
            }

        }
        // Paired with loadPanelImages at entry; any tab that returns true loops back here without
        // releasing.
        SelectPanel.releaseImages();

    }

    /**
     * Entry 0 and entry 1 are the availability flags of the two companions, taken from
     * GameWorld.hasId(1) and hasId(2).
     */
    private static boolean[] getForgeFlags() {
        return new boolean[]{GameWorld.hasId(1), GameWorld.hasId(2)};
    }

    /**
     * The stats of the companion's sword: attack and defense are the stored bonus plus GameData's
     * base value, while crit is level × 3 and dodge is level × 7. Example: level 4 gives dodge 28
     * and crit 12. The array order is attack, defense, dodge, crit.
     */
    private static String[] buildStatTexts(Heroine hero, int companion, boolean[] flags) {
        String[] formattedStats = null;
        // This returns null when there is no usable companion or its flag is off, and the panel then
        // draws no numbers.
        if (companion != -1 && flags[companion]) {
            int attack = hero.swordAttack[companion] + GameData.baseSwordAttack(companion);
            int defense = hero.swordArmor[companion] + GameData.baseSwordArmor(companion);
            int crit = hero.swordLevels[companion] * 3;
            int dodge = hero.swordLevels[companion] * 7;
            formattedStats = new String[]{Heroine.signedText(attack), Heroine.signedText(defense), Heroine.signedText(dodge),
                Heroine.signedText(crit)};
        }

        return formattedStats;
    }

    /**
     * Builds each companion's gauges as {affection, 100, trust, 100}. Companion 0 reads script
     * variables 3 and 5, companion 1 reads variables 4 and 6.
     */
    private static int[][] buildStatBars(boolean[] flags) {
        // An entry stays null for each companion whose flag is off.
        int[][] arcs = new int[flags.length][];
        if (flags[0]) {
            byte affection = ScriptEngine.variables[3];
            byte trust = ScriptEngine.variables[5];

            // Multiplying by 100 and dividing by 100 leaves the byte's value unchanged, so the
            // clamp decides the result. Example: 120 stays 120 and is clamped to 100, and -5
            // becomes 0.
            int affectionPercent = affection * 100 / 100;
            int trustPercent = trust * 100 / 100;
            arcs[0] = new int[]{SoundTools.clamp(affectionPercent, 0, 100), 100,
                    SoundTools.clamp(trustPercent, 0, 100), 100};
        }

        if (flags[1]) {
            byte affection = ScriptEngine.variables[4];
            byte trust = ScriptEngine.variables[6];

            int affectionPercent = affection * 100 / 100;
            int trustPercent = trust * 100 / 100;
            arcs[1] = new int[]{SoundTools.clamp(affectionPercent, 0, 100), 100,
                    SoundTools.clamp(trustPercent, 0, 100), 100};
        }

        return arcs;
    }

    /**
     * When the roll succeeds, the sword's level and its two bonuses rise, and the affection
     * variable for that companion gains 2, capped at 100. Stats are recalculated only if that
     * companion is the active one.
     */
    private static void forgeWeapon(Heroine hero, int companion) {
        // The outcome is rolled before any animation, from the companion and its current sword
        // level, so the progress bar only shows an already decided result.
        boolean succeeded = GameData.rollForge(companion, hero.swordLevels[companion]);
        if (succeeded) {
            hero.swordLevels[companion]++;
            hero.swordAttack[companion] += GameData.swordAttackGain(companion);
            hero.swordArmor[companion] += GameData.swordArmorGain(companion);
            if (companion == 0) {
                // Variables are bytes; the sum is clamped back into 0..100. Example: 99 becomes
                // 101, which is stored as 100.
                ScriptEngine.variables[3] += 2;
                ScriptEngine.variables[3] = (byte) SoundTools.clamp(ScriptEngine.variables[3], 0, 100);
            } else {
                ScriptEngine.variables[4] += 2;
                ScriptEngine.variables[4] = (byte) SoundTools.clamp(ScriptEngine.variables[4], 0, 100);

            }
            if (companion == hero.companion) {
                hero.recalcStats();
            }
        }
        int progress;
        // Success fills the bar to 100, while failure stops it at a random point between 10 and
        // 90.
        int stopAt = succeeded ? 100 : SoundTools.randomInRange(10, 90);

        boolean loop = true;
        boolean[] flags = getForgeFlags();
        int[][] bars = buildStatBars(flags);
        String[] strs = buildStatTexts(hero, companion, flags);
        // The bar advances 3 per frame and is capped at 100. Success takes 34 frames (102 is
        // capped to 100). A failure with stopAt 50 ends at 51 after 17 frames.
        for (progress = 0; loop; ) {
            TranslatedGraphics g = GameWorld.beginFrame();
            progress += 3;
            progress = Math.min(progress, 100);
            if (progress >= stopAt) {
                loop = false;
            }
            SelectPanel.drawProgressBar(g, progress);
            GameWorld.waitFrame();
        }
        int bgColor;
        int timer;
        if (!succeeded) {
            // A failure picks one of two flash colors at random and enables the flash loop with 4
            // frames.
            bgColor = SoundTools.randomInRange(0, 1) == 0 ? 16711680 : 16777215;
            timer = 4;
            loop = true;
        } else {
            bgColor = 0;
            timer = 4;
            // The result text lists the attack and defense gains, then the fixed dodge 7 and crit
            // 3 that a level adds (matching buildStatTexts), separated by '|' for wrapping.
            // signedOrNull returning null drops an entry.
            StringBuffer text = new StringBuffer();
            int attack = GameData.swordAttackGain(companion);
            int defense = GameData.swordArmorGain(companion);
            String bonus = Heroine.signedOrNull(attack);
            if (bonus != null) {
                text.append("攻击").append(bonus);

            }
            bonus = Heroine.signedOrNull(defense);
            if (bonus != null) {
                text.append("|").append("防御").append(bonus);
            }
            bonus = Heroine.signedOrNull(7);

            if (bonus != null) {
                text.append("|").append("闪避").append(bonus);
            }
            bonus = Heroine.signedOrNull(3);

            if (bonus != null) {
                text.append("|").append("暴击").append(bonus);
            }

            if (companion == 0) {
                text.append("|");
                // The affection line reads "full" only when the variable is exactly 100 after the
                // gain; otherwise it reports +2.
                if (ScriptEngine.variables[3] == 100) {
                    text.append("情感已满");
                } else {
                    text.append("情感+").append(2);
                }
            } else {
                text.append("|");
                if (ScriptEngine.variables[4] == 100) {
                    text.append("情感已满");
                } else {
                    text.append("情感+").append(2);
                }
            }
            showDialog(null, "铸剑成功", text.toString());
        }
        // a failed forge flashes the screen
        for (; loop && --timer >= 0; ) {
            TranslatedGraphics g = GameWorld.beginFrame();
            SelectPanel.drawScreen(g);
            SelectPanel.drawTeamPanel(g, bars, strs, flags);
            SelectPanel.drawProgressBar(g, progress);
            if (timer % 2 == 1) {
                g.fillScreen(bgColor);
            }
            GameWorld.waitFrame();
        }
        if (!succeeded) {
            // The failure notice appears only after the flash frames have finished.
            showInfo("铸剑失败");
        }

    }

    /**
     * The length of this array sets how many tabs checkMenuSwitch wraps over, and runGameLoop has
     * a case for each index 0 to 4.
     */
    public static final String[] equipTabs = new String[]{"装备", "铸剑", "技能", "指引", "地图"};
    /**
     * Selects the tab that runGameLoop runs. It is static and public, so the last tab stays
     * selected between openings unless other code resets it.
     */
    public static int menuIndex = 0;
    /**
     * Only the length of this array is read: drawMenuFrame uses it as the row count when it cuts
     * the menu label image into cells.
     */
    private static String[] mainMenuLabels = new String[]{"新游戏", "继续游戏", "游戏帮助", "游戏关于", "音乐设置", "退出游戏",
            "厂商专区", "搜狐游戏", "更多游戏", "更多精彩", "QQ游戏中心"};
    /**
     * Indexed both by the ids from SmsStore.menuIds and by the gift list ids, so both id sets must
     * stay within this array's bounds.
     */
    private static final String[] inGameLabels = new String[]{"吞食天地", "少女杀手", "剑神一笑", "回到游戏", "保存记录",
            "读取记录", "音乐设置", "退出游戏", "购买金钱", "超值礼包", "连升三级", "游戏帮助"};
    private static boolean soundFlag = true;

    /**
     * Shows the world map tab with two markers built from the current scene's first map marker:
     * one plays action 1, the other reuses that animation with action 0. It returns true only on a
     * tab switch. The menu key sets ret to false, but a switch detected on the same frame still
     * returns true.
     */
    private static boolean showWorldMap() {
        GameImage bigMap = GameImage.load("/i_bigmap.png");
        Actor[] sprites = new Actor[2];
        sprites[0] = new Actor(GameWorld.getScene().mapMarkers[0].getAnimation());
        sprites[0].playAction(1);

        sprites[1] = new Actor(sprites[0].getAnimation());
        sprites[1].playAction(0);
        boolean loop = true;
        boolean ret = false;
        while (loop) {
            TranslatedGraphics g = GameWorld.beginFrame();
            if (GameScreen.isMenuKey()) {
                ret = false;
                loop = false;
            }
            SelectPanel.drawScreen(g);
            SelectPanel.drawMapScreen(g, bigMap, sprites[0], sprites[1]);
            SelectPanel.setCursorToSelected();
            SelectPanel.updateCamera(g);
            if (checkMenuSwitch()) {
                ret = true;
                loop = false;
            }
            GameWorld.waitFrame();
        }
        return ret;
    }

    /**
     * In these three label arrays, index 0 is the primary action and index 1 the secondary, and
     * the handlers branch on that index, not on the text.
     */
    private static String[] equipActions = new String[]{"装备", "丢弃"};
    private static String[] useActions = new String[]{"使用", "丢弃"};
    private static String[] battleActions = new String[]{"出战", "铸剑"};

    /**
     * Shows the skill tab: the overview shows the first two-row window without a highlight.
     * Confirm starts a browse loop, where moving keeps the selection inside the window through
     * scrollWindow. The list is rebuilt from the hero after browsing, in case it changed.
     */
    private static boolean runSkillTab() {
        Skill[] skills = getUsableItems();
        resetWindow(skills.length);
        int tab = 0;
        boolean loop = true;
        boolean ret = false;
        while (loop) {
            TranslatedGraphics g = GameWorld.beginFrame();
            if (GameScreen.isMenuKey()) {
                ret = false;
                loop = false;
            } else if (GameScreen.isConfirmPressed()) {
                Skill[] tmp = getUsableItems();
                resetWindow(tmp.length);
                int basePos = 0;
                for (boolean fl = true; fl; ) {
                    TranslatedGraphics g2 = GameWorld.beginFrame();
                    if (GameScreen.isMenuKey()) {
                        fl = false;
                    } else if (GameScreen.isMaskSet(12)) {
                        // The horizontal input toggles tab between two values and restarts the
                        // list at the top with a fresh window.
                        tab = wrapIndex(tab, 2);
                        tmp = getUsableItems();
                        resetWindow(tmp.length);
                        basePos = 0;
                    } else if (GameScreen.isMaskSet(3)) {
                        // No wrap here: the position is clamped to the list, and scrollWindow then
                        // moves the window one row if the position left it.
                        basePos = cycleIndex(basePos, tmp.length, false);
                        scrollWindow(basePos);
                    }
                    // selectWindow also sets the field selectedIndex to the selection's row inside
                    // the window, which the next two calls read.
                    Object[] buf = selectWindow(basePos, tmp);
                    SelectPanel.drawScreen(g2);
                    SelectPanel.drawSkillEntryList(g2, buf, selectedIndex, basePos, tmp.length - 1);
                    SelectPanel.setCursorToSkill(selectedIndex);
                    SelectPanel.updateCamera(g2);
                    GameWorld.waitFrame();
                }
                skills = getUsableItems();
                resetWindow(skills.length);
            }
            Object[] buf = selectWindow(0, skills);
            SelectPanel.drawScreen(g);
            SelectPanel.drawSkillEntryList(g, buf, selectedIndex, 0, skills.length - 1);
            SelectPanel.setCursorToSelected();
            SelectPanel.updateCamera(g);
            if (checkMenuSwitch()) {
                ret = true;
                loop = false;
            }
            GameWorld.waitFrame();
        }
        return ret;
    }

    /**
     * Battle command slot i responds to keyMasks[i]. Slots 0 to 6 are skills taken from the
     * scene's target table, slot 7 (mask 2) queues an item, and slot 8 (mask 32) asks for
     * automatic battle.
     */
    private static int[] keyMasks = new int[]{128, 1, 16, 8, 256, 4, 64, 2, 32};
    /**
     * These tables have one entry per battle slot; enabledMenuFlags reads keyCodesA, where -1
     * fills the two slots that are not tied to equipment.
     */
    public static final int[] keyCodesA = {0, 3, 4, 5, 6, 7, 8, -1, -1};
    public static final int[] keyCodesB = {0, 3, 4, 5, 6, 7, 9, -1, -1};
    public static final int[] keyCodesC = {0, 3, 4, 5, 6, 7, 8, 17, 18};
    public static final int[] keyCodesD = {0, 3, 4, 5, 6, 7, 9, 17, 18};
    public static final boolean[] enabledFlags = new boolean[]{true, true, true, true, true, true, true, false, false};

    /**
     * Slot i is enabled when the hero has equipment keyCodesA[i]. The last two slots, item and
     * auto, are always enabled, whatever their -1 code.
     */
    public static boolean[] enabledMenuFlags() {
        boolean[] flags = new boolean[keyCodesA.length];
        for (int i = 0; i < flags.length; i++) {
            Heroine hero = GameWorld.getWorldState();
            if (hero.hasEquipment(keyCodesA[i]) || i >= flags.length - 2) {
                flags[i] = true;
            } else {
                flags[i] = false;
            }
        }
        return flags;
    }

    /**
     * Collects one turn of battle commands into buf, which is filled in place and returned. The
     * loop ends when the array is full, mana runs out, cancel is pressed with something queued,
     * auto battle is chosen, or a purchase succeeds. The result is the filled array, null for auto
     * battle, or {-2} after a purchase. Status messages scroll upward in a 20-entry ring.
     */
    public static int[] runBattle(Battle scene, Heroine hero, boolean[] flags,
                                  String[] texts, int[] buf, Actor sprite) {
        String[] strs = new String[20];
        int[] intg = new int[20];
        int[] colors = new int[20];
        StringBuffer sb = new StringBuffer();
        int weaponCount = hero.getWeaponItemCount();
        short magic = hero.mana;
        int ERROR_OFFSET1;
        int ERROR_OFFSET2;
        // Screen-height tiers pick the message area: ERROR_OFFSET2 sets the wrap width (minus 10),
        // and ERROR_OFFSET1 sets how far above 0 a message rises before it is dropped.
        if (GameScreen.getScreenHeight() <= 208) {
            ERROR_OFFSET1 = 40;
            ERROR_OFFSET2 = 98;
        } else if (GameScreen.getScreenHeight() <= 240) {
            ERROR_OFFSET1 = 66;
            ERROR_OFFSET2 = 136;
        } else {
            ERROR_OFFSET1 = 47;
            ERROR_OFFSET2 = 143;
        }
        // Set while slot 6 is queued, so slot 6 can be queued at most once per turn unless it is
        // undone.
        boolean filter = false;
        boolean[] menuBind = enabledMenuFlags();
        int color = 0;
        int message = 0;
        int choice = 0;
        boolean loop = true;
        int[] choices = buf;
        // Frames still drawn after input ends; it is set back to 4 on every frame while input is
        // open.
        int text = 4;
        // Working mana: queuing a skill subtracts its cost and undoing it adds the cost back; the
        // hero's mana field is not changed here.
        int mp = magic;
        // pre describes the last change as {slot, position in choices, 0 for added or 1 for
        // removed}, and is null on frames with no change; it goes to the grid drawing.
        int[] pre = null;
        int itemCount = 0;
        while (true) {
            // after input ends, a few more frames are drawn before returning
            if (!loop) {
                if (--text < 0) break;
            }
            TranslatedGraphics g = GameWorld.beginFrame();
            scene.drawBatEffects(g);
            scene.drawCursors(g);
            scene.drawFlashOverlay(g);
            scene.drawEffects(g);
            scene.drawStatus(g, false);
            // ret is the grid cell picked through the panel this frame: -2 is the purchase button,
            // and other values match a slot index in the key loop below.
            int ret = SelectPanel.drawSkillGridWithSelection(g, hero, flags, choices, menuBind, pre, sprite);
            SelectPanel.drawLabeledList(g, strs, intg, colors,
                    ERROR_OFFSET2, ERROR_OFFSET1);
            scene.drawHud(g, mp);
            GameWorld.getRecordStore();
            // A successful purchase ends input at once: text is set to 0, so the next iteration
            // breaks without the usual extra frames.
            if (loop && (ret == -2 || GameScreen.isMaskSet(1024))) {
                if (GameWorld.getRecordStore().buy(10)) {
                    choices = new int[]{-2};
                    loop = false;
                    text = 0;
                }
                pre = null;
            } else if (loop && GameScreen.isCancelPressed()) {
                // Cancel ends input only when at least one command is queued, and the queued
                // commands are kept.
                if (choice != 0) {
                    pre = null;
                    loop = false;
                } else {
                    pre = null;
                }
            } else if (loop && GameScreen.isMenuKey()) {
                // The menu key undoes the last queued command. An item gives back its count and
                // re-enables slot 7; a skill gives back its cost and clears filter if it was slot
                // 6. The slot becomes bindable again and its entry in choices goes back to -1.
                if (choice > 0) {
                    if (choices[choice - 1] == 7) {
                        sb.append("军粮丸");
                        sb.append("已取消");
                        flags[7] = true;
                        itemCount--;
                        color = 65280;
                    } else {
                        if (choices[choice - 1] == 6) {
                            filter = false;
                        }
                        Skill skill = new Skill(scene.getTargetTable()[choices[choice - 1]], 0);
                        sb.append(skill.name).append("已取消");
                        mp += skill.cost;
                        color = 65535;
                    }
                    menuBind[choices[choice - 1]] = true;
                    pre = new int[]{choices[choice - 1],
                            choice - 1, 1};
                    choices[choice - 1] = -1;
                    choice--;
                } else {
                    pre = null;
                }

            } else if (loop) {
                pre = null;
                // Only the first slot that matches this frame is handled, because every handled
                // path breaks out. Slots 0 to 6 also require the hero to have that slot's target
                // equipment.
                for (int key = 0; key < keyMasks.length; key++) {
                    if (GameScreen.isMaskSet(keyMasks[key]) || ret == key) {
                        if (key > 6 || hero.hasEquipment(scene.getTargetTable()[key])) {
                            if (keyMasks[key] == 32) {
                                // Auto battle needs flags[8]. It returns null instead of the
                                // array, and without the flag it only posts texts[8].
                                if (flags[8]) {
                                    choices = null;
                                    loop = false;
                                    pre = null;
                                    break;
                                } else {
                                    sb.append(texts[8]);
                                    color = 16711680;
                                    pre = null;
                                    break;
                                }
                            } else if (keyMasks[key] == 2) {
                                // Items are limited by the hero's weapon item count. Example: with
                                // 2 available, a third press posts the "none" message. Reaching
                                // the limit clears flags[7].
                                if (itemCount + 1 <= weaponCount) {
                                    choices[choice] = key;
                                    pre = new int[]{key, choice, 0};
                                    choice++;
                                    itemCount++;
                                    if (choice >= choices.length) {
                                        loop = false;
                                    }
                                    sb.append("军粮丸");
                                    sb.append("已添加");
                                    if (itemCount >= weaponCount) {
                                        flags[7] = false;
                                        color = 65280;
                                    } else {
                                        color = 65280;
                                    }
                                } else {
                                    color = 16711680;
                                    sb.append("暂无药品");
                                    pre = null;
                                }
                                break;
                            } else {
                                Skill skill = new Skill(scene.getTargetTable()[key], 0);
                                // Slot 6 with its flag off posts texts[6], and slot 6 is ignored
                                // while already queued. Any other slot whose flag is off posts its
                                // own texts entry.
                                if (flags[key] || key != 6) {
                                    if (key != 6 || !filter) {
                                        if (!flags[key]) {
                                            sb.append(texts[key]);
                                            color = 16711680;
                                            pre = null;
                                        } else if (menuBind[key] && mp > 0) {
                                            if (key == 6) {
                                                filter = true;
                                            }
                                            if (key != 0) {
                                                menuBind[key] = false;
                                            }
                                            choices[choice] = key;
                                            pre = new int[]{key, choice, 0};
                                            choice++;
                                            sb.append(skill.name);
                                            sb.append("消耗").append(skill.cost);
                                            if (choice >= choices.length) {
                                                loop = false;
                                            }
                                            mp -= skill.cost;
                                            // The last affordable command can overdraw: with mp 10
                                            // and cost 12, mp becomes -2 and input ends.
                                            if (mp <= 0) {
                                                color = 65535;
                                                loop = false;
                                            } else {
                                                color = 65535;
                                            }
                                        } else {
                                            pre = null;
                                        }
                                    } else {
                                        pre = null;
                                    }
                                } else {
                                    sb.append(texts[6]);
                                    color = 16711680;
                                    pre = null;
                                }
                                break;
                            }
                        }
                    }
                }
            } else {
                pre = null;
            }
            if (sb.length() > 0) {
                // New text is wrapped and stored in the ring at message. Each row sits 20 pixels
                // below the previous entry's offset, and slot 0 follows slot 19. Wrapping stops
                // early if the target slot is still occupied, and those rows are lost.
                String[] texts2 = TextDataReader.wrapColoredText(sb.toString(), ERROR_OFFSET2 - 10);
                for (int i = 0; i < texts2.length && strs[message] == null; i++) {
                    strs[message] = texts2[i];
                    colors[message] = color;
                    if (message == 0) {
                        intg[message] = intg[strs.length - 1] + 20;
                    } else {
                        intg[message] = intg[message - 1] + 20;
                    }
                    intg[message] = intg[message] < 0 ? 0 : intg[message];
                    message++;
                    // wrapIndex over 0..19 keeps message inside the 20-entry ring.
                    message = SoundTools.wrapIndex(message, strs.length - 1);
                }
                sb.delete(0, sb.length());
            }
            for (int i = 0; i < strs.length; i++) {
                // Every entry rises 3 pixels per frame and is cleared once it passes
                // -ERROR_OFFSET1 - 25. Example: at height 240 the limit is -91, so an entry
                // starting at 20 lasts 38 frames.
                if (intg[i] < -ERROR_OFFSET1 - 25) {
                    strs[i] = null;
                    intg[i] = 0;
                } else {
                    intg[i] -= 3;
                }
            }
            if (loop) {
                text = 4;
            }
            GameWorld.waitFrame();
        }
        return choices;
    }

    /**
     * Builds the comparison for the item under the cursor. Equipment is compared with the item in
     * its slot and weapons with the current weapon, as new bonus minus old bonus. With nothing
     * equipped, the item's own bonuses are used. Non-equipment items and empty cells give null,
     * which the panel draws as no numbers.
     */
    private static String[] getItemStats(Heroine hero) {
        String[] strs = null;
        if (cursor < items.length) {
            Item item = items[cursor];
            if (item != null) {
                if (Item.isEquipment(item) || Item.isWeapon(item)) {
                    short equipId = -1;
                    if (Item.isEquipment(item)) {
                        equipId = hero.equipSlots[item.type];
                    } else if (Item.isWeapon(item)) {
                        equipId = hero.weaponId;
                    } else {
                        SoundTools.showError("Mate.compare() item error.", new IllegalArgumentException());
                    }
                    int attack;
                    int magic;
                    int speed;
                    int defense;
                    if (equipId != -1) {
                        // The equipped item is rebuilt from its id with quantity 1 only to read
                        // its bonuses.
                        Item old = new Item(equipId, 1);
                        // Example: a new attack bonus of 12 against an equipped 8 shows as +4; a
                        // zero difference can come back null from signedOrNull.
                        attack = item.attackPowerBonus - old.attackPowerBonus;
                        magic = item.armorBonus - old.armorBonus;
                        defense = item.dodgeChanceBonus - old.dodgeChanceBonus;
                        speed = item.critChanceBonus - old.critChanceBonus;
                    } else {
                        attack = item.attackPowerBonus;
                        magic = item.armorBonus;
                        speed = item.critChanceBonus;
                        defense = item.dodgeChanceBonus;
                    }
                    String attackText = Heroine.signedOrNull(attack);
                    String magicText = Heroine.signedOrNull(magic);
                    String defenseText = Heroine.signedOrNull(defense);
                    // The order is attack, armor, crit, dodge. The local names magic, speed and
                    // defense hold the armor, crit and dodge bonuses.
                    strs = new String[]{attackText, magicText, Heroine.signedOrNull(speed), defenseText};
                }
            }
        }
        return strs;
    }

    /**
     * Navigates the hero's equipment slots, two per row, starting at slot 1. Confirm on an
     * occupied slot offers a single remove action. The screen closes on the menu key, when the
     * right input is pressed on the right column, or when no equipment is left. Returns true if
     * any slot was emptied, so the caller reloads its grid.
     */
    private static boolean runUnequipMenu(Actor sprite) {
        Heroine hero = GameWorld.getWorldState();
        Item[] heroEquips = hero.getEquipments();
        int index = 1;
        int timer = 12;
        boolean ret = false;
        boolean loop = true;
        while (loop) {
            TranslatedGraphics g = GameWorld.beginFrame();
            if (GameScreen.isMenuKey()) {
                loop = false;
            } else if (GameScreen.isConfirmPressed()) {
                if (heroEquips[index] != null) {
                    String[] operateExts = new String[]{"卸下"};
                    boolean operateFlag = true;
                    int actionIndex = 0;
                    while (operateFlag) {
                        TranslatedGraphics g2 = GameWorld.beginFrame();
                        SelectPanel.saveClip(g2);
                        SelectPanel.drawStringList(g2, operateExts, actionIndex, false);
                        SelectPanel.restoreClip(g2);
                        if (GameScreen.isConfirmPressed()) {
                            operateFlag = false;
                        } else if (GameScreen.isMenuKey()) {
                            operateFlag = false;
                            // -1 marks a cancel, so the removal below is skipped.
                            actionIndex = -1;
                        } else if (GameScreen.isMaskSet(3)) {
                            actionIndex = cycleIndex(actionIndex, operateExts.length, false);
                        }
                        GameWorld.waitFrame();
                    }
                    if (actionIndex != -1) {
                        // Removal returns the item to the inventory as one unit, sets the slot to
                        // -1 and recalculates stats. It then reloads the shared item list and
                        // resets the cursor, so the grid behind stays consistent.
                        short type = heroEquips[index].type;
                        hero.addItemId(hero.equipSlots[type], (short) 1);
                        hero.equipSlots[type] = -1;
                        hero.recalcStats();
                        setItems(GameWorld.getWorldState().getItems());
                        loadItemPage(0);
                        cursor = 0;
                        heroEquips = hero.getEquipments();
                        boolean hasEquip = false;
                        for (int i = 0; i < heroEquips.length; i++) {
                            if (heroEquips[i] != null) {
                                hasEquip = true;
                            }
                        }
                        if (!hasEquip) {
                            loop = false;
                        }
                        ret = true;
                    }
                }
            } else if (GameScreen.isMaskSet(3)) {
                if (GameScreen.isMaskSet(1)) {
                    // Vertical moves jump a whole row of two and are clamped. Example: from slot
                    // 1, moving up stays at 0 after the clamp.
                    index -= 2;
                } else {
                    index += 2;
                }
                index = SoundTools.clamp(index, 0, heroEquips.length - 1);
                timer = 12;
            } else if (GameScreen.isMaskSet(12)) {
                if (GameScreen.isMaskSet(8)) {
                    if (index % 2 != 0) {
                        index--;
                    }
                } else {
                    // From the left column the right input moves one slot right; from the right
                    // column it closes the screen.
                    if (index % 2 != 1) {
                        index++;
                    } else {
                        loop = false;
                    }
                }
                timer = 12;
            }
            SelectPanel.drawScreen(g);
            // The background grid's row comes from the shared cursor, which is 0 after any
            // removal.
            int currentPage = cursor / 4;
            SelectPanel.drawEquipPanel(g, hero, pageItems,
                    -1, currentPage, pageCount - 1, heroEquips, null, sprite, index);
            SelectPanel.setCursorToSlot2(index);
            SelectPanel.updateCamera(g);
            String desc = null;
            if (index < heroEquips.length && heroEquips[index] != null) {
                desc = heroEquips[index].description;
            }

            // Same resting delay as the item grid: 13 frames after the last move or action.
            if (timer-- < 0) {
                SelectPanel.drawDescBox(g, desc, 3);
            }
            GameWorld.waitFrame();
        }
        return ret;
    }

    /**
     * Shows the quest tab with a single entry built from script variable 20. Browsing keeps the
     * two-row window in step, and the tab returns true only on a tab switch.
     */
    private static boolean runQuestTab() {
        ItemData[] tmp = new ItemData[]{
                new ItemData(ScriptEngine.variables[20])
        };
        resetWindow(tmp.length);
        boolean loop = true;
        boolean ret = false;
        int basePos = 0;
        while (loop) {
            TranslatedGraphics g = GameWorld.beginFrame();
            if (GameScreen.isMenuKey()) {
                ret = false;
                loop = false;
            } else if (GameScreen.isMaskSet(3)) {
                basePos = cycleIndex(basePos, tmp.length, false);
                scrollWindow(basePos);
            }
            SelectPanel.drawScreen(g);
            SelectPanel.drawQuestPanel(g, tmp, selectedIndex);
            SelectPanel.setCursorToSelected();
            SelectPanel.updateCamera(g);
            if (checkMenuSwitch()) {
                ret = true;
                loop = false;
            }
            GameWorld.waitFrame();
        }
        return ret;
    }

    /**
     * Polls mask 12 and, if set, moves menuIndex one tab through wrapIndex over the five tabs. A
     * true result tells the current tab to return so that runGameLoop dispatches the new one.
     */
    private static boolean checkMenuSwitch() {
        boolean ret = false;
        if (GameScreen.isMaskSet(12)) {
            menuIndex = wrapIndex(menuIndex, equipTabs.length);
            ret = true;
        }
        return ret;
    }

    /**
     * Bit 8 decrements and bit 4 increments, with bit 8 checked first. The result wraps through
     * SoundTools.wrapIndex over 0..total-1, and a non-positive total returns 0.
     */
    public static int wrapIndex(int index, int total) {
        if (total <= 0) return 0;
        if (GameScreen.isMaskSet(8)) {
            index--;
        } else if (GameScreen.isMaskSet(4)) {
            index++;
        }
        return SoundTools.wrapIndex(index, total - 1);
    }

    /**
     * Inclusive range of list indices currently visible in the two-row window, moved by
     * scrollWindow.
     */
    private static int windowStart = 0;
    private static int windowEnd = 0;
    /**
     * Window height: 2 for any non-empty list, 0 for an empty one.
     */
    private static int windowSize = 0;
    /**
     * Row of the selection inside the window, written by selectWindow and read by the panel calls
     * after it.
     */
    private static int selectedIndex = 0;

    /**
     * A list of two or more shows rows 0 and 1. A single-entry list gets windowEnd 0 but still
     * windowSize 2, so selectWindow returns two slots with the second null. An empty list zeroes
     * everything, and selectWindow then returns an empty array.
     */
    private static void resetWindow(int size) {
        if (size != 0) {
            windowStart = 0;
            windowEnd = size < 2 ? size - 1 : 1;
            selectedIndex = 0;
            windowSize = 2;
        } else {
            windowStart = 0;
            windowEnd = 0;
            selectedIndex = 0;
            windowSize = 0;
        }
    }

    /**
     * Shifts the window by one row when the index has moved just past either edge. It assumes
     * moves of one step per frame, as cycleIndex makes, so a larger jump would leave the index
     * outside the window.
     */
    private static void scrollWindow(int index) {
        if (windowSize != 0) {
            if (GameScreen.isMaskSet(1)) {
                if (index < windowStart) {
                    windowStart--;
                    windowEnd--;
                }
            }
            if (GameScreen.isMaskSet(2)) {
                if (index > windowEnd) {
                    windowStart++;
                    windowEnd++;
                }
            }
        }
    }

    /**
     * Copies the visible range of from into a new array and records which row holds the selected
     * index. The parameter shadows the field, so the field is written through the class name. If
     * the selection is outside the window, the row stays 0.
     */
    private static Object[] selectWindow(int selectedIndex, Object[] from) {
        Object[] buf;
        if (windowSize == 0) {
            buf = new Object[0];
        } else {
            GameMenu.selectedIndex = 0;
            buf = new Object[windowSize];
            for (int src = windowStart, dst = 0; src <= windowEnd; src++, dst++) {
                if (src == selectedIndex) {
                    GameMenu.selectedIndex = dst;
                }
                buf[dst] = from[src];
            }
        }
        return buf;
    }

    /**
     * Blocks until the player answers. Confirm, or a dialog result of 1, returns true; the menu
     * key, or a result of 0, returns false. The text is wrapped to 155 pixels. Here loop means
     * "done", so the while runs until it is set.
     */
    public static boolean confirm(String text) {
        String[] rows = SoundTools.wrapTextToWidth(text, 155);
        boolean loop = false;
        boolean ret = false;
        while (!loop) {
            TranslatedGraphics g = GameWorld.beginFrame();
            int result = SelectPanel.drawYesNoDialog(g, rows);
            if (GameScreen.isConfirmPressed() || result == 1) {
                ret = true;
                loop = true;
            } else if (GameScreen.isMenuKey() || result == 0) {
                ret = false;
                loop = true;
            }
            GameWorld.waitFrame();
        }
        return ret;
    }

    public static void showDialog(GameImage icon, String desc, String text) {
        showDialog(icon, desc, text, null);
    }

    /**
     * Shows a centered 150-pixel-wide box with text wrapped at 120 pixels, five rows per page,
     * over an optional battle scene. Both the confirm and menu keys advance, so the dialog cannot
     * be cancelled early. The header row holds the icon if one is given, otherwise the caption.
     */
    public static void showDialog(GameImage icon, String desc, String text, Battle scene) {
        String[] rows = SoundTools.wrapText(text, 120);
        int headHeight;
        if (icon == null && desc == null) {
            headHeight = 15;
        } else {
            headHeight = 30;
        }
        int height;
        // Height trace: three rows with no header give 3 × 21 - 1 + 15 + 15 = 92. Six or more rows
        // fix the body at 119, the height of five rows plus margins.
        if (rows.length <= 5) {
            height = rows.length * 21 - 1 + 15 + headHeight;
        } else {
            height = headHeight + 119;
        }
        // Centers the box: on a 240-wide screen, x = (240 - 150) / 2 = 45.
        int x = GameScreen.getScreenWidth() - 150 >> 1;
        int y = GameScreen.getScreenHeight() - height >> 1;
        int new_y = y + headHeight;
        int new_x = x + 15;
        String[] tmp = new String[5];
        SoundTools.copyStrings(rows, 0, tmp, tmp.length);
        int current = 0;
        boolean loop = true;
        while (loop) {
            TranslatedGraphics g = GameWorld.beginFrame();
            if (scene != null) {
                scene.drawAll(g);
            }
            SelectPanel.drawBorderRect(g, x, y, 150, height);
            if (icon != null) {
                g.drawImageCenteredAt(icon, x, y + 4, 150, headHeight - 4);
            } else if (desc != null) {
                g.drawCenteredStringWithColor(desc, x, y + 4, 150, headHeight - 4, SelectPanel.textColors[0]);
            }
            for (int i = 0; i < tmp.length; i++) {
                if (tmp[i] != null) {
                    g.drawCenteredStringWithColor(tmp[i], new_x, new_y + i * 21, 120, 20, SelectPanel.textColors[0]);
                }
            }
            // each key press shows the next page of five lines
            if (GameScreen.isConfirmPressed() || GameScreen.isMenuKey()
                    || GameScreen.hasPointer()) {
                // Ends on the page that contains the last row. Example: 12 rows page at 0, 5 and
                // 10, and at 10 the test 10 ≥ 7 ends the dialog.
                if (current >= rows.length - 5) {
                    loop = false;
                } else {
                    current += 5;
                    SoundTools.copyStrings(rows, current, tmp, tmp.length);
                }
            }
            GameWorld.waitFrame();
        }
    }

    /**
     * Installs a new item list and sizes the grid as items / 4 + 1 rows, clamped to 4..30.
     * Example: 10 items give 3 rows, raised to 4; 200 items give 51 rows, clamped to 30.
     */
    private static void setItems(Item[] items) {
        GameMenu.items = items;
        pageCount = items.length / 4 + 1;
        pageCount = SoundTools.clamp(pageCount, 4, 30);
    }

    private static Item[] items;
    private static Item[] pageItems;
    private static int pageCount = 20;

    /**
     * start is the first visible row: up to 16 items (four rows) are copied from index start × 4,
     * and cells past the end stay null. Example: start 2 copies items 8 to 23.
     */
    private static void loadItemPage(int start) {
        pageItems = new Item[16];
        for (int srcIndex = start << 2; srcIndex < items.length; srcIndex++) {
            int destIndex = srcIndex - (start << 2);
            if (destIndex >= pageItems.length) {
                break;
            }
            pageItems[destIndex] = items[srcIndex];
        }
    }

    /**
     * This is the companion panel. It starts on the first available companion, and -1 means neither
     * is available, which blocks the inner menu.
     */
    private static boolean runForgeTab() {
        Heroine hero = GameWorld.getWorldState();
        boolean[] flags = getForgeFlags();
        int companion;
        if (flags[0]) {
            companion = 0;
        } else if (flags[1]) {
            companion = 1;
        } else {
            companion = -1;
        }
        int[][] arcs = buildStatBars(flags);
        String[] strs = buildStatTexts(hero, companion, flags);
        boolean loop = true;
        boolean ret = false;
        while (loop) {
            TranslatedGraphics g = GameWorld.beginFrame();
            if (GameScreen.isMenuKey()) {
                loop = false;
                ret = false;
            } else if (GameScreen.isConfirmPressed() && companion != -1 && flags[companion]) {
                Heroine tmp = GameWorld.getWorldState();
                boolean[] flags2 = getForgeFlags();
                int[][] arcs2 = buildStatBars(flags2);
                String[] strs2 = buildStatTexts(tmp, companion, flags2);
                boolean loop2 = true;
                while (loop2) {
                    TranslatedGraphics g2 = GameWorld.beginFrame();
                    if (GameScreen.isMenuKey()) {
                        loop2 = false;
                    } else if (GameScreen.isMaskSet(3)) {
                        // Switching companion is possible only when both are available.
                        if (flags2[0] && flags2[1]) {
                            companion = cycleIndex(companion, flags2.length, true);
                            arcs2 = buildStatBars(flags2);
                            strs2 = buildStatTexts(tmp, companion, flags2);
                        }
                    } else if (GameScreen.isConfirmPressed()) {
                        boolean fl1 = true;
                        int actionIndex = 0;
                        while (fl1) {
                            TranslatedGraphics g3 = GameWorld.beginFrame();
                            SelectPanel.saveClip(g3);
                            SelectPanel.drawStringList(g3, battleActions, actionIndex, false);
                            SelectPanel.restoreClip(g3);
                            if (GameScreen.isMenuKey()) {
                                fl1 = false;
                            } else if (GameScreen.isConfirmPressed()) {
                                switch (actionIndex) {
                                    case 0:
                                        // Action 0 makes this companion the active one through
                                        // setCompanion.
                                        tmp.setCompanion(companion, true);
                                        break;
                                    case 1: {
                                        // The forging price is 1000 per sword level, with level 0
                                        // also costing 1000. Example: level 3 costs 3000, and the
                                        // gold is deducted before the roll.
                                        int price = tmp.swordLevels[companion] == 0
                                                ? 1000 : tmp.swordLevels[companion] * 1000;
                                        if (confirm("消费金钱" + price)) {
                                            // tryChangeGold fails without deducting when gold is
                                            // short; the player then gets a notice and purchase 0
                                            // is started.
                                            if (tmp.tryChangeGold(-price)) {
                                                forgeWeapon(tmp, companion);
                                            } else {
                                                showInfo("金钱不足");
                                                GameWorld.getRecordStore();
                                                SmsStore records = GameWorld.getRecordStore();
                                                GameWorld.getRecordStore();
                                                records.buy(0);
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                fl1 = false;
                            } else if (GameScreen.isMaskSet(3)) {
                                actionIndex = cycleIndex(actionIndex, battleActions.length, true);
                            }
                            GameWorld.waitFrame();
                        }
                        // The gauges and stats are rebuilt after every action, because forging may
                        // have changed levels and affection.
                        arcs2 = buildStatBars(flags2);
                        strs2 = buildStatTexts(tmp, companion, flags2);
                    }
                    SelectPanel.drawScreen(g2);
                    SelectPanel.drawTeamPanel(g2, arcs2, strs2, flags2);
                    // With exactly one companion available, the cursor stays on slot 0; with both,
                    // it follows the chosen companion.
                    if (flags2[0] ^ flags2[1]) {
                        SelectPanel.setCursorToSlot(0);
                    } else {
                        SelectPanel.setCursorToSlot(companion);
                    }
                    SelectPanel.updateCamera(g2);
                    GameWorld.waitFrame();
                }
                // Uses the flags from when the tab opened, so availability changes during the
                // inner panel appear only after the tab is reopened.
                arcs = buildStatBars(flags);
                strs = buildStatTexts(hero, companion, flags);
            }
            SelectPanel.drawScreen(g);
            SelectPanel.drawTeamPanel(g, arcs, strs, flags);
            SelectPanel.setCursorToSelected();
            SelectPanel.updateCamera(g);
            if (checkMenuSwitch()) {
                loop = false;
                ret = true;
            }
            GameWorld.waitFrame();
        }
        return ret;
    }

    /**
     * Runs a shop whose catalog is GameData.pageLayouts[type]. Tab 0 buys from the catalog, tab 1
     * sells from the hero's inventory, and confirm on tab 2 leaves. It shares the item grid state
     * and cursor with the item tab, and clears input at exit so the closing key does not reach the
     * caller.
     */
    public static void runShopMenu(int type) {
        SelectPanel.loadPanelImages();
        Heroine hero = GameWorld.getWorldState();
        loadEquipPage(0, hero, type);
        int tabIndex = 0;
        boolean loop = true;
        while (loop) {
            TranslatedGraphics g = GameWorld.beginFrame();
            SelectPanel.drawScreen(g);
            SelectPanel.drawItemPanel(g, hero, pageItems, -1, 0, pageCount - 1, tabIndex, null);
            if (GameScreen.isMenuKey()) {
                loop = false;
            } else if (GameScreen.isConfirmPressed()) {
                if (tabIndex == 2) {
                    loop = false;
                } else {
                    Heroine currentHero = GameWorld.getWorldState();
                    loadEquipPage(tabIndex, currentHero, type);
                    cursor = 0;
                    String[] strs = getItemStats(currentHero);
                    boolean loop2 = true;
                    int timer = 12;
                    int page = 0;
                    while (loop2) {
                        TranslatedGraphics g2 = GameWorld.beginFrame();
                        if (GameScreen.isMenuKey()) {
                            loop2 = false;
                        } else if (GameScreen.isConfirmPressed()) {
                            if (cursor < items.length && items[cursor] != null) {
                                // Buying allows up to 50 units and sells at item.price each.
                                // Selling allows up to the stack's quantity and pays
                                // GameData.calcRegen(item.price) each, which computePrice
                                // multiplies by the quantity.
                                boolean buy = tabIndex == 0;
                                Item item = items[cursor];
                                short range = !buy ? item.quantity : 50;
                                int unitCost = GameData.calcRegen(item.price);
                                int operatePrice = buy ? item.price : unitCost;
                                boolean ret = false;
                                boolean sureFlag = true;
                                int quantity = 1;
                                while (sureFlag) {
                                    SelectPanel.drawConfirmDialog(GameWorld.beginFrame(),
                                            item.name, operatePrice, quantity, range, currentHero.gold);
                                    if (GameScreen.isConfirmPressed()) {
                                        if (buy) {
                                            // Example: buying 3 at price 120 asks tryChangeGold
                                            // for -360. Items are added only if the deduction
                                            // succeeds; otherwise purchase 0 is started.
                                            if (currentHero.tryChangeGold(-computePrice(buy, item, quantity))) {
                                                currentHero.addItemId(item.id, (short) quantity);
                                                showText("购买成功", false);
                                            } else {
                                                showText("金钱不足", false);
                                                GameWorld.getRecordStore();
                                                SmsStore records = GameWorld.getRecordStore();
                                                GameWorld.getRecordStore();
                                                records.buy(0);
                                            }
                                        } else {
                                            int y = computePrice(buy, item, quantity);
                                            // A sale happens only when the computed total is
                                            // positive: the units are removed first, then the gold
                                            // is added.
                                            if (y > 0) {
                                                currentHero.removeItemId(item.id, (short) quantity);
                                                currentHero.tryChangeGold(y);
                                                showText("出售成功", false);
                                            } else {
                                                showText("无法出售", false);
                                            }
                                        }
                                        sureFlag = false;
                                        ret = true;
                                    } else if (GameScreen.isMenuKey()) {
                                        sureFlag = false;
                                        ret = false;
                                    } else if (GameScreen.isMaskHeld(3)) {
                                        if (GameScreen.isMaskSet(1) || GameScreen.isMaskHeld(1)) {
                                            quantity--;
                                        } else if (GameScreen.isMaskSet(2) || GameScreen.isMaskHeld(2)) {
                                            quantity++;
                                        }
                                        quantity = Math.max(quantity, 1);
                                        quantity = Math.min(quantity, range);
                                    }
                                    GameWorld.waitFrame();
                                }
                                // After a confirmed trade the list is rebuilt from the current tab
                                // and the hero, and the grid returns to the first row.
                                if (ret) {
                                    loadEquipPage(tabIndex, currentHero, type);
                                    cursor = 0;
                                    strs = getItemStats(currentHero);
                                    page = 0;
                                }
                            }
                            timer = 12;
                        } else if (GameScreen.isMaskSet(3)) {
                            // Vertical movement and scrolling follow the same four-visible-rows
                            // rules as the item tab.
                            if (GameScreen.isMaskSet(1)) {
                                if (cursor >= 4) {
                                    if ((page == cursor / 4)) {
                                        page--;
                                        loadItemPage(page);
                                    }
                                    cursor -= 4;
                                }
                            } else {
                                if (cursor < (pageCount - 1) * 4) {
                                    if ((page + 4 - 1 == cursor / 4)) {
                                        page++;
                                        loadItemPage(page);
                                    }
                                    cursor += 4;
                                }
                            }
                            strs = getItemStats(currentHero);
                            timer = 12;
                        } else if (GameScreen.isMaskSet(12)) {
                            if (GameScreen.isMaskSet(8)) {
                                // Unlike the item tab, horizontal moves wrap inside the row.
                                // Example: left from column 0 moves to column 3 (cursor + 3), and
                                // right from column 3 moves back to column 0.
                                if (cursor % 4 == 0) {
                                    cursor += 3;
                                } else {
                                    cursor--;
                                }
                            } else {
                                if (cursor % 4 == 3) {
                                    cursor -= 3;
                                } else {
                                    cursor++;
                                }
                            }
                            cursor = SoundTools.clamp(cursor, 0, pageCount * 4 - 1);
                            strs = getItemStats(currentHero);
                            timer = 12;
                        }
                        SelectPanel.drawScreen(g2);
                        int i = cursor - (page << 2);
                        int currentPage = cursor / 4;
                        SelectPanel.drawItemPanel(g2, currentHero, pageItems, i, currentPage, pageCount - 1, tabIndex, strs);
                        String desc = null;
                        if (i < pageItems.length && pageItems[i] != null) {
                            desc = pageItems[i].description;
                        }

                        if (timer-- < 0) {
                            SelectPanel.drawDescBox(g2, desc, i);
                        }
                        SelectPanel.setCursorToSlotGrid(i);
                        SelectPanel.updateCamera(g2);
                        GameWorld.waitFrame();
                    }
                    // Leaving the grid restores the list of the highlighted tab, as the overview
                    // shows it.
                    loadEquipPage(tabIndex, hero, type);
                }
            } else if (GameScreen.isMaskSet(3)) {
                // Mask 3 cycles the three tabs with wrap-around and loads the matching list at
                // once, so the overview always shows the highlighted tab.
                tabIndex = cycleIndex(tabIndex, 3, true);
                loadEquipPage(tabIndex, hero, type);
            }
            SelectPanel.setTabCursor(tabIndex);
            SelectPanel.updateCamera(g);
            GameWorld.waitFrame();
        }
        GameScreen.clearInput();
        SelectPanel.releaseImages();
    }

    /**
     * Plays the intro animation, then the main menu, and, after a new game, an outro animation.
     * The ids come from the record store's allIds, and each id both selects the label image cell
     * and the action. The return value is the position in that id list, not the id.
     */
    public static int showMainMenu() {
        // Sound 0 starts only if sound is enabled.
        if (SoundTools.soundEnabled) {
            SoundTools.playSound(0);
        }
        int[] choices = GameWorld.getRecordStore().allIds();
        Actor cursor = new Actor("/a_zi", (byte) 0);
        cursor.playAction(0);
        cursor.loop = false;
        GameImage bg = GameImage.load("/c_f.png");
        GameImage title = GameImage.load("/c_1.png");
        Actor header;
        // The animated header is created only on screens wider than 176; narrower screens pass
        // null and drawMenuFrame skips it.
        if (GameScreen.getScreenWidth() > 176) {
            header = new Actor("/c_2", (byte) 0);
            header.playAction(1);
        } else {
            header = null;
        }
        boolean loop2 = true;
        while (loop2) {
            TranslatedGraphics g = GameWorld.beginFrame();
            drawMenuFrame(g, choices, bg, 0, title, header, null);
            // The intro loop runs until animateFrames(false, 0) reports completion; input is not
            // read during it.
            boolean result = g.animateFrames(false, 0);
            if (result) {
                loop2 = false;
            }
            GameWorld.waitFrame();
        }
        int text = 0;
        int choiceIndex = 0;
        boolean loop = true;
        while (loop) {
            TranslatedGraphics g = GameWorld.beginFrame();
            drawMenuFrame(g, choices, bg, choiceIndex, title, header, cursor);
            if (GameScreen.isConfirmPressed()) {
                switch (choices[choiceIndex]) {
                    case 0:
                        GameWorld.newGame();
                        text = 1;
                        loop = false;
                        break;
                    case 1:
                        // Continue ends the menu only when checkReady returns true.
                        boolean ret = GameWorld.checkReady();
                        if (ret) {
                            loop = false;
                        }
                        break;
                    case 2:
                        showHelp("游戏帮助", "【描述】" +
                                "|赤壁之战，火烧连船，魏军大败，曹操败走华容道。天下三分，征伐不断，英雄辈出的辉煌时代正式拉开序幕。" +
                                "战场上一名死里逃生的兵士，手握神秘残剑找寻失去的记忆。" +
                                "|【规则】|独创情投意合的意中人以身化剑的" +
                                "心剑合一系统助您打遍天下无敌手，自由组合连招使战斗变的激烈多彩，游戏中的选择至关重要影响多重结局，" +
                                "挑战学武系统使你身兼三国名将各种绝世神功，官阶系统封侯拜将纵横三国无人能及，" +
                                "阵营系统辅佐明君一统三国，隐藏结局各种分支挑战更增探索乐趣。" +
                                "|【操作】" +
                                "|方向键上（或2键）：菜单指令向上/角色向上移动" +
                                "|方向键下（或8键）：菜单指令向下/角色向下移动" +
                                "|方向键左（或4键）：菜单指令向左/角色向左移动" +
                                "|方向键右（或6键）：菜单指令向右/角色向右移动" +
                                "|方向键中（或5键）：确定/对话/开启宝箱" +
                                "|7键：吞食天地模式" +
                                "|左软键：游戏中调出系统菜单" +
                                "|右软键：游戏中调出角色属性菜单" +
                                "||【战斗】" +
                                "|1键：攻击指令" +
                                "|2-6键：特殊技指令" +
                                "|7键：必杀技指令" +
                                "|8键：喝药指令" +
                                "|9键：自动战斗" +
                                "|左软键：执行当前已录入的战斗指令" +
                                "|右软键：取消上一个指令");
                        break;
                    case 3:
                        showHelp("游戏关于", GameWorld.getRecordStore().getTitle());
                        break;
                    case 4:
                        toggleMusic();
                        break;
                    case 5:
                        GameWorld.getRecordStore();
                        GameWorld.stop();
                        loop = false;
                        break;
                    default:
                        // Any other id keeps the menu open unless canPurchase returns true for it.
                        loop = !GameWorld.getRecordStore().canPurchase(choices[choiceIndex]);
                        break;
                }
            } else if (GameScreen.isMaskSet(8)) {
                // Bit 8 moves back and bit 4 moves forward through the ids with wrap-around, and
                // each move restarts the cursor animation at action 0.
                choiceIndex = SoundTools.wrapIndex(choiceIndex - 1, choices.length - 1);
                cursor.setAction(0, true);
            } else if (GameScreen.isMaskSet(4)) {
                choiceIndex = SoundTools.wrapIndex(choiceIndex + 1, choices.length - 1);
                cursor.setAction(0, true);
            }
            GameWorld.waitFrame();
        }
        boolean loop3 = true;
        // Only a new game sets text to 1, so only that path plays the closing animation.
        while (loop3 && text != 0) {
            TranslatedGraphics g = GameWorld.beginFrame();
            drawMenuFrame(g, choices, bg, choiceIndex,
                    title, header, cursor);
            boolean result = g.animateFrames(true, 0);

            if (result) {
                loop3 = false;
            }
            GameWorld.waitFrame();
        }
        return choiceIndex;
    }

    /**
     * Draws in a fixed order: black fill, title image, optional header, optional cursor, then one
     * cell of the label image. The label image is read as one column of mainMenuLabels.length
     * rows, and the row is the id at choiceIndex, so ids must stay below that length.
     */
    private static void drawMenuFrame(TranslatedGraphics g, int[] choices, GameImage bg, int choiceIndex, GameImage title,
                                      Actor header, Actor cursor) {
        g.fillScreen(0);
        g.drawImageAnchored(title, 0, 0, 20);

        if (header != null) {
            header.drawAt(g, GameScreen.getScreenWidth() >> 1, 15);
            header.advanceFrame();
        }

        if (cursor != null) {
            cursor.drawAt(g, GameScreen.getScreenWidth() >> 1, GameScreen.getScreenHeight() - 20);
            cursor.advanceFrame();
        }

        g.drawImageGridCell(bg, 1, mainMenuLabels.length, 0, choices[choiceIndex], false,
                false, GameScreen.getScreenWidth() >> 1, GameScreen.getScreenHeight() - 20, 3);
    }

    /**
     * Fills the shared grid for a shop tab. Tab 0 builds catalog items with quantity -1, tab 1
     * takes the hero's inventory, and any other tab gets an empty list. Each path resets the view
     * to row 0.
     */
    private static void loadEquipPage(int tab, Heroine hero, int type) {
        if (tab == 0) {
            int[] ids = GameData.pageLayouts[type];
            ObjectList itemList = new ObjectList(ids.length);
            for (int i = 0; i < ids.length; i++) {
                itemList.add(new Item(ids[i], -1));
            }
            Item[] buf = new Item[itemList.size];
            itemList.copyTo(buf);
            setItems(buf);
            loadItemPage(0);
        } else if (tab == 1) {
            setItems(hero.getItems());
            loadItemPage(0);
        } else {
            setItems(new Item[0]);
            loadItemPage(0);
        }
    }

    /**
     * Totals for quantity units: buying uses item.price each, selling uses
     * GameData.calcRegen(item.price) each.
     */
    private static int computePrice(boolean buy, Item item, int quantity) {
        return buy ? item.price * quantity : GameData.calcRegen(item.price) * quantity;
    }

    /**
     * Shows three save slots and either saves or loads. A false flag means the slot holds a
     * record, so saving there asks before overwriting, and loading works only from such slots.
     * Slot index i maps to record number i + 1. Loading ends the list, while saving keeps it open.
     * Store or format errors show an error and return false.
     */
    public static boolean saveGame(boolean isSave) {
        try {
            boolean[] flags = GameWorld.loadUnlockFlags();
            String[][] names = GameWorld.loadArchiveNames();
            boolean ret = false;
            boolean loop = true;
            int index = 0;
            while (loop) {
                TranslatedGraphics g = GameWorld.beginFrame();
                if (GameScreen.isConfirmPressed()) {
                    if (isSave) {
                        if (!flags[index]) {
                            if (confirm("是否覆盖原来存档？")) {
                                showText("正在保存..", true);
                                GameWorld.saveRecord(index + 1);
                                ret = true;
                            } else {
                                ret = false;
                            }
                        } else {
                            showText("正在保存..", true);
                            GameWorld.saveRecord(index + 1);
                            ret = true;
                        }
                    } else {
                        if (!flags[index]) {
                            GameWorld.loadRecord(index + 1);
                            ret = true;
                            loop = false;
                        }
                    }
                    // After a save, the slot is marked used, and its name becomes a zero-padded
                    // "year.MM.dd HH:mm" stamp (month 3 prints as 03) plus the current scene's
                    // zone name; both are written back with saveArchiveNames.
                    if (ret && isSave) {
                        flags[index] = false;
                        String[] archive = names[index];
                        Date date = new Date();
                        StringBuffer buff = new StringBuffer();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        buff.append(calendar.get(Calendar.YEAR));
                        buff.append(".");
                        if ((calendar.get(Calendar.MONTH) + 1) <= 9) {
                            buff.append("0");
                        }
                        buff.append(calendar.get(Calendar.MONTH) + 1);
                        buff.append(".");
                        if (calendar.get(Calendar.DATE) <= 9) {
                            buff.append("0");
                        }
                        buff.append(calendar.get(Calendar.DATE));
                        buff.append(" ");
                        if (calendar.get(Calendar.HOUR_OF_DAY) <= 9) {
                            buff.append("0");
                        }
                        buff.append(calendar.get(Calendar.HOUR_OF_DAY));
                        buff.append(":");
                        if (calendar.get(Calendar.MINUTE) <= 9) {
                            buff.append("0");
                        }
                        buff.append(calendar.get(Calendar.MINUTE));
                        archive[0] = buff.toString();
                        names[index][1] = GameData.zoneNames[GameWorld.getScene().getSceneId()];
                        GameWorld.saveArchiveNames(names);
                        SelectPanel.drawChoiceList(g, index, names);
                        showNotice("记录保存完成");
                    }
                } else if (GameScreen.isMenuKey()) {
                    loop = false;
                } else if (GameScreen.isMaskSet(3)) {
                    // Slot movement wraps over exactly three slots, which must match the number of
                    // entries in flags and names.
                    index = cycleIndex(index, 3, true);
                }
                SelectPanel.drawChoiceList(g, index, names);
                GameWorld.waitFrame();
            }
            return ret;
        } catch (RecordStoreException e) {
            SoundTools.showError("Page.showMultiRecord(boolean) throw exption", e);
        } catch (IOException e) {
            SoundTools.showError("存档格式异常！", e);
        }
        return false;
    }

    /**
     * Blocks until the player answers: confirm turns sound on and the menu key turns it off. No
     * sound is started or stopped here.
     */
    public static void askMusicOn() {
        boolean loop = true;
        while (loop) {
            TranslatedGraphics g = GameWorld.beginFrame();
            g.fillScreen(0);
            g.drawStringCenteredWithY("是否开启音乐？", 16777215);
            g.drawCenteredLabels("是", "否");
            if (GameScreen.isConfirmPressed()) {
                SoundTools.soundEnabled = true;
                loop = false;
            } else if (GameScreen.isMenuKey()) {
                SoundTools.soundEnabled = false;
                loop = false;
            }
            GameWorld.waitFrame();
        }
    }

    /**
     * Asks before changing the setting. Turning sound off stops the current sound, and turning it
     * on starts sound 0.
     */
    private static void toggleMusic() {
        if (SoundTools.soundEnabled) {
            if (confirm("是否关闭音乐")) {
                SoundTools.soundEnabled = false;
                SoundTools.stopSound();
            }
        } else if (confirm("是否开启音乐")) {
            SoundTools.soundEnabled = true;
            SoundTools.playSound(0);
        }
    }

    /**
     * Shows scrollable wrapped text under a title. Input 1 scrolls up until the first line sits at
     * 25. Input 2 scrolls down, but only for more than five lines, and stops when the last line is
     * five rows from the top. The menu key closes the screen.
     */
    private static void showHelp(String title, String text) {
        int width = GameScreen.getScreenWidth();
        int clipWidth = GameScreen.getScreenWidth();
        int clipHeight = GameScreen.getScreenHeight() - 25 - 30;
        String[] lines = SoundTools.wrapTextToWidth(text, GameScreen.getScreenWidth() - 26);
        String[] buildInfo = SoundTools.wrapTextToWidth("项目号：R2|版本：1.0.0|机型：Nokia/N73|渠道：chan2|付费：msgcost|时间：2011.01.28 16:07:53|ProGuard：true|KZip：false|SendMsg：true|Debug：false|SVN版本：450|SVN-URL：https://svn.example/repo/trunk|SVN-Date：11-1-21 下午5:24|PngEnc：true|Title：true|Lib：project_libraries/none.jar|Lang：CN|JavaConf：CLDC/1.1|Screen：240x320|ResPath：240|Icon：52x52|phoneId：15",
                GameScreen.getScreenWidth() - 26);
        // The line pitch is the font's glyph width plus 12.
        int lineHeight = BitmapFont.getInstance().getGlyphWidth() + 12;
        // entering this key sequence replaces the page with the build information
        int[] secretKeys = {1, 1, 2, 2, 8, 4, 8, 4};
        int idleFrames = 0;
        int scrollY = 25;
        int keyIndex = 0;
        boolean loop = true;
        while (loop) {
            TranslatedGraphics g = GameWorld.beginFrame();
            if (GameScreen.isKeyPressed(1)) {
                if (scrollY + 10 < 25) {
                    scrollY += 10;
                } else {
                    scrollY = 25;
                }
            } else if (GameScreen.isKeyPressed(2) && lines.length > 5) {
                // Example: with lineHeight 24 and 20 lines, minY = -480 + 25 + 120 = -335, which
                // keeps the last five lines visible at the bottom scroll position.
                int minY = -lineHeight * lines.length + 25 + lineHeight * 5;
                if (scrollY - 10 > minY) {
                    scrollY -= 10;
                } else {
                    scrollY = minY;
                }
            }
            loop = GameScreen.isMenuKey() ? false : loop;
            // Each correct mask in order advances the sequence. After more than ten frames without
            // the expected mask, the progress resets, so the sequence must be entered without long
            // pauses.
            if (GameScreen.isMaskSet(secretKeys[keyIndex])) {
                keyIndex++;
                if (keyIndex > secretKeys.length - 1) {
                    keyIndex = 0;
                    scrollY = 25;
                    // The page is replaced in place and scrolled back to the top; later scroll
                    // limits use the new line count.
                    lines = buildInfo;
                    idleFrames = 0;
                } else {
                    idleFrames = 0;
                }
            } else {
                int next = idleFrames + 1;
                if (idleFrames > 10) {
                    keyIndex = 0;
                    idleFrames = 0;
                } else {
                    idleFrames = next;
                }
            }
            SelectPanel.drawBorderRect(g, 0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
            g.setColorReturnPrevious(SelectPanel.textColors[0]);
            g.drawStringCenteredAt(title, 0, 0, width, 25);
            g.setColorReturnPrevious(SelectPanel.textColors[0]);
            // The clip keeps the text between the title bar and the bottom labels, while the
            // bounds test skips lines that are entirely off screen.
            int[] clip = g.pushClip(0, 25, clipWidth, clipHeight);
            for (int i = 0; i < lines.length; i++) {
                int lineY = i * lineHeight + scrollY;
                if (lineY > 0 && lineY < GameScreen.getScreenHeight()) {
                    g.drawStringAt(lines[i], 13, lineY, 20);
                }
            }
            g.popClip(clip);
            g.setColorReturnPrevious(SelectPanel.textColors[0]);
            g.drawCenteredLabels(null, "返回");
            GameWorld.waitFrame();
        }
    }
}
