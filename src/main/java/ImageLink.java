/** 图片地址 in a picture list answer (<item url MD5/>). **/
public class ImageLink {
    String url;
    String md5;

    /**
     * Both values are stored as given, with no null check.
     */
    ImageLink(String url, String md5) {
        this.url = url;
        this.md5 = md5;
    }
}
