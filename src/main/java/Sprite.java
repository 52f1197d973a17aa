/** A picture under its other name (see Picture). */
public class Sprite extends Picture {}
