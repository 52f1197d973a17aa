/**
 * 彩铃信息: the answer to the ring-back-tone info request (MobileCROrder.aspx) and to the order step,
 * as SongParser reads it.
 */
public class OrderInfo {
    // returnCode: "1" info found, "0" open url in the browser
    public String status;
    /**
     * All fields are kept as plain strings; nothing here parses a number.
     */
    public String songName;
    public String singerName;
    public String price;
    public String validUntil;
    // <URL>: the next request of the order
    public String url;
}
