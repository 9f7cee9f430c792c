/*
 * Keeps the player character's progress (level, experience, gold, inventory, owned skills with
 * their own levels and experience, equipment slots and per-companion sword values) and rebuilds
 * combat stats from it. Changes that can alter stats, such as gaining a level, adding a skill or
 * switching companion, call recalcStats. It starts from the GameData formulas, stacks slot items,
 * active skills, the weapon and the current companion's sword on top, then rescales hp and mana.
 * Battle rewards go from collectRewards into addExp, which may chain level-ups, and into addGold;
 * both are scaled by bonus percentages that recalcStats sets. Companion trust and emotion counters
 * live in ScriptEngine.variables.
 */
package unnamed;

/**
 * Player character whose stats are rebuilt from base formulas plus equipped items, owned skills,
 * weapon and the active companion; level is the character level.
 */
public final class Heroine extends Vitals {

    /**
     * Experience needed for the next level; it is only reset by recalcStats, so it reflects the
     * level as of the last recalculation.
     */
    public int expNeeded;
    public short armor;
    public short critChance;
    public short dodgeChance;
    public short mana;
    public short maxMana;
    /**
     * Percent multipliers for gold and experience gains. recalcStats resets them to 100 and then
     * adds slot-item and weapon bonuses, so 100 means no bonus.
     */
    private short goldBonusPercent;
    private short expBonusPercent;
    public int exp;
    public short unitIndex;
    /**
     * Item id per slot, with -1 meaning empty. recalcStats scans all 20 slots, while getEquipments
     * returns only slots 1 to 4.
     */
    public short[] equipSlots;
    /**
     * equipIds, equipLevels and equipExp are parallel and share an index: skill id, its level and
     * its accumulated experience. addEquipment grows all three together.
     */
    public short[] equipIds;
    public short[] equipLevels;
    public short[] equipExp;
    /**
     * Parallel inventory arrays of id and count. removeItemId rebuilds them without any entry
     * whose count has reached zero.
     */
    public short[] itemIds;
    public short[] itemCounts;
    public short maxAffection;
    public short affection;
    public short weaponId;
    public short companion; // index of the companion currently in battle (0 or 1)
    /**
     * Each sword array has one entry per companion and is indexed by companion in recalcStats.
     */
    public short[] swordLevels;
    public short[] swordAttack;
    public short[] swordArmor;
    public int gold;

    public static short hpBase;
    public static short attackBase;
    /**
     * The constructor reads this as the starting name, so it has to be set before any Heroine is
     * created.
     */
    public static String defaultName;
    public static short hpPerLevel;
    public static short attackPerLevel;
    public static short manaBase;
    public static short armorBase;
    public static short critChanceBase;
    public static short dodgeChanceBase;
    public static short expBase;
    public static short manaPerLevel;
    public static short armorPerLevel;
    public static short critChancePerLevel;
    public static short dodgeChancePerLevel;
    public static short expGrowth;

    /**
     * Builds a level-1 character from GameData starting tables. Slots start empty and equipExp is
     * sized to match equipIds. recalcStats then runs once, and restoreVitals fills hp and mana to
     * the new maxima.
     */
    public Heroine() {
        name = defaultName;
        level = 1;
        unitIndex = 0;
        equipSlots = new short[20];
        for (int i = 0; i < equipSlots.length; ++i) {
            // recalcStats skips -1 and reports any other id that is not equipment as an error, so
            // empty slots must be -1 rather than 0.
            equipSlots[i] = -1;
        }
        equipIds = new short[0];
        equipLevels = new short[0];
        equipExp = new short[0];
        itemIds = new short[0];
        itemCounts = new short[0];
        maxAffection = 100;
        affection = 0;
        weaponId = 0;
        companion = 1;
        swordLevels = new short[2];
        swordAttack = new short[2];
        swordArmor = new short[2];
        equipIds = SoundTools.copyOf(GameData.levelIndices);
        equipLevels = SoundTools.copyOf(GameData.unitCounts);
        // Allocated after equipIds is replaced so the three skill arrays keep the same length,
        // each skill starting with zero experience.
        equipExp = new short[equipIds.length];
        itemIds = SoundTools.copyOf(GameData.singleSlot); // initial items
        itemCounts = SoundTools.copyOf(GameData.pairSlot);
        gold = 2000;
        recalcStats();
        restoreVitals();
    }

