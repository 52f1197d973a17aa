/**
 * Static state of the player: settings, flags and shared objects.
 */
public class AppConfig {
    // screen and device profile
    public static int canvasWidth, canvasHeight;
    public static String resourceSize;
    public static int resourceLevel;
    public static int deviceType; // 1 Sony Ericsson, 2 Nokia S40, 3 Nokia S60, 4 other
    public static String deviceId, deviceModel, charset;
    public static boolean plainNames, legacyDevice;
    public static int itemsPerPage, imageLimit, titleLength;
    // main loop and repaint
    public static boolean running;
    public static int framesPerSecond = 10;
    // dirty: repaint; backgroundDirty: redraw the background
    public static boolean dirty, backgroundDirty, screenHidden;
    public static int tickCounter;
    public static boolean logoFadePending;
    public static int logoIndex;
    // modal status dialog and background task
    public static int status; // 0 none, 1 scan/background task, 2 loading, 3, 4
    public static boolean backgroundTask, backgroundStopRequested;
    public static int taskTotal, lyricsTaskTotal, lyricsTaskDone, imageTaskTotal, imageTaskDone;
    // start-up; the play state kept in RMS kugou_state is lastScreen, savedListType, savedListName, savedTrackIndex,
    // savedPosition (records 1-5); hasSavedState (kugou_signcheck): load the library at start-up, cleared when the
    // phone asks for file permission during loading step 1 (resumeEnabled)
    public static boolean storageReady, hasSavedState = true, resumeEnabled = true, autoPlay = true;
    /**
     * Screen 3 is where AlbumScreen returns when it is left.
     */
    public static int lastScreen = 3;
    public static String savedListName = "";
    /**
     * -1 means no saved list or track.
     */
    public static int savedListType = -1;
    public static int savedTrackIndex = -1;
    public static long savedPosition;
    // keys, seek, track switching
    public static int longPressTicks = 5, slideSteps = 4;
    public static boolean seeking, pauseOnSeek;
    /**
     * -1 means no seek is pending.
     */
    public static long seekTarget = -1L, lastPosition;
    public static int seekResumeMode;
    public static boolean trackSwitchPending;
    public static int trackSwitchTicks, trackSwitchDirection;
    public static boolean flipPrevious, flipNext, flipDone, moreIndicator, marqueeReset;
    public static int moreIndicatorTicks, repeatMode = 1;
    // track info, lyrics, singer
    public static boolean trackInfoPending, trackInfoLoading, singerImageLoaded, albumRefreshed, albumOpened;
    public static int trackInfoTicks, failureMessageIndex, lyricsMode = 2, lyricsStyle, backgroundMode;
    public static java.util.Vector failureMessages = new java.util.Vector();
    public static String lyricsFailureMessage = "", singerFailureMessage = "";
    // options
    public static int backlightMode = 2, equalizerPreset;
    public static boolean spectrumEnabled, equalizerSupported, timeLimitEnabled, timeLimitSuspended;
    public static long timeLimit;
    // volume overlay
    public static int volume = 60, volumeTicks, volumeArrow;
    public static boolean volumeVisible;
    // overlays and dialogs
    public static boolean busyIndicator, statusTextVisible, sortDialogVisible, inputDialogVisible;
    public static int busyKind, statusTicks;
    public static String statusText = "";
    public static javax.microedition.lcdui.Image coverImage;
    public static int coverWidth, coverHeight;
    public static int[] leftSoftKeyArea, rightSoftKeyArea;
    // text tables (lang/*.txt)
    public static String[] texts, tips; // tips: the toasts
    public static String[][] dialogTexts;
    // menus and shared objects
    public static MenuBar menu;
    public static TreeItem listMenuItems, playerMenuItems;
    public static PopupDialog popup;
    public static LyricsView lyricsView;
    public static SingerInfoLoader singerLoader;
    public static UpdateChecker updateChecker;
    public static StoreScreen storeScreen;
    public static AlbumScreen albumScreen;
    public static OrderScreen orderScreen;
    public static EqualizerView equalizer;
    public static SpectrumView spectrumView;
    // update, notice, ads
    public static boolean updateEnabled = true, autoUpdate, mandatoryUpdate, updatePending, sitePromptVisible;
    // downloadRoot is the storage root, the memory card the KuGou/ folders are on
    public static String downloadRoot = "", downloadFolder = "KuGou/background/", adUrl = "", siteUrl = "";
    public static String[] downloadExtension = { ".png", ".jpg" };
    // integrity check (dialog 11): nothing fills these to pass
    public static int[] checksum, expectedChecksum;

    // dialogs take their title and text colours from the layout (false: white)
    public static boolean useThemeColors = true;
    // the library screen's menu tree (menus.txt)
    public static TreeItem libraryMenuItems;

    // options screen (PlayerMenuScreen): settings and their state
    public static boolean keepLyrics, networkAllowed = true, settingsChanged, skinLoading;
    public static int connectOptions, loadedSkin = -1, lightsState;
    public static boolean[] flags = new boolean[17];
    public static String skinPath = "/max";
    public static TreeItem mainMenu, pageMenu, equalizerMenu;
    static {
        // the equalizer page exists only where the phone has the AMMS EqualizerControl
        try {
            equalizerSupported = javax.microedition.amms.GlobalManager
                    .getControl("javax.microedition.amms.control.audioeffect.EqualizerControl") != null;
        } catch (Throwable e) {
            equalizerSupported = false;
        }
    }

    // library and play queue
    public static boolean fileSupport = System.getProperty("microedition.io.file.FileConnection.version") != null;
    public static boolean useFileUrl, lyricVisible, lyricReady, playFailed;
    public static int scannedDirCount, ringtoneCount, playlistCount, prevTrackCount, prevRingtoneCount;
    public static String unknownAlbum = "Неизвестный";
    public static SongInfo selectedSong;
    public static String selectedList;
    public static int selectedIndex, selectedType;
    /**
     * This is decided once, when the class loads.
     */
    public static boolean gb2312Supported = AppState.canDecode("GB2312");
    // settings (kugou_player)
    public static int listMode, fontSize, skinMode;
    public static boolean backlightOn = true, soundEnabled = true, keyLocked;

    // lyrics and singer jobs: which job owns the status line (0 lyrics, 1 singer), the update notice shown once,
    // network lyrics forbidden, jobs finished, background pictures loading, singer picture suffixes ([0] ".jpg")
    public static int taskType;
    public static boolean noticeShown, offline, lyricsFetchDone, singerFound, loading;
    public static String[] imageSuffixes = { ".jpg", ".png" };
}
