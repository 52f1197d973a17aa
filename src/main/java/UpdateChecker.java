/*
 * Builds a subject-image request URL from the canvas size and fetches it through the Downloader.
 * It reads the XML reply with the pull reader held by an XmlHandler and fills that handler's
 * LyricsInfo with the error code, image links (url and MD5), update version and URL, and user id.
 * The update method is synchronized, so concurrent calls take turns on the shared connection and
 * parser. It returns the handler's own LyricsInfo object, so a later call overwrites what an
 * earlier caller received. stop resets app state, clears the loading flag, cancels the timer,
 * closes the connection and drops the worker reference.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

// 请求背景图片信息并解析服务器返回的XML
public final class UpdateChecker {

    static void log(String msg) {
        System.out.println("@BgImage - " + msg);
    }

    // 打开连接 - 使用Downloader下载器
    Downloader connection = new Downloader();
    // 定时器
    Timer timer;
    Thread worker;
    // 请求URL路径
    String url;
    // 用于解析服务器返回的XML内容
    private XmlHandler parser = new XmlHandler();

    // 请求并解析服务器返回的信息
    synchronized LyricsInfo update() {
        InputStream stream;
        String url;
        LyricsInfo pageInfo;

        // Stays null, and is returned as null, when no stream opens or an exception escapes before
        // the handler's result is taken.
        pageInfo = null;

        // 构建请求URL
        url = ApiHelper.buildSubjectImgUrl(21100, AppConfig.canvasWidth, AppConfig.canvasHeight);
        log(url);

        try {
            // 打开连接获取服务器返回的数据
            stream = connection.openStream(url, AppConfig.connectOptions);

            if (stream != null) {
                // 解析服务器返回的XML
                log("解析XML");
                XmlHandler handler = parser;
                // Without a reader or a LyricsInfo nothing is parsed, and whatever the handler
                // holds is returned as is.
                if (handler.reader != null && handler.pageInfo != null) {
                    LyricsInfo info = handler.pageInfo;
                    // The LyricsInfo is reused between calls, so the error code, update URL and
                    // items are cleared first. updateVersion and userId are not reset and keep
                    // earlier values unless the new reply sets them.
                    info.errorCode = null;
                    info.updateUrl = null;
                    info.items.removeAllElements();
                    try {
                        handler.reader.setInput(stream, null);
                        // 1: 文档结束
                        while (handler.reader.next() != 1) {
                            // 2: 开始标签
                            if (handler.reader.eventType != 2) {
                                continue;
                            }
                            String tag = handler.reader.name;
                            XmlHandler.log(handler.reader.name);
                            if (tag == null) {
                                continue;
                            }
                            int count = handler.reader.attributeCount;
                            if (tag.equals("errcode")) {
                                for (int i = 0; i < count; i++) {
                                    String attr = handler.reader.getAttributeName(i);
                                    if (attr.equals("val")) {
                                        handler.pageInfo.errorCode = handler.reader.getAttributeValue(i);
                                    } else if (attr.equals("desc")) {
                                        handler.reader.getAttributeValue(i);
                                    }
                                }
                            } else if (tag.equals("ImgSubject")) {
                                for (int i = 0; i < count; i++) {
                                    if (handler.reader.getAttributeName(i).equals("name")) {
                                        handler.reader.getAttributeValue(i);
                                    }
                                }
                            } else if (tag.equals("Item")) {
                                // An Item with no attributes adds nothing. Otherwise a link is
                                // appended in document order even if url or MD5 is absent, leaving
                                // that field null.
                                if (count > 0) {
                                    String itemUrl = null;
                                    String md5 = null;
                                    for (int i = 0; i < count; i++) {
                                        String attr = handler.reader.getAttributeName(i);
                                        if (attr.equals("url")) {
                                            itemUrl = handler.reader.getAttributeValue(i);
                                        } else if (attr.equals("MD5")) {
                                            md5 = handler.reader.getAttributeValue(i);
                                        }
                                    }
                                    handler.pageInfo.items.addElement(new ImageLink(itemUrl, md5));
                                }
                            } else if (tag.equals("update")) {
                                for (int i = 0; i < count; i++) {
                                    String attr = handler.reader.getAttributeName(i);
                                    if (attr.equals("val")) {
                                        handler.pageInfo.updateVersion = handler.reader.getAttributeValue(i);
                                    } else if (attr.equals("url")) {
                                        handler.pageInfo.updateUrl = handler.reader.getAttributeValue(i);
                                    }
                                }
                            } else if (tag.equals("IdUser")) {
                                for (int i = 0; i < count; i++) {
                                    if (handler.reader.getAttributeName(i).equals("val")) {
                                        handler.pageInfo.userId = handler.reader.getAttributeValue(i);
                                    }
                                }
                            }
                        }
                    } catch (ParseException ex) {
                        // A parse or read error ends the loop but keeps what was filled so far,
                        // and that partial result is still returned.
                        XmlHandler.log(ex.toString());
                    } catch (IOException ex) {
                        XmlHandler.log(ex.toString());
                    }
                }
                pageInfo = parser.pageInfo;
                stream.close();
            } else {
                // 连接失败
                log("连接失败");
            }
        } catch (Exception ex) {
        }

        // 关闭连接
        if (connection != null) {
            // Runs after success, after a null stream, or after any Exception, since the catch
            // above swallows them silently.
            connection.close();
        }

        return pageInfo;
    }


    // 停止连接和下载过程
    public final void stop() {
        // stop is not synchronized, so it does not wait for a running update to finish.
        AppState.resetState();
        AppConfig.loading = false;
        if (timer != null) {
            timer.cancel();
            // Cleared so a later stop skips cancelling and a new timer can be assigned.
            timer = null;
        }

        if (connection != null) {
            connection.close();
        }

        if (worker != null) {
            // Only the reference is dropped; the thread is not interrupted here.
            worker = null;
        }
    }

}