    /**
     * Zero gets a plus sign: 0 gives "+0", -3 gives "-3".
     */
    public static String signedText(int v) {
        return v >= 0 ? "+" + Integer.toString(v) : Integer.toString(v);
    }

    /**
     * Returns null for zero so callers can leave the text out; 5 gives "+5" and -2 gives "-2".
     */
    public static String signedOrNull(int v) {
        return v == 0 ? null : (v > 0 ? ("+" + Integer.toString(v)) : Integer.toString(v));
    }

    /**
     * Returns true if at least one level was gained. At level 50 or above, experience is zeroed
     * and nothing else happens. If the next level would reach the record store's levelLimit, a
     * notice is shown and buy(5) must succeed. If it fails, exp is held one below the threshold so
     * it stays just short of leveling. Example: exp 250 and expNeeded 100 gives level+1 and exp
     * 150. recalcStats then sets a new expNeeded, say 120, and the recursive check leaves exp at
     * 30.
     */
    private boolean levelUp(StringBuffer out) {
        if (level >= 50) {
            exp = 0;
            return false;
        }
        if (exp >= expNeeded) {
            if (level + 1 >= GameWorld.getRecordStore().levelLimit) {
                GameWorld.getRecordStore();
                GameMenu.showNotice("等级达到" + GameWorld.getRecordStore().levelLimit + "级上限");
                GameWorld.getRecordStore();
                if (!GameWorld.getRecordStore().buy(5)) {
                    exp = expNeeded - 1;
                    return false;
                }
            }
            exp -= expNeeded;
            ++level;
            // Has to run before the recursive check so expNeeded matches the new level.
            recalcStats();
            out.append("|等级升至");
            out.append(level);
            out.append("级");
            while (levelUp(out)) {
            }
            // Runs after all chained levels, so hp and mana end full at the final maxima.
            restoreVitals();
            return true;
        }
        return false;
    }

    /**
     * Each Skill is built from its id and current level, and only those Skill.isActive accepts
     * contribute. recalcStats calls this after the base values are set, so the bonuses add to the
     * base values rather than replace them.
     */
    private void applyEquipmentBonuses() {
        for (int i = 0; i < equipIds.length; i++) {
            Skill skill = new Skill(equipIds[i], equipLevels[i]);
            if (Skill.isActive(skill)) {
                attackPower += skill.attackPowerBonus;
                armor += skill.armorBonus;
                critChance += skill.critChanceBonus;
                dodgeChance += skill.dodgeChanceBonus;
                maxHp += skill.maxHpBonus;
                maxMana += skill.maxManaBonus;
            }
        }
    }

    /**
     * Returns -1 when no entry has the id, which callers can tell apart from a stored count.
     */
    public final int getItemCount(int itemId) {
        for (int i = 0; i < itemIds.length; ++i) {
            if (itemIds[i] == itemId) {
                return itemCounts[i];
            }
        }
        return -1;
    }

    @Override
    public final int calcDamage(Vitals attacker, Skill skill) {
        // dodgeChance is read on a 0..1000 scale; a roll at or below it returns -1, otherwise the
        // damage taken is returned.
        return SoundTools.randomInRange(0, 1000) > dodgeChance ? GameData.calcDamageTaken(attacker, this) : -1;
    }

    /**
     * Uses the maxima from the last recalcStats, so stats must be current before this call.
     */
    public final void restoreVitals() {
        hp = maxHp;
        mana = maxMana;
    }

    /**
     * Reports the raw amount and shows the percent only above 100, then adds the scaled value with
     * integer division. For example, 50 at 120% adds 60, and 7 at 110% adds 770/100 = 7.
     */
    public final void addGold(int amount, StringBuffer buf) {
        buf.append("获得金钱");
        buf.append(amount);
        if (goldBonusPercent > 100) {
            buf.append("*");
            buf.append(goldBonusPercent);
            buf.append("%");
        }
        gold += goldBonusPercent * amount / 100;
    }

    /**
     * Picking the companion already in battle changes nothing. Otherwise the new index is stored
     * and stats are rebuilt, because the sword bonuses depend on companion. b only controls
     * whether a message is shown.
     */
    public final void setCompanion(int no, boolean b) {
        System.out.println(new StringBuffer().append("index = ").append(no).toString());
        if (companion == no) {
            if (b) {
                GameMenu.showInfo("此人已出战");
            }
        } else {
            companion = (short) no;
            recalcStats();
            if (b) {
                GameMenu.showInfo("设置成功");
            }
        }
    }

