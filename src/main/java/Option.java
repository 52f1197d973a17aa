/**
 * Holds one setting: a name and a type code. ofFlag builds type 1 carrying a boolean, and ofList
 * builds type 2 carrying choices and the selected index. current is a single static slot shared by
 * all users.
 */
final class Option {
    public static Option current;
    String name;
    int type;
    boolean flag;
    String[] items;
    int selected;

    Option() {
    }

    public Option(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public static Option ofFlag(String name, boolean flag) {
        Option res = new Option(name, 1);
        res.flag = flag;
        return res;
    }

    public static Option ofList(String name, String[] items, int selected) {
        Option res = new Option(name, 2);
        res.items = items;
        res.selected = selected;
        return res;
    }

}
