/** Another name of OrderInfo. */
public class SongInfo2 extends OrderInfo {}
