/*
 * Holds one list row made of an optional icon followed by optional text. The constructor sizes the
 * row so that paint can centre the shorter of icon and text vertically. The class also carries
 * static helpers that fill a SongInfo from the file's tags. loadSongInfo picks a tag reader by the
 * song's format and copies that reader's fields. fillSongInfo and splitTitleArtist call it on a
 * fresh SongInfo built from the same path, then derive display titles and artists, falling back to
 * splitting the file name.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 列表项
 */
public class ListItem2
{
    /**
     * 主要文本
     */
    String text;

    /**
     * 次要文本
     */
    String subText;

    /**
     * 图标
     */
    private Image icon;

    /**
     * 尺寸
     */
    private int width;
    /**
     * Height of the taller of icon and font line; the constructor sets it, and it stays 0 when
     * icon and text are both null.
     */
    int height;

    /**
     * 文字y坐标
     */
    private int textY;

    /**
     * 图标y坐标
     */
    private int iconY;

    /**
     * 字体
     */
    Font font;

    /**
     * 字体色
     */
    int color;

    /**
     * 是否被选中
     */
    boolean selected;

    /**
     * Leaves all fields at their defaults: no icon, no text, zero size and zero offsets, so paint
     * draws nothing until fields are assigned.
     */
    public ListItem2()
    {

    }

    /**
     * 构造列表项对象
     * @param parent 父画布
     * @param mainText 文本
     * @param subText 次要文本，为null时使用主要文本
     * @param icon 图标
     */
    public ListItem2(ParentCanvas parent, String mainText, String subText, Image icon)
    {
        this.text = mainText;
        // A null subText falls back to the main text, so subText is null only when mainText is
        // too.
        if(subText == null){
            this.subText = mainText;
        }else{
            this.subText = subText;
        }
        
        this.icon = icon;
        
        // Uses the first configured font index; width, height and both offsets below are computed
        // from this font, so assigning another font later does not update them.
        this.font = Resources.fonts[Resources.fontIndices[0]];
        this.color = 0;              
        this.selected = false;
                
        // Width adds the icon width and the text width; height ends as the larger of icon height
        // and font height.
        this.width = 0;
        this.height = 0;        
        if (this.icon != null)
        {
            this.width += this.icon.getWidth();
            this.height = this.icon.getHeight();
            if(this.text !=null ){
                // Centres a short icon within the font height: a 12 px icon with a 16 px font
                // gives iconY = (16-12)/2 = 2, while an icon at least as tall as the font gets 0.
                this.iconY = this.height > this.font.getHeight() ? 0:Math.abs(this.font.getHeight() - this.height)/2;
            }
        }
        
        if (this.text != null)
        {
            this.width += this.font.stringWidth(this.text);
            this.height = Math.max(this.font.getHeight(), this.height);
            if(this.icon != null){
                // Height already includes the font height at this point, so textY works out to
                // (height - fontHeight)/2: a 24 px icon with a 16 px font gives textY 4 and iconY
                // 0.
                this.textY = this.font.getHeight() > this.height ? 0:Math.abs(this.font.getHeight() - this.height)/2;
            }
        }
        
        
    }

