public class ListResponse extends LyricsInfo {}
