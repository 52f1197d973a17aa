import javax.microedition.rms.RecordStoreNotOpenException;

public final class PlayerDataStore {
	private static RecordStoreWrapper playerStore = new RecordStoreWrapper("kugou_player");
	private static RecordStoreWrapper stateStore = new RecordStoreWrapper("kugou_state");
	private static RecordStoreWrapper versionStore = new RecordStoreWrapper("kugou_version");
	private static RecordStoreWrapper update1Store = new RecordStoreWrapper("kugou_update1");
	private static RecordStoreWrapper update2Store = new RecordStoreWrapper("kugou_update2");
	private static RecordStoreWrapper update3Store = new RecordStoreWrapper("kugou_update3");
	private static RecordStoreWrapper signCheckStore = new RecordStoreWrapper("kugou_signcheck");
	private static RecordStoreWrapper customEqStore = new RecordStoreWrapper("kugou_customeq");

	public static void updateVersion() {
		if (versionStore.open(3)) {
			int savedVersion = versionStore.getInt(1);
			// 21100 is the version code stored in kugou_version
			if (21100 != savedVersion) {
				versionStore.setInt(1, 21100);
				ApiHelper.saveUserInfo(21100);
			}
		}
	}

	public static void saveSignCheck(boolean passed) {
		if (signCheckStore.open(2)) {
			signCheckStore.setBoolean(1, passed);
		}

	}

