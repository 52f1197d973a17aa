public class Util extends AppState {}
