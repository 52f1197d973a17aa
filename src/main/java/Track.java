public class Track extends SongInfo {}
