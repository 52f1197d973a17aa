public class Skin extends Resources {}
