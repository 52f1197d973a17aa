/*
 * Builds the signed request URLs for the music service and keeps the device identity they all
 * carry. saveUserInfo derives an id from a vendor IMEI property, a saved id file or a time-seeded
 * random number, base-31 encodes its digits as the UID and writes two RMS records. loadUserInfo
 * reads those records back: the URL builders cut the UID out of the userInfo1 text, and makeSign
 * hashes the userInfo2 text. oemId, platform, model, userId and the hosts are static state that
 * the setters fill in before the builders run. checkUpdate and startStatTask start background
 * tasks that reuse the shared Downloader fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ApiHelper
{

    /**
     * Must run after setModel, because model is lowercased at once and the vendor branches compare
     * against the already lowercased, URL-encoded model. Record store and encoding failures are
     * only printed, and a failure partway through leaves the earlier writes in place.
     */
    public static void saveUserInfo(int i)
    {
        try
        {
            // The store is created on first use and holds the query-style record that
            // loadUserInfo(0) returns.
            RecordStore recordstore = RecordStore.openRecordStore("userInfo1", true);
            String imei;
            // stays true while the id came from the device or from the stored id file
            boolean idStored = true;
            // One timestamp serves as the generator seed, the D= field and part of the check
            // record, so all three agree.
            long now = System.currentTimeMillis();
// Each vendor branch breaks out of this block once its own property names are tried, so only one
// set is consulted; a model matching no branch falls through to the generic phone.imei property.
imeiLookup:
            {
                String lowerModel = model.toLowerCase();
                if (lowerModel.startsWith("sonyericsson"))
                {
                    if ((imei = System.getProperty("com.sonyericsson.imei")) == null)
                        imei = System.getProperty("com.sonyericsson.IMEI");
                    break imeiLookup;
                }
                if (lowerModel.startsWith("nokia"))
                {
                    // Tries three property names in turn, moving on whenever the previous one gave
                    // null or an empty string.
                    if ((imei = System.getProperty("phone.imei")) == null || "".equals(imei))
                        imei = System.getProperty("com.nokia.IMEI");
                    if (imei == null || "".equals(imei))
                        imei = System.getProperty("com.nokia.mid.imei");
                    break imeiLookup;
                }
                if (lowerModel.equals("moto"))
                {
                    imei = System.getProperty("phone.IMEI");
                    break imeiLookup;
                }
                if (lowerModel.equals("siemens"))
                {
                    imei = System.getProperty("com.siemens.IMEI");
                    break imeiLookup;
                }
                imei = System.getProperty("phone.imei");
            }
            String rawId;
            // With no device id, a previously saved id is reused, so the UID stays the same across
            // runs.
            if (imei == null || imei.equals(""))
            {
                if (FileControl.exists((new StringBuffer()).append(AppConfig.downloadRoot).append("KuGou/data/").append("id2").toString()))
                {
                    // FileControl.openFile reports the file length through this one-element array.
                    int size[] = new int[1];
                    InputStream inputstream = FileControl.openFile((new StringBuffer()).append(AppConfig.downloadRoot).append("KuGou/data/").append("id2").toString(), size);
                    if (inputstream == null)
                    {
                        // idStored = false makes the end of the method write this newly generated
                        // id to the file.
                        rawId = (new StringBuffer()).append("").append(generateId(now)).toString();
                        idStored = false;
                    } else
                    {
                        // The buffer is sized from the reported length, and the whole file content
                        // is taken as the id text.
                        byte data[] = new byte[size[0]];
                        try
                        {
                            inputstream.read(data);
                            inputstream.close();
                            rawId = new String(data, "UTF-8");
                        }
                        catch (IOException ioexception)
                        {
                            // A failure to close is ignored; the id is regenerated either way.
                            try
                            {
                                inputstream.close();
                            }
                            catch (IOException closeException)
                            {
                            }
                            rawId = (new StringBuffer()).append("").append(generateId(now)).toString();
                            idStored = false;
                        }
                    }
                } else
                {
                    rawId = (new StringBuffer()).append("").append(generateId(now)).toString();
                    idStored = false;
                }
            } else
            {
                rawId = imei;
            }
            // Only the digits count toward the UID, e.g. an id text of 12-34ab5 becomes 12345
            // before base-31 encoding.
            String digits = extractDigits(rawId);
            String uid = encodeBase31(digits, 31);
            String modelName = model;
            // The same version number 21100 is written literally into the check record and into
            // the builders' ver= parameters.
            int version = 21100;
            // Produces UID=<uid>&D=<millis>&V=21100&M=<model>&INFO=0. The builders cut the UID out
            // from the fixed 4-character prefix up to &D=, so this field order must be kept.
            String info = (new StringBuffer()).append("UID=").append(uid).append("&D=").append(now).append("&V=").append(version).append("&M=").append(modelName).append("&INFO=").append(0).toString();
            byte infoBytes[] = info.getBytes();
            // RMS gives the first record added to a store the id 1, so later runs overwrite that
            // same record instead of appending.
            if (recordstore.getNumRecords() == 0)
                recordstore.addRecord(infoBytes, 0, infoBytes.length);
            else
                recordstore.setRecord(1, infoBytes, 0, infoBytes.length);
            recordstore.closeRecordStore();
            RecordStore recordstore1 = RecordStore.openRecordStore("userInfo2", true);
            // The same fields with no separators, e.g. UID ab and time 5000 give ab5000211000;
            // makeSign hashes this text.
            String checkInfo = (new StringBuffer()).append(uid).append(now).append(21100).append(0).toString();
            byte checkBytes[] = checkInfo.getBytes();
            if (recordstore1.getNumRecords() == 0)
                recordstore1.addRecord(checkBytes, 0, checkBytes.length);
            else
                recordstore1.setRecord(1, checkBytes, 0, checkBytes.length);
            recordstore1.closeRecordStore();
            // Only a freshly generated id is saved; an id taken from a device property or from the
            // file is not rewritten.
            if (!idStored)
            {
                // UTF-8 matches the decoding used when the file is read back on a later run.
                byte idBytes[] = rawId.getBytes("UTF-8");
                FileControl.writeFile((new StringBuffer()).append(AppConfig.downloadRoot).append("KuGou/data/").append("id2").toString(), idBytes);
            }
        }
        catch (RecordStoreFullException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * i == 0 returns the userInfo1 query text, and any other value returns the userInfo2 check
     * text. The stores are opened without being created, so before the first saveUserInfo the
     * not-found exception is printed and null is returned; an empty store also gives null.
     */
    public static String loadUserInfo(int i)
    {
        String info = null;
        String checkInfo = null;
        try
        {
            if (i == 0)
            {
                RecordStore recordstore1 = RecordStore.openRecordStore("userInfo1", false);
                if (recordstore1.getNumRecords() != 0)
                    info = new String(recordstore1.getRecord(1));
                recordstore1.closeRecordStore();
                if (info == null)
                    return null;
                return info;
            }
            RecordStore recordstore = RecordStore.openRecordStore("userInfo2", false);
            if (recordstore.getNumRecords() != 0)
                checkInfo = new String(recordstore.getRecord(1));
            recordstore.closeRecordStore();
            if (checkInfo == null)
                return null;
            return checkInfo;
        }
        catch (RecordStoreFullException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Signs a request for action code i. The userInfo2 text, i, oemId and platform are joined,
     * lowercased, prefixed with a fixed salt and MD5-hashed by Signer. Example: check text
     * ab5000211000, i = 3, oemId 7 and platform P give ab500021100037P, which is hashed as salt
     * plus ab500021100037p. Each caller passes the same code it sends as A=.
     */
    private static String makeSign(int i)
    {
        Signer signer = new Signer();
        String source = (new StringBuffer()).append(loadUserInfo(1)).append(i).append(oemId).append(platform).toString();
        String sign = signer.md5((new StringBuffer()).append("SIGN_SALT_PLACEHOLDER").append(source.toLowerCase()).toString());
        return sign;
    }

    /**
     * A null song returns a fixed message string instead of a URL. Otherwise song and singer are
     * trimmed and URL-encoded as UTF-8. Unlike most builders here, the result is not lowercased.
     */
    public static String buildCrOrderUrl(String song, String singer, int playback, int length)
    {
        if (song == null)
        {
            return "\u53C2\u6570\u4E0D\u5B8C\u6574";
        } else
        {
            String base = "http://3g.musicservice.example/CommonInterface/MobileCROrder.aspx?";
            String info = loadUserInfo(0);
            // Takes the text between the 4-character UID= prefix and &D=, e.g. UID=3kx&D=... gives
            // 3kx. This needs the record stored by saveUserInfo.
            String uid = info.substring(4, info.indexOf("&D="));
            if (song != null)
                song = UrlEncoder.encode(song.trim(), "UTF-8");
            if (singer != null)
                singer = UrlEncoder.encode(singer.trim(), "UTF-8");
            return (new StringBuffer()).append(base).append("user=").append(uid).append("&song=").append(song).append("&singer=").append(singer).append("&playback=").append(playback).append("&length=").append(length).toString();
        }
    }

    /**
     * Sends the full userInfo1 query plus action code 3 and its matching signature to the ad page,
     * with source as R=; openPlatformUrl lowercases the whole URL before handing it to the
     * platform.
     */
    public static void openAd(String source) throws ConnectionNotFoundException
    {
        String base = "http://mkg.musicservice.example/ad.aspx?";
        String query = (new StringBuffer()).append(loadUserInfo(0)).append("&A=").append(3).append("&O=").append(oemId).append("&K=").append(makeSign(3)).append("&P=").append(platform).append("&R=").append(source).toString();
        String url = (new StringBuffer()).append(base).append(query).toString();
        openPlatformUrl(url, KuGouPlayer.app);
    }

    /**
     * Action code 7 with c=1 appended; the whole URL is lowercased.
     */
    public static String buildDemoUrl()
    {
        String base = "http://mobile.musicservice.example/musicwap/demo.aspx?";
        String query = (new StringBuffer()).append(loadUserInfo(0)).append("&A=").append(7).append("&O=").append(oemId).append("&K=").append(makeSign(7)).append("&P=").append(platform).append("&c=1").toString();
        String url = (new StringBuffer()).append(base).append(query).toString();
        return url.toLowerCase();
    }

    // store, album and search requests
    public static String buildStoreUrl(String id)
    {
        String base = "http://mobile.musicservice.example/musicwap/store.aspx?";
        String query = (new StringBuffer()).append(loadUserInfo(0)).append("&A=").append(8).append("&O=").append(oemId).append("&K=").append(makeSign(8)).append("&P=").append(platform).append("&id=").toString();
        String url = (new StringBuffer()).append(base).append(query).toString();
        // The prefix is lowercased before the encoded id is appended, so the id keeps its case.
        return url.toLowerCase() + UrlEncoder.encode(id, "UTF-8");
    }

    public static String buildSearchUrl(String keyword)
    {
        String base = "http://mobile.musicservice.example/musicwap/search.aspx?";
        String query = (new StringBuffer()).append(loadUserInfo(0)).append("&A=").append(9).append("&O=").append(oemId).append("&K=").append(makeSign(9)).append("&P=").append(platform).append("&keyword=").toString();
        String url = (new StringBuffer()).append(base).append(query).toString();
        // As in buildStoreUrl, only the prefix is lowercased and the keyword keeps its case.
        return url.toLowerCase() + UrlEncoder.encode(keyword, "UTF-8");
    }
    // end of store, album and search requests

    // the update page the last update check named (UpdateTask)
    public static void openUpdatePage() throws ConnectionNotFoundException
    {
        // Does nothing until an update page URL has been recorded.
        if (updatePageUrl != null)
            openPlatformUrl(updatePageUrl, KuGouPlayer.app);
    }

    // update check: answered in UpdateXmlParser's format
    public static String buildUpdateUrl(int i)
    {
        // Signed differently from the A= requests: the hash covers the identity and version values
        // that are also sent as query parameters, not the userInfo2 text.
        String info = loadUserInfo(0);
        String uid = info.substring(4, info.indexOf("&D="));
        int os = osCode();
        // Salt, UID, oemId, version i, os code, then userId or nothing; e.g. UID ab, oemId 7, i =
        // 21100, os 12 and no userId sign salt plus ab72110012.
        String signSource = (new StringBuffer()).append("SIGN_SALT_PLACEHOLDER22").append(uid).append(oemId).append(i).append(os).append(userId != null ? userId : "").toString();
        // IdUser is sent only when setUserId has supplied a value, matching its inclusion in the
        // signed text.
        String userParam = userId != null ? (new StringBuffer()).append("&IdUser=").append(userId).toString() : "";
        String url = (new StringBuffer()).append("http://g.musicservice.example/newmkg/update.aspx?netver=22&model=").append(model).append("&userid=").append(uid).append("&oemid=").append(oemId).append("&ver=").append(i).append("&os=").append(os).append(userParam).append("&md5=").append(new Signer().md5(signSource)).toString();
        return url.toLowerCase();
    }

    // start-up statistics ping (the answer is not read)
    public static String buildStatUrl(int i)
    {
        // Action code 1 with the client version as v=.
        String query = (new StringBuffer()).append(loadUserInfo(0)).append("&A=").append(1).append("&O=").append(oemId).append("&K=").append(makeSign(1)).append("&P=").append(platform).append("&v=").append(i).toString();
        return (new StringBuffer()).append("http://mkg.musicservice.example/stat.aspx?").append(query).toString().toLowerCase();
    }

    /**
     * Maps the platform name to the numeric os parameter; any platform not listed gives 0.
     * Requires setPlatform to have run.
     */
    private static int osCode()
    {
        if (platform.equals("SE_JP5"))
            return 10;
        if (platform.equals("SE_JP6"))
            return 11;
        return platform.equals("S40MAX") ? 12 : 0;
    }

    /**
     * Reuses the ad request with R=ucweb.
     */
    public static void openUcweb() throws ConnectionNotFoundException
    {
        openAd("ucweb");
    }

    /**
     * Uses the same signing scheme as buildUpdateUrl, with the version fixed at 21100. The file
     * name, id3 tags, screen size and id3 flag are sent but not signed, and the os code repeats
     * the osCode mapping inline.
     */
    public static String buildSingerImgUrl(String fileName, String singer, String song, int i, int screenWidth, int screenHeight, boolean id3)
    {
        Signer signer = new Signer();
        int os = 0;
        if (platform.equals("SE_JP5"))
            os = 10;
        else
        if (platform.equals("SE_JP6"))
            os = 11;
        else
        if (platform.equals("S40MAX"))
            os = 12;
        String info = loadUserInfo(0);
        String uid = info.substring(4, info.indexOf("&D="));
        String encodedFile = UrlEncoder.encode(fileName, "UTF-8");
        if (singer != null)
            singer = UrlEncoder.encode(singer, "UTF-8");
        if (song != null)
            song = UrlEncoder.encode(song, "UTF-8");
        String signSource = (new StringBuffer()).append("SIGN_SALT_PLACEHOLDER22").append(uid).append(oemId).append(21100).append(os).append(userId != null ? userId : "").toString();
        String host;
        // setImgHost can point requests at another host; null keeps the default.
        if (imgHost != null)
            host = imgHost;
        else
            host = "g.musicservice.example";
        String base = (new StringBuffer()).append("http://").append(host).append("/newmkg/ImgSinger.aspx?").toString();
        String userParam;
        if (userId != null)
            userParam = (new StringBuffer()).append("&IdUser=").append(userId).toString();
        else
            userParam = "";
        String id3Param;
        // The id3true flag goes after md5, outside the signed values.
        if (id3)
            id3Param = "&id3true=x";
        else
            id3Param = "";
        String query = (new StringBuffer()).append("netver=22&model=").append(model).append("&screenx=").append(screenWidth).append("&screeny=").append(screenHeight).append("&filename=").append(encodedFile).append("&id3singer=").append(singer).append("&id3song=").append(song).append("&userid=").append(uid).append("&oemid=").append(oemId).append("&ver=").append(21100).append("&os=").append(os).append(userParam).append("&md5=").append(signer.md5(signSource)).append(id3Param).toString();
        String url = (new StringBuffer()).append(base).append(query).toString();
        return url.toLowerCase();
    }

    /**
     * Same layout as buildSingerImgUrl without the screen size, sent to songkrc.aspx on songHost
     * when one is set.
     */
    public static String buildSongKrcUrl(String fileName, String singer, String song, int i, boolean id3)
    {
        Signer signer = new Signer();
        int os = 0;
        if (platform.equals("SE_JP5"))
            os = 10;
        else
        if (platform.equals("SE_JP6"))
            os = 11;
        else
        if (platform.equals("S40MAX"))
            os = 12;
        String info = loadUserInfo(0);
        String uid = info.substring(4, info.indexOf("&D="));
        String encodedFile = UrlEncoder.encode(fileName, "UTF-8");
        if (singer != null)
            singer = UrlEncoder.encode(singer, "UTF-8");
        if (song != null)
            song = UrlEncoder.encode(song, "UTF-8");
        String signSource = (new StringBuffer()).append("SIGN_SALT_PLACEHOLDER22").append(uid).append(oemId).append(21100).append(os).append(userId != null ? userId : "").toString();
        String host;
        if (songHost != null)
            host = songHost;
        else
            host = "g.musicservice.example";
        String base = (new StringBuffer()).append("http://").append(host).append("/newmkg/songkrc.aspx?").toString();
        String userParam;
        if (userId != null)
            userParam = (new StringBuffer()).append("&IdUser=").append(userId).toString();
        else
            userParam = "";
        String id3Param;
        if (id3)
            id3Param = "&id3true=x";
        else
            id3Param = "";
        String query = (new StringBuffer()).append("netver=22&model=").append(model).append("&filename=").append(encodedFile).append("&id3singer=").append(singer).append("&id3song=").append(song).append("&userid=").append(uid).append("&oemid=").append(oemId).append("&ver=").append(21100).append("&os=").append(os).append(userParam).append("&md5=").append(signer.md5(signSource)).append(id3Param).toString();
        String url = (new StringBuffer()).append(base).append(query).toString();
        return url.toLowerCase();
    }

    /**
     * flag true forces a check. Otherwise the last-check date from PlayerDataStore.loadUpdate2 is
     * read as year, month and day and compared with today.
     */
    public static void checkUpdate(int i, boolean flag)
    {
        if (!flag)
        {
            int lastCheck[] = PlayerDataStore.loadUpdate2();
            TimeZone timezone = TimeZone.getDefault();
            Calendar calendar = Calendar.getInstance(timezone);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so the stored month is compared on that zero-based
            // scale.
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // skip when the current date is not past the last check date
            if (year <= lastCheck[0] && month <= lastCheck[1] && day <= lastCheck[2])
                return;
        }
        // The single shared updateWorker is reset and reused rather than replaced, so the same
        // object serves every check.
        if (updateWorker != null)
            updateWorker.reset();
        else
            updateWorker = new Downloader();
        (new Thread(new UpdateTask(21100, flag))).start();
    }

    /**
     * Follows the same pattern as checkUpdate for the statistics ping, but with no date gate:
     * every call starts a new StatTask thread.
     */
    public static void startStatTask(int i)
    {
        if (statWorker != null)
            statWorker.reset();
        else
            statWorker = new Downloader();
        (new Thread(new StatTask(21100))).start();
    }

    /**
     * Signed like buildUpdateUrl with version 21100. Only model, screen size and identity are
     * sent, always to the default host.
     */
    public static String buildSubjectImgUrl(int i, int screenWidth, int screenHeight)
    {
        Signer signer = new Signer();
        int os = 0;
        if (platform.equals("SE_JP5"))
            os = 10;
        else
        if (platform.equals("SE_JP6"))
            os = 11;
        else
        if (platform.equals("S40MAX"))
            os = 12;
        String info = loadUserInfo(0);
        String uid = info.substring(4, info.indexOf("&D="));
        String signSource = (new StringBuffer()).append("SIGN_SALT_PLACEHOLDER22").append(uid).append(oemId).append(21100).append(os).append(userId != null ? userId : "").toString();
        String base = "http://g.musicservice.example/newmkg/ImgSubject.aspx?";
        String userParam;
        if (userId != null)
            userParam = (new StringBuffer()).append("&IdUser=").append(userId).toString();
        else
            userParam = "";
        String query = (new StringBuffer()).append("netver=22&model=").append(model).append("&screenx=").append(screenWidth).append("&screeny=").append(screenHeight).append("&userid=").append(uid).append("&oemid=").append(oemId).append("&ver=").append(21100).append("&os=").append(os).append(userParam).append("&md5=").append(signer.md5(signSource)).toString();
        String url = (new StringBuffer()).append(base).append(query).toString();
        return url.toLowerCase();
    }

    /**
     * A SecurityException from the platform is swallowed, while ConnectionNotFoundException
     * reaches the caller.
     */
    public static void openPlatformUrl(String url, MIDlet midlet) throws ConnectionNotFoundException
    {
        try
        {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served; popup 18 is shown in that case.
            if (midlet.platformRequest(url.toLowerCase()))
                AppConfig.popup.show(18);
            return;
        }
        catch (SecurityException e)
        {
            return;
        }
    }

    /**
     * Keeps only ASCII 0-9 in their order, e.g. 12-34ab5 gives 12345; text without digits gives an
     * empty string.
     */
    private static String extractDigits(String text)
    {
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (ch >= '0' && ch <= '9')
                stringbuffer.append(ch);
        }
        return stringbuffer.toString();
    }

    /**
     * Writes the number in base 31 through the 31-character table, least significant digit first.
     * Null digits and values of 0 or less give null.
     */
    private static String encodeBase31(String digits, int radix)
    {
        String result;
        if (digits == null)
        {
            result = null;
        } else
        {
            String encoded = "";
            result = null;
            // Long.parseLong needs a non-empty digit string whose value fits in a long.
            long value = Long.parseLong(digits);
            if (value <= 0L)
            {
                result = null;
            } else
            {
                // Example: 100 leaves remainder 7, so table index 7 is written; the quotient 3
                // ends the loop and index 3 follows, giving table[7] then table[3].
                while (value > 30L) 
                {
                    int index = (int)(value % 31L);
                    encoded = (new StringBuffer()).append(encoded).append("089akmgxjrshynopqf57i1d23tvwbcz".charAt(index)).toString();
                    value /= 31L;
                }
                String last = (new StringBuffer()).append(encoded).append("089akmgxjrshynopqf57i1d23tvwbcz".charAt((int)value)).toString();
                result = last;
            }
        }
        return result;
    }

    public static void setOemId(String s)
    {
        oemId = s;
    }

    public static void setPlatform(String s)
    {
        platform = s;
    }

    /**
     * Normalises the model for use in URLs: null becomes empty, otherwise the text is trimmed,
     * lowercased, cut at the first slash and URL-encoded, e.g. " Abc123/1.0 " becomes abc123.
     */
    public static void setModel(String s)
    {
        if (s == null)
        {
            model = "";
        } else
        {
            model = s.trim().toLowerCase();
            int slash = model.indexOf('/');
            if (slash != -1)
                model = model.substring(0, slash);
            model = UrlEncoder.encode(model, "UTF-8");
        }
    }

    /**
     * Seeding Random with the value makes the id depend only on seed. The low eight decimal digits
     * of seed (0x5f5e100 is 100,000,000) are multiplied by 100,000,000, and a random value below
     * 100,000,000 is added. Example: seed 9876543210 gives 76543210 × 100,000,000 plus r, at most
     * 16 digits, which fits in a long.
     */
    private static long generateId(long seed)
    {
        Random random = new Random(seed);
        // The >>> 1 clears the sign bit, so the remainder is never negative.
        long id = 0x5f5e100L * (seed % 0x5f5e100L) + ((long)(random.nextInt() >>> 1) % 0x5f5e100L);
        return id;
    }

    /**
     * Only the first value is kept; later calls are ignored once userId is non-null.
     */
    public static void setUserId(String s)
    {
        if (userId == null)
            userId = s;
    }

    public static void setImgHost(String s)
    {
        imgHost = s;
    }

    public static void setSongHost(String s)
    {
        songHost = s;
    }

    static String getPlatform()
    {
        return platform;
    }

    static String getOemId()
    {
        return oemId;
    }

    static String getUserId()
    {
        return userId;
    }

    static String getModel()
    {
        return model;
    }

    static void log(String s)
    {
        System.out.println((new StringBuffer()).append("KGService@").append(s).toString());
    }

    /**
     * Set through the setters and read by every builder, so they must be set before any URL is
     * built.
     */
    private static String oemId;
    private static String model;
    private static String platform;
    private static String userId = null;
    private static String imgHost = null;
    private static String songHost = null;
    /**
     * Shared with the background tasks; checkUpdate and startStatTask reset or create these before
     * each run.
     */
    static Downloader updateWorker;
    static Downloader statWorker;
    /**
     * Read by openUpdatePage; null until an update page is recorded.
     */
    static String updatePageUrl;
}
