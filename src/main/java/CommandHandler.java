/*
 * Handles the order form's ok and back commands. Ok first stores the trimmed song and singer text
 * on the owning screen. Both commands then return to the canvas in full-screen mode and set the
 * shared AppConfig.dirty flag.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class CommandHandler implements CommandListener {

	private final OrderScreen owner; // 外部类实例
	private final Display display;
	private final MainCanvas canvas;

	CommandHandler(OrderScreen owner, Display display, MainCanvas canvas) {
		super();
		this.owner = owner;
		this.display = display;
		this.canvas = canvas;
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Commands are matched by identity against the shared instances from OrderScreen, so any
		// other command does nothing.
		if (command == OrderScreen.getOkCommand()) {
			// 输入歌手和歌名后点击确定的处理
			this.owner.songName = OrderScreen.getSongNameField(this.owner).getString().trim();
			this.owner.singerName = OrderScreen.getSingerNameField(this.owner).getString().trim();

			display.setCurrent(canvas);
			canvas.setFullScreenMode(true);
			AppConfig.dirty = true;
		} else if (command == OrderScreen.getBackCommand()) {
			display.setCurrent(canvas);
			canvas.setFullScreenMode(true);
			AppConfig.dirty = true;
		}

	}
}
