/** The fields one list row is built from (ListItem(ListItemData)). */
public final class ListItemData {
    /**
     * code and url default to empty strings; title and key stay null until set.
     */
    public String code = "";
    public String title;
    public String url = "";
    public int level;
    public String key;
}