    /**
     * Raises the active companion's counter (variables[3] for companion 0, otherwise variables[4])
     * by one, up to a cap of 100, and reports whether it rose or was already full.
     */
    public final void applyKillEffect(StringBuffer buf) {
        boolean change = false;
        if (companion == 0) {
            if (ScriptEngine.variables[3] < 100) {
                ++ScriptEngine.variables[3];
                change = true;
            }
        } else if (ScriptEngine.variables[4] < 100) {
            ++ScriptEngine.variables[4];
            change = true;
        }
        buf.append("少女杀手效果发动，");
        buf.append(getCompanionName());
        if (change) {
            buf.append("情感+1。");
        } else {
            buf.append("情感已满。");
        }
    }

    /**
     * Applies a defeated enemy's rewards in a fixed order, appending "|"-separated text:
     * experience (0 at level 50 or above, still reported), skill level-ups, gold, an optional item
     * drop, then the companion's trust counter.
     */
    public final void collectRewards(Enemy target, StringBuffer buf, int no) {
        int dropId;
        int gain = GameData.calcXpGain(this, target);
        if (level < 50) {
            addExp(gain, buf);
        } else {
            addExp(0, buf);
        }
        buf.append("|");
        // Only high-tier skills level up here, by at most one level per call even if equipExp
        // covers several thresholds. The leftover experience carries over. At level 10 or more a
        // skill is pinned to 10 with zero experience.
        for (int i = 0; i < equipIds.length; ++i) {
            if (ItemData.isHighTier(equipIds[i])) {
                int need = GameData.timesTen(equipLevels[i]);
                if (equipLevels[i] < 10) {
                    if (equipExp[i] >= need) {
                        ++equipLevels[i];
                        equipExp[i] -= need;
                        buf.append(new Skill(equipIds[i], 0).name);
                        buf.append("升至");
                        buf.append(equipLevels[i]);
                        buf.append("级|");
                    }
                } else {
                    equipExp[i] = 0;
                    equipLevels[i] = 10;
                }
            }
        }
        addGold(GameData.calcGoldGain(this, target), buf);
        // no == -1 means the drop comes from the current scene's table with a fixed 5% chance;
        // otherwise stages[no] supplies the item id and chance.
        if (no == -1) {
            dropId = GameData.sceneDrops[GameWorld.getScene().getSceneId()];
            no = 5;
        } else {
            dropId = GameData.stages[no][1];
            no = GameData.stages[no][2];
        }
        // A dropId of 0 or less means no drop. Otherwise no now holds the chance threshold
        // compared against a roll from randomInRange(0, 100).
        if (dropId > 0 && SoundTools.randomInRange(0, 100) <= no) {
            Item item = new Item(dropId, 1);
            addItem(item);
            buf.append("|");
            buf.append("获得");
            buf.append(item.name);
        }
        buf.append("|");
        // no is reused as a flag for whether trust rose. Companion 0 uses variables[5], any other
        // value variables[6], and both are capped at 100.
        no = 0;
        if (companion == 0) {
            if (ScriptEngine.variables[5] < 100) {
                ++ScriptEngine.variables[5];
                no = 1;
            }
        } else if (ScriptEngine.variables[6] < 100) {
            ++ScriptEngine.variables[6];
            no = 1;
        }
        buf.append(getCompanionName());
        if (no != 0) {
            buf.append("信赖+1");
        } else {
            buf.append("信赖已满");
        }
    }

    public final boolean removeItem(Item item) {
        return removeItemId(item.id, (short) 1);
    }

    /**
     * Returns false without changes if the skill is already owned. Otherwise it is appended at
     * level 1 with zero experience, and stats are rebuilt because the skill may add bonuses.
     */
    public final boolean addEquipment(short id) {
        for (int i = 0; i < equipIds.length; ++i) {
            if (equipIds[i] == id) {
                return false;
            }
        }
        short[] newIds = new short[equipIds.length + 1];
        short[] newLevels = new short[equipLevels.length + 1];
        short[] newExp = new short[equipExp.length + 1];
        System.arraycopy(equipIds, 0, newIds, 0, equipIds.length);
        System.arraycopy(equipLevels, 0, newLevels, 0, equipLevels.length);
        System.arraycopy(equipExp, 0, newExp, 0, equipExp.length);
        newIds[newIds.length - 1] = id;
        newLevels[newLevels.length - 1] = 1;
        newExp[newExp.length - 1] = 0;
        equipIds = newIds;
        equipLevels = newLevels;
        equipExp = newExp;
        recalcStats();
        return true;
    }

