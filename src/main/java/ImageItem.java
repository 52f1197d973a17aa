public class ImageItem extends ImageLink { ImageItem(String url, String md5) { super(url, md5); } }