	public static void loadSignCheck() {
		if (signCheckStore.open(2)) {
			try {
				if (signCheckStore.store.getNumRecords() == 1) {
					AppConfig.signCheckPassed = true;
				} else {
					AppConfig.signCheckPassed = signCheckStore.getBoolean(1);
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			}
		}

	}

	public static void saveUpdate1(int first, int second, int third) {
		if (update1Store.open(4)) {
			update1Store.setInt(1, first);
			update1Store.setInt(2, second);
			update1Store.setInt(3, third);
		}

	}

	public static int[] loadUpdate2() {
		int[] values = new int[3];
		if (update2Store.open(4)) {
			try {
				if (update2Store.store.getNumRecords() != 1) {
					values[0] = update2Store.getInt(1);
					values[1] = update2Store.getInt(2);
					values[2] = update2Store.getInt(3);
				}
			} catch (RecordStoreNotOpenException e) {
				return values;
			}
		}

		return values;
	}

	public static void saveUpdate2(int first, int second, int third) {
		if (update2Store.open(4)) {
			update2Store.setInt(1, first);
			update2Store.setInt(2, second);
			update2Store.setInt(3, third);
		}

	}

	public static int[] loadUpdate3() {
		int[] values = new int[3];
		if (update3Store.open(4)) {
			try {
				if (update3Store.store.getNumRecords() != 1) {
					values[0] = update3Store.getInt(1);
					values[1] = update3Store.getInt(2);
					values[2] = update3Store.getInt(3);
				}
			} catch (RecordStoreNotOpenException e) {
				return values;
			}
		}

		return values;
	}

	public static void saveUpdate3(int first, int second, int third) {
		if (update3Store.open(4)) {
			update3Store.setInt(1, first);
			update3Store.setInt(2, second);
			update3Store.setInt(3, third);
		}

	}

	public static void loadPlayerSettings() {
		if (playerStore.open(15)) {
			try {
				if (playerStore.store.getNumRecords() == 1) {
					AppConfig.volume = 50;
					AppConfig.playMode = 1;
					AppConfig.listMode = 0;
					AppConfig.lyricMode = 0;
					AppConfig.backlightOn = true;
					AppConfig.skinMode = 2;
					AppConfig.autoUpdate = false;
					AppConfig.sleepMode = 0;
					AppConfig.fontSize = 0;
					AppConfig.rootPath = "/";
					AppConfig.optionChecks = new boolean[17];
					AppConfig.optionChecks[0] = true;
					AppConfig.optionChecks[1] = false;
					AppConfig.optionChecks[2] = false;
					AppConfig.optionChecks[3] = false;
					AppConfig.optionChecks[4] = true;
					AppConfig.optionChecks[5] = true;
					AppConfig.optionChecks[6] = false;
					AppConfig.optionChecks[7] = false;
					AppConfig.optionChecks[8] = true;
					AppConfig.optionChecks[9] = false;
					AppConfig.optionChecks[10] = false;
					AppConfig.optionChecks[11] = true;
					AppConfig.optionChecks[12] = false;
					AppConfig.optionChecks[13] = true;
					AppConfig.optionChecks[14] = false;
					AppConfig.optionChecks[15] = false;
					AppConfig.optionChecks[16] = false;
					AppConfig.showSpectrum = true;
					AppConfig.eqPreset = 7;
					AppConfig.themeIndex = 0;
					AppConfig.soundEnabled = true;
				} else {
					AppConfig.volume = playerStore.getInt(1);
					AppConfig.playMode = playerStore.getInt(2);
					AppConfig.listMode = playerStore.getInt(3);
					AppConfig.lyricMode = playerStore.getInt(4);
					AppConfig.backlightOn = playerStore.getBoolean(5);
					AppConfig.skinMode = playerStore.getInt(6);
					AppConfig.autoUpdate = playerStore.getBoolean(7);
					AppConfig.sleepMode = playerStore.getInt(8);
					AppConfig.fontSize = playerStore.getInt(9);
					AppConfig.rootPath = new String(playerStore.getChars(10));
					AppConfig.optionChecks = new boolean[17];
					AppConfig.optionChecks[0] = AppConfig.playMode == 1;
					AppConfig.optionChecks[1] = AppConfig.playMode == 0;
					AppConfig.optionChecks[2] = AppConfig.playMode == 2;
					AppConfig.optionChecks[3] = AppConfig.playMode == 3;
					AppConfig.optionChecks[4] = AppConfig.backlightOn;
					AppConfig.optionChecks[5] = AppConfig.skinMode == 2;
					AppConfig.optionChecks[6] = AppConfig.skinMode == 0;
					AppConfig.optionChecks[7] = AppConfig.skinMode == 1;
					AppConfig.optionChecks[8] = AppConfig.lyricMode == 0;
					AppConfig.optionChecks[9] = AppConfig.lyricMode == 2;
					AppConfig.optionChecks[10] = AppConfig.autoUpdate;
					AppConfig.optionChecks[11] = AppConfig.fontSize == 0;
					AppConfig.optionChecks[12] = AppConfig.fontSize == 1;
					AppConfig.optionChecks[13] = AppConfig.sleepMode == 0;
					AppConfig.optionChecks[14] = AppConfig.sleepMode == 1;
					AppConfig.optionChecks[15] = AppConfig.sleepMode == 2;
					AppConfig.optionChecks[16] = AppConfig.keyLocked;
					AppConfig.showSpectrum = playerStore.getBoolean(11);
					AppConfig.eqPreset = playerStore.getInt(12);
					AppConfig.themeIndex = playerStore.getInt(13);
					AppConfig.soundEnabled = playerStore.getBoolean(14);
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			}
		}

	}

	public static void savePlayerSettings() {
		if (playerStore.open(15)) {
			playerStore.setInt(1, AppConfig.volume);
			playerStore.setInt(2, AppConfig.playMode);
			playerStore.setInt(3, AppConfig.listMode);
			playerStore.setInt(4, AppConfig.lyricMode);
			playerStore.setBoolean(5, AppConfig.backlightOn);
			playerStore.setInt(6, AppConfig.skinMode);
			playerStore.setBoolean(7, AppConfig.autoUpdate);
			playerStore.setInt(8, AppConfig.sleepMode);
			playerStore.setInt(9, AppConfig.fontSize);
			playerStore.setChars(10, AppConfig.rootPath.toCharArray());
			playerStore.setBoolean(11, AppConfig.showSpectrum);
			playerStore.setInt(12, AppConfig.currentEqPreset);
			playerStore.setInt(13, AppConfig.themeIndex);
			playerStore.setBoolean(14, AppConfig.soundEnabled);
		}

	}

	public static void loadState() {
		if (stateStore.open(6)) {
			try {
				if (stateStore.store.getNumRecords() == 1) {
					AppConfig.lastListType = 3;
					AppConfig.lastListIndex = -1;
					AppConfig.lastSongPath = "";
					AppConfig.lastSongIndex = -1;
					AppConfig.lastPosition = -1L;
				} else {
					AppConfig.lastListType = stateStore.getInt(1);
					AppConfig.lastListIndex = stateStore.getInt(2);
					char[] chars;
					AppConfig.lastSongPath = (chars = stateStore.getChars(3)) == null ? "" : new String(chars);
					AppConfig.lastSongIndex = stateStore.getInt(4);
					AppConfig.lastPosition = stateStore.getLong(5);
					stateStore.setInt(1, 3);
					stateStore.setInt(2, -1);
					stateStore.setChars(3, "".toCharArray());
					stateStore.setInt(4, -1);
					stateStore.setLong(5, 0L);
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			}
		}

	}

	public static void saveState(long position) {
		if (stateStore.open(6)) {
			stateStore.setInt(1, AppConfig.lastListType);
			stateStore.setInt(2, AppConfig.lastListIndex);
			stateStore.setChars(3, AppConfig.lastSongPath.toCharArray());
			stateStore.setInt(4, AppConfig.lastSongIndex);
			stateStore.setLong(5, position);
		}

	}

	public static int[] loadCustomEq() {
		int[] bands = null;
		int recordId = 0;
		if (customEqStore.open(6)) {
			try {
				if (customEqStore.store.getNumRecords() == 1) {
					bands = null;
				} else {
					recordId = 1;
					bands = new int[5];

					for (int index = 0; index < 5; ++index) {
						bands[index] = customEqStore.getInt(recordId++);
					}
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			}
		}

		return bands;
	}

	public static void saveCustomEq(int[] bands) {
		if (bands != null) {
			int recordId = 0;
			if (customEqStore.open(6)) {
				recordId = 1;

				for (int index = 0; index < bands.length; ++index) {
					customEqStore.setInt(recordId++, bands[index]);
				}
			}

		}
	}
}
