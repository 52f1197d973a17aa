import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image helpers of the skin: loading from the JAR, scaling, and re-tinting the skin to the chosen colour.
 */
public final class ImageScaler {
    // per colour of the options screen: [0] hue, [1] brightness, [2] saturation x3; 7 (blue) is the untinted skin
    public static float[][] colorTable = {
        { 0.53F, 1.0F, 2.1F }, { 0.0F, 0.9F, 0.0F }, { 0.78F, 1.0F, 1.5F }, { 0.33F, 0.9F, 2.4F },
        { 0.08F, 1.0F, 2.7F }, { 0.0F, 0.9F, 2.7F }, { 0.92F, 1.0F, 1.5F }, { 0.64F, 1.0F, 2.4F } };

    // last scaled picture drawn by drawScaled, kept so a thumbnail is not rescaled every frame
    private static Image scaledSource, scaledImage;

    // tints the freshly loaded skin with the saved colour
    public static void init(int color) {
        // -1 means no tint has been applied yet, so applyColor does not reload images that are
        // still untinted.
        AppConfig.loadedSkin = -1;
        applyColor(color);
    }

    // re-tints the skin: the untinted images come back first when another tint was applied
    public static void applyColor(int color) {
        // Tinting works on the current images, so a skin tinted with another colour is reloaded
        // first. Without this the new tint would be applied over the old one.
        if (AppConfig.loadedSkin != -1 && AppConfig.loadedSkin != 7) {
            Resources.loadImages(AppConfig.resourceSize);
        }
        // Colour 7, or any value outside 0..6, keeps the untinted images, but loadedSkin still
        // records it.
        if (color >= 0 && color < 7) {
            float hue = colorTable[color][0];
            // The table stores saturation times 3; for example, 2.4 becomes 0.8.
            float saturation = colorTable[color][2] / 3.0F;
            float brightness = colorTable[color][1];
            tintAll(Resources.headerImages, hue, saturation, brightness);
            tintAll(Resources.playerIcons, hue, saturation, brightness);
            tintAll(Resources.volumeBlocks, hue, saturation, brightness);
            Picture[] panels = { Resources.dialogPanel, Resources.bottomBar, Resources.playerPanel, Resources.volumePanel };
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] != null) {
                    // The panel gets back its own width and height, so only the image changes.
                    panels[i].set(tint(panels[i].image, hue, saturation, brightness), panels[i].width, panels[i].height);
                }
            }
        }
        AppConfig.loadedSkin = color;
        AppConfig.dirty = true;
        AppConfig.backgroundDirty = true;
    }

    private static void tintAll(Image[] images, float hue, float saturation, float brightness) {
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = tint(images[i], hue, saturation, brightness);
            }
        }
    }

    // the image with every pixel given the hue and saturation, keeping its alpha and (scaled) brightness
    public static Image tint(Image image, float hue, float saturation, float brightness) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            // The brightness of a pixel is its largest channel. For example, 0x4080C0 gives
            // 192/255, which is then scaled and capped at 1.
            int value = Math.max((p >> 16) & 0xff, Math.max((p >> 8) & 0xff, p & 0xff));
            // The alpha byte is kept and only the colour is replaced.
            argb[i] = (p & 0xff000000) | hsbToRgb(hue, saturation, Math.min(1.0F, value / 255.0F * brightness));
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    private static int hsbToRgb(float hue, float saturation, float brightness) {
        int v = (int) (brightness * 255.0F + 0.5F);
        if (saturation <= 0.0F) {
            return (v << 16) | (v << 8) | v;
        }
        // Only the fractional part of hue counts, and times 6 it picks the sector. For example,
        // hue 0.53 gives h 3.18, so sector 3 with f 0.18.
        float h = (hue - (float) Math.floor(hue)) * 6.0F;
        float f = h - (float) Math.floor(h);
        int p = (int) (brightness * (1.0F - saturation) * 255.0F + 0.5F);
        int q = (int) (brightness * (1.0F - saturation * f) * 255.0F + 0.5F);
        int t = (int) (brightness * (1.0F - saturation * (1.0F - f)) * 255.0F + 0.5F);
        switch ((int) h) {
            case 0: return (v << 16) | (t << 8) | p;
            case 1: return (q << 16) | (v << 8) | p;
            case 2: return (p << 16) | (v << 8) | t;
            case 3: return (p << 16) | (q << 8) | v;
            case 4: return (t << 16) | (p << 8) | v;
            default: return (v << 16) | (p << 8) | q;
        }
    }

    // the image resized to w x h (nearest pixel), alpha kept
    public static Image scale(Image image, int w, int h, int mode) {
        int sw = image.getWidth();
        int sh = image.getHeight();
        int[] src = new int[sw * sh];
        image.getRGB(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Nearest source row for output row y; for example, scaling 100 rows to 50 takes every
            // second row.
            int row = (y * sh / h) * sw;
            for (int x = 0; x < w; x++) {
                dst[y * w + x] = src[row + x * sw / w];
            }
        }
        return Image.createRGBImage(dst, w, h, true);
    }

    // draws the image scaled to w x h at x,y (anchor) inside the clip rectangle
    public static void drawScaled(Graphics g, Image image, int x, int y, int w, int h, int mode, int anchor,
            int clipX, int clipY, int clipW, int clipH) {
        // scaledSource starts null, so for a non-null image the first call never reads scaledImage
        // while it is null.
        if (image != scaledSource || scaledImage.getWidth() != w || scaledImage.getHeight() != h) {
            // At the same size the source image itself is used, with no copy.
            scaledImage = (image.getWidth() == w && image.getHeight() == h) ? image : scale(image, w, h, mode);
            scaledSource = image;
        }
        // The clip stays set on g after this call.
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(scaledImage, x, y, anchor);
    }

    // an image of the JAR; the path has no extension
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (IOException e) {
            System.out.println("no image " + path);
            return null;
        }
    }

    public static Picture loadPicture(String path) {
        Image image = loadImage(path);
        Picture picture = new Picture();
        picture.set(image, image.getWidth(), image.getHeight());
        return picture;
    }
}