    /**
     * 绘制列表项
     * @param x 起点坐标x
     * @param y 起点坐标y
     * @param g 画笔
     */
    public final void paint(int x, int y, Graphics g)
    {
        if (this.icon != null)
        {            
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the item's top-left corner,
            // and the text is then drawn just right of the icon.
            g.drawImage(this.icon, x, y+this.iconY, 20);
            x += this.icon.getWidth();
        }

        if (this.text != null)
        {         
            g.setFont(this.font);
            g.setColor(this.color);
            g.drawString(this.text, x, y+this.textY, 20);
        }
    }
    
    
    /**
     * 读取歌曲文件的标签信息
     * @param songInfo 歌曲
     * @param loadArtist 是否读取附加信息
     * @return 读取结果
     */
    public static boolean loadSongInfo(SongInfo songInfo, boolean loadArtist, boolean loadExtra, boolean loadFile, boolean forceReload)
    {
	// Rejects a null SongInfo or path; format is used without a check, so it must be non-null.
	if(!isValidSong(songInfo))
	    return false;
	 boolean flag = false;
	String ext = songInfo.format.toLowerCase();
	if(ext.equals("mp3"))
	{
            Mp3Parser mp3Parser = new Mp3Parser();
            // The result follows the MP3 parser's own return value, and the tag fields are copied
            // even when parsing fails.
            flag = mp3Parser.parse(songInfo.path, loadArtist, 1, false);
            songInfo.title = mp3Parser.title;
            songInfo.artist = mp3Parser.artist;
            songInfo.album = mp3Parser.album;
            songInfo.year = mp3Parser.year;
            songInfo.comment = mp3Parser.comment;
            songInfo.trackNumber = mp3Parser.trackNumber;
            songInfo.genre = mp3Parser.genre;
            songInfo.fileSize = mp3Parser.fileSize;
            songInfo.duration = mp3Parser.duration;
            // Encryption, cover and audio property fields are copied only when loadArtist is true,
            // the same flag the parser receives.
            if(loadArtist){
                songInfo.encrypted = mp3Parser.encrypted;
                songInfo.hasImage = mp3Parser.hasImage;
                songInfo.cover = mp3Parser.cover;
                songInfo.sampleRate = mp3Parser.sampleRate;
                songInfo.channelMode = mp3Parser.channelMode;
                songInfo.bitrate = mp3Parser.bitrate;
                songInfo.vbr = mp3Parser.vbr;
            }
            songInfo.hasTag = mp3Parser.hasTag;
	} else
	if(ext.equals("wma"))
	{
            Id3v1Reader reader = new Id3v1Reader();
            // For WMA an ID3v1 tag is tried first; when the read fails, hasTag keeps whatever
            // value the SongInfo already had.
            if(reader.readFile(songInfo.path))
                {
                songInfo.title = reader.title;
                songInfo.artist = reader.artist;
                songInfo.album = reader.album;
                songInfo.year = reader.year;
                songInfo.comment = reader.comment;
                songInfo.trackNumber = reader.trackNumber;
                songInfo.genre = reader.genre;
                songInfo.hasTag = reader.hasTag;
            }
            WmaMetadataReader wmaMetadataReader = new WmaMetadataReader();
            // The returned result comes only from the WMA reader, not from the ID3v1 read.
            flag = wmaMetadataReader.loadFile(songInfo.path);
            // WMA metadata text replaces the fields only when no ID3v1 tag was found, so an ID3v1
            // tag takes priority.
            if(!songInfo.hasTag)
            {
                songInfo.title = wmaMetadataReader.title;
                songInfo.artist = wmaMetadataReader.artist;
                songInfo.album = wmaMetadataReader.album;
                songInfo.year = wmaMetadataReader.year;
                songInfo.comment = wmaMetadataReader.comment;
                songInfo.trackNumber = wmaMetadataReader.trackNumber;
                songInfo.genre = wmaMetadataReader.genre;
            }
            songInfo.fileSize = wmaMetadataReader.fileSize;
            songInfo.wmVersion = wmaMetadataReader.wmfSdkVersion;
            songInfo.sampleRate = wmaMetadataReader.sampleRate;
            songInfo.channelMode = wmaMetadataReader.channelMode;
            songInfo.bitrate = wmaMetadataReader.bitrate;
	} else
        if(ext.equals("wav")){
            Id3v1Reader reader = new Id3v1Reader();
            if(reader.readFile(songInfo.path)){
               songInfo.title = reader.title;
               songInfo.artist = reader.artist;
               songInfo.album = reader.album;
               songInfo.year = reader.year;
               songInfo.comment = reader.comment;
               songInfo.trackNumber = reader.trackNumber;
               songInfo.genre = reader.genre;
               songInfo.hasTag = reader.hasTag;
            }
            WavParser wavParser = new WavParser();
            // As for WMA, the result reflects only the WAV parse, and text fields come solely from
            // an ID3v1 tag if one exists.
            flag = wavParser.parse(songInfo.path);
            songInfo.fileSize = wavParser.fileSize;
            songInfo.sampleRate = wavParser.sampleRate;
            songInfo.channelMode = wavParser.channelMode;
            songInfo.bitrate = wavParser.bitrate;
        } else
	{
            // Any other format relies on the ID3v1 reader alone, and its result is returned.
            Id3v1Reader id3v1Reader = new Id3v1Reader();
            flag = id3v1Reader.readFile(songInfo.path);
            songInfo.title = id3v1Reader.title;
            songInfo.artist = id3v1Reader.artist;
            songInfo.album = id3v1Reader.album;
            songInfo.year = id3v1Reader.year;
            songInfo.comment = id3v1Reader.comment;
            songInfo.trackNumber = id3v1Reader.trackNumber;
            songInfo.genre = id3v1Reader.genre;
            songInfo.fileSize = id3v1Reader.fileSize;
            songInfo.hasTag = id3v1Reader.hasTag;
	}
    	return flag;
    }

