import javax.microedition.lcdui.Image;

/**
 * A skin picture: the image, its size and its ARGB pixels (drawn with drawRGB so that its alpha shows).
 */
public class Picture {
    public Image image;
    public int[] pixels;
    public int width;
    public int height;

    public void set(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
        image.getRGB(this.pixels, 0, width, 0, 0, width, height);
    }
}
