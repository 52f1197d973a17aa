import javax.microedition.lcdui.Image;

/**
 * <p>音频文件的信息</p>
 */
public abstract class AudioFileInfo {
	// 音乐文件格式版本
	public int version;
	// 音乐文件长度
	public long fileSize;
	// 播放器状态
	public int state;
	// 当前读取字节数
	public long position;
	// 当前游标
	public int cursor;
	// 当前文件中的描述标签是否有效
	public boolean valid;
	// 文件中是否包含ID3V1标签
	public boolean hasTag;
	// Windows Media Format SDK版本
	public String wmfSdkVersion;
	// 比特率
	public int bitrate;
	// 采样率
	public int sampleRate;
	// 声道
	public String channelMode;
	// 比特每采样
	public int bitsPerSample;
	// 是否含有DRM
	public boolean encrypted;
	// 是否含有附加图片
	public boolean hasImage;
	// 是否VBR编码
	public boolean vbr;
	// 歌手
	public String artist;
	// 歌名
	public String title;
	// 专辑
	public String album;
	// 流派
	public String genre;
	// 年代
	public String year;
	// 注释
	public String comment;
	// 音轨
	public String trackNumber;
	// 专辑封面
	public Image cover;

	/**
	 * 重置所有信息字段
	 */
	protected final void reset() {
		// Unknown numbers are set to -1 rather than 0, so a missing value can be told from a real
		// zero. state, valid and bitsPerSample are not touched here and keep whatever the last
		// read left.
		this.position = 0L;
		this.fileSize = 0L;
		this.hasTag = false;
		this.version = -1;
		this.cursor = -1;
		this.vbr = false;
		this.bitrate = -1;
		this.sampleRate = -1;
		this.cover = null;
		this.channelMode = null;
		this.encrypted = false;
		this.hasImage = false;
		this.artist = null;
		this.title = null;
		this.album = null;
		this.genre = null;
		this.year = null;
		this.comment = null;
		this.trackNumber = null;
		this.wmfSdkVersion = null;
	}
}
