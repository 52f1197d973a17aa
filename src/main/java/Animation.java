/** The loading animation: a ListView of three frames. */
public class Animation extends ListView {
    public Animation(javax.microedition.lcdui.Image a, javax.microedition.lcdui.Image b, javax.microedition.lcdui.Image c) {
        super(a, b, c);
    }
}
