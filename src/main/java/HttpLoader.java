public class HttpLoader extends Downloader {}
