/*
 * Runs the player's settings screen: a main list of categories on page 1 leads to sub-pages 2 to 7
 * of on/off and pick-one rows, with a time-entry dialog, a pick-list dialog, a restore-defaults
 * prompt and a manual equalizer editor laid over them. show copies AppConfig values into local
 * fields, loads and tints the skin pictures and opens page 1. keyPressed and keyReleased only
 * record keys; update turns them into one handleKey call per press or into per-tick repeats while
 * a key is held. Each choice is written back to AppConfig or the player as soon as it is
 * confirmed. close frees the images and applies the cover choice before the caller's screen is
 * restored, and the soft menu reports back through handleCommand.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * handleKey tests confirmVisible, timerEditing, choosing, the soft menu and customEq in that
 * order, so whichever overlay is open takes the key before the option list sees it.
 */
public final class PlayerMenuScreen
  implements Lifecycle
{
  /**
   * Index 0 is drawn for a row whose flag is off and index 1 for one that is on, so a row's
   * boolean picks the image directly.
   */
  private Image[] onOffImages;
  /**
   * Scroll hints for the pick-list dialog: index 0 above the list, index 1 below it. They come
   * from /imgs rather than the skin directory, so releaseImages leaves them alone.
   */
  private Image[] arrowImages;
  /**
   * Screen id handed to setScreen when the user leaves this screen from page 1 or through menu
   * command 56.
   */
  private int returnScreen;
  private Picture dialogBg;
  /**
   * Built afresh by handleCommand each time the restore-defaults prompt is opened; only painted
   * while confirmVisible is set.
   */
  private TextPanel confirmDialog;
  private boolean confirmVisible;
  /**
   * True while the four-digit time dialog is open; handleKey and the repeat path in update send
   * every key to the digit editor then.
   */
  public boolean timerEditing;
  /**
   * The timer's clock time as four single digits, hours tens, hours units, minutes tens and
   * minutes units, so 21:30 is held as 2, 1, 3, 0.
   */
  private int[] timeDigits;
  /**
   * One x, y, width, height box per time digit; openTimer fills these for resourceLevel 1 and 2
   * and paint uses them to place and highlight each digit.
   */
  private int[][] digitRects = new int[4][4];
  /**
   * Cursor into timeDigits, kept within 0 to 3 by the left and right keys.
   */
  private int digitIndex;
  private PlaylistPlayer player;
  private int width;
  private int height;
  /**
   * 1 is the category list and 2 to 7 are the sub-pages; close sets -1 so that the next show
   * always rebuilds page 1 through showPage.
   */
  private int page;
  /**
   * Static and replaced by each constructor call; its length, 6 or 5, also sets how many page
   * marks paint draws.
   */
  private static String[] mainItems = null;
  /**
   * Row that is highlighted on page 1; set when a category is entered and recomputed from the page
   * number when backing out.
   */
  private int mainIndex;
  private static String[] playTexts = { "\u0421\u043b\u0443\u0447\u0430\u0439\u043d\u044b\u0439 \u043f\u043e\u0440\u044f\u0434\u043e\u043a",
      "\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u0435" };
  private static String[] repeatModes = { "\u0412\u0441\u0435 \u043f\u0435\u0441\u043d\u0438",
      "\u041e\u0434\u0438\u043d \u0442\u0440\u0435\u043a",
      "\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u043e" };
  /**
   * Together with repeatMode this encodes the player's play mode; show derives both and
   * applyPlayMode turns them back into one code.
   */
  private boolean shuffle = false;
  /**
   * Row in repeatModes currently chosen; applyPlayMode maps it, with shuffle, to a player mode
   * code.
   */
  private int repeatMode;
  private boolean keepLyrics;
  private static String[] networkTexts = { "\u0421\u0435\u0442\u044c",
      "\u041e\u0442\u043a\u0440\u044b\u0442\u0438\u0435 \u0442\u0435\u043a\u0441\u0442\u0430",
      "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0442\u0435\u043a\u0441\u0442\u0430" };
  private static String[] networkModes = { "CMWAP", "CMNET" };
  /**
   * Storage roots shown on the save-location row; show appends a suffix to each after matching, so
   * these are display strings rather than the raw root paths.
   */
  private static String[] roots;
  private int networkMode;
  private boolean openLyrics;
  /**
   * Row of roots that matches AppConfig.downloadRoot; only changed by selectRoot when the
   * directories could be made.
   */
  private int rootIndex;
  /**
   * Index 0 turns the equalizer off, 1 to 6 are passed straight to applyPreset and 7 opens the
   * manual band editor.
   */
  private static String[] eqPresets = { "\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u043e", "Soft", "Clear",
      "Disco", "Heavy", "Bass", "Megabass", "Manual" };
  private int eqPreset;
  /**
   * True while the manual band editor owns the screen: paint delegates to AppConfig.equalizer and
   * keys other than the two soft keys go to it.
   */
  private boolean customEq;
  /**
   * Band levels of the manual preset, loaded on first use from PlayerDataStore and written back
   * when the screen is left from page 1 or by command 56.
   */
  private int[] customBands;
  private static String[] displayTexts = { "\u0412\u044b\u0431\u043e\u0440 \u0446\u0432\u0435\u0442\u0430",
      "\u041f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u0430",
      "\u0421\u043c\u0435\u043d\u0430 \u043e\u0431\u043b\u043e\u0436\u043a\u0438",
      "\u0420\u0435\u0436\u0438\u043c \u0442\u0435\u043a\u0441\u0442\u0430",
      "\u0412\u0438\u0437\u0443\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u044f" };
  private static String[] colorNames = { "\u0413\u043e\u043b\u0443\u0431\u043e\u0439", "\u0421\u0435\u0440\u044b\u0439",
      "\u0421\u0438\u0440\u0435\u043d\u0435\u0432\u044b\u0439", "\u0417\u0435\u043b\u0435\u043d\u044b\u0439",
      "\u041e\u0440\u0430\u043d\u0436\u0435\u0432\u044b\u0439", "\u041a\u0440\u0430\u0441\u043d\u044b\u0439",
      "\u0420\u043e\u0437\u043e\u0432\u044b\u0439", "\u0421\u0438\u043d\u0438\u0439" };
  private static String[] backlightModes = { "\u0422\u043e\u043b\u044c\u043a\u043e \u0442\u0435\u043a\u0441\u0442\u044b",
      "\u041f\u043e\u0441\u0442\u043e\u044f\u043d\u043d\u043e",
      "\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u043e" };
  private static String[] lyricsFormats = { "\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438",
      "\u0427\u0438\u0442\u0430\u0442\u044c KRC", "\u0427\u0438\u0442\u0430\u0442\u044c LRC" };
  /**
   * Row in colorNames and also the row of ImageScaler.colorTable used for tinting; value 7 leaves
   * the skin pictures untinted.
   */
  private int colorIndex;
  private int backlightMode;
  private boolean changeCover;
  /**
   * Row in lyricsFormats; it maps to AppConfig.lyricsMode as 0 to 2, 1 to 0 and 2 to 1, the
   * reverse of the mapping in show.
   */
  private int lyricsFormat;
  private boolean timerOn;
  /**
   * Reuses the shared Option.current, creating it on first use.
   */
  private Option itemFactory = Option.current == null ? (Option.current = new Option()) : Option.current;
  /**
   * Option rows of the current page, rebuilt by buildItems; a row's type picks its drawing (0
   * label, 1 on/off, 2 pick-one).
   */
  private Vector items = new Vector();
  /**
   * Highlighted row in items; handleKey uses it together with page to decide which setting a
   * confirmed change belongs to.
   */
  private int selectedItem;
  /**
   * First row drawn; the up and down handlers move it so that the highlighted row stays above the
   * bottom threshold.
   */
  private int firstVisible;
  private ChoiceList choiceList = new ChoiceList("", 1);
  /**
   * True while the pick-list dialog is open; confirming copies choiceList.selected into the
   * highlighted row.
   */
  public boolean choosing;
  /**
   * Key that is down but not yet repeating; update counts holdTicks for it and hands it over to
   * repeatKey after the long-press limit.
   */
  private int heldKey;
  /**
   * Set by keyPressed and consumed by update on the next tick, so each press reaches handleKey
   * exactly once.
   */
  private int pressedKey;
  /**
   * Records a release that came before the long-press limit, so that update can swallow it on the
   * next tick.
   */
  private int releasedKey;
  /**
   * Key that update repeats once per tick after a long press, until keyReleased clears it.
   */
  private int repeatKey;
  private int lastKey;
  /**
   * Ticks the current key has been held; compared with AppConfig.longPressTicks in both update and
   * keyReleased.
   */
  private int holdTicks;
  /**
   * Title picture for the current page, loaded by showPage and drawn centred in the header.
   */
  private Image titleImage;
  private Picture mainTitleBg;
  private Picture itemBg;
  private Picture topBg;
  private Picture optionBg;
  private Picture valueBg;
  /**
   * Selection highlight for the pick-list dialog; loadImages hands it to the new ChoiceList it
   * creates.
   */
  private Image whiteSelection;
  private Image[] pageMarks;
  private Image[] helpArrows;

  /**
   * Sets the skin directory from AppConfig.resourceSize (a resourceSize of 2 gives "/2/options"),
   * caches the canvas size and fills the static mainItems. The equalizer category is included only
   * when AppConfig.equalizerSupported is set; later code shifts its row-to-page arithmetic by one
   * whenever that category is absent.
   */
  public PlayerMenuScreen(PlaylistPlayer player)
  {
    this.player = player;
    AppConfig.skinPath = new StringBuffer().append('/').append(AppConfig.resourceSize).append("/options").toString();
    this.width = AppConfig.canvasWidth;
    this.height = AppConfig.canvasHeight;
    if (AppConfig.equalizerSupported) {
      mainItems = new String[] { "\u041c\u0443\u0437\u044b\u043a\u0430", "\u041a\u0430\u0440\u0430\u043e\u043a\u0435",
          "\u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 & \u0424\u0421",
          "\u042d\u043a\u0432\u0430\u043b\u0430\u0439\u0437\u0435\u0440", "\u0424\u043e\u043d",
          "\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435" };
      return;
    }
    mainItems = new String[] { "\u041c\u0443\u0437\u044b\u043a\u0430", "\u041a\u0430\u0440\u0430\u043e\u043a\u0435",
        "\u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 & \u0424\u0421", "\u0424\u043e\u043d",
        "\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435" };
  }

  /**
   * Opens the screen: copies the stored settings into local fields, prepares the background state,
   * loads and tints the skin, and shows page 1 with the first row selected and no key pending.
   */
  public final void show(int returnScreen)
  {
    // Splits the stored play mode into shuffle and a repeatMode row; applyPlayMode maps them back,
    // so stored 4 gives shuffle on with repeatMode 2, and applyPlayMode later sends 4 again. A
    // value outside 0 to 5 leaves both fields as they were.
    switch (AppConfig.repeatMode)
    {
    case 0:
      this.repeatMode = 1;
      this.shuffle = false;
      break;
    case 1:
      this.repeatMode = 2;
      this.shuffle = false;
      break;
    case 2:
      this.repeatMode = 0;
      this.shuffle = false;
      break;
    case 3:
      this.repeatMode = 0;
      this.shuffle = true;
      break;
    case 4:
      this.repeatMode = 2;
      this.shuffle = true;
      break;
    case 5:
      this.repeatMode = 1;
      this.shuffle = true;
      break;
    default:
      break;
    }
    this.keepLyrics = AppConfig.keepLyrics;
    this.networkMode = AppConfig.connectOptions;
    this.openLyrics = AppConfig.networkAllowed;
    // Picks the first root that AppConfig.downloadRoot starts with; if none matches, rootIndex
    // keeps its previous value.
    roots = AppState.getRoots();
    for (int i = 0; i < roots.length; i++) {
      if (AppConfig.downloadRoot.startsWith(roots[i]))
      {
        this.rootIndex = i;
        break;
      }
    }
    // The suffix is appended only after matching, since the match above needs the raw paths; from
    // here on roots holds display strings.
    for (int i = 0; i < roots.length; i++) {
      roots[i] = new StringBuffer().append(roots[i]).append("kugou").toString();
    }
    this.eqPreset = AppConfig.equalizerPreset;
    this.colorIndex = AppConfig.logoIndex;
    this.backlightMode = AppConfig.backlightMode;
    // Read before backgroundMode is forced to 2 below, otherwise the user's cover setting would be
    // lost.
    this.changeCover = (AppConfig.backgroundMode == 0);
    // Maps the stored lyrics mode to a row of lyricsFormats; applyLyricsFormat holds the reverse
    // mapping.
    switch (AppConfig.lyricsMode)
    {
    case 0:
      this.lyricsFormat = 1;
      break;
    case 1:
      this.lyricsFormat = 2;
      break;
    case 2:
      this.lyricsFormat = 0;
      break;
    default:
      break;
    }
    this.timerOn = AppConfig.timeLimitEnabled;
    this.returnScreen = returnScreen;
    // While the screen is open the cover and fade images are dropped and the background mode is
    // held at 2; close later chooses the final mode from changeCover.
    AppConfig.coverImage = null;
    Resources.fadeBackground = null;
    AppConfig.backgroundMode = 2;
    AppConfig.singerLoader.reset(false);
    // Pictures are loaded plain and then tinted with the stored colour; tintImages works on the
    // pictures just loaded.
    loadImages();
    tintImages(AppConfig.logoIndex);
    // page is 0 on a new instance and -1 after close, so showPage(1) here always rebuilds the
    // list; mainIndex 0 makes buildItems highlight the first category.
    this.selectedItem = 0;
    this.mainIndex = 0;
    showPage(1);
    // Drops any key state left over from the previous screen so that a key still held is not acted
    // on here.
    resetKeys();
  }

  /**
   * Reloads every skin picture from AppConfig.skinPath. The ChoiceList is recreated as well
   * because releaseImages clears it, and the radio images are set on the ChoiceList class, so they
   * are shared by every list.
   */
  private void loadImages() {
    releaseImages();
    this.arrowImages = new Image[] { ImageScaler.loadImage("/imgs/upPointer"), ImageScaler.loadImage("/imgs/downPointer") };

    this.onOffImages = new Image[] { ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/Off_sc").toString()), ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/On_sc").toString()) };

    this.pageMarks = new Image[] { ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/markOff_sc").toString()), ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/markOn_sc").toString()) };

    this.helpArrows = new Image[] { ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/helpTop_l").toString()), ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/helpTop_r").toString()) };

    this.whiteSelection = ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/selectBgWhite_sc").toString());
    this.choiceList = new ChoiceList("", 1);
    this.choiceList.selectionImage = this.whiteSelection;
    this.mainTitleBg = ImageScaler.loadPicture(new StringBuffer().append(AppConfig.skinPath).append("/mainTitle_bg").toString());
    this.itemBg = ImageScaler.loadPicture(new StringBuffer().append(AppConfig.skinPath).append("/mainListBg_sc").toString());
    this.topBg = ImageScaler.loadPicture(new StringBuffer().append(AppConfig.skinPath).append("/TopBg").toString());
    this.optionBg = ImageScaler.loadPicture(new StringBuffer().append(AppConfig.skinPath).append("/selectBg_sc").toString());

    ChoiceList.radioImages = new Image[] { ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/radioOff").toString()), ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/radioOn").toString()) };

    this.valueBg = ImageScaler.loadPicture(new StringBuffer().append(AppConfig.skinPath).append("/selectBgBlack_sc").toString());
    this.dialogBg = ImageScaler.loadPicture(new StringBuffer().append(AppConfig.skinPath).append("/radioBg").toString());
  }

  /**
   * Page 1 gets the main soft menu and every other page the page menu; applyEqualizer swaps in the
   * equalizer menu, and leaving the editor calls this to restore the page's menu.
   */
  private static void setMenu(int page)
  {
    if (page == 1) {
      AppConfig.menu.setItems(AppConfig.mainMenu, 26);
      return;
    }
    AppConfig.menu.setItems(AppConfig.pageMenu, 26);
  }

  /**
   * Frees the images, marks the page as closed and hides the soft menu, then applies the cover
   * choice.
   */
  private void close()
  {
    releaseImages();
    this.page = -1;
    resetKeys();
    AppConfig.menu.setVisible(false);
    // show left the mode at 2, so turning the cover on marks the settings as changed, while
    // leaving it off normally changes nothing.
    if (this.changeCover) {
      if (AppConfig.backgroundMode != 0) {
        AppConfig.settingsChanged = true;
      }
      AppConfig.backgroundMode = 0;
      // Tries the singer picture of the current track and falls back to the ordinary background if
      // it did not load.
      AppConfig.singerLoader.loadSingerImage(this.player.currentTrack);
      if (!AppConfig.singerLoader.loaded) {
        Resources.loadBackground(false);
      }
    } else {
      if (AppConfig.backgroundMode != 2) {
        AppConfig.settingsChanged = true;
      }
      AppConfig.backgroundMode = 2;
      AppConfig.singerLoader.reset(true);
      Resources.loadBackground(true);
    }
  }

  /**
   * Drops the skin pictures and the ChoiceList, then asks for a collection and sleeps 10 ms before
   * the caller goes on; an interrupted sleep is only printed.
   */
  private void releaseImages()
  {
    this.onOffImages = null;
    this.pageMarks = null;
    this.helpArrows = null;
    this.whiteSelection = null;
    this.mainTitleBg = null;
    this.itemBg = null;
    this.topBg = null;
    this.optionBg = null;
    this.valueBg = null;
    this.dialogBg = null;
    this.choiceList = null;
    System.gc();
    try {
      Thread.sleep(10L);
    }
    catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Fills the whole canvas with blue (0x0000FF) behind the band editor and with white otherwise.
   */
  public final void paintBackground(Graphics g)
  {
    if (this.customEq) {
      g.setColor(255);
    } else {
      g.setColor(16777215);
    }
    g.fillRect(0, 0, this.width, this.height);
  }

  /**
   * Draws in layers: the header, the option rows, then at most one of the time dialog or the pick
   * list, and finally the restore-defaults prompt on top. In band editor mode the equalizer draws
   * everything instead.
   */
  public final void paint(Graphics g)
  {
    if (this.customEq)
    {
      AppConfig.equalizer.paint(g);
      return;
    }
    // Page 1 uses the tall title bar; sub-pages use the top bar with a row of page marks and left
    // and right hints.
    if (this.page == 1)
    {
      AppState.drawPanel(this.mainTitleBg, 0, 0, g);
      g.drawImage(this.titleImage, this.width / 2, this.mainTitleBg.height / 2, 3);
    }
    else
    {
      AppState.drawPanel(this.topBg, 0, 0, g);
      g.drawImage(this.titleImage, this.width / 2, this.topBg.height / 2 - 8, 3);
      // Centres the row of marks, each mark width plus 10 px apart. With a 240 px screen, 8 px
      // marks and 6 categories, x = (240 - 18 * 6 + 10) >> 1 = 71, and the 98 px row ends at 169.
      int x = this.width - (this.pageMarks[0].getWidth() + 10) * mainItems.length + 10 >> 1;
      for (int i = 0; i < mainItems.length; i++)
      {
        // without the equalizer page the later pages shift one mark to the left
        if (this.page > 5 && !AppConfig.equalizerSupported)
        {
          g.drawImage(this.pageMarks[this.page - 3 == i ? 1 : 0], x, this.topBg.height - 10, 20);
        }
        else
        {
          g.drawImage(this.pageMarks[this.page - 2 == i ? 1 : 0], x, this.topBg.height - 10, 20);
        }
        x += this.pageMarks[0].getWidth() + 10;
      }
      // The left hint is hidden on page 2 and the right hint on page 7, the two ends of the page
      // sequence.
      if (this.page != 2) {
        g.drawImage(this.helpArrows[0], AppConfig.resourceLevel == 2 ? 5 : 20, this.topBg.height / 2 - 8, 6);
      }
      if (this.page != 7) {
        g.drawImage(this.helpArrows[1], this.width - (AppConfig.resourceLevel == 2 ? 5 : 20), this.topBg.height / 2 - 8, 10);
      }
    }
    // Row area start and bottom margin depend on resourceLevel; any other level draws from y 0
    // with no margin.
    int top = 0;
    int bottomMargin = 0;
    if (AppConfig.resourceLevel == 1)
    {
      top = 55;
      bottomMargin = 35;
    }
    else if (AppConfig.resourceLevel == 2)
    {
      top = 40;
      bottomMargin = 25;
    }
    // The clip keeps rows out of the bottom strip; rows are drawn until items run out and anything
    // past the clip is simply cut.
    g.setClip(0, 0, this.width, this.height - bottomMargin);

    Font font = Font.getDefaultFont();
    g.setFont(font);
    int y = top;
    for (int index = this.firstVisible; index < this.items.size(); index++)
    {
      Option item = (Option)this.items.elementAt(index);
      int half;
      switch (item.type)
      {
      // Type 0 is a centred label one itemBg tall, used for the categories; continue skips the
      // shared advance after the switch.
      case 0:
      {
        int x = (this.width - this.itemBg.width) / 2;
        if (this.selectedItem == index)
        {
          AppState.drawPanel(this.itemBg, x, y, g);
          g.setColor(16777215);
        }
        else
        {
          g.setColor(0);
        }
        g.drawString(item.name, this.width / 2, y + (this.itemBg.height - font.getHeight()) / 2, 17);
        y += this.itemBg.height;
        continue;
      }
      // Type 1 splits optionBg in two: the name sits in the upper half and the On/Off text with
      // its icon in the lower half.
      case 1:
      {
        int x = (this.width - this.optionBg.width) / 2;
        if (this.selectedItem == index)
        {
          AppState.drawPanel(this.optionBg, x, y, g);
          g.setColor(16777215);
        }
        else
        {
          g.setColor(0);
        }
        g.drawString(item.name, x + 5, y + (this.optionBg.height / 2 - font.getHeight()) / 2, 20);
        half = y + this.optionBg.height / 2;
        int right = x + this.optionBg.width;
        right -= 5;
        g.drawString(item.flag ? "On" : "Off", right, half + (this.optionBg.height / 2 - font.getHeight()) / 2, 24);
        // The icon's right edge is set by the width of "On" in both states, so it stays in place
        // when the text changes.
        int iconRight = right - font.stringWidth("On");
        g.drawImage(this.onOffImages[item.flag ? 1 : 0], iconRight,
            half + (this.optionBg.height / 2 - this.onOffImages[item.flag ? 1 : 0].getHeight()) / 2, 24);
        break;
      }
      // Type 2 draws the name in the upper half and the chosen value centred on valueBg in the
      // lower half.
      case 2:
      {
        int x = (this.width - this.optionBg.width) / 2;
        if (this.selectedItem == index)
        {
          AppState.drawPanel(this.optionBg, x, y, g);
          g.setColor(16777215);
        }
        else
        {
          g.setColor(0);
        }
        g.drawString(item.name, x + 5, y + (this.optionBg.height / 2 - font.getHeight()) / 2, 20);
        half = y + this.optionBg.height / 2;
        AppState.drawPanel(this.valueBg, (this.width - this.valueBg.width) / 2,
            half + (this.optionBg.height / 2 - this.valueBg.height) / 2, g);
        // A row with no values or an out-of-range selection shows an empty value box instead of
        // failing.
        if ((item.items != null) && (item.selected < item.items.length))
        {
          g.drawString(item.items[item.selected], this.width / 2, half + (this.optionBg.height / 2 - font.getHeight()) / 2, 17);
        }
        break;
      }
      // Rows of any other type draw nothing and take no space.
      default:
        continue;
      }
      // half + optionBg.height / 2 moves y by one optionBg height; with an odd height the integer
      // halving makes it one pixel less.
      y = half + this.optionBg.height / 2;
    }

    // The time dialog: a title, two grey boxes (0x4B4B4B) for the hours and minutes pairs at fixed
    // spots per resourceLevel, the four digits, a colon and up and down arrows at the pair the
    // cursor is in.
    if (this.timerEditing)
    {
      Font dialogFont = Resources.fonts[Resources.dialogLayout[0]];
      g.setFont(dialogFont);
      int x = (this.width - this.dialogBg.width) / 2;
      int dialogY = (this.height - this.dialogBg.height) / 2;
      AppState.drawPanel(this.dialogBg, x, dialogY, g);
      g.setColor(16777215);
      // Anchor 33 is BOTTOM | HCENTER, so the title's bottom sits one font height plus 5 px below
      // the dialog's top.
      g.drawString(AppConfig.texts[56], this.width >> 1, dialogY + dialogFont.getHeight() + 5, 33);
      g.setColor(4934475);
      switch (AppConfig.resourceLevel) {
      case 1:
        g.fillRect(43, 141, 70, 30);
        g.fillRect(136, 141, 70, 30);
        break;
      case 2:
        g.fillRect(25, 101, 50, 30);
        g.fillRect(105, 101, 50, 30);
        break;
      default:
        break;
      }
      for (int i = 0; i < 4; i++)
      {
        // The digit under the cursor sits on a 0x808080 box in 0x99FF33; the others are white.
        if (i == this.digitIndex)
        {
          g.setColor(8421504);
          g.fillRect(this.digitRects[i][0], this.digitRects[i][1], this.digitRects[i][2], this.digitRects[i][3]);
          g.setColor(10092339);
        }
        else
        {
          g.setColor(16777215);
        }
        // Each digit is centred in its digitRects box by subtracting its drawn width and the font
        // height from the box size.
        g.drawString(new StringBuffer().append("").append(this.timeDigits[i]).toString(),
            this.digitRects[i][0] + (this.digitRects[i][2]
            - dialogFont.stringWidth(new StringBuffer().append("").append(this.timeDigits[i]).toString())) / 2,
            this.digitRects[i][1] + (this.digitRects[i][3] - dialogFont.getHeight()) / 2, 20);
      }
      g.setColor(16777215);
      switch (AppConfig.resourceLevel) {
      case 1:
        g.drawString(":", this.width / 2, 165, 33);
        // Cursor on digits 0 or 1 puts the arrows over the hours pair, otherwise over the minutes
        // pair; at level 1 that is x 78 or 170.
        if (this.digitIndex < 2) {
          g.fillTriangle(78, 132, 74, 138, 82, 138);
          g.fillTriangle(78, 180, 74, 174, 82, 174);
          break;
        }
        g.fillTriangle(170, 132, 166, 138, 174, 138);
        g.fillTriangle(170, 180, 166, 174, 174, 174);
        break;
      case 2:
        g.drawString(":", this.width / 2, 130, 33);
        if (this.digitIndex < 2) {
          g.fillTriangle(50, 94, 46, 99, 54, 99);
          g.fillTriangle(50, 138, 46, 133, 54, 133);
          break;
        }
        g.fillTriangle(130, 94, 126, 99, 134, 99);
        g.fillTriangle(130, 138, 126, 133, 134, 133);
        break;
      default:
        break;
      }
    } else if (this.choosing) {
      int x = (this.width - this.dialogBg.width) / 2;
      int dialogY = (this.height - this.dialogBg.height) / 2;
      AppState.drawPanel(this.dialogBg, x, dialogY, g);
      g.setColor(16777215);
      g.drawString(this.choiceList.title, this.width / 2, dialogY + 5, 17);
      dialogY += 32;
      if (this.choiceList.top != 0) {
        g.drawImage(this.arrowImages[0], this.width / 2, dialogY, 17);
      }
      dialogY += 10;
      // The list gets the dialog height less 55 px at level 1 and less 50 px otherwise, leaving
      // room for the title and hints.
      int listHeight = this.dialogBg.height - (AppConfig.resourceLevel == 1 ? 55 : 50);
      this.choiceList.paint(x, dialogY, this.dialogBg.width, listHeight, g);
      int listBottom = dialogY + listHeight;
      // The row-area clip is set again after the list is painted, before the down hint is drawn.
      g.setClip(0, 0, this.width, this.height - bottomMargin);
      // The down hint appears only while rows remain below, when top < count - visibleRows; with
      // 10 rows and 6 visible that is for top 0 to 3.
      if (this.choiceList.top < this.choiceList.count - this.choiceList.visibleRows) {
        g.drawImage(this.arrowImages[1], this.width / 2, listBottom, 17);
      }
    }
    // Painted last so the prompt covers the list and any dialog.
    if (this.confirmVisible) {
      this.confirmDialog.paint(g, Resources.dialogLayout[3], Resources.dialogLayout[4], Resources.dialogPanel.width, Resources.dialogPanel.height, 0);
    }
  }

  /**
   * Called once per tick. It gives a new press to handleKey, turns a long hold into repeats, and
   * repeats the arrow actions (and digit entry in the time dialog) every tick while repeatKey is
   * set.
   */
  public final void update()
  {
    if (this.lastKey != 0) {
      this.lastKey = 0;
    }
    // A press is acted on once, on the first tick after keyPressed, whether or not the key is then
    // held.
    if (this.pressedKey != 0) {
      handleKey(this.pressedKey);
      this.pressedKey = 0;
    }
    if (this.heldKey != 0)
    {
      // a key held long enough starts repeating
      if (this.holdTicks++ > AppConfig.longPressTicks)
      {
        this.repeatKey = this.heldKey;
        this.heldKey = 0;
        return;
      }
    }
    else
    {
      // A short press's release is swallowed here, since its action already ran when it was
      // pressed.
      if (this.releasedKey != 0)
      {
        this.releasedKey = 0;
        return;
      }
      // Repeats mirror the arrow handling in handleKey for the current mode; confirm and soft keys
      // are not repeated, except that in the time dialog any other key goes to typeDigit, which
      // ignores non-digits.
      if (this.repeatKey != 0)
      {
        int key = this.repeatKey;
        if (this.timerEditing) {
          if (key == -3) {
            this.digitIndex = Math.max(0, this.digitIndex - 1);
          } else if (key == -4) {
            this.digitIndex = Math.min(this.timeDigits.length - 1, this.digitIndex + 1);
          } else if (key == -1) {
            int max = 0;
            // Upper limit per digit: hours tens 0 to 2, minutes tens 0 to 5, minutes units 0 to 9.
            // Hours units allows 3 once the tens digit is 2 and otherwise falls through to case 3
            // for 9.
            switch (this.digitIndex) {
            case 0:
              max = 2;
              break;
            case 1:
              if (this.timeDigits[0] >= 2) {
                max = 3;
                break;
              }
            case 3:
              max = 9;
              break;
            case 2:
              max = 5;
              break;
            default:
              break;
            }
            this.timeDigits[this.digitIndex] = Math.min(max, this.timeDigits[this.digitIndex] + 1);
            // Keeps the hour valid after the tens digit rises: 19 becomes 29 and is clamped to 23.
            if (this.timeDigits[0] == 2) {
              this.timeDigits[1] = Math.min(3, this.timeDigits[1]);
            }
          } else {
            if (key != -2) {
              typeDigit(key);
              return;
            }
            this.timeDigits[this.digitIndex] = Math.max(0, this.timeDigits[this.digitIndex] - 1);
          }
        } else if (this.choosing) {
          if (key == -1) {
            this.choiceList.moveUp();
            return;
          }
          if (key == -2) {
            this.choiceList.moveDown();
            return;
          }
        } else if (AppConfig.menu.visible) {
          if (key == -1) {
            AppConfig.menu.moveUp();
            return;
          }
          if (key == -2) {
            AppConfig.menu.moveDown();
            return;
          }
        } else {
          // The band editor receives every repeated key.
          if (this.customEq) {
            AppConfig.equalizer.handleKey(key);
            return;
          }
          // Moving up past the first row wraps to the last. Rows are then summed from the end back
          // until the threshold is reached, and firstVisible is set just after that row so the
          // last row lands near the bottom.
          if (key == -1) {
            this.selectedItem--;
            if (this.selectedItem < 0) {
              this.selectedItem = this.items.size() - 1;
              int total = 0;
              for (int i = this.selectedItem; i >= 0; i--) {
                switch (((Option)this.items.elementAt(i)).type) {
                case 0:
                  total += this.itemBg.height;
                  break;
                case 1:
                  total += this.optionBg.height;
                  break;
                case 2:
                  total += this.optionBg.height;
                  break;
                default:
                  break;
                }
                // The threshold is the screen height less 70 px at resourceLevel 2 or 90 px
                // otherwise; at 320 px and level 1 that is 230.
                if (total >= this.height - (AppConfig.resourceLevel == 2 ? 70 : 90)) {
                  this.firstVisible = i + 1;
                  break;
                }
              }
            }
            // Moving above the first drawn row scrolls one row up.
            if (this.selectedItem < this.firstVisible) {
              this.firstVisible = Math.max(0, this.firstVisible - 1);
              return;
            }
          } else if (key == -2) {
            // Moving down past the last row wraps to the top with no scroll.
            this.selectedItem++;
            if (this.selectedItem >= this.items.size()) {
              this.firstVisible = 0;
              this.selectedItem = 0;
            }
            int total = 0;
            // Sums heights from the first drawn row to the selected one; with 60 px option rows
            // and a 230 px threshold, selecting the fourth row (240 px) scrolls one row.
            for (int i = this.firstVisible; i <= this.selectedItem; i++) {
              switch (((Option)this.items.elementAt(i)).type) {
              case 0:
                total += this.itemBg.height;
                break;
              case 1:
                total += this.optionBg.height;
                break;
              case 2:
                total += this.optionBg.height;
                break;
              default:
                break;
              }
            }
            if (total >= this.height - (AppConfig.resourceLevel == 2 ? 70 : 90)) {
              this.firstVisible = Math.min(this.items.size() - 1, this.firstVisible + 1);
            }
          }
        }
      }
    }
  }

  /**
   * Acts on one key for whichever mode is on top. Changes are applied as soon as they are
   * confirmed: either by writing AppConfig fields or through the apply helpers, which drive the
   * player, the equalizer, the backlight and the lyrics view.
   */
  private void handleKey(int key)
  {
    // With the prompt open only the two soft keys do anything: -6 restores defaults and -7
    // dismisses; every other key is swallowed.
    if (this.confirmVisible) {
      if (key == -6)
      {
        // restore the default settings
        this.shuffle = false;
        // shuffle off with repeatMode 2 makes applyPlayMode send play mode 1.
        this.repeatMode = 2;
        applyPlayMode();
        this.keepLyrics = false;
        AppConfig.keepLyrics = false;
        this.networkMode = 0;
        AppConfig.connectOptions = 0;
        this.openLyrics = true;
        AppConfig.networkAllowed = true;
        // roots entries carry the appended suffix, so each is passed through AppState.toPath
        // before being compared with the first device root.
        for (int i = 0; i < roots.length; i++) {
          if (AppState.getRoots()[0].startsWith(AppState.toPath(roots[i])))
          {
            selectRoot(i);
            break;
          }
        }
        this.eqPreset = 0;
        AppConfig.equalizerPreset = 0;
        applyEqualizer();
        this.backlightMode = 0;
        applyBacklight();
        // The cover choice is only recorded here; close applies it when the screen is left.
        this.changeCover = true;
        AppConfig.spectrumEnabled = true;
        // The lyrics are fetched again only when the format actually changes.
        if (this.lyricsFormat != 0) {
          this.lyricsFormat = 0;
          applyLyricsFormat();
        }
        this.timerOn = false;
        AppConfig.timeLimitEnabled = false;
        this.confirmVisible = false;
        // Rebuilds the current page so its rows show the restored values.
        buildItems(this.page);
        return;
      }
      if (key == -7)
      {
        this.confirmVisible = false;
      }
      return;
    }
    if (this.timerEditing) {
      // Left and right move the cursor and stop at the first and last digit.
      if (key == -3)
      {
        this.digitIndex = Math.max(0, this.digitIndex - 1);
        return;
      }
      if (key == -4)
      {
        this.digitIndex = Math.min(this.timeDigits.length - 1, this.digitIndex + 1);
        return;
      }
      if (key == -1) {
        int max = 0;
        switch (this.digitIndex) {
        case 0:
          max = 2;
          break;
        case 1:
          if (this.timeDigits[0] >= 2) {
            max = 3;
            break;
          }
        case 3:
          max = 9;
          break;
        case 2:
          max = 5;
          break;
        default:
          break;
        }
        this.timeDigits[this.digitIndex] = Math.min(max, this.timeDigits[this.digitIndex] + 1);
        if (this.timeDigits[0] == 2) {
          this.timeDigits[1] = Math.min(3, this.timeDigits[1]);
        }
        return;
      }
      if (key == -2) {
        this.timeDigits[this.digitIndex] = Math.max(0, this.timeDigits[this.digitIndex] - 1);
        return;
      }
      // -5 and -6 commit the time. -7 abandons it and also turns the timer off, unticking the
      // timer row. Any other key is passed to typeDigit as a possible digit.
      if ((key != -6) && (key != -5)) {
        if (key == -7) {
          this.timerOn = false;
          AppConfig.timeLimitEnabled = false;
          AppConfig.timeLimitSuspended = false;
          AppConfig.flags[16] = this.timerOn;
          ((Option)this.items.elementAt(this.selectedItem)).flag = false;
          this.timerEditing = false;
          AppConfig.dirty = true;
          return;
        }
        typeDigit(key);
        return;
      }
      // timer time in seconds of the day
      if ((AppConfig.timeLimit = (this.timeDigits[0] * 10 + this.timeDigits[1]) * 3600 + (this.timeDigits[2] * 10 + this.timeDigits[3]) * 60) <= AppState.currentTime()) {
        AppConfig.timeLimitSuspended = true;
      }
      else {
        AppConfig.timeLimitSuspended = false;
      }
      this.timerOn = true;
      AppConfig.timeLimitEnabled = true;
      AppConfig.flags[16] = this.timerOn;
      this.timerEditing = false;
      AppConfig.dirty = true;
      return;
    }
    if (this.choosing) {
      if (key == -1)
      {
        this.choiceList.moveUp();
        return;
      }
      if (key == -2)
      {
        this.choiceList.moveDown();
        return;
      }
      // Confirming copies the list selection into the row, then applies it according to the page
      // and row that opened the list.
      if ((key == -5) || (key == -6))
      {
        this.choosing = false;
        Option item = (Option)this.items.elementAt(this.selectedItem);
        item.selected = this.choiceList.selected;
        switch (this.page) {
        // Rows on pages 1 and 3 only keep the new selection.
        case 1:
        case 3:
          return;
        case 2:
          if (this.selectedItem == 1)
          {
            this.repeatMode = item.selected;
            applyPlayMode();
            return;
          }
          break;
        case 4:
          if (this.selectedItem == 0)
          {
            this.networkMode = item.selected;
            AppConfig.connectOptions = this.networkMode;
            System.out.println(new StringBuffer().append("\u041f\u043e\u0438\u0441\u043a :").append(AppConfig.connectOptions).toString());
            return;
          }
          if (this.selectedItem == 2)
          {
            // selectRoot leaves rootIndex unchanged when a directory cannot be made, so resetting
            // the row to rootIndex shows the root actually in use.
            if (this.rootIndex != item.selected)
            {
              selectRoot(item.selected);
              item.selected = this.rootIndex;
              return;
            }
            this.rootIndex = item.selected;
            return;
          }
          break;
        case 5:
          if (this.selectedItem == 0)
          {
            this.eqPreset = item.selected;
            AppConfig.equalizerPreset = this.eqPreset;
            applyEqualizer();
            return;
          }
          break;
        case 6:
          if (this.selectedItem == 0)
          {
            // A new colour repaints twice around raising skinLoading, so a frame showing that
            // state is drawn before the skin is rebuilt.
            if (this.colorIndex != item.selected)
            {
              this.colorIndex = item.selected;
              AppConfig.logoIndex = this.colorIndex;
              KuGouPlayer.screen.repaint();
              KuGouPlayer.screen.serviceRepaints();
              AppConfig.skinLoading = true;
              KuGouPlayer.screen.repaint();
              KuGouPlayer.screen.serviceRepaints();
              try {
                Thread.sleep(5L);
              }
              catch (InterruptedException e) {
                e.printStackTrace();
              }
              // loadedSkin records the colour the pictures carry; when it is a tinted colour (not
              // -1 and not 7) the pictures are reloaded so the new tint starts from the plain
              // skin.
              if ((AppConfig.loadedSkin != -1) && (AppConfig.loadedSkin != 7)) {
                loadImages();
              }
              tintImages(this.colorIndex);
              ImageScaler.applyColor(this.colorIndex);
              AppConfig.loadedSkin = AppConfig.logoIndex;
              AppConfig.dirty = true;
              AppConfig.settingsChanged = true;
              Resources.reloadSkin();
              return;
            }
            this.colorIndex = item.selected;
            return;
          }
          // Only a changed backlight mode is applied; the same choice just stores the index.
          if (this.selectedItem == 1)
          {
            if (this.backlightMode != item.selected)
            {
              this.backlightMode = item.selected;
              applyBacklight();
              return;
            }
            this.backlightMode = item.selected;
            return;
          }
          if (this.selectedItem == 3)
          {
            if (this.lyricsFormat != item.selected)
            {
              this.lyricsFormat = item.selected;
              applyLyricsFormat();
              return;
            }
            this.lyricsFormat = item.selected;
          }
          break;
        default:
          break;
        }
        return;
      }
      // -7 closes the list without applying it, so the row keeps its old selection.
      if (key == -7)
      {
        this.choosing = false;
        return;
      }
    }
    else {
      // With the soft menu shown, the arrow keys move through it, confirm keys enter or activate,
      // and -7 hides it.
      if (AppConfig.menu.visible) {
        if (key == -1)
        {
          AppConfig.menu.moveUp();
          return;
        }
        if (key == -2)
        {
          AppConfig.menu.moveDown();
          return;
        }
        if ((key == -5) || (key == -6))
        {
          TreeItem selected = AppConfig.menu.current();
          // An entry that enter does not open is activated instead, but only if it is expandable.
          if (!AppConfig.menu.enter()) {
            if (selected.expandable) {
              AppConfig.menu.activate();
            }
          }
          return;
        }
        if (key == -7)
        {
          AppConfig.menu.setVisible(false);
          return;
        }
        // Right opens the highlighted entry only when its node has children; left goes back a
        // level.
        if ((key == -4) && (AppConfig.menu.current().node.children.size() > 0))
        {
          AppConfig.menu.enter();
          return;
        }
        if (key == -3) {
          AppConfig.menu.back();
          return;
        }
      } else {
        if (this.customEq)
        {
          if (key == -6)
          {
            AppConfig.menu.setVisible(true);
            return;
          }
          // -7 leaves the band editor, keeping the edited levels in customBands and restoring the
          // page's soft menu; -6 opens the soft menu.
          if (key == -7)
          {
            this.customBands = AppConfig.equalizer.getLevels();
            setMenu(this.page);
            AppConfig.settingsChanged = true;
            this.customEq = false;
            return;
          }
          AppConfig.equalizer.handleKey(key);
          return;
        }
        // left and right switch pages; the equalizer page is skipped when unsupported
        if (this.page != 1) {
          if (key == -3) {
            int previous;
            // Previous page stops at 2. Without the equalizer, page 5 is skipped, so from page 6
            // the result 5 becomes max(2, 4) = 4.
            if (((previous = Math.max(2, this.page - 1)) == 5) && (!AppConfig.equalizerSupported)) {
              previous = Math.max(2, this.page - 2);
            }
            showPage(previous);
            return;
          }
          if (key == -4) {
            int next;
            // Next page stops at 7. Without the equalizer, from 4 the result 5 becomes 6, and from
            // 6 the result 7 is unchanged because min(7, 8) = 7.
            if (((next = Math.min(7, this.page + 1)) >= 5) && (!AppConfig.equalizerSupported)) {
              next = Math.min(7, this.page + 2);
            }
            showPage(next);
            return;
          }
        }
        if (key == -6)
        {
          AppConfig.menu.setVisible(true);
          return;
        }
        // Same wrap-and-scroll rules as the repeat path in update.
        if (key == -1)
        {
          this.selectedItem--;
          if (this.selectedItem < 0) {
            this.selectedItem = this.items.size() - 1;
            int total = 0;
            for (int i = this.selectedItem; i >= 0; i--) {
              switch (((Option)this.items.elementAt(i)).type)
              {
              case 0:
                total += this.itemBg.height;
                break;
              case 1:
                total += this.optionBg.height;
                break;
              case 2:
                total += this.optionBg.height;
                break;
              default:
                break;
              }
              if (total >= this.height - (AppConfig.resourceLevel == 2 ? 70 : 90)) {
                this.firstVisible = i + 1;
                break;
              }
            }
          }
          if (this.selectedItem < this.firstVisible)
          {
            this.firstVisible = Math.max(0, this.firstVisible - 1);
            return;
          }
        }
        else
        {
          if (key == -2)
          {
            this.selectedItem++;
            if (this.selectedItem >= this.items.size()) {
              this.firstVisible = 0;
              this.selectedItem = 0;
            }
            int total = 0;
            for (int i = this.firstVisible; i <= this.selectedItem; i++)
            {
              switch (((Option)this.items.elementAt(i)).type)
              {
              case 0:
                total += this.itemBg.height;
                break;
              case 1:
                total += this.optionBg.height;
                break;
              case 2:
                total += this.optionBg.height;
                break;
              default:
                break;
              }
            }
            if (total >= this.height - (AppConfig.resourceLevel == 2 ? 70 : 90))
            {
              this.firstVisible = Math.min(this.items.size() - 1, this.firstVisible + 1);
            }
            return;
          }
          if (key == -5)
          {
            Option item = (Option)this.items.elementAt(this.selectedItem);
            switch (item.type)
            {
            case 0:
              // Category row i opens page i + 2. Without the equalizer, rows from 3 on skip page
              // 5, so row 3 opens page 6 and row 4 opens page 7.
              if (this.page == 1) {
                this.mainIndex = this.selectedItem;
                int next;
                if (((next = this.selectedItem + 2) >= 5) && (!AppConfig.equalizerSupported)) {
                  next++;
                }
                showPage(next);
                return;
              }
              break;
            case 1:
              // The flag flips first and is then applied by page and row; a row with nothing to
              // apply just keeps the new flag.
              item.flag = !item.flag;
              switch (this.page)
              {
              case 1:
              case 5:
                break;
              case 2:
                if (this.selectedItem == 0)
                {
                  this.shuffle = item.flag;
                  applyPlayMode();
                  break;
                }
                return;
              case 3:
                if (this.selectedItem == 0)
                {
                  this.keepLyrics = item.flag;
                  AppConfig.keepLyrics = this.keepLyrics;
                  break;
                }
                return;
              case 4:
                if (this.selectedItem == 1)
                {
                  this.openLyrics = item.flag;
                  AppConfig.networkAllowed = this.openLyrics;
                  break;
                }
                return;
              case 6:
                if (this.selectedItem == 2)
                {
                  this.changeCover = item.flag;
                  break;
                }
                if (this.selectedItem == 4)
                {
                  AppConfig.spectrumEnabled = item.flag;
                  AppConfig.spectrumView.reset();
                  break;
                }
                return;
              case 7:
                // Turning the timer on opens the time dialog, which sets the real state on commit
                // or cancel; turning it off disarms the timer at once.
                if (this.selectedItem == 0) {
                  this.timerOn = item.flag;
                  if (this.timerOn) {
                    openTimer();
                    return;
                  }
                  // switching the timer off disarms it
                  AppConfig.timeLimitEnabled = false;
                  AppConfig.flags[16] = false;
                }
                return;
              default:
                return;
              }
              break;
            case 2:
            {
              // Opens the pick list with the row's values and current selection; the colour row
              // adds swatches from Resources.prepareColorList, and rows without a title case get
              // an empty one.
              this.choosing = true;
              String title = "";
              switch (this.page) {
              case 1:
                title = "\u041f\u0440\u043e\u0447\u0435\u0435";
                break;
              case 2:
                if (this.selectedItem == 1) {
                  title = "\u0420\u0435\u0436\u0438\u043c";
                }
                break;
              case 4:
                if (this.selectedItem == 0) {
                  title = "\u0412\u044b\u0431\u043e\u0440 \u0441\u0435\u0442\u0438";
                  break;
                }
                if (this.selectedItem == 2) {
                  title = "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0442\u0435\u043a\u0441\u0442\u0430";
                }
                break;
              case 5:
                title = "\u042d\u043a\u0432\u0430\u043b\u0430\u0439\u0437\u0435\u0440";
                break;
              case 6:
                if (this.selectedItem == 0) {
                  String colorTitle = "\u0412\u044b\u0431\u043e\u0440 \u0446\u0432\u0435\u0442\u0430";
                  Resources.prepareColorList();
                  this.choiceList.title = colorTitle;
                  this.choiceList.setItems(item.items, null, Resources.colorSwatches);
                  this.choiceList.select(item.selected, true);
                  return;
                }
                if (this.selectedItem == 1) {
                  title = "\u0412\u044b\u0431\u043e\u0440 \u0440\u0435\u0436\u0438\u043c\u0430";
                  break;
                }
                if (this.selectedItem == 3) {
                  title = "\u0420\u0435\u0436\u0438\u043c \u0442\u0435\u043a\u0441\u0442\u0430";
                }
                break;
              default:
                break;
              }
              this.choiceList.title = title;
              this.choiceList.setItems(item.items, null, null);
              this.choiceList.select(item.selected, true);
              break;
            }
            default:
              break;
            }
            return;
          }
          if (key == -7)
          {
            // Backing out of page 1 saves the manual bands and leaves the screen. Backing out of a
            // sub-page returns to page 1 with that category highlighted, undoing the row-to-page
            // shift when the equalizer is absent.
            if (this.page == 1)
            {
              PlayerDataStore.saveCustomEq(this.customBands);
              close();
              KuGouPlayer.screen.setScreen(this.returnScreen);
              return;
            }
            this.mainIndex = !AppConfig.equalizerSupported && this.page > 5 ? this.page - 3 : this.page - 2;
            showPage(1);
          }
        }
      }
    }
  }

  /**
   * Writes the stored lyrics mode from the chosen row and, if the lyrics view is showing, fetches
   * the current track's lyrics again in that mode.
   */
  private void applyLyricsFormat() {
    switch (this.lyricsFormat) {
    case 0:
      AppConfig.lyricsMode = 2;
      break;
    case 1:
      AppConfig.lyricsMode = 0;
      break;
    case 2:
      AppConfig.lyricsMode = 1;
      break;
    default:
      break;
    }
    if (AppConfig.lyricsView.isVisible()) {
      AppConfig.lyricsView.fetch(this.player.currentTrack, this.player.getDuration(), AppConfig.lyricsMode, 1);
    }
  }

  /**
   * Stores the mode. For mode 2, when lightsState is not 1, DeviceControl.setLights(0, 0) sets
   * light 0 to level 0 at once; other modes are only stored.
   */
  private void applyBacklight()
  {
    AppConfig.backlightMode = this.backlightMode;
    if ((this.backlightMode == 2) && (AppConfig.lightsState != 1)) {
      DeviceControl.setLights(0, 0);
    }
  }

  /**
   * Makes three directories under the chosen root and switches rootIndex and downloadRoot only if
   * every makeDirectory call reports success; otherwise the old root stays.
   */
  private void selectRoot(int index) {
    String root = AppState.getRoots()[index];
    boolean created = true;
    if (!FileControl.makeDirectory(new StringBuffer().append(root).append("KuGou/").toString())) {
      created = false;
    }
    if (!FileControl.makeDirectory(new StringBuffer().append(root).append("KuGou/lyrics/").toString())) {
      created = false;
    }
    if (!FileControl.makeDirectory(new StringBuffer().append(root).append("KuGou/singerres/").toString())) {
      created = false;
    }
    if (created)
    {
      this.rootIndex = index;
      AppConfig.downloadRoot = root;
      System.out.println(AppConfig.downloadRoot);
    }
  }

  /**
   * Preset 0 turns the equalizer off and 1 to 6 turn it on with that preset. Preset 7 turns it on
   * with the saved manual bands (preset 0 when none are stored), swaps in the equalizer soft menu
   * and hands the screen to the band editor.
   */
  private void applyEqualizer()
  {
    switch (this.eqPreset) {
    case 0:
      AppConfig.equalizer.setEnabled(false);
      return;
    case 1:
      AppConfig.equalizer.setEnabled(true);
      AppConfig.equalizer.applyPreset(1);
      return;
    case 2:
      AppConfig.equalizer.setEnabled(true);
      AppConfig.equalizer.applyPreset(2);
      return;
    case 3:
      AppConfig.equalizer.setEnabled(true);
      AppConfig.equalizer.applyPreset(3);
      return;
    case 4:
      AppConfig.equalizer.setEnabled(true);
      AppConfig.equalizer.applyPreset(4);
      return;
    case 5:
      AppConfig.equalizer.setEnabled(true);
      AppConfig.equalizer.applyPreset(5);
      return;
    case 6:
      AppConfig.equalizer.setEnabled(true);
      AppConfig.equalizer.applyPreset(6);
      return;
    case 7:
      // manual preset: open the band editor
      AppConfig.equalizer.setEnabled(true);
      if (this.customBands == null) {
        this.customBands = PlayerDataStore.loadCustomEq();
      }
      if (this.customBands == null) {
        AppConfig.equalizer.applyPreset(0);
      } else {
        AppConfig.equalizer.setLevels(this.customBands);
      }
      AppConfig.menu.setItems(AppConfig.equalizerMenu, 26);
      AppConfig.settingsChanged = true;
      this.customEq = true;
      break;
    default:
      break;
    }
  }

  /**
   * Player mode codes: without shuffle, repeatMode 0, 1 and 2 send 2, 0 and 1; with shuffle they
   * send 3, 5 and 4. This is the reverse of the table in show.
   */
  private void applyPlayMode()
  {
    if (this.shuffle) {
      switch (this.repeatMode) {
      case 0:
        this.player.setPlayMode(3);
        return;
      case 1:
        this.player.setPlayMode(5);
        return;
      case 2:
        this.player.setPlayMode(4);
        break;
      default:
        break;
      }
      return;
    }
    switch (this.repeatMode) {
    case 0:
      this.player.setPlayMode(2);
      return;
    case 1:
      this.player.setPlayMode(0);
      return;
    case 2:
      this.player.setPlayMode(1);
      break;
    default:
      break;
    }
  }

  /**
   * Stores a typed digit at the cursor without moving it, accepting only digits the position
   * allows; other keys change nothing.
   */
  private void typeDigit(int key)
  {
    // key codes 48..57 are the digit keys 0..9
    switch (this.digitIndex) {
    case 0:
      if (key == 48) {
        this.timeDigits[this.digitIndex] = 0;
      } else if (key == 49) {
        this.timeDigits[this.digitIndex] = 1;
      } else if (key == 50) {
        this.timeDigits[this.digitIndex] = 2;
      }
      // Typing 2 as the hours tens digit pulls a units digit above 3 down to 3, so 19 becomes 23.
      if ((this.timeDigits[this.digitIndex] == 2) && (this.timeDigits[this.digitIndex + 1] > 3)) {
        this.timeDigits[this.digitIndex + 1] = 3;
        return;
      }
      break;
    case 1:
      if (key == 48) {
        this.timeDigits[this.digitIndex] = 0;
        return;
      }
      if (key == 49) {
        this.timeDigits[this.digitIndex] = 1;
        return;
      }
      if (key == 50) {
        this.timeDigits[this.digitIndex] = 2;
        return;
      }
      if (key == 51) {
        this.timeDigits[this.digitIndex] = 3;
        return;
      }
      // Units 4 to 9 are accepted only when the hour is below 20.
      if (this.timeDigits[0] < 2) {
        if (key == 52) {
          this.timeDigits[this.digitIndex] = 4;
          return;
        }
        if (key == 53) {
          this.timeDigits[this.digitIndex] = 5;
          return;
        }
        if (key == 54) {
          this.timeDigits[this.digitIndex] = 6;
          return;
        }
        if (key == 55) {
          this.timeDigits[this.digitIndex] = 7;
          return;
        }
        if (key == 56) {
          this.timeDigits[this.digitIndex] = 8;
          return;
        }
        if (key == 57) {
          this.timeDigits[this.digitIndex] = 9;
          return;
        }
      }
      break;
    case 2:
      if (key == 48) {
        this.timeDigits[this.digitIndex] = 0;
        return;
      }
      if (key == 49) {
        this.timeDigits[this.digitIndex] = 1;
        return;
      }
      if (key == 50) {
        this.timeDigits[this.digitIndex] = 2;
        return;
      }
      if (key == 51) {
        this.timeDigits[this.digitIndex] = 3;
        return;
      }
      if (key == 52) {
        this.timeDigits[this.digitIndex] = 4;
        return;
      }
      if (key == 53) {
        this.timeDigits[this.digitIndex] = 5;
        return;
      }
      break;
    case 3:
      if (key == 48) {
        this.timeDigits[this.digitIndex] = 0;
        return;
      }
      if (key == 49) {
        this.timeDigits[this.digitIndex] = 1;
        return;
      }
      if (key == 50) {
        this.timeDigits[this.digitIndex] = 2;
        return;
      }
      if (key == 51) {
        this.timeDigits[this.digitIndex] = 3;
        return;
      }
      if (key == 52) {
        this.timeDigits[this.digitIndex] = 4;
        return;
      }
      if (key == 53) {
        this.timeDigits[this.digitIndex] = 5;
        return;
      }
      if (key == 54) {
        this.timeDigits[this.digitIndex] = 6;
        return;
      }
      if (key == 55) {
        this.timeDigits[this.digitIndex] = 7;
        return;
      }
      if (key == 56) {
        this.timeDigits[this.digitIndex] = 8;
        return;
      }
      if (key == 57) {
        this.timeDigits[this.digitIndex] = 9;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Records the press for update to handle and starts a fresh hold, cancelling any repeat from the
   * previous key.
   */
  protected final void keyPressed(int key) {
    this.pressedKey = key;
    this.heldKey = key;
    this.holdTicks = 0;
    this.repeatKey = 0;
  }

  /**
   * A release before the long-press limit is flagged for update to swallow; lastKey keeps the key
   * that was repeating, and all hold state is cleared.
   */
  protected final void keyReleased() {
    if (this.holdTicks < AppConfig.longPressTicks) {
      this.releasedKey = this.heldKey;
    }
    this.lastKey = this.repeatKey;
    this.repeatKey = 0;
    this.holdTicks = 0;
    this.heldKey = 0;
  }

  /**
   * Does nothing when the page is already shown. Otherwise it resets the selection and scroll,
   * loads that page's title picture (other pages keep the one already loaded), rebuilds the rows
   * and marks the screen for redraw.
   */
  private void showPage(int newPage) {
    if (newPage != this.page) {
      this.selectedItem = 0;
      this.firstVisible = 0;
      switch (newPage) {
      case 1:
        this.titleImage = ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/mainTitle_sc").toString());
        break;
      case 2:
        this.titleImage = ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/mainTitle_sc").toString());
        break;
      case 3:
        this.titleImage = ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/normalTitle_sc").toString());
        break;
      case 4:
        this.titleImage = ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/connectNsaveTtitle_sc").toString());
        break;
      case 5:
        this.titleImage = ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/eqTitle_sc").toString());
        break;
      case 6:
        this.titleImage = ImageScaler.loadImage(new StringBuffer().append(AppConfig.skinPath).append("/displayTitle_sc").toString());
        break;
      default:
        break;
      }
      buildItems(newPage);
      this.page = newPage;
      AppConfig.dirty = true;
    }
  }

  /**
   * Tints the six background pictures with hue, brightness and a third of the saturation from the
   * colour's row of ImageScaler.colorTable; colour 7 leaves them as loaded.
   */
  private void tintImages(int color) {
    if (color != 7) {
      float hue = ImageScaler.colorTable[color][0];
      float saturation = ImageScaler.colorTable[color][2] / 3.0F;
      float brightness = ImageScaler.colorTable[color][1];
      this.mainTitleBg.set(ImageScaler.tint(this.mainTitleBg.image, hue, saturation, brightness), this.mainTitleBg.width, this.mainTitleBg.height);
      this.itemBg.set(ImageScaler.tint(this.itemBg.image, hue, saturation, brightness), this.itemBg.width, this.itemBg.height);
      this.topBg.set(ImageScaler.tint(this.topBg.image, hue, saturation, brightness), this.topBg.width, this.topBg.height);
      this.optionBg.set(ImageScaler.tint(this.optionBg.image, hue, saturation, brightness), this.optionBg.width, this.optionBg.height);
      this.valueBg.set(ImageScaler.tint(this.valueBg.image, hue, saturation, brightness), this.valueBg.width, this.valueBg.height);
      this.dialogBg.set(ImageScaler.tint(this.dialogBg.image, hue, saturation, brightness), this.dialogBg.width, this.dialogBg.height);
    }
  }

  /**
   * Makes this screen the soft menu's listener, installs the page's menu and fills items from the
   * current local settings. Every row starts unselected except on page 1, which highlights
   * mainIndex.
   */
  private void buildItems(int page)
  {
    AppConfig.menu.listener = this;
    setMenu(page);
    this.items.removeAllElements();
    this.selectedItem = 0;
    switch (page) {
    case 1:
      for (int i = 0; i < mainItems.length; i++) {
        this.items.addElement(new Option(mainItems[i], 0));
      }
      this.selectedItem = this.mainIndex;
      return;
    case 2:
      this.items.addElement(Option.ofFlag(playTexts[0], this.shuffle));
      this.items.addElement(Option.ofList(playTexts[1], repeatModes, this.repeatMode));
      return;
    case 3:
      this.items.addElement(Option.ofFlag("\u0425\u0440\u0430\u043d\u0438\u0442\u044c \u0442\u0435\u043a\u0441\u0442", this.keepLyrics));
      return;
    case 4:
      this.items.addElement(Option.ofList(networkTexts[0], networkModes, this.networkMode));
      this.items.addElement(Option.ofFlag(networkTexts[1], this.openLyrics));
      this.items.addElement(Option.ofList(networkTexts[2], roots, this.rootIndex));
      return;
    case 5:
      this.items.addElement(Option.ofList("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b", eqPresets, this.eqPreset));
      return;
    case 6:
      this.items.addElement(Option.ofList(displayTexts[0], colorNames, this.colorIndex));
      this.items.addElement(Option.ofList(displayTexts[1], backlightModes, this.backlightMode));
      this.items.addElement(Option.ofFlag(displayTexts[2], this.changeCover));
      this.items.addElement(Option.ofList(displayTexts[3], lyricsFormats, this.lyricsFormat));
      this.items.addElement(Option.ofFlag(displayTexts[4], AppConfig.spectrumEnabled));
      return;
    case 7:
      this.items.addElement(Option.ofFlag("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0432\u0440\u0435\u043c\u0435\u043d\u0438", this.timerOn));
      break;
    default:
      break;
    }
  }

  /**
   * Handles soft menu commands. "toggle mark" is passed to TreeActions; "into" hides the menu and
   * acts on the item id. Ids 73 to 79 apply equalizer presets 0 to 6, and "backto root" only
   * clears the key state.
   */
  public final void handleCommand(String command, TreeItem item)
  {
    resetKeys();
    if (!command.equals("backto root")) {
      if (command.equals("toggle mark"))
      {
        TreeActions.toggleMark(item);
        return;
      }
      if (command.equals("into")) {
        AppConfig.menu.setVisible(false);
        switch (item.id) {
        case 56:
          if (this.customEq) {
            // Leaving the band editor first stores its levels in customBands, so they are the ones
            // saved just below.
            handleKey(-7); // leave the band editor first, keeping its levels
          }
          PlayerDataStore.saveCustomEq(this.customBands);
          close();
          KuGouPlayer.screen.setScreen(this.returnScreen);
          return;
        case 71:
          // Acts as the confirm key on the highlighted row.
          handleKey(-5);
          return;
        case 72:
          this.confirmDialog = new TextPanel("\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442\u043d\u044b\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
              "\u0416\u0435\u043b\u0430\u0435\u0442\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c ?",
              "\u041f\u0440\u043e\u0447\u0435\u0435", "\u5426", 26);
          this.confirmVisible = true;
          return;
        case 73:
          AppConfig.equalizer.applyPreset(0);
          return;
        case 74:
          AppConfig.equalizer.applyPreset(1);
          return;
        case 75:
          AppConfig.equalizer.applyPreset(2);
          return;
        case 76:
          AppConfig.equalizer.applyPreset(3);
          return;
        case 77:
          AppConfig.equalizer.applyPreset(4);
          return;
        case 78:
          AppConfig.equalizer.applyPreset(5);
          return;
        case 79:
          AppConfig.equalizer.applyPreset(6);
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Clears every pending and held key; lastKey is left as it is.
   */
  private void resetKeys()
  {
    this.holdTicks = 0;
    this.repeatKey = 0;
    this.releasedKey = 0;
    this.pressedKey = 0;
    this.heldKey = 0;
  }

  /**
   * Opens the time dialog. It starts from the current local time unless flags[16] is set, in which
   * case the digits from the last edit are kept, and it places the four digit boxes for the
   * current resourceLevel.
   */
  private void openTimer()
  {
    this.timerEditing = true;
    AppConfig.dirty = true;
    if (!AppConfig.flags[16]) {
      // start from the current time
      Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
      this.timeDigits = new int[4];
      int hour;
      // The hour is split into two digits, so 9 gives 0 and 9 and 14 gives 1 and 4; the minute
      // below is split the same way.
      if ((hour = calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
        this.timeDigits[0] = 0;
        this.timeDigits[1] = hour;
      } else {
        this.timeDigits[0] = hour / 10;
        this.timeDigits[1] = hour % 10;
      }
      int minute;
      if ((minute = calendar.get(Calendar.MINUTE)) < 10) {
        this.timeDigits[2] = 0;
        this.timeDigits[3] = minute;
      } else {
        this.timeDigits[2] = minute / 10;
        this.timeDigits[3] = minute % 10;
      }
    }
    switch (AppConfig.resourceLevel) {
    case 1:
      this.digitRects[0][0] = 53;
      this.digitRects[0][1] = 145;
      this.digitRects[1][0] = 81;
      this.digitRects[1][1] = 145;
      this.digitRects[2][0] = 146;
      this.digitRects[2][1] = 145;
      this.digitRects[3][0] = 175;
      this.digitRects[3][1] = 145;
      // Every digit box is 20 px wide and 22 px tall; only the positions differ between levels.
      for (int i = 0; i < 4; i++) {
        this.digitRects[i][2] = 20;
        this.digitRects[i][3] = 22;
      }
      return;
    case 2:
      this.digitRects[0][0] = 30;
      this.digitRects[0][1] = 105;
      this.digitRects[1][0] = 51;
      this.digitRects[1][1] = 105;
      this.digitRects[2][0] = 110;
      this.digitRects[2][1] = 105;
      this.digitRects[3][0] = 131;
      this.digitRects[3][1] = 105;
      for (int i = 0; i < 4; i++) {
        this.digitRects[i][2] = 20;
        this.digitRects[i][3] = 22;
      }
      break;
    default:
      break;
    }
  }
}
