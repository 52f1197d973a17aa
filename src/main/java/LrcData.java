public class LrcData extends LrcReader {}
