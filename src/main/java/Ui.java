public class Ui extends Resources {}
