import java.util.Vector;

/**
 * One entry of a menu tree (menus.txt). An entry opens its node's children, or, when it has none and is
 * expandable (a command), is sent to the menu's listener with its command and id. A check entry carries a mark.
 */
public final class TreeItem {
    public int id;
    public String label;
    public boolean expandable;
    public boolean checkable;
    public boolean checked;
    // what the listener is told: "into" (run the id), "backto root", or "toggle mark" for check entries
    public String command = "into";
    // the playlist of an entry built at run time
    public String value;
    public TreeItem parent;
    // the node whose children this entry opens: itself, or the shared submenu it links to
    public TreeItem node;
    public Vector children = new Vector();

    public TreeItem(int id, String label) {
        this.id = id;
        this.label = label;
        this.node = this;
    }

    public void add(TreeItem child) {
        child.parent = this;
        children.addElement(child);
    }

    public TreeItem childAt(int index) {
        return (TreeItem) node.children.elementAt(index);
    }
}
