/** The canvas a ListItem2 row widget belongs to (the row keeps no reference to it). */
public interface ParentCanvas {
}
