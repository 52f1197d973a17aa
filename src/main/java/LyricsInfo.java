import java.util.Vector;

/**
 * 服务器应答 of the lyrics, singer-picture and background-picture queries: <errcode val desc/>,
 * <ImgSinger Singer song/>, <krc url/>, <item url MD5/>, <update val url/>, <IdUser val/>.
 */
public class LyricsInfo {
    String errorCode;
    String errorDesc;
    String updateUrl;
    String updateVersion;
    String krcUrl;
    String userId;
    String singer;
    String song;
    /**
     * Starts empty, so items is never null.
     */
    Vector items = new Vector();

    /** errcode: 0 found, 1 not found, 100 nothing to do, other = show errorDesc; -1 when missing or not a number. **/
    final int resultCode() {
        return toInt(errorCode);
    }

    /** <update val>: 1 = an update is offered, 2 = the update is mandatory, 0 = none. **/
    final int noticeType() {
        return toInt(updateVersion);
    }

    private static int toInt(String value) {
        try {
            // Surrounding spaces are allowed, so " 2 " gives 2. Null or a non-number gives -1.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
