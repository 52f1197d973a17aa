/*
 * Persists player settings, the resume state, a version code, a sign-check flag, three triples of
 * update values and custom equalizer bands, each in its own RMS record store held by a static
 * RecordStoreWrapper. Every method first calls open on its wrapper and does nothing further when
 * that returns false. Loaders treat a store with exactly one record as having no saved data and
 * fall back to defaults or zeros. Otherwise they read values by fixed record ids, which must match
 * the ids the paired save method writes. Loaded values land in static AppConfig fields, and saves
 * read from those same fields.
 */
import javax.microedition.rms.RecordStoreNotOpenException;

public class PlayerDataStore {
	private static RecordStoreWrapper playerStore = new RecordStoreWrapper("kugou_player");
	private static RecordStoreWrapper stateStore = new RecordStoreWrapper("kugou_state");
	private static RecordStoreWrapper versionStore = new RecordStoreWrapper("kugou_version");
	private static RecordStoreWrapper update1Store = new RecordStoreWrapper("kugou_update1");
	private static RecordStoreWrapper update2Store = new RecordStoreWrapper("kugou_update2");
	private static RecordStoreWrapper update3Store = new RecordStoreWrapper("kugou_update3");
	private static RecordStoreWrapper signCheckStore = new RecordStoreWrapper("kugou_signcheck");
	private static RecordStoreWrapper customEqStore = new RecordStoreWrapper("kugou_customeq");

	/**
	 * Compares the stored version code with the built-in one and, only when they differ, writes
	 * the new code and calls ApiHelper.saveUserInfo with it, so a later call that finds the same
	 * stored code skips both steps.
	 */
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

	/**
	 * Stores the flag as record 1 of kugou_signcheck; loadSignCheck reads it back into
	 * AppConfig.hasSavedState.
	 */
	public static void saveSignCheck(boolean passed) {
		if (signCheckStore.open(2)) {
			signCheckStore.setBoolean(1, passed);
		}

	}

