public class PlaylistManager extends PlaylistPlayer {}
