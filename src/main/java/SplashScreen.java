import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The start-up screen (LOAD). State 1 shows the logo; state 2 runs MainCanvas's loading steps, each with
 * its caption from lang/logo.txt (messages).
 */
public final class SplashScreen {
    static String[] messages;
    PlaylistPlayer player;
    int state;
    int ticks;
    int step;
    int width;
    int height;
    Image logo;

    public SplashScreen(PlaylistPlayer player) {
        this.player = player;
        this.width = AppConfig.canvasWidth;
        this.height = AppConfig.canvasHeight;
        // its own logo: the skin is not loaded yet
        try {
            Image image = Image.createImage("/splash.png");
            logo = image.getWidth() == width && image.getHeight() == height ? image : ImageScaler.scale(image, width, height, 0);
        } catch (IOException e) {
            logo = Image.createImage(width, height);
        }
    }

    public void setState(int state) {
        this.state = state;
        this.ticks = 0;
        if (state == 1) {
            step = 0;
        }
        // the logo drawn in state 1 stays behind the loading captions
        AppConfig.dirty = true;
    }

    // the logo is not needed once loading is over
    public void onLeave(int state) {
        logo = null;
    }
}
