public class PlayerEngine extends PlaylistPlayer {}
