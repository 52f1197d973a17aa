public class Globals extends AppConfig {}