    /**
     * Takes count from the first entry with that id that holds at least count. If any count is now
     * zero, the arrays are rebuilt in order without those entries, with i as the write index.
     * Example: ids {4,9} and counts {1,3}, removing one of 4, leaves ids {9} and counts {3}.
     * Returns false with no change when no entry has enough.
     */
    public final boolean removeItemId(short itemId, short count) {
        int i = 0;
        for (int i2 = 0; i2 < itemIds.length; ++i2) {
            if (itemIds[i2] == itemId && itemCounts[i2] >= count) {
                itemCounts[i2] -= count;
                int n = 0;
                for (int i3 = 0; i3 < itemIds.length; ++i3) {
                    if (itemCounts[i3] > 0) {
                        ++n;
                    }
                }
                if (n != itemIds.length) {
                    short[] temp_ids = new short[n];
                    short[] temp_cnt = new short[n];
                    for (int i3 = 0; i3 < itemIds.length; ++i3) {
                        if (itemCounts[i3] > 0) {
                            temp_ids[i] = itemIds[i3];
                            temp_cnt[i] = itemCounts[i3];
                            ++i;
                        }
                    }
                    itemIds = temp_ids;
                    itemCounts = temp_cnt;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds all derived stats from scratch in this order: GameData formulas, slot items, active
     * skills, weapon, the companion's base sword values, then the sword arrays. hp and mana keep
     * their ratio to the old maxima, so hp 50 of 100 becomes 60 when maxHp rises to 120.
     */
    public final void recalcStats() {
        int oldHp = hp;
        int oldMaxHp = maxHp;
        int oldMana = mana;
        int oldMaxMana = maxMana;
        maxHp = GameData.calcMaxHp(this);
        maxMana = GameData.calcMaxMana(this);
        expNeeded = GameData.calcExpNeeded(this);
        attackPower = GameData.calcAttack(this);
        armor = GameData.calcDefense(this);
        critChance = GameData.calcCritChance(this);
        dodgeChance = GameData.calcDodgeChance(this);
        // Reset here, before the slot and weapon bonuses are added, so bonuses do not pile up
        // across repeated recalculations.
        goldBonusPercent = 100;
        expBonusPercent = 100;
        for (int i1 = 0; i1 < equipSlots.length; ++i1) {
            if (equipSlots[i1] != -1) {
                Item obj = new Item(equipSlots[i1], 1);
                if (Item.isEquipment(obj)) {
                    attackPower += obj.attackPowerBonus;
                    armor += obj.armorBonus;
                    critChance += obj.critChanceBonus;
                    dodgeChance += obj.dodgeChanceBonus;
                    maxHp += obj.maxHpBonus;
                    maxMana += obj.maxManaBonus;
                    goldBonusPercent += obj.goldBonus;
                    expBonusPercent = (short) (expBonusPercent + obj.expBonus);
                } else {
                    SoundTools.showError("equipments error. index=" + i1 + " id=" + equipSlots[i1], new IllegalArgumentException());
                }
            }
        }
        applyEquipmentBonuses();
        Item weapon = new Item(weaponId, 1);
        attackPower += weapon.attackPowerBonus;
        armor += weapon.armorBonus;
        critChance += weapon.critChanceBonus;
        dodgeChance += weapon.dodgeChanceBonus;
        maxHp += weapon.maxHpBonus;
        maxMana += weapon.maxManaBonus;
        goldBonusPercent += weapon.goldBonus;
        expBonusPercent = (short) (expBonusPercent + weapon.expBonus);
        attackPower += GameData.baseSwordAttack(companion);
        armor += GameData.baseSwordArmor(companion);
        // The sword arrays have two entries, one per companion, so companion must be 0 or 1 here.
        attackPower += swordAttack[companion];
        armor += swordArmor[companion];
        // Each sword level adds 7 critical chance and 3 dodge. On the 0..1000 dodge scale, a
        // level-4 sword adds 12.
        critChance += swordLevels[companion] * 7;
        dodgeChance = (short) (dodgeChance + swordLevels[companion] * 3);
        // Skipped when the old maximum is 0, which avoids dividing by zero; the value is then only
        // clamped.
        if (oldMaxHp > 0) {
            hp = oldHp * maxHp / oldMaxHp;
        }
        if (oldMaxMana > 0) {
            mana = (short) (maxMana * oldMana / oldMaxMana);
        }
        hp = SoundTools.clamp(hp, 0, maxHp);
        mana = (short) SoundTools.clamp(mana, 0, maxMana);
    }

    /**
     * Reports and scales the amount the same way addGold does, then levelUp may apply one or more
     * levels and append their messages.
     */
    public final void addExp(int amount, StringBuffer buf) {
        buf.append("获得经验");
        buf.append(amount);
        if (expBonusPercent > 100) {
            buf.append("*");
            buf.append(expBonusPercent);
            buf.append("%");
        }
        exp += expBonusPercent * amount / 100;
        levelUp(buf);
    }

    public final boolean addItem(Item item) {
        return addItemId(item.id, (short) 1);
    }

    /**
     * Adds to an existing stack when the id is present, otherwise appends a new entry; it returns
     * true in both cases.
     */
    public final boolean addItemId(short itemId, short count) {
        for (int i = 0; i < itemIds.length; ++i) {
            if (itemIds[i] == itemId) {
                itemCounts[i] += count;
                return true;
            }
        }
        short[] temp_ids = new short[itemIds.length + 1];
        short[] temp_cnt = new short[itemIds.length + 1];
        System.arraycopy(itemIds, 0, temp_ids, 0, itemIds.length);
        System.arraycopy(itemCounts, 0, temp_cnt, 0, itemCounts.length);
        temp_ids[temp_ids.length - 1] = itemId;
        temp_cnt[temp_cnt.length - 1] = count;
        itemIds = temp_ids;
        itemCounts = temp_cnt;
        return true;
    }

    public final Item[] getItems() {
        ObjectList oli = new ObjectList(itemIds.length);
        for (int i = 0; i < itemIds.length; ++i) {
            oli.add(new Item(itemIds[i], itemCounts[i]));
        }
        Item[] array = new Item[oli.size];
        oli.copyTo(array);
        return array;
    }

    /**
     * Entries follow slots 1 through 4 and are null where a slot is empty.
     */
    public final Item[] getEquipments() {
        Item[] array = new Item[4];
        for (int i = 0; i < array.length; ++i) {
            if (equipSlots[i + 1] != -1) {
                array[i] = new Item(equipSlots[i + 1], 1);
            }
        }
        return array;
    }

    public final boolean hasEquipment(int skillId) {
        for (int i = 0; i < equipIds.length; ++i) {
            if (skillId == equipIds[i]) {
                return true;
            }
        }
        return false;
    }

    public final boolean isAffectionFull() {
        return affection >= maxAffection;
    }

    /**
     * Companion 0 gives the first name, and any other value the second.
     */
    public final String getCompanionName() {
        return companion == 0 ? "小唯" : "龙女";
    }

    public final int getWeaponItemCount() {
        return getItemCount(36);
    }

    /**
     * Unlike tryChangeGold, this applies any amount with no floor at zero.
     */
    public final void changeGold(int amount) {
        gold += amount;
    }

    /**
     * Adds amount, negative to spend; fails without change if gold would go negative.
     */
    public final boolean tryChangeGold(int amount) {
        int newGold = gold + amount;
        if (newGold >= 0) {
            gold = newGold;
            return true;
        }
        return false;
    }

    /**
     * getEquipLevel, getEquipExp and getEquipExpNeeded each return -1 when the skill is not owned.
     */
    public final int getEquipLevel(int skillId) {
        for (int i = 0; i < equipIds.length; ++i) {
            if (equipIds[i] == skillId) {
                return equipLevels[i];
            }
        }
        return -1;
    }

    public final int getEquipExp(int skillId) {
        for (int i = 0; i < equipIds.length; ++i) {
            if (equipIds[i] == skillId) {
                return equipExp[i];
            }
        }
        return -1;
    }

    @Override
    public final String toString() {
        return super.toString();
    }

    /**
     * Gives the same threshold collectRewards uses for the skill's next level.
     */
    public final int getEquipExpNeeded(int skillId) {
        for (int i = 0; i < equipIds.length; ++i) {
            if (equipIds[i] == skillId) {
                return GameData.timesTen(equipLevels[i]);
            }
        }
        return -1;
    }

}
