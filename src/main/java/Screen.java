/** The menu listener under its other name (see Lifecycle). */
public interface Screen extends Lifecycle {}
