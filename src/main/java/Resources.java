/**
 * Layouts, fonts, images and text tables of the skin.
 */
public class Resources {
    /**
     * Each Picture holds its image together with its ARGB pixels; picture() builds them, logoPanel
     * in loadHomeImages and the other five in loadImages.
     */
    public static Picture logoPanel, headerShade, dialogPanel, bottomBar, playerPanel, volumePanel;
    /**
     * All of these are filled by images() from files numbered from 0: logoImages 8, softKeyIcons
     * 10, headerImages 4, volumeArrows 4, playerIcons 1, and busyFrames, syncFrames, refreshFrames
     * and volumeBlocks 2 each.
     */
    public static javax.microedition.lcdui.Image[] logoImages, busyFrames, syncFrames, refreshFrames, softKeyIcons,
            headerImages, playerIcons, volumeBlocks, volumeArrows;
    /**
     * Only loadBackground sets defaultBackground and fadeBackground; fadeBackground stays null
     * after a call with reset true.
     */
    public static javax.microedition.lcdui.Image logoIcon, fadeBackground, defaultBackground;
    /**
     * The 27 fonts exist from class load, so their heights are available before any layout file is
     * read.
     */
    public static javax.microedition.lcdui.Font[] fonts = new javax.microedition.lcdui.Font[27];
    public static int[] fontHeights; // by loadConfig
    static {
        // font i: small/medium/large by i % 3, plain or bold by (i / 3) % 2; 26 is the default, small plain (the
        // splash captions need it before the layout is loaded)
        int[] sizes = { javax.microedition.lcdui.Font.SIZE_SMALL, javax.microedition.lcdui.Font.SIZE_MEDIUM,
                javax.microedition.lcdui.Font.SIZE_LARGE };
        // For example, i = 4 gives medium (4 % 3 = 1) bold (4 / 3 = 1 is odd), and i = 7 gives
        // medium plain (7 / 3 = 2). Without the override, 26 would be large plain.
        for (int i = 0; i < 27; i++) {
            fonts[i] = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                    i == 26 || i / 3 % 2 == 0 ? javax.microedition.lcdui.Font.STYLE_PLAIN : javax.microedition.lcdui.Font.STYLE_BOLD,
                    i == 26 ? javax.microedition.lcdui.Font.SIZE_SMALL : sizes[i % 3]);
        }
    }
    /**
     * loadConfig fills each array from the layout.txt key of the same name; a key the file lacks
     * leaves that array null.
     */
    public static int[] softKeyPos, dialogLayout, statusDialogLayout, inputLayout, statusPos, menuLayout, bottomBarPos,
            coverLayout, playerPanelPos, playerIconPos, lyricsLayout, lyricsArea, titleLayout, indexLayout, listLayout,
            volumePanelPos, volumeLayout, volumeArrowPos;
    /** Loading step 2: the logo panel and the logo in each skin colour (logoImages[logoIndex]). */
    public static void loadHomeImages() {
        logoPanel = picture("/home/logoPanel.png");
        // /home/logo0.png to /home/logo7.png.
        logoImages = images("/home/logo", 8);
    }

    /**
     * Loading step 3: the layout of a screen size ("max" 240x320, "mid" 176x220) from /{size}/layout.txt
     * (lines "name=int,int,..."), the font heights, the text tables from /lang/, and the menus.
     */
    public static void loadConfig(String size) {
        // Maps each layout name to its int array; a name given twice keeps its last line.
        java.util.Hashtable layout = new java.util.Hashtable();
        // Lines must end in '\r' or "\r\n", because readLines cuts only at the '\r'.
        String[] lines = readLines("/" + size + "/layout.txt", '\r');
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            // An empty name (eq == 0), a line without '=' or one starting with '#' is skipped.
            if (eq > 0 && !lines[i].startsWith("#")) {
                // parseInts throws NumberFormatException on a bad value, and that ends loadConfig.
                layout.put(lines[i].substring(0, eq).trim(), parseInts(lines[i].substring(eq + 1)));
            }
        }
        softKeyPos = (int[]) layout.get("softKeyPos");
        statusPos = (int[]) layout.get("statusPos");
        dialogLayout = (int[]) layout.get("dialogLayout");
        statusDialogLayout = (int[]) layout.get("statusDialogLayout");
        inputLayout = (int[]) layout.get("inputLayout");
        menuLayout = (int[]) layout.get("menuLayout");
        bottomBarPos = (int[]) layout.get("bottomBarPos");
        coverLayout = (int[]) layout.get("coverLayout");
        playerPanelPos = (int[]) layout.get("playerPanelPos");
        playerIconPos = (int[]) layout.get("playerIconPos");
        lyricsLayout = (int[]) layout.get("lyricsLayout");
        lyricsArea = (int[]) layout.get("lyricsArea");
        titleLayout = (int[]) layout.get("titleLayout");
        indexLayout = (int[]) layout.get("indexLayout");
        listLayout = (int[]) layout.get("listLayout");
        volumePanelPos = (int[]) layout.get("volumePanelPos");
        volumeLayout = (int[]) layout.get("volumeLayout");
        volumeArrowPos = (int[]) layout.get("volumeArrowPos");
        // Heights are read once per font and stored in the same order as fonts.
        fontHeights = new int[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            fontHeights[i] = fonts[i].getHeight();
        }


        // Indices with no line in the file are null entries.
        AppConfig.texts = readTable("/lang/texts.txt");
        AppConfig.tips = readTable("/lang/tips.txt");
        String[] dialogs = readTable("/lang/dialogs.txt");
        AppConfig.dialogTexts = new String[dialogs.length][];
        for (int i = 0; i < dialogs.length; i++) {
            // title|text|left button|right button (an empty button is none)
            AppConfig.dialogTexts[i] = new String[4];
            // A missing row becomes "|||", which gives four nulls.
            String row = dialogs[i] == null ? "|||" : dialogs[i];
            // Example: "Exit|Quit?|OK|" gives "Exit", "Quit?", "OK", then "" for column 3, stored
            // as null. Columns 0 to 2 each need a '|', or substring(0, -1) throws; anything after
            // the third bar, bars included, becomes the right label.
            for (int col = 0; col < 4; col++) {
                int bar = col < 3 ? row.indexOf('|') : row.length();
                String cell = row.substring(0, bar);
                AppConfig.dialogTexts[i][col] = cell.length() == 0 ? null : cell;
                row = col < 3 ? row.substring(bar + 1) : row;
            }
        }
        // Menus come after the text tables in the same loading step.
        loadMenus();
    }

    /** Loading step 3: the skin images of a screen size from /{size}/, and the soft keys' touch areas. */
    public static void loadImages(String size) {
        String dir = "/" + size + "/";
        softKeyIcons = images(dir + "softkey", 10);
        headerImages = images(dir + "header", 4);
        busyFrames = images(dir + "busy", 2);
        syncFrames = images(dir + "sync", 2);
        refreshFrames = images(dir + "refresh", 2);
        playerIcons = images(dir + "player", 1);
        volumeBlocks = images(dir + "volume", 2);
        volumeArrows = images(dir + "arrow", 4);
        logoIcon = image(dir + "logoIcon.png");
        headerShade = picture(dir + "headerShade.png");
        dialogPanel = picture(dir + "dialogPanel.png");
        bottomBar = picture(dir + "bottomBar.png");
        playerPanel = picture(dir + "playerPanel.png");
        volumePanel = picture(dir + "volumePanel.png");
        // The soft key areas take the size of the first soft key icon.
        int w = softKeyIcons[0].getWidth();
        int h = softKeyIcons[0].getHeight();
        // softKeyPos comes from loadConfig, so loadConfig must run before loadImages.
        AppConfig.leftSoftKeyArea = new int[] { softKeyPos[0], softKeyPos[1], w, h };
        // The right key mirrors the left: with canvas width 240, icon width 40 and softKeyPos[0] =
        // 4, x = 240 - 40 - 4 = 196.
        AppConfig.rightSoftKeyArea = new int[] { AppConfig.canvasWidth - w - softKeyPos[0], softKeyPos[1], w, h };
        // Needs AppConfig.canvasWidth and canvasHeight to be set already.
        loadPlayerView(size);
    }

    /**
     * The screens' background. reset: the plain background, one of the downloaded background pictures if the
     * download folder holds any, else the skin's; otherwise (singer photo mode) a faded copy is kept to show
     * while there is no photo.
     */
    public static void loadBackground(boolean reset) {
        // When reset is false the picture chosen before is kept; only the first call chooses one.
        if (reset || defaultBackground == null) {
            javax.microedition.lcdui.Image bg = null;
            String[] files = new FileControl().listFiles(AppConfig.downloadRoot + AppConfig.downloadFolder,
                    AppConfig.downloadExtension, 1);
            if (files.length > 0) {
                java.io.InputStream in = null;
                try {
                    in = FileControl.openFile(files[new java.util.Random().nextInt(files.length)], null);
                    bg = javax.microedition.lcdui.Image.createImage(in);
                    in.close();
                } catch (Exception e) {
                    // An unreadable or undecodable file counts as no download, so the skin
                    // background is used.
                    bg = null;
                    if (in != null) try { in.close(); } catch (Exception e2) {}
                }
            }
            // This uses AppConfig.resourceSize, not a size argument.
            defaultBackground = bg != null ? bg : image("/" + AppConfig.resourceSize + "/background.png");
        }
        // Cleared first so a reset call does not leave a fade of an older background.
        fadeBackground = null;
        if (!reset) {
            int w = defaultBackground.getWidth();
            int h = defaultBackground.getHeight();
            int[] rgb = new int[w * h];
            defaultBackground.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++) {
                // Each colour channel is halved and alpha set opaque. Example: 0xFFC08040 >> 1 is
                // 0xFFE04020 (the shift copies the sign bit); the mask removes the bits that moved
                // in from the channel above, giving 0x604020, and the result is 0xFF604020.
                rgb[i] = 0xFF000000 | (rgb[i] >> 1 & 0x7F7F7F);
            }
            // processAlpha false: the faded copy is fully opaque.
            fadeBackground = javax.microedition.lcdui.Image.createRGBImage(rgb, w, h, false);
        }
        AppConfig.backgroundDirty = true;
        AppConfig.dirty = true;
    }

    /** A UTF-8 text resource cut at each separator (a '\n' right after a '\r' separator is skipped). */
    public static String[] readLines(String path, char separator) {
        // Reads the whole resource into memory before it cuts anything.
        java.util.Vector lines = new java.util.Vector();
        try {
            java.io.InputStream in = Resources.class.getResourceAsStream(path);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[512];
            for (int n; (n = in.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
            in.close();
            // Decoding happens once over all the bytes, so multi-byte characters cannot be split
            // between buffer reads.
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            // Running to i == length ends the last line, which has no separator.
            for (int i = 0; i <= text.length(); i++) {
                if (i == text.length() || text.charAt(i) == separator) {
                    // Empty lines between separators are kept; only the empty remainder after a
                    // final separator is dropped. Example: "a\r\nb\r\n" gives ["a", "b"].
                    if (i > start || i < text.length()) {
                        lines.addElement(text.substring(start, i));
                    }
                    start = i + 1;
                    if (separator == '\r' && start < text.length() && text.charAt(start) == '\n') {
                        start++;
                        // i moves with start, so the '\n' is not looked at as part of the next
                        // line.
                        i++;
                    }
                }
            }
        } catch (java.io.IOException e) {
            // A read failure becomes unchecked, which stops loading.
            throw new RuntimeException("cannot read " + path);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** A text table: lines "index=text", the array as long as the highest index + 1. */
    private static String[] readTable(String path) {
        // A key that is not a number makes parseInt throw; the same index given twice keeps its
        // last text.
        String[] lines = readLines(path, '\r');
        java.util.Hashtable rows = new java.util.Hashtable();
        int size = 0;
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0 && !lines[i].startsWith("#")) {
                int index = Integer.parseInt(lines[i].substring(0, eq).trim());
                rows.put(new Integer(index), lines[i].substring(eq + 1));
                size = Math.max(size, index + 1);
            }
        }
        // Example: "0=Yes" and "3=No" give ["Yes", null, null, "No"].
        String[] table = new String[size];
        for (int i = 0; i < size; i++) {
            table[i] = (String) rows.get(new Integer(i));
        }
        return table;
    }

    /** "1, 0xFF, -2" as ints. */
    private static int[] parseInts(String list) {
        java.util.Vector values = new java.util.Vector();
        int start = 0;
        for (int i = 0; i <= list.length(); i++) {
            if (i == list.length() || list.charAt(i) == ',') {
                String v = list.substring(start, i).trim();
                // Hex needs a lowercase "0x" prefix; an empty item, such as one after a trailing
                // comma, makes parseInt throw. Example: "1, 0xFF, -2" gives [1, 255, -2].
                values.addElement(new Integer(v.startsWith("0x") ? Integer.parseInt(v.substring(2), 16) : Integer.parseInt(v)));
                start = i + 1;
            }
        }
        int[] ints = new int[values.size()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = ((Integer) values.elementAt(i)).intValue();
        }
        return ints;
    }

    private static javax.microedition.lcdui.Image image(String path) {
        try {
            return javax.microedition.lcdui.Image.createImage(path);
        } catch (java.io.IOException e) {
            // A missing skin image stops loading with an unchecked exception that names the path.
            throw new RuntimeException("missing image " + path);
        }
    }

    /** Images {prefix}0.png ... {prefix}{count-1}.png. */
    private static javax.microedition.lcdui.Image[] images(String prefix, int count) {
        javax.microedition.lcdui.Image[] list = new javax.microedition.lcdui.Image[count];
        for (int i = 0; i < count; i++) {
            list[i] = image(prefix + i + ".png");
        }
        return list;
    }

    private static Picture picture(String path) {
        // The Picture gets the image at its full size, with its pixels copied once in Picture.set.
        javax.microedition.lcdui.Image img = image(path);
        Picture p = new Picture();
        p.set(img, img.getWidth(), img.getHeight());
        return p;
    }

    /**
     * The menu trees from /lang/menus.txt: "=name" starts a tree, an entry is "id label" indented two spaces a
     * level, with "|c" a check entry, "|@name" opening the tree name, "|command" another command than "into".
     */
    static void loadMenus() {
        java.util.Hashtable trees = new java.util.Hashtable();
        // A line indented by d spaces goes under levels[d / 2] and then fills levels[d / 2 + 1],
        // so indentation can go up to 13 spaces before index 8 is out of range.
        TreeItem[] levels = new TreeItem[8];
        String[] lines = readLines("/lang/menus.txt", '\r');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int depth = 0;
            // The indent is counted before trim removes it; an odd count acts like the even count
            // below it.
            while (depth < line.length() && line.charAt(depth) == ' ') {
                depth++;
            }
            line = line.trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (line.charAt(0) == '=') {
                // Each "=name" line starts a new root at levels[0]; the entries that follow belong
                // to it.
                levels[0] = new TreeItem(0, line.substring(1));
                trees.put(levels[0].label, levels[0]);
                continue;
            }
            int space = line.indexOf(' ');
            int bar = line.indexOf('|');
            // The id is the text before the first space and must parse as an int. Example: "    3
            // Sort|@sort" has depth 4, id 3, label "Sort" and option "@sort".
            TreeItem item = new TreeItem(Integer.parseInt(line.substring(0, space)),
                    line.substring(space + 1, bar < 0 ? line.length() : bar));
            String option = bar < 0 ? "" : line.substring(bar + 1);
            if (option.equals("c")) {
                item.checkable = true;
            } else if (option.startsWith("@")) {
                // The entry's node becomes the named tree, whose children MenuBar shows as this
                // entry's submenu. The tree must be defined earlier in the file; otherwise the
                // lookup gives null.
                item.node = (TreeItem) trees.get(option.substring(1));
            } else if (option.length() > 0) {
                item.command = option;
            }
            // expandable is set from a nonzero id alone, whatever the option.
            item.expandable = item.id != 0;
            // The parent is the last entry read one indent level higher, or the tree root at depth
            // 0.
            levels[depth / 2].add(item);
            levels[depth / 2 + 1] = item;
        }
        // A tree name missing from the file leaves its menu null.
        AppConfig.listMenuItems = (TreeItem) trees.get("list");
        AppConfig.playerMenuItems = (TreeItem) trees.get("player");
        AppConfig.libraryMenuItems = (TreeItem) trees.get("library");
        AppConfig.mainMenu = (TreeItem) trees.get("options");
        AppConfig.pageMenu = (TreeItem) trees.get("page");
        AppConfig.equalizerMenu = (TreeItem) trees.get("equalizer");
    }

    // options screen: colour swatches of the colour choice (same order as its names)
    public static javax.microedition.lcdui.Image[] colorSwatches;
    /**
     * Eight colours, in the same order as the colour choice's names.
     */
    private static final int[] SWATCH_COLORS = { 0x66CCFF, 0x999999, 0xCC99FF, 0x33CC33, 0xFF9933, 0xFF3333,
            0xFF99CC, 0x3366FF };

    public static void prepareColorList() {
        // Built once and reused on later calls.
        if (colorSwatches == null) {
            colorSwatches = new javax.microedition.lcdui.Image[SWATCH_COLORS.length];
            for (int i = 0; i < SWATCH_COLORS.length; i++) {
                javax.microedition.lcdui.Image swatch = javax.microedition.lcdui.Image.createImage(12, 12);
                javax.microedition.lcdui.Graphics g = swatch.getGraphics();
                g.setColor(SWATCH_COLORS[i]);
                g.fillRect(0, 0, 12, 12);
                g.setColor(0);
                // The drawRect of 11 x 11 covers pixels 0 to 11, so the black border stays inside
                // the 12 x 12 swatch.
                g.drawRect(0, 0, 11, 11);
                colorSwatches[i] = swatch;
            }
        }
    }

    /** After a colour change (ImageScaler.applyColor): redraw the screens and their background in the new tint. */
    public static void reloadSkin() {
        // No images are reloaded here; the flags only make the screens and background draw again.
        AppConfig.backgroundDirty = true;
        AppConfig.dirty = true;
    }

    // player screen (PlayerView): images and positions of its buttons, progress bar, times, lyric line,
    // spectrum and volume icon
    public static javax.microedition.lcdui.Image[] buttonImages, progressImages, volumeImages;
    public static int[] buttonPos, progressPos, elapsedPos, remainingPos, titlePos, titleArea, overlayPos, volumePos;

    /** Loads the player screen's images from /{size}/player/ and lays them out for the canvas size. */
    public static void loadPlayerView(String size) {
        String dir = new StringBuffer().append('/').append(size).append("/player/").toString();
        buttonImages = new javax.microedition.lcdui.Image[5];
        // Array order: 0 prev, 1 next, 2 pause, 3 play, 4 pressed.
        String[] buttons = { "prev", "next", "pause", "play", "pressed" };
        for (int i = 0; i < buttons.length; i++) {
            buttonImages[i] = loadPlayerImage(dir, buttons[i]);
        }
        progressImages = new javax.microedition.lcdui.Image[] { loadPlayerImage(dir, "bar"),
                loadPlayerImage(dir, "fill"), loadPlayerImage(dir, "knob") };
        volumeImages = new javax.microedition.lcdui.Image[5];
        for (int i = 0; i < 5; i++) {
            volumeImages[i] = loadPlayerImage(dir, new StringBuffer().append("volume").append(i).toString());
        }
        int w = AppConfig.canvasWidth;
        int h = AppConfig.canvasHeight;
        // The prev image's width sets the spacing and also serves as the button height below.
        int button = buttonImages[0].getWidth();
        int buttonY = h * 3 / 5;
        // Three buttons centred at a quarter, half and three quarters of the width. Example: w =
        // 240, h = 320, button 40 gives x 40, 100, 160 at y 192.
        buttonPos = new int[] { w / 4 - button / 2, buttonY, w / 2 - button / 2, buttonY, w * 3 / 4 - button / 2, buttonY };
        // Example continued: 192 + 40 + 10 = 242.
        int barY = buttonY + button + 10;
        // The bar image is centred horizontally.
        progressPos = new int[] { (w - progressImages[0].getWidth()) / 2, barY };
        int timeY = barY + progressImages[0].getHeight() + 2;
        // The elapsed time starts at the bar's left end, and the remaining time at its right end.
        elapsedPos = new int[] { progressPos[0], timeY, 20 };
        remainingPos = new int[] { progressPos[0] + progressImages[0].getWidth(), timeY, 24 };
        // [0] normal colour, [1] highlight colour, [2] x, [3] y; area: [0] font index, [2] width
        titlePos = new int[] { 0xFFFFFF, 0xFFCC00, 10, buttonY - 30 };
        titleArea = new int[] { 26, 0, w - 20 };
        // Example: h = 320 gives y = 192 - 30 - 32 - 6 = 124.
        overlayPos = new int[] { 6, buttonY - 30 - h / 10 - 6 };
        // The first volume image's width keeps the icon 4 pixels from the right and top edges.
        volumePos = new int[] { w - volumeImages[0].getWidth() - 4, 4 };
    }

    private static javax.microedition.lcdui.Image loadPlayerImage(String dir, String name) {
        try {
            return javax.microedition.lcdui.Image.createImage(new StringBuffer().append(dir).append(name)
                    .append(".png").toString());
        } catch (java.io.IOException e) {
            // The message names the missing file without its ".png" ending.
            throw new RuntimeException(new StringBuffer().append("missing image ").append(dir).append(name).toString());
        }
    }

    // list rows (ListItem2): the font of a row is fonts[fontIndices[0]], the default small font
    public static int[] fontIndices = { 26 };

    /** The singer picture changed or went: the screens' background is drawn again. */
    public static void refreshScreen(boolean redraw) {
        // The background is redrawn only when redraw is true; the screen is always marked dirty.
        if (redraw) {
            AppConfig.backgroundDirty = true;
        }
        AppConfig.dirty = true;
    }
}
