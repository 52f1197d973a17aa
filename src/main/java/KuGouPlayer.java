/*
 * Application entry point that stores itself, its Display and the main canvas in static fields for
 * the rest of the program. The constructor reads device data into AppConfig and picks the platform
 * tag and paging limits from the microedition.platform string before creating the canvas. The
 * lifecycle methods remember whether playback was running across a pause and save settings and
 * playlist state on exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KuGouPlayer extends MIDlet {
  public static KuGouPlayer app;
  public static Display display;
  public static MainCanvas screen;
  public static boolean resumeNeeded;
  public static boolean paused;

  public KuGouPlayer() {
    app = this;
    display = Display.getDisplay(this);
    AppConfig.deviceId = AppState.readDeviceId();
    AppConfig.deviceModel = AppState.readDeviceModel();
    AppConfig.charset = AppState.getCharset("GB2312");
    AppConfig.plainNames = AppState.isPlainNameMode();
    AppConfig.storageReady = AppState.checkStorage();
    String oem = null;
    try {
      // A missing or unreadable "oem" property falls back to "wappush"; both failures are
      // swallowed.
      oem = getAppProperty("oem");
    } catch (Exception e) {
    }
    if (oem == null) {
      oem = "wappush";
    }
    ApiHelper.setOemId(oem.trim());
    String platform = null;
    try {
      platform = System.getProperty("microedition.platform");
    } catch (Exception e) {
    }
    ApiHelper.setModel(platform);
    if (platform != null) {
      String lower;
      // Matching is done on the lower-cased platform string. Sony Ericsson devices get the JP5 or
      // JP6 tag and larger limits (15 per page, image limit 5). Nokia devices split into type 3
      // when "s60" appears, otherwise type 2. Every other or unknown platform gets generic type 4.
      if ((lower = platform.toLowerCase()).startsWith("sonyericsson")) {
        if (AppState.isSonyEricssonJp5(lower)) {
          ApiHelper.setPlatform("SE_JP5");
          AppConfig.legacyDevice = false;
        } else {
          ApiHelper.setPlatform("SE_JP6");
          AppConfig.legacyDevice = true;
        }
        AppConfig.deviceType = 1;
        AppConfig.itemsPerPage = 15;
        AppConfig.imageLimit = 5;
        AppConfig.titleLength = 4;
      } else if (lower.startsWith("nokia")) {
        ApiHelper.setPlatform("S40MAX");
        if (lower.indexOf("s60") != -1) {
          AppConfig.deviceType = 3;
        } else {
          AppConfig.deviceType = 2;
        }
        AppConfig.legacyDevice = true;
        AppConfig.itemsPerPage = 8;
        AppConfig.imageLimit = 2;
        AppConfig.titleLength = 4;
      } else {
        ApiHelper.setPlatform("J2ME");
        AppConfig.deviceType = 4;
        AppConfig.legacyDevice = true;
        AppConfig.itemsPerPage = 8;
        AppConfig.imageLimit = 2;
        AppConfig.titleLength = 4;
      }
    } else {
      ApiHelper.setPlatform("J2ME");
      AppConfig.deviceType = 4;
      AppConfig.legacyDevice = true;
      AppConfig.itemsPerPage = 8;
      AppConfig.imageLimit = 2;
      AppConfig.titleLength = 4;
    }
    screen = new MainCanvas();
  }

  protected void destroyApp(final boolean unconditional) {
    if (screen != null) {
      // Settings and playlist state are saved before the lyrics downloader finishes and the player
      // is released. All of it is skipped if the constructor never created the canvas.
      PlayerDataStore.savePlayerSettings();
      screen.playlist.saveState();
      LyricsView.downloaderOf(AppConfig.lyricsView).finish();
      screen.playlist.releasePlayer();
    }
    notifyDestroyed();
  }

  protected void pauseApp() {
    // Records whether music was playing so startApp restarts it only in that case.
    resumeNeeded = screen.playlist.isPlaying;
    screen.playlist.pausePlayback();
    paused = true;
  }

  protected void startApp() {
    if (resumeNeeded) {
      screen.playlist.startPlayback();
    }
    // Both dirty flags are set so the next paint redraws the background and the screen in full
    // after returning from the background.
    AppConfig.backgroundDirty = true;
    AppConfig.dirty = true;
    display.setCurrent(KuGouPlayer.screen);
    paused = false;
  }

  public final void exit() {
    destroyApp(true);
  }
}
