/*
 * Runs the game's main loop on its own thread and holds the game's shared static state: the
 * heroine's stats, the current scene, the owned ids and the loaded string table. run first loads
 * the data files and prepares the record store "r2_rms". It then loops while running, showing the
 * main menu in phase 0, or in phase 1 building a BattleScene for sceneId, placing the player and
 * rendering until sceneActive is cleared. beginFrame and waitFrame are called as a pair around
 * each frame to pace it to frameDelayMs. In the record store, record 4 holds the SmsStore state,
 * record 5 holds the slot names, and the other slots hold full game saves.
 */
package unnamed;

import com.yesky.midlet.XMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameWorld implements Runnable 
{
	private static Heroine worldState;
	private static GameScene scene;
	private static SmsStore recordStore;
	/**
	 * Target frame length in milliseconds. Only the constructor sets it; while it is 0, waitFrame
	 * never waits.
	 */
	private static int frameDelayMs;
	private static int frameCount;
	private static boolean running;
	/**
	 * Selects what run's loop does next: 0 shows the main menu and 1 plays a scene. newGame and
	 * checkReady set 1, and reset sets 0.
	 */
	private static int phase;
	private static long frameStartTime;
	/**
	 * While true, run keeps rendering the current scene; requestScene, reset and loadRecord clear
	 * it to end that scene.
	 */
	private static boolean sceneActive;
	private static int sceneId;
	/**
	 * Together with pendingAction, posX and posY, this says where the next scene puts the player.
	 * If pendingAction is -1 the player is not moved; otherwise spawnIndex picks an actor
	 * position, and a spawnIndex of -1 falls back to posX and posY.
	 */
	private static int spawnIndex;
	private static int pendingAction;
	private static int posX;
	private static int posY;
	/**
	 * Each id appears at most once, since addId checks before appending. Ids are stored as bytes
	 * and saved with a one-byte count.
	 */
	private static byte[] ownedIds;
	private static String[] strings;

	static 
	{
		running = true;
		phase = 0;
		frameStartTime = 0L;
		sceneActive = true;
		sceneId = 1;
		spawnIndex = -1;
		pendingAction = -1;
		posX = -1;
		posY = -1;

		String[] slotNames = new String[]{"暂无存档", "第二存档", "第三存档", "**存档"};
	}

	public GameWorld() 
	{
		frameDelayMs = 80;
	}

	public static void removeId(int id)
	{
		// Only the first match is removed. The other ids are copied, in order, into an array one
		// shorter, and the scene relinks its actors; an id that is absent changes nothing.
		// Example: {0, 3, 5} without 3 becomes {0, 5}.
		int index = -1;

		for (int i = 0; i < ownedIds.length; ++i) 
		{
			if (ownedIds[i] == id) 
			{
				index = i;
				break;
			}
		}

		if (index != -1) {
			byte[] newArray = new byte[ownedIds.length - 1];
			int j = 0;

			for (int i = 0; i < ownedIds.length; ++i) 
			{
				if (i != index) 
				{
					newArray[j] = ownedIds[i];
					++j;
				}
			}

			ownedIds = newArray;
			scene.linkActors();
		}

	}

	public static boolean[] loadUnlockFlags() throws RecordStoreException 
	{
		// For records 1 to 3, an entry is true while the record is still one byte long, the size
		// of the placeholder records written on first run; any other size gives false.
		boolean[] unlocked = new boolean[3];
		// Opened without create, so the store must already exist, as run ensures at startup.
		RecordStore rms = RecordStore.open("r2_rms", false);

		for (int i = 0; i < 3; ++i) 
		{
			if (rms.getRecordSize(i + 1) == 1)
			{
				unlocked[i] = true;
			} 
			else 
			{
				unlocked[i] = false;
			}
		}

		rms.close();
		return unlocked;
	}
	
	/**
	 * 从字符串缓存中取出一个字符串并返回。
	 * @return String
	 */
	public static String getString(int index) 
	{
		return strings[index];
	}
	
	public static void stop() 
	{
		running = false;
	}
	
	private static void runScene(GameScene gameScene, boolean endFlag) 
	{
		// Each pass draws the scene and calls g.animateFrames until it returns true, pacing frames
		// with beginFrame and waitFrame. run passes endFlag false before a scene plays and true
		// after it ends.
		boolean animating = true;

		while (animating) 
		{
			TranslatedGraphics g = beginFrame();
			gameScene.drawScene(g, false);
			if(g.animateFrames(endFlag, 0))
			{
				animating = false;
			}

			waitFrame();
		}

	}
	
	/**
	 * 写入新的存档数据
	 */
	private static void writeWorldState(DataOutputStream writeStream) throws IOException 
	{
		// The saved layout has no tags, so this field order, including which fields are short and
		// which are int, must match the reads in loadRecord exactly. The owned ids follow as a
		// byte count and then one byte each.
		writeStream.writeShort(worldState.level);
		writeStream.writeShort(worldState.unitIndex);
		writeStream.writeInt(worldState.gold);
		writeStream.writeInt(worldState.hp);
		writeStream.writeInt(worldState.maxHp);
		writeStream.writeShort(worldState.mana);
		writeStream.writeShort(worldState.maxMana);
		writeStream.writeShort(worldState.maxAffection);
		writeStream.writeShort(worldState.affection);
		writeStream.writeShort(worldState.weaponId);
		writeStream.writeInt(worldState.exp);
		SoundTools.writeShortArray(writeStream, worldState.equipSlots);
		SoundTools.writeShortArray(writeStream, worldState.equipIds);
		SoundTools.writeShortArray(writeStream, worldState.equipLevels);
		SoundTools.writeShortArray(writeStream, worldState.equipExp);
		SoundTools.writeShortArray(writeStream, worldState.itemIds);
		SoundTools.writeShortArray(writeStream, worldState.itemCounts);
		writeStream.writeShort(worldState.companion);
		SoundTools.writeShortArray(writeStream, worldState.swordLevels);
		SoundTools.writeShortArray(writeStream, worldState.swordAttack);
		SoundTools.writeShortArray(writeStream, worldState.swordArmor);
		writeStream.writeByte(ownedIds.length);

		for (int i = 0; i < ownedIds.length; ++i) 
		{
			writeStream.writeByte(ownedIds[i]);
		}

	}

	public static void saveArchiveNames(String[][] names) throws IOException, RecordStoreException 
	{
		// Each slot becomes two writeUTF strings in record 5. loadArchiveNames reads back exactly
		// three pairs, so names should hold three rows of two; a null string makes writeUTF throw.
		RecordStore rms = RecordStore.open("r2_rms", false);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);

		for (int i = 0; i < names.length; ++i) 
		{
			stream.writeUTF(names[i][0]);
			stream.writeUTF(names[i][1]);
		}

		stream.flush();
		byte[] data = buffer.toByteArray();
		rms.setRecord(5, data, 0, data.length);
		stream.close();
		buffer.close();
		rms.close();
	}
	
	/**
	 * 准备下次画面的数据
	 * @return TranslatedGraphics 图形上下文对象
	 */
	public static TranslatedGraphics beginFrame() 
	{
		// waitFrame measures elapsed time from the start recorded here, so every frame must begin
		// with this call.
		frameStartTime = System.currentTimeMillis();
		GameScreen.flushInput();
		return GameScreen.getGraphics();
	}
	
	/**
	 * 返回当前场景的信息
	 * @return GameScene
	 */
	public static GameScene getScene() 
	{
		return scene;
	}

	public static SmsStore getRecordStore() 
	{
		// Built lazily as a ChannelPolicy on first use and reused afterwards, so loadRecord and
		// saveRecord for slot 4 share one instance.
		if (recordStore == null) 
		{
			recordStore = new ChannelPolicy();
		}
		return recordStore;
	}
	/**
	 * 读取存档文件数据
	 * @return String[][] 存档名称等数据
	 */
	public static String[][] loadArchiveNames() throws IOException, RecordStoreException 
	{
		// Three slots of two strings each, matching what saveArchiveNames writes.
		int[] dims = new int[]{3, 2};
		String[][] names = new String[dims[0]][dims[1]];

		RecordStore rms = RecordStore.open("r2_rms", false);

		// A one-byte record 5 is still the placeholder from first run, so placeholder names are
		// returned instead of parsing it.
		if (rms.getRecordSize(5) == 1) 
		{
			for (int i = 0; i < names.length; ++i) 
			{
				names[i][0] = "暂无存档";
				names[i][1] = "";
			}
		} 
		else 
		{
			DataInputStream stream = SoundTools.toDataStream(rms.getRecord(5));

			for (int i = 0; i < names.length; ++i) 
			{
				names[i][0] = stream.readUTF();
				names[i][1] = stream.readUTF();
			}

			stream.close();
		}

		rms.close();
		return names;
	}
	
	/**
	 * 获取玩家的存档数据
	 * @return Heroine
	 */
	public static Heroine getWorldState() 
	{
		return worldState;
	}

	public static byte[] getOwnedIds() 
	{
		return ownedIds;
	}
	
	/**
	 * 结束当前场景并返回主菜单
	 */
	public static void reset() 
	{
		// Resetting phase to 0 and clearing sceneActive makes run finish the current scene, then
		// show the main menu on the next pass.
		phase = 0;
		sceneActive = false;
		ScriptEngine.stop();
	}
	/**
	 * 完成每帧的操作
	 */
	public static void waitFrame() 
	{
		GameScreen.endFrame();
		GameScreen.updateAll();
		++frameCount;
		
		// While the screen reports paused, this sleeps in 100 ms steps for as long as
		// GameScreen.isGameOver() returns true.
		if (GameScreen.isPaused()) 
		{
			for (; GameScreen.isGameOver(); SoundTools.sleep(100L)) 
			{
				;
			}
		}

		// Example: with frameDelayMs at 80 and a frame that took 30 ms, the loop yields until
		// about 50 ms more have passed. A frame that took 80 ms or more returns at once.
		long elapsed = System.currentTimeMillis() - frameStartTime;

		if (elapsed < frameDelayMs) 
		{
			long deadline;
			for (deadline = frameDelayMs - elapsed + System.currentTimeMillis(); deadline > System.currentTimeMillis(); SoundTools.yieldThread()) 
			{
				;
			}
		}

	}
	
	/**
	 * 设定需要显示的场景编号
	 * @param scene 场景编号
	 * @param spawn 位置
	 * @param action 动作编号
	 */
	public static void requestScene(int scene, int spawn, int action) 
	{
		// Clearing sceneActive ends run's render loop, and phase stays 1, so run next builds scene
		// 'scene'. If action is not -1, the player is placed at actor position spawn, or at posX
		// and posY (reset here to -1) when spawn is -1.
		sceneActive = false;
		sceneId = scene;
		spawnIndex = spawn;
		pendingAction = action;
		posX = -1;
		posY = -1;
		ScriptEngine.stop();
	}
	/**
	 * 存档操作
	 * @return boolean
	 */
	public static boolean checkReady() 
	{
		boolean ready = false;
		// Only a successful GameMenu.saveGame(false) sets phase to 1, which makes run leave the
		// menu and start a scene.
		if (GameMenu.saveGame(false)) 
		{
			ready = true;
			phase = 1;
		}

		return ready;
	}
	
	/**
	 * 判断是否已拥有该id
	 * @return boolean
	 */
	public static boolean hasId(int id) 
	{
		boolean found = false;

		// Linear scan of ownedIds; it stops at the first match.
		for (int i = 0; i < ownedIds.length; ++i) 
		{
			if (ownedIds[i] == id) 
			{
				found = true;
				break;
			}
		}

		return found;
	}
	
	/**
	 * 创建新游戏，初始化游戏资源
	 */
	public static void newGame() 
	{
		// Clears script variables and scene flags and starts at scene 1 with no pending placement.
		// It makes a fresh Heroine owning only id 0; phase 1 makes run start scene 1 next.
		ScriptEngine.clearVariables();
		GameScene.clearFlags();
		sceneId = 1;
		spawnIndex = -1;
		pendingAction = -1;
		posX = -1;
		posY = -1;
		worldState = new Heroine();
		ownedIds = new byte[]
		{
			0
		};
		phase = 1;
	}
	
	/**
	 *使用数据去还原所存档的信息 
	 */
	public static void loadRecord(int slotIndex) 
	{
		try {
			RecordStore recordStore = RecordStore.open("r2_rms", false);
			byte[] data = recordStore.getRecord(slotIndex);
			DataInputStream stream = SoundTools.toDataStream(data);

			// Record 4 holds only the SmsStore state. Any other slot is a full game save in the
			// layout saveRecord writes: scene flags, script variables, scene and position, heroine
			// fields, then owned ids.
			if (slotIndex == 4) {
				getRecordStore().readState(stream);
			} else {
				GameScene.loadFlags(stream);
				ScriptEngine.readVariables(stream);
				// The scene id was written with writeByte, so it is read back as a single signed
				// byte.
				short savedSceneId = (short) stream.readByte();
				short savedX = stream.readShort();
				short savedY = stream.readShort();
				short savedAction = stream.readShort();
				// The saved position is used because spawnIndex is -1; pendingAction carries the
				// saved action.
				sceneActive = false;
				sceneId = savedSceneId;
				posX = savedX;
				posY = savedY;
				pendingAction = savedAction;
				spawnIndex = -1;
				ScriptEngine.stop();
				worldState = new Heroine();
				worldState.level = stream.readShort();
				worldState.unitIndex = stream.readShort();
				worldState.gold = stream.readInt();
				worldState.hp = stream.readInt();
				worldState.maxHp = stream.readInt();
				worldState.mana = stream.readShort();
				worldState.maxMana = stream.readShort();
				worldState.maxAffection = stream.readShort();
				worldState.affection = stream.readShort();
				worldState.weaponId = stream.readShort();
				worldState.exp = stream.readInt();
				worldState.equipSlots = SoundTools.readShortArray(stream);
				worldState.equipIds = SoundTools.readShortArray(stream);
				worldState.equipLevels = SoundTools.readShortArray(stream);
				worldState.equipExp = SoundTools.readShortArray(stream);
				worldState.itemIds = SoundTools.readShortArray(stream);
				worldState.itemCounts = SoundTools.readShortArray(stream);
				worldState.companion = stream.readShort();
				worldState.swordLevels = SoundTools.readShortArray(stream);
				worldState.swordAttack = SoundTools.readShortArray(stream);
				worldState.swordArmor = SoundTools.readShortArray(stream);
				// recalcStats is called only after every saved heroine field has been read.
				worldState.recalcStats();
				ownedIds = new byte[stream.readByte()];

				for (int i = 0; i < ownedIds.length; ++i) {
					ownedIds[i] = stream.readByte();
				}
			}

			stream.close();
			recordStore.close();
		} catch (RecordStoreException e) {
			// On failure, fields already assigned before the exception keep their new values; the
			// error is only reported.
			SoundTools.showError("World.loadRecord(int) throw exption", e);
		} catch (IOException e) {
			SoundTools.showError("存档格式异常！", e);
		}
	}
	
	/**
	 * 返回当前的帧数
	 * @return int
	 */
	public static int getFrameCount() 
	{
		return frameCount;
	}
	/**
	 * 将当前游戏进度保存至存档数据
	 */
	public static void saveRecord(int slotIndex) 
	{
		try 
		{
			RecordStore recordStore = RecordStore.open("r2_rms", false);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);

			if (slotIndex == 4) 
			{
				getRecordStore().writeState(stream);
			} 
			else 
			{
				GameScene.saveFlags(stream);
				ScriptEngine.writeVariables(stream);
				// With no player, -1 is saved for x, y and action. On loading, pendingAction then
				// becomes -1, so run does not place the player.
				Actor player = scene.getPlayer();
				stream.writeByte(sceneId);
				if (player != null) 
				{
					stream.writeShort(player.posX);
					stream.writeShort(player.posY);
					stream.writeShort(player.actionId);
				} 
				else 
				{
					stream.writeShort(-1);
					stream.writeShort(-1);
					stream.writeShort(-1);
				}

				writeWorldState(stream);
			}

			// The bytes are taken from the buffer before the streams close, and they replace the
			// whole record slotIndex.
			byte[] data = buffer.toByteArray();
			stream.close();
			buffer.close();
			recordStore.setRecord(slotIndex, data, 0, data.length);
			recordStore.close();
		} 
		catch (RecordStoreException e) 
		{
			SoundTools.showError("World.saveRecord(int) throw exption", e);
		} 
		catch (IOException e) 
		{
			SoundTools.showError("存档格式异常！", e);
		}

	}
	
	/**
	 * 添加新的id
	 */
	public static void addId(int id) 
	{
		// Duplicates return early. Otherwise the id, cast to a byte, is appended to a copy one
		// longer, and the scene relinks its actors. Example: {0} plus 7 gives {0, 7}; adding 7
		// again changes nothing.
		for (int index = 0; index < ownedIds.length; ++index) 
		{
			if (ownedIds[index] == id) 
			{
				return;
			}
		}

		byte[] newArray = new byte[ownedIds.length + 1];
		System.arraycopy(ownedIds, 0, newArray, 0, ownedIds.length);
		newArray[newArray.length - 1] = (byte) id;
		ownedIds = newArray;
		scene.linkActors();
	}

	/**
	 * 加载资源以及配置文件
	 */
	@Override
	public final void run() 
	{
		// All loading happens once, before the main loop; an IOException anywhere in it is
		// reported, and the loop still starts.
		GameScreen.drawFrame();
		try
		{
			getRecordStore().showLogo();
			// 加载脚本文件
			ScriptEngine.initialize("/script.dat");
			SelectPanel.loadTabImages();
			// 加载物品的数据
			DataInputStream stream = SoundTools.createStream("/item.dat");
			Item.itemTypes = TextDataReader.readShortArray2(stream);
			Item.itemNames = TextDataReader.readStringArray(stream);
			Item.prices = TextDataReader.readShortArray2(stream);
			Item.itemDescs = TextDataReader.readStringArray(stream);
			Item.attackPowerBonuses = TextDataReader.readShortArray2(stream);
			Item.requiredLevels = TextDataReader.readShortArray2(stream);
			Item.armorBonuses = TextDataReader.readShortArray2(stream);
			Item.critChanceBonuses = TextDataReader.readShortArray2(stream);
			Item.dodgeChanceBonuses = TextDataReader.readShortArray2(stream);
			Item.maxHpBonuses = TextDataReader.readShortArray2(stream);
			Item.maxManaBonuses = TextDataReader.readShortArray2(stream);
			Item.goldBonuses = TextDataReader.readShortArray2(stream);
			Item.expBonuses = TextDataReader.readShortArray2(stream);
			Item.itemCount = (short) Item.itemTypes.length;
			stream.close();
			// 加载任务的数据
			stream = SoundTools.createStream("/mission.dat");
			// These reads keep nothing; they only advance the stream past mission.dat sections, so
			// their order must match the file for the ItemData reads that follow.
			TextDataReader.readStringArray(stream);
			TextDataReader.readStringArray(stream);
			TextDataReader.readShortArray2(stream);
			TextDataReader.readShortArray2(stream);
			TextDataReader.readShortArray2(stream);
			TextDataReader.readShortArray2(stream);
			TextDataReader.readShortArray2(stream);
			TextDataReader.readShortArray2(stream);
			TextDataReader.readShortArray2(stream);
			ItemData.names = TextDataReader.readStringArray(stream);
			ItemData.descriptions = TextDataReader.readStringArray(stream);
			ItemData.levels = TextDataReader.readShortArray2(stream);
			ItemData.maxCounts = TextDataReader.readShortArray2(stream);
			ItemData.rates = TextDataReader.readShortArray2(stream);
			ItemData.values = TextDataReader.readShortArray2(stream);
			ItemData.limits = TextDataReader.readShortArray2(stream);
			ItemData.icons = TextDataReader.readStringArray(stream);
			TextDataReader.readStringArray(stream);
			TextDataReader.readStringArray(stream);
			TextDataReader.readShortArray2(stream);
			TextDataReader.readShortArray2(stream);
			TextDataReader.readShortArray2(stream);
			TextDataReader.readShortArray2(stream);
			TextDataReader.readShortArray2(stream);
			stream.close();

			// 加载怪物的数据
			stream = SoundTools.createStream("/monster.dat");
			// monster.dat is six shorts in this fixed order.
			Enemy.hpBase = stream.readShort();
			Enemy.attackBase = stream.readShort();
			Enemy.hpPerLevel = stream.readShort();
			Enemy.attackPerLevel = stream.readShort();
			Enemy.hpDivisor = stream.readShort();
			Enemy.attackDivisor = stream.readShort();
			stream.close();
			// 加载主角的数据
			stream = SoundTools.createStream("/mate.dat");
			Heroine.hpBase = stream.readShort();
			Heroine.attackBase = stream.readShort();
			Heroine.hpPerLevel = stream.readShort();
			Heroine.attackPerLevel = stream.readShort();
			Heroine.manaBase = stream.readShort();
			Heroine.armorBase = stream.readShort();
			Heroine.critChanceBase = stream.readShort();
			Heroine.dodgeChanceBase = stream.readShort();
			Heroine.expBase = stream.readShort();
			Heroine.manaPerLevel = stream.readShort();
			Heroine.armorPerLevel = stream.readShort();
			Heroine.critChancePerLevel = stream.readShort();
			Heroine.dodgeChancePerLevel = stream.readShort();
			Heroine.expGrowth = stream.readShort();
			Heroine.defaultName = stream.readUTF();
			stream.close();
			// 加载技能的数据
			Skill.loadSkills();
			// 加载字符串的数据
			stream = SoundTools.createStream("/string.dat");
			// The string table is a short count followed by that many UTF strings; getString
			// indexes into it.
			short count = stream.readShort();
			strings = new String[count];

			for (int i = 0; i < count; ++i)
			{
				strings[i] = stream.readUTF();
			}

			stream.close();

			// 初始化存档，首次运行时创建空记录
			try 
			{
				// Opened with create enabled. An empty store gets five one-byte placeholder
				// records, which the size-1 checks elsewhere detect. A new store then has record 4
				// written from the current SmsStore state, while an existing store has record 4
				// loaded.
				RecordStore recordStore = RecordStore.open("r2_rms", true);
				byte isNew;
				if (recordStore.getNumRecords() <= 0) 
				{
					for (int i = 0; i < 5; ++i) 
					{
						recordStore.addRecord(new byte[]
						{
							0
						}, 0, 1);
					}
					isNew = 1;
				} 
				else 
				{
					isNew = 0;
				}

				recordStore.close();
				if (isNew != 0) 
				{
					saveRecord(4);
				} 
				else 
				{
					loadRecord(4);
				}
			} 
			catch (RecordStoreException e) 
			{
				SoundTools.showError("World.initRMS() throw exption.", e);
			}

			SoundTools.loadSoundCount();
			getRecordStore();
			SmsStore.dismiss();
		} 
		// 报错
		catch (IOException e) 
		{
			SoundTools.showError("World.ready() error.", e);
		}
		// 正式创建游戏元素
		while (running) 
		{
			switch (phase) 
			{
				case 0:// 创建游戏菜单
					GameMenu.showMainMenu();
				break;
				case 1:// 创建游戏场景
					sceneActive = true;
					// A new scene is built from sceneId on every phase-1 pass.
					scene = new BattleScene(sceneId);

					try {
						scene.loadScene();
					} catch (IOException e) {
						SoundTools.showError("scene.initResource() error", e);
					}

					Actor player;
					// For example, after loadRecord spawnIndex is -1, so the saved posX and posY
					// are used. Both placement fields are reset afterwards so a later scene does
					// not reuse them.
					if (pendingAction != -1) {
						player = scene.getPlayer();
						int[] position;
						if (spawnIndex != -1) {
							position = scene.getActorPosition(spawnIndex);
							player.setPosition(position[0], position[1]);
						} else {
							player.setPosition(posX, posY);
						}

						player.setAction(pendingAction, false);
						pendingAction = -1;
						spawnIndex = -1;
					}

					// When tick returns false, the opening animation runs with endFlag false. The
					// scene then renders until sceneActive is cleared.
					if (!scene.tick()) {
						runScene(scene, false);
					}

					while (sceneActive) {
						scene.render();
					}

					// The closing animation runs, then the sprite cache and scene are cleared
					// before the loop picks the next phase.
					runScene(scene, true);
					GameScene.clearSpriteCache();
					scene = null;
					break;
			}
		}
		// 清屏
		UrlLauncher.getAppManager().setCurrent((Displayable) null);
		// 停止运行
		XMIDlet.engine.midlet.destroyApp();
	}
}
