public class Utils extends AppState {}
