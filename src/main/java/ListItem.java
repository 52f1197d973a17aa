/*
 * Holds display data for one entry: code, title, artist, cover image, level, lookup key, URL and
 * images for normal, focus, pressed and disabled states. The text constructors chain to the full
 * one, which uses the title as key when none is given.
 */
import javax.microedition.lcdui.Image;

public final class ListItem {
	public String code = "";
	String title;
	String artist;
	Image cover;
	public int level = 0;
	String key;
	public String url = "";
	ItemImage normalState;
	ItemImage focusState;
	ItemImage pressedState;
	ItemImage disabledState;

	/**
	 * Copies only the text fields and level; artist, cover and state images stay null.
	 */
	public ListItem(ListItemData data) {
		this.code = data.code;
		this.title = data.title;
		this.url = data.url;
		this.level = data.level;
		this.key = data.key;
	}

	public ListItem(String title, String artist) {
		this(title, artist, null, null, null, null, null, null);
	}

	public ListItem(String title, String artist, String key) {
		this(title, artist, key, null, null, null, null, null);
	}

	public ListItem(String title, String artist, String key, Image image, ItemImage normal, ItemImage focus,
			ItemImage pressed, ItemImage disabled) {
		this.title = title;
		this.artist = artist;
		if (key == null) {
			this.key = title;
		} else {
			this.key = key;
		}

		this.cover = image;
		this.normalState = normal;
		this.focusState = focus;
		this.pressedState = pressed;
		this.disabledState = disabled;
	}
}