    /**
     * Fills songinfo
     * @param songInfo
     * @return
     */
    public static boolean fillSongInfo(SongInfo songInfo)
   {
        // Already-loaded entries skip file access; on failure loaded stays false, so a later call
        // tries again.
        if(songInfo.loaded){
	    return true;
	}
        // Tags are read into a separate SongInfo with the same path, so only the display fields
        // and loaded change on the caller's object.
        SongInfo fileTags = new SongInfo(songInfo.path);
        if(loadSongInfo(fileTags, false, false, true, false))
        {
            songInfo.displayTitle = fileTags.title;
            // An artist already set on the song wins over the artist from the file tag.
            songInfo.displayArtist = songInfo.songArtist != null ? songInfo.songArtist : fileTags.artist;
            System.out.println((new StringBuffer()).append(songInfo.displayTitle).append(" - ").append(songInfo.displayArtist).toString());
            songInfo.loaded = true;
            return true;
        }
        return false;
   }

    /**
     * Separates song file into title and artist
     * @param songInfo
     * @param usePath
     * @return
     */
    public static String[] splitTitleArtist(SongInfo songInfo, boolean usePath)
    {
        String title = songInfo.songTitle;
        String artist = songInfo.songArtist;
        System.out.println((new StringBuffer("#:")).append(title).append(",").append(artist).toString());
        // If either stored name is missing, both are replaced: read from the file when not yet
        // loaded, otherwise taken from the display fields set by fillSongInfo. The load result is
        // ignored, so a failed read leaves whatever the fresh SongInfo holds.
        if(title == null || artist == null)
        {
            if(!songInfo.loaded)
            {
                SongInfo fileTags = new SongInfo(songInfo.path);
                loadSongInfo(fileTags, false, false, true, false);
                title = fileTags.title;
                artist = fileTags.artist;
            } else
            {
                title = songInfo.displayTitle;
                artist = songInfo.displayArtist;
            }
        }

            // The file name is split only when both names are empty. The first hyphen, else the
            // first full-width dash, else the first space, separates artist on the left from title
            // on the right: "Singer - Song" gives artist "Singer" and title "Song".
            if((title == null || title.length() == 0) && (artist == null || artist.length() == 0)) {                
                String fileName = AppState.displayName(songInfo.path);
                int dashIndex = fileName.indexOf('-');                
                if(dashIndex == -1) {
                    dashIndex = fileName.indexOf('－');// 全角破折号
                }
                if(dashIndex == -1){
                   dashIndex = fileName.indexOf(' ');// 以空格分隔
                }    
                if(dashIndex != -1)
                {
                    title = fileName.substring(dashIndex + 1).trim();
                    artist = fileName.substring(0, dashIndex).trim();
                } else
                {
                    // Without any separator, the whole name becomes the title and the artist is
                    // empty.
                    title = fileName;
                    artist = "";
                }
            }
        // Nulls become empty strings, so callers always get two non-null entries, title first.
        if(title == null)
            title = "";
        if(artist == null){
            artist = "";
        }
        return new String[] {
            title, artist
        };
    }

    /**
     * Checks only that the object and its path exist; format is not examined.
     */
    static boolean isValidSong(SongInfo songInfo)
    {
        if(songInfo == null)
            return false;
        if(songInfo.path == null)
            return false;
        return true;
    }
}