	public static void loadSignCheck() {
		if (signCheckStore.open(2)) {
			try {
				// A store holding a single record has no saved flag yet, and the flag then
				// defaults to true.
				if (signCheckStore.store.getNumRecords() == 1) {
					AppConfig.hasSavedState = true;
				} else {
					AppConfig.hasSavedState = signCheckStore.getBoolean(1);
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes the three values to records 1 to 3; loadUpdateDate returns them in the same order.
	 */
	public static void saveUpdate1(int first, int second, int third) {
		if (update1Store.open(4)) {
			update1Store.setInt(1, first);
			update1Store.setInt(2, second);
			update1Store.setInt(3, third);
		}

	}

	/**
	 * Returns the three values saved by saveUpdate1, or all zeros when the store cannot be opened,
	 * holds a single record, or reports it is not open; loadUpdate2 and loadUpdate3 follow the
	 * same rules for their own stores.
	 */
	public static int[] loadUpdateDate() {
		int[] values = new int[3];
		if (update1Store.open(4)) {
			try {
				if (update1Store.store.getNumRecords() != 1) {
					values[0] = update1Store.getInt(1);
					values[1] = update1Store.getInt(2);
					values[2] = update1Store.getInt(3);
				}
			} catch (RecordStoreNotOpenException e) {
				return values;
			}
		}

		return values;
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

	/**
	 * Fills AppConfig from kugou_player using record ids 1 to 20, which must stay in step with the
	 * ids savePlayerSettings writes.
	 */
	public static void loadPlayerSettings() {
		if (playerStore.open(21)) {
			try {
				// A single record means nothing was saved yet, so defaults are set; keepLyrics,
				// connectOptions, networkAllowed, backgroundMode, timeLimitEnabled and timeLimit
				// are not touched here and keep whatever values they already hold.
				if (playerStore.store.getNumRecords() == 1) {
					AppConfig.volume = 50;
					AppConfig.repeatMode = 1;
					AppConfig.listMode = 0;
					AppConfig.lyricsMode = 0;
					AppConfig.backlightOn = true;
					AppConfig.skinMode = 2;
					AppConfig.autoUpdate = false;
					AppConfig.backlightMode = 0;
					AppConfig.fontSize = 0;
					AppConfig.downloadRoot = "/";
					// Flags 0 to 15 here equal what the loaded branch would derive from the
					// defaults above: repeatMode 1 sets flags[0], skinMode 2 sets flags[5],
					// lyricsMode 0 sets flags[8], fontSize 0 sets flags[11] and backlightMode 0
					// sets flags[13].
					AppConfig.flags = new boolean[17];
					AppConfig.flags[0] = true;
					AppConfig.flags[1] = false;
					AppConfig.flags[2] = false;
					AppConfig.flags[3] = false;
					AppConfig.flags[4] = true;
					AppConfig.flags[5] = true;
					AppConfig.flags[6] = false;
					AppConfig.flags[7] = false;
					AppConfig.flags[8] = true;
					AppConfig.flags[9] = false;
					AppConfig.flags[10] = false;
					AppConfig.flags[11] = true;
					AppConfig.flags[12] = false;
					AppConfig.flags[13] = true;
					AppConfig.flags[14] = false;
					AppConfig.flags[15] = false;
					AppConfig.flags[16] = false;
					AppConfig.spectrumEnabled = true;
					AppConfig.equalizerPreset = 7;
					AppConfig.logoIndex = 0;
					AppConfig.soundEnabled = true;
				} else {
					AppConfig.volume = playerStore.getInt(1);
					AppConfig.repeatMode = playerStore.getInt(2);
					AppConfig.listMode = playerStore.getInt(3);
					AppConfig.lyricsMode = playerStore.getInt(4);
					AppConfig.backlightOn = playerStore.getBoolean(5);
					AppConfig.skinMode = playerStore.getInt(6);
					AppConfig.autoUpdate = playerStore.getBoolean(7);
					AppConfig.backlightMode = playerStore.getInt(8);
					AppConfig.fontSize = playerStore.getInt(9);
					AppConfig.downloadRoot = new String(playerStore.getChars(10));
					// The flags mirror the loaded modes as one-of-several choices: for example
					// repeatMode 2 sets only flags[2] among flags 0 to 3, and lyricsMode 1 leaves
					// both flags[8] and flags[9] false. flags[16] copies keyLocked, which this
					// method does not load.
					AppConfig.flags = new boolean[17];
					AppConfig.flags[0] = AppConfig.repeatMode == 1;
					AppConfig.flags[1] = AppConfig.repeatMode == 0;
					AppConfig.flags[2] = AppConfig.repeatMode == 2;
					AppConfig.flags[3] = AppConfig.repeatMode == 3;
					AppConfig.flags[4] = AppConfig.backlightOn;
					AppConfig.flags[5] = AppConfig.skinMode == 2;
					AppConfig.flags[6] = AppConfig.skinMode == 0;
					AppConfig.flags[7] = AppConfig.skinMode == 1;
					AppConfig.flags[8] = AppConfig.lyricsMode == 0;
					AppConfig.flags[9] = AppConfig.lyricsMode == 2;
					AppConfig.flags[10] = AppConfig.autoUpdate;
					AppConfig.flags[11] = AppConfig.fontSize == 0;
					AppConfig.flags[12] = AppConfig.fontSize == 1;
					AppConfig.flags[13] = AppConfig.backlightMode == 0;
					AppConfig.flags[14] = AppConfig.backlightMode == 1;
					AppConfig.flags[15] = AppConfig.backlightMode == 2;
					AppConfig.flags[16] = AppConfig.keyLocked;
					AppConfig.spectrumEnabled = playerStore.getBoolean(11);
					AppConfig.equalizerPreset = playerStore.getInt(12);
					AppConfig.logoIndex = playerStore.getInt(13);
					AppConfig.soundEnabled = playerStore.getBoolean(14);
					AppConfig.keepLyrics = playerStore.getBoolean(15);
					AppConfig.connectOptions = playerStore.getInt(16);
					AppConfig.networkAllowed = playerStore.getBoolean(17);
					AppConfig.backgroundMode = playerStore.getInt(18);
					AppConfig.timeLimitEnabled = playerStore.getBoolean(19);
					// a time already past today waits for tomorrow, as when it is set
					AppConfig.timeLimitSuspended = (AppConfig.timeLimit = playerStore.getLong(20)) <= AppState.currentTime();
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes every field that loadPlayerSettings reads, under the same record ids; downloadRoot
	 * must not be null, since toCharArray is called on it.
	 */
	public static void savePlayerSettings() {
		if (playerStore.open(21)) {
			playerStore.setInt(1, AppConfig.volume);
			playerStore.setInt(2, AppConfig.repeatMode);
			playerStore.setInt(3, AppConfig.listMode);
			playerStore.setInt(4, AppConfig.lyricsMode);
			playerStore.setBoolean(5, AppConfig.backlightOn);
			playerStore.setInt(6, AppConfig.skinMode);
			playerStore.setBoolean(7, AppConfig.autoUpdate);
			playerStore.setInt(8, AppConfig.backlightMode);
			playerStore.setInt(9, AppConfig.fontSize);
			playerStore.setChars(10, AppConfig.downloadRoot.toCharArray());
			playerStore.setBoolean(11, AppConfig.spectrumEnabled);
			playerStore.setInt(12, AppConfig.equalizerPreset);
			playerStore.setInt(13, AppConfig.logoIndex);
			playerStore.setBoolean(14, AppConfig.soundEnabled);
			playerStore.setBoolean(15, AppConfig.keepLyrics);
			playerStore.setInt(16, AppConfig.connectOptions);
			playerStore.setBoolean(17, AppConfig.networkAllowed);
			playerStore.setInt(18, AppConfig.backgroundMode);
			playerStore.setBoolean(19, AppConfig.timeLimitEnabled);
			playerStore.setLong(20, AppConfig.timeLimit);
		}

	}

	/**
	 * Reads the saved resume state and then overwrites the store with reset values, so the state
	 * is used once. A later call with no saveState in between gets screen 3, list type -1, an
	 * empty name, track -1 and position 0, whereas a store with a single record yields position
	 * -1.
	 */
	public static void loadState() {
		if (stateStore.open(6)) {
			try {
				if (stateStore.store.getNumRecords() == 1) {
					AppConfig.lastScreen = 3;
					AppConfig.savedListType = -1;
					AppConfig.savedListName = "";
					AppConfig.savedTrackIndex = -1;
					AppConfig.savedPosition = -1L;
				} else {
					AppConfig.lastScreen = stateStore.getInt(1);
					AppConfig.savedListType = stateStore.getInt(2);
					char[] chars;
					// A null from getChars for record 3 becomes an empty list name instead of
					// reaching the String constructor, which would throw on null.
					AppConfig.savedListName = (chars = stateStore.getChars(3)) == null ? "" : new String(chars);
					AppConfig.savedTrackIndex = stateStore.getInt(4);
					AppConfig.savedPosition = stateStore.getLong(5);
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

	/**
	 * Saves the resume fields from AppConfig together with the given playback position;
	 * savedListName must not be null, since toCharArray is called on it.
	 */
	public static void saveState(long position) {
		if (stateStore.open(6)) {
			stateStore.setInt(1, AppConfig.lastScreen);
			stateStore.setInt(2, AppConfig.savedListType);
			stateStore.setChars(3, AppConfig.savedListName.toCharArray());
			stateStore.setInt(4, AppConfig.savedTrackIndex);
			stateStore.setLong(5, position);
		}

	}

	/**
	 * Returns five band values from records 1 to 5, or null when the store cannot be opened or
	 * holds a single record, so callers must handle null.
	 */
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

	/**
	 * Writes each band to consecutive record ids starting at 1 and ignores a null array;
	 * loadCustomEq reads back only the first five, so an array of seven writes records 1 to 7 but
	 * loads as five.
	 */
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
