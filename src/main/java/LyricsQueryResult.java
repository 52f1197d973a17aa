public class LyricsQueryResult extends LyricsInfo {}
