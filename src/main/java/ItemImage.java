/** The picture of a list row in one of its states (normal, focus, pressed, disabled); rows here carry none. */
public final class ItemImage {
}
