import javax.microedition.lcdui.Image;

public final class ScaledImage {
    public boolean hasImage;

    public ScaledImage() {
        scaleWidth = 220;
        height = 50;
        scaleHeight = 100;
        offset = 0;
        hasImage = false;
        bgImage = null;
        topImage = null;
        bottomImage = null;
        scaledImage = null;
        isVisible = true;
    }

    public int x;
    public int y;
    public int scaleWidth;
    public int height;
    public int scaleHeight;
    public int offset;
    public Image bgImage;
    public Image topImage;
    public Image bottomImage;
    public Image scaledImage;
    public boolean isVisible;
    private Image source; // 第一次缩放前的原图
    public final void setHeight(int pHeight) {
        height = pHeight;
        if (height > 0) {
            if (source == null) {
                source = scaledImage;
            }
            scaledImage = ImageScaler.scale(source, source.getWidth(),
                    (scaleWidth * height) / scaleHeight, 0);
            isVisible = true;
        } else {
            isVisible = false;
        }
    }
}
