/*
 * Keeps the in-memory music library, the ringtone list, the m3u playlists and the album and singer
 * groupings, and drives one MMAPI Player over whichever Vector is the current queue. Scanning
 * (rescanLibrary or scanPath, then scanDirectory and addTrack, then loadPlaylistFiles) fills
 * tracks and ringtones, carries info over from the previous SongInfo objects, and persists the
 * result through saveDatabase and savePlaylistFile. playQueue is not a copy: it points at tracks,
 * ringtones, a playlist Vector or an index group, so removals and clears through it act on those
 * shared lists. playNext and playPrevious only move queuePos according to AppConfig.repeatMode and
 * start nothing, while onTrackEnded picks the next index and plays it itself. Positions, counts
 * and redraw flags are mirrored into AppConfig statics for the UI.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Only saveDatabase and savePlaylists are synchronized; every other method reads and writes the
 * shared fields without locking.
 */
public class PlaylistPlayer {

    // 曲库中的所有歌曲
    Vector tracks = new Vector();
    // 当前播放队列
    Vector playQueue;
    // 随机播放顺序
    int[] shuffleOrder;
    // 随机播放顺序中的位置
    int shufflePos;
    // 当前曲目
    SongInfo currentTrack;
    // 所有m3u播放列表集合
    Hashtable playlists;
    // 按头像或歌手分组的索引
    Hashtable albumIndex;
    // 歌手索引
    private Hashtable singerIndex;
    // 待加载的m3u文件路径
    private Vector m3uFiles = new Vector();
    // 扫描根目录
    private String[] rootDirs;
    // 支持的音频扩展名
    private String[] audioExtensions;
    /**
     * playIndex sets this to true after a successful start, and releasePlayer and the failure
     * paths of playIndex set it to false; startPlayback and pausePlayback leave it unchanged,
     * although togglePlayPause decides from it.
     */
    public boolean isPlaying;

    // 铃声
    Vector ringtones;
    /**
     * Created only when AppConfig.fileSupport is set; the load and save methods return early while
     * it is null, so without file support nothing is read or written.
     */
    FileControl fileStore;
    /**
     * The single active player: playTrack replaces it and releasePlayer closes it and sets it to
     * null, which is why every use is guarded by a null or CLOSED check.
     */
    Player player;
    /**
     * Position of the loaded track in playQueue, or -1 when none is loaded; updateCurrentTrack
     * derives currentTrack from it, and each change is copied into AppConfig.savedTrackIndex.
     */
    int currentIndex;
    /**
     * Read from the player when a track is prepared; getDuration returns this cached value instead
     * of asking the player again.
     */
    private long mediaDuration;
    /**
     * Set whenever the library changes, so the next buildAlbumIndex call regroups instead of
     * returning the cached map.
     */
    boolean albumIndexDirty;
    /**
     * Plays the same role as albumIndexDirty, for buildSingerIndex.
     */
    private boolean singerIndexDirty;

    /**
     * Seeded from the clock in the constructor, so each run produces a different shuffle.
     */
    private Random random;
    /**
     * Used for every tag and value read from or written to the database file; both directions must
     * agree or the tags would stop matching.
     */
    private String charset = "UTF-8";
    /**
     * Attached to every player that playTrack creates.
     */
    PlayerListener listener;
    /**
     * Cursor that playNext and playPrevious move; it can run ahead of currentIndex until that
     * position is played, and restoreQueuePos brings it back.
     */
    int queuePos;
    /**
     * Counts consecutive failures inside skipFailed, so the recursion through onTrackEnded stops
     * after one pass over the queue.
     */
    private int failedTracks;

    /**
     * Roots and audio extensions are read only here, so later changes to them in AppState do not
     * reach this instance.
     */
    public PlaylistPlayer() {
        rootDirs = AppState.getRoots();
        audioExtensions = AppState.getExtensions("audio");

        random = new Random(System.currentTimeMillis());
        if (AppConfig.fileSupport) {
            fileStore = new FileControl();
        }

        // resetFields also zeroes the AppConfig counters and saved positions, so creating a player
        // clears that global state.
        resetFields();
    }

    /**
     * 加载前初始化重要变量
     *
     */
    private void resetFields() {
        // A saved type and index of -1 mean there is no queue to restore; the Vectors themselves
        // are emptied by clearAll, not here.
        AppConfig.savedListType = -1;
        AppConfig.savedTrackIndex = -1;
        currentIndex = -1;

        currentTrack = null;
        playQueue = null;
        isPlaying = false;

        // The chained assignment zeroes both the current and the previous count in one step.
        AppConfig.taskTotal = AppConfig.prevTrackCount = 0;
        AppConfig.ringtoneCount = AppConfig.prevRingtoneCount = 0;
        AppConfig.playlistCount = 0;
    }

    /**
     * 清空原来所有歌曲信息并重新扫描文件
     *
     */
    public final void rescanLibrary() {
        // 先停止播放
        resetPlayback();
        // Closing the player also sets currentIndex to -1 and currentTrack to null, so no stale
        // position survives the rescan.
        releasePlayer();

        // 保留原来的歌曲，以便拷贝已读取的信息
        int n = tracks == null ? 0 : tracks.size();
        Vector lastTracks = new Vector(n);
        for (int i = 0; i < n; i++) {
            lastTracks.addElement(tracks.elementAt(i));
        }

        // clearAll ends with resetFields, so playQueue is null from here on and the later
        // rebuildShuffleOrder yields an empty order.
        clearAll();

        // scanDirectory increments this once for every directory it visits, nested ones included.
        AppConfig.scannedDirCount = 0;
        for (int i = 0; i < rootDirs.length; i++) {
            // A false result means the scan was cancelled or the library reached its size cap, so
            // the remaining roots are skipped.
            if (!scanDirectory(rootDirs[i], 0)) {
                break;
            }
        }

        // 扫描被取消时不加载m3u文件
        if (!AppConfig.backgroundStopRequested) {
            // Consumes the m3u paths gathered during the scan; listed files that the scan did not
            // find are added to the library here.
            loadPlaylistFiles();
        } else {
            // When cancelled, playlists starts empty, while the m3u paths collected so far stay in
            // m3uFiles.
            this.playlists = new Hashtable(5);
        }

        // Each new track that matches an old one by SongInfo.equals takes its ringtone name and
        // picture, and takes its duration only when the scan found none; ringtones are not
        // matched. The cost is new × old comparisons, for example 200 × 200 = 40,000 equals calls.
        if (tracks != null) {
            int len0 = tracks.size();
            for (int i = 0; i < len0; i++) {
                int len = lastTracks.size();
                for (int j = 0; j < len; j++) {
                    SongInfo t = (SongInfo) tracks.elementAt(i);
                    SongInfo old = (SongInfo) lastTracks.elementAt(j);
                    if (t.equals(old)) {
                        t.ringtoneName = old.ringtoneName;
                        t.picture = old.picture;
                        if (t.duration == 0) {
                            t.duration = old.duration;
                        }
                    }
                }
            }
        }

        // 释放资源
        lastTracks.removeAllElements();

        // Only a hint to the VM to reclaim the old objects the copy held.
        System.gc();
        // 确保重要目录存在
        if (ensureDirs()) {
            saveDatabase();
        }

        rebuildShuffleOrder();
    }

    /**
     * 扫描指定目录下的音频文件，append不为0时不清空原先数据
     *
     * @param dir
     */
    public final void scanPath(String dir, int append) {
        // 播放列表发生变化时应停止播放
        resetPlayback();
        // Stops the current player before the list contents change under it.
        releasePlayer();

        Vector lastTracks = null;
        // With a non-zero append the library is kept and the scan only adds, and addTrack skips
        // paths already present; with 0, tracks must be non-null because it is read without a
        // check.
        if (append == 0) {
            // 保留原来的歌曲，以便拷贝已读取的信息
            int count = tracks.size();
            lastTracks = new Vector(count);
            for (int i = 0; i < count; i++) {
                lastTracks.addElement(tracks.elementAt(i));
            }
            clearAll();
        }

        AppConfig.scannedDirCount = 0;
        // The result is ignored; unlike rescanLibrary, the m3u files below are loaded even after a
        // cancel.
        scanDirectory(dir, 0);
        loadPlaylistFiles();

        // 拷贝原来的信息
        if (append == 0 && tracks != null) {
            // Only the ringtone name and picture are carried over here, not the duration.
            int len0 = tracks.size();
            for (int i = 0; i < len0; i++) {
                int len = lastTracks.size();
                for (int j = 0; j < len; j++) {
                    SongInfo t = (SongInfo) tracks.elementAt(i);
                    SongInfo old = (SongInfo) lastTracks.elementAt(j);
                    if (t.equals(old)) {
                        t.ringtoneName = old.ringtoneName;
                        t.picture = old.picture;
                    }
                }
            }

            // 释放资源
            lastTracks.removeAllElements();
        }
        System.gc();
        // Writes the database and then every playlist file.
        saveState();

        rebuildShuffleOrder();
    }

    /**
     * 保存数据库和所有播放列表
     *
     */
    public final void saveState() {
        // The database records only playlist names, so the m3u files must also be written for the
        // list contents to survive.
        saveDatabase();
        savePlaylists();
    }

    /**
     * 保存指定名称的播放列表
     *
     * @param path
     */
    public final void savePlaylist(String path) {
        // A null name means save everything rather than a single list.
        if (path == null) {
            saveState();
            return;
        }

        // The name must be a key of playlists, because savePlaylistFile reads its Vector without a
        // null check.
        savePlaylistFile(path);
    }

    /**
     * 将歌曲加入播放列表
     *
     * @param song
     * @param playlist
     * @return
     */
    public final boolean addToPlaylist(SongInfo song, String playlist) {
        // 该列表不存在，失败
        if (!playlists.containsKey(playlist)) {
            // playlists must already exist; this dereferences it directly.
            return false;
        }

        // Only songs already in the library may join a list, and a song already in the list is
        // refused, so a list holds at most one equal entry. The change stays in memory until
        // savePlaylistFile runs.
        if (tracks.contains(song) && !((Vector) playlists.get(playlist)).contains(song)) {
            ((Vector) playlists.get(playlist)).addElement(song);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 创建一个新的播放列表
     *
     * @param playlist
     * @return
     */
    public final boolean createPlaylist(String playlist) {
        // Created lazily, so a list can be created before any m3u file has been loaded.
        if (playlists == null) {
            playlists = new Hashtable(5);
        }

        // A duplicate name leaves the existing list and the counter untouched.
        if (playlists.containsKey(playlist)) {
            System.out.println("列表已存在!");
            return false;
        }

        // The new list is empty and exists only in memory until it is saved.
        playlists.put(playlist, new Vector());
        System.out.println("列表" + playlist + "被创建");

        // Lists created by loadPlaylistFile are counted here as well.
        AppConfig.playlistCount++;
        return true;
    }

    /**
     * 返回指定播放列表songs
     *
     * @param playlist
     * @return
     */
    public final Vector getPlaylist(String playlist) {
        // Returns a fresh empty Vector when no lists exist, but null for an unknown name, so
        // callers must handle both cases.
        if (playlists == null) {
            return new Vector(0);
        }

        return (Vector) playlists.get(playlist);
    }

    /**
     * 当前歌手所包含的歌曲
     *
     * @param singer
     * @return
     */
    public final Vector getSingerTracks(String singer) {
        // singerIndex stays null until switchQueue or buildSingerIndex builds it; an unknown
        // singer returns null.
        if (singerIndex == null) {
            return new Vector(0);
        }
        return (Vector) singerIndex.get(singer);
    }

    /**
     * 创建必要的文件目录
     *
     * @return
     */
    public final boolean ensureDirs() {
        // Each folder is attempted only after the previous one succeeded; the first failure stops
        // the rest.
        if (fileStore == null) {
            return false;
        }
        // 根目录
        if (!FileControl.makeDirectory(AppConfig.downloadRoot + "KuGou/")) {
            return false;
        }

        // 保存数据库
        if (!FileControl.makeDirectory(AppConfig.downloadRoot + "KuGou/data/")) {
            return false;
        }

        // 保存歌词
        if (!FileControl.makeDirectory(AppConfig.downloadRoot + "KuGou/lyrics/")) {
            return false;
        }

        // 保存歌手图片
        if (!FileControl.makeDirectory(AppConfig.downloadRoot + "KuGou/singerres/")) {
            return false;
        }

        // 保存播放列表
        if (!FileControl.makeDirectory(AppConfig.downloadRoot + "KuGou/kugouplaylist/")) {
            return false;
        }

        // Also creates the download folder named in AppConfig.
        if (!FileControl.makeDirectory(AppConfig.downloadRoot + AppConfig.downloadFolder)) {
            return false;
        }
        return true;
    }

    /**
     * 切换当前播放队列
     *
     * @return 选定的列表不存在而改用所有歌曲时返回false
     */
    public final boolean switchQueue(String queue, int type) {
        // Type codes: 0 is the whole library, 1 is an albumIndex group, 2 is a named playlist, 3
        // is a singerIndex group and 4 is ringtones. Any other value changes nothing but is still
        // saved. For example, (“x”, 2) with no playlist called x falls back to tracks, saves
        // “allmusic*” with type 0 and returns false.
        boolean targetChange = true;
        switch (type) {
            case 0:
                // This is a reference comparison; when the queue is already selected the method
                // returns true early and leaves the saved name, marquee and shuffle order
                // untouched.
                if (playQueue != tracks) {
                    playQueue = tracks;
                    break;
                }
                return true;
            case 1:
                // The index is built only when the field is null; an existing map is used without
                // checking albumIndexDirty.
                if (albumIndex == null) {
                    albumIndex = buildAlbumIndex();
                }

                if ((albumIndex == null) || !albumIndex.containsKey(queue)) {
                    playQueue = tracks;
                    // 选定的列表不存在，则改用所有歌曲
                    queue = "allmusic*";
                    type = 0;
                    targetChange = false;
                } else {
                    Vector temp = (Vector) albumIndex.get(queue);
                    // A null group breaks out with playQueue unchanged, but the settings below are
                    // still written.
                    if (temp == null) {
                        break;
                    }
                    // Vector.equals compares element by element, so a different Vector holding the
                    // same songs counts as already selected and returns early.
                    if (!temp.equals(playQueue)) {
                        playQueue = temp;
                    } else {
                        return true;
                    }
                }
                break;
            case 2:
                // playlists can be null before any list is created or loaded.
                if ((playlists == null) || !playlists.containsKey(queue)) {
                    playQueue = tracks;
                    // 选定的列表不存在，则改用所有歌曲
                    queue = "allmusic*";
                    type = 0;
                    targetChange = false;
                } else {
                    Vector temp = (Vector) playlists.get(queue);
                    if (!temp.equals(playQueue)) {
                        playQueue = temp;
                    } else {
                        return true;
                    }
                }
                break;
            case 3:
                // Built lazily, the same way as albumIndex in case 1.
                if (singerIndex == null) {
                    singerIndex = buildSingerIndex();
                }
                if ((singerIndex == null) || !singerIndex.containsKey(queue)) {
                    // 选定的列表不存在，则改用所有歌曲
                    playQueue = tracks;
                    queue = "allmusic*";
                    type = 0;
                    targetChange = false;
                } else {
                    Vector singerTemp = (Vector) singerIndex.get(queue);
                    if (!singerTemp.equals(playQueue)) {
                        playQueue = singerTemp;
                    } else {
                        return true;
                    }
                }
                break;
            case 4:
                // If ringtones is still null, playQueue becomes null and the shuffle order below
                // becomes empty.
                if (playQueue != ringtones) {
                    playQueue = ringtones;
                    break;
                }
                return true;
            default:
                break;
        }

        // Remembered so the list choice can be restored later.
        AppConfig.savedListType = type;
        AppConfig.savedListName = queue;

        // 重置列表显示位置
        AppConfig.marqueeReset = true;

        // Every real switch reshuffles and resets shufflePos to 0.
        rebuildShuffleOrder();
        return targetChange;
    }

    /**
     * 从曲库中删除歌曲
     *
     * @return
     */
    public final boolean removeTrack(SongInfo song) {
        // Membership is tested with SongInfo.equals, so an equal object also counts.
        if (!tracks.contains(song)) {
            return false;
        }

        // Only stop playback if the deleted track is
        // currently playing.
        boolean requiresQueueUpdate = true;
        // Playback stops only when the removed song is the loaded one; releasePlayer then clears
        // currentIndex and currentTrack, so no index lookup is needed afterwards.
        if (player != null && player.getState() != Player.CLOSED) {
            if (currentTrack != null) {
                if (currentTrack.equals(song)) {
                    AppConfig.lyricsView.setVisible(false);
                    AppConfig.singerLoader.reset(true);
                    releasePlayer();
                    requiresQueueUpdate = false;
                }
            }
        }

        tracks.removeElement(song);
        // The database is rewritten right away, while the playlist files are rewritten one by one
        // through removeFromPlaylist below.
        saveDatabase();

        // When the queue is tracks itself, the song is already gone; any other queue Vector needs
        // its own removal.
        if (playQueue != null && playQueue != tracks) {
            playQueue.removeElement(song);
        }

        // Clamped so the count never goes below zero.
        AppConfig.taskTotal = Math.max(0, AppConfig.taskTotal - 1);

        // removeFromPlaylist returns false for lists that lack the song, and rewrites the m3u file
        // only for lists that held it.
        Enumeration keys = playlists.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // 从所有播放列表中删除该歌曲
            removeFromPlaylist(song, key);
        }

        // The index is looked up again because earlier removals shift later elements; for example,
        // the current track at 5 with index 2 removed moves to 4. If the track is no longer in the
        // queue, the index becomes -1 and currentTrack becomes null.
        if (requiresQueueUpdate && currentTrack != null) {
            currentIndex = playQueue.indexOf(currentTrack);
            AppConfig.savedTrackIndex = currentIndex;
            updateCurrentTrack();
        }

        rebuildShuffleOrder();

        // Only tracks feed the groupings, so both are marked for rebuild; removeRingtone has no
        // need to do this.
        albumIndexDirty = true;
        singerIndexDirty = true;
        return true;
    }

    /**
     * 删除铃声
     *
     * @return
     */
    public final boolean removeRingtone(SongInfo song) {
        // Same flow as removeTrack, but for the ringtone list and its counter.
        if (!ringtones.contains(song)) {
            return false;
        }

        // Only stop playback if the deleted track is
        // currently playing.
        boolean requiresQueueUpdate = true;
        if (player != null && player.getState() != Player.CLOSED) {
            if (currentTrack != null) {
                if (currentTrack.equals(song)) {
                    AppConfig.lyricsView.setVisible(false);
                    AppConfig.singerLoader.reset(true);
                    releasePlayer();
                    requiresQueueUpdate = false;
                }
            }
        }

        ringtones.removeElement(song);
        saveDatabase();

        // When the queue is ringtones itself, the song is already gone.
        if (playQueue != null && playQueue != ringtones) {
            playQueue.removeElement(song);
        }
        // Clamped at zero, like taskTotal in removeTrack.
        AppConfig.ringtoneCount = Math.max(0, AppConfig.ringtoneCount - 1);
        if (requiresQueueUpdate && currentTrack != null) {
            currentIndex = playQueue.indexOf(currentTrack);
            AppConfig.savedTrackIndex = currentIndex;
            updateCurrentTrack();
        }

        // The queue size may have changed, so the old permutation could point past its end.
        rebuildShuffleOrder();

        return true;
    }

    /**
     * 清空所有的歌曲信息
     *
     */
    private void clearAll() {
        // playQueue usually points at tracks, ringtones or a list Vector, so this empties that
        // shared list as well; resetFields then sets playQueue to null.
        if (playQueue != null) {
            playQueue.removeAllElements();
        }
        if (tracks != null) {
            tracks.removeAllElements();
        }
        if (playlists != null) {
            playlists.clear();
        }
        if (albumIndex != null) {
            albumIndex.clear();
        }
        if (singerIndex != null) {
            singerIndex.clear();
        }
        if (ringtones != null) {
            ringtones.removeAllElements();
        }

        resetFields();
    }

    /**
     * 删除playlist下song
     *
     * @param song
     * @param playlist
     * @return
     */
    public final boolean removeFromPlaylist(SongInfo song, String playlist) {
        // 该列表不存在，失败
        if (!playlists.containsKey(playlist)) {
            // playlists must be non-null here, because it is dereferenced without a check.
            return false;
        }

        if (!((Vector) playlists.get(playlist)).contains(song)) {
            return false;
        }

        // The check only runs while a playlist is the queue type, and it compares currentIndex
        // with the song's position in the current queue.
        boolean requiresQueueUpdate = true;
        // 当前为自定义列表且正在播放该歌曲
        if ((AppConfig.savedListType == 2) && (playQueue != null)) {
            if (currentIndex == playQueue.indexOf(song)) {
                AppConfig.lyricsView.setVisible(false);
                AppConfig.singerLoader.reset(true);
                releasePlayer();
                requiresQueueUpdate = false;
            }
        }

        ((Vector) playlists.get(playlist)).removeElement(song);

        // The index is looked up again, as in removeTrack, because removal shifts later elements.
        if (requiresQueueUpdate && currentTrack != null) {
            currentIndex = playQueue.indexOf(currentTrack);
            AppConfig.savedTrackIndex = currentIndex;
            updateCurrentTrack();
        }

        // A new permutation is built, since the queue may have shrunk.
        rebuildShuffleOrder();
        // 保存该播放列表文件
        savePlaylistFile(playlist);
        return true;
    }

    /**
     * 设置播放模式
     *
     * @param mode
     */
    public final void setPlayMode(int mode) {
        // 随机播放
        if ((mode == 3) || (mode == 4)) {
            // Modes 3 and 4 read shuffleOrder; building it again also resets shufflePos to 0. The
            // meaning of each code is given by playNext and onTrackEnded.
            rebuildShuffleOrder();
        }
        AppConfig.repeatMode = mode;
    }

    /**
     * 获取当前曲目
     */
    void updateCurrentTrack() {
        // An index of -1 or one past the end gives null; playQueue is only dereferenced when the
        // index is not negative, so -1 is safe even when no queue exists.
        if (currentIndex < 0 || currentIndex >= playQueue.size()) {
            currentTrack = null;
            return;
        }

        currentTrack = (SongInfo) playQueue.elementAt(currentIndex);
    }

    /**
     * 准备播放列表的index首歌曲
     *
     * @param index
     */
    public final int playTrack(int index) {
        // 重置歌词可见标志变量
        AppConfig.lyricVisible = false;
        // Lyric flags are cleared before anything can fail, so a failed load leaves no lyrics
        // shown.
        AppConfig.lyricReady = false;
        // 在创建新的播放器时首先要释放原来的资源
        releasePlayer();
        AppConfig.lyricsView.setVisible(false);

        // The index is checked after the release, so a bad index still stops the current playback
        // before returning -1.
        if (index < 0 || index >= playQueue.size()) {
            return -1;
        }

        SongInfo track = (SongInfo) playQueue.elementAt(index);
        try {
            String path = track.path;

            if (!AppConfig.useFileUrl) {
                InputStream is = FileControl.openFile(path, null);
                if (is == null) {
                    return -1;
                }

                player = Manager.createPlayer(is, AppState.getContentType(track.format));
            } else {
                player = Manager.createPlayer("file:///" + path);
            }
            if (player == null || player.getState() == Player.CLOSED) {
                return -1;
            }
            // MMAPI requires realize before prefetch, and the duration read below is most reliable
            // once the player is prefetched.
            player.realize();
            player.prefetch();

            player.addPlayerListener(listener);
            // 使用上次设定的音量
            setVolume(AppConfig.volume);

            // MMAPI reports microseconds, or Player.TIME_UNKNOWN (-1) when the length is not
            // known.
            mediaDuration = player.getDuration();
            // 首次获得时长时保存到数据库
            if (track.duration <= 0) {
                track.duration = mediaDuration;
                saveDatabase();
                KuGouPlayer.screen.releaseScreen();
            }

            // currentIndex is set only on success; the releasePlayer call at the top has already
            // left it at -1.
            currentIndex = index;
            AppConfig.savedTrackIndex = index;
            updateCurrentTrack();
        } catch (Exception me) {
            me.printStackTrace();
            // 0 means an exception during creation or preparation, as opposed to -1 for a bad
            // index or a file that did not open; playIndex treats both as failure.
            return 0;
        }

        // These flags ask the UI to redraw and to show the track info again.
        AppConfig.marqueeReset = true;
        AppConfig.dirty = true;
        AppConfig.trackInfoTicks = 0;
        AppConfig.trackInfoPending = true;
        return 1;
    }

    /**
     * 重置进度和歌曲信息加载
     */
    public static void resetPlayback() {
        // Static because it touches only AppConfig singletons, not this instance.
        AppConfig.lyricsView.reset();
        AppConfig.singerLoader.reset(false);
    }

    /**
     * 开始播放
     */
    public final void startPlayback() {
        try {
            if (player != null && player.getState() != Player.CLOSED) {
                // The album preview is stopped before the main player starts.
                AppConfig.albumScreen.stopPreview();
                player.start();
            }
        } catch (MediaException me) {
            me.printStackTrace();
        }
    }

    /**
     * 暂停播放当前音频文件
     */
    public final void pausePlayback() {
        try {
            if (player != null && player.getState() != Player.CLOSED) {
                player.stop();
            }
        } catch (Exception me) {
            me.printStackTrace();
        }
    }

    /**
     * 释放播放器资源
     */
    public final void releasePlayer() {
        try {
            if (player != null) {
                // Stop, deallocate and close in that order, following the MMAPI lifecycle; a
                // player that is already closed is only dropped.
                if (player.getState() != Player.CLOSED) {
                    // 停止播放
                    player.stop();

                    // 释放播放器资源
                    player.deallocate();

                    // 释放对象资源
                    player.close();
                }
                player = null;

                // These resets run only when a player existed, so a call with no player keeps the
                // current index.
                isPlaying = false;
                currentIndex = -1;
                AppConfig.savedTrackIndex = currentIndex;

                updateCurrentTrack();
            }
        } catch (Exception me) {
            me.printStackTrace();
        }
    }

    /**
     * 播放队列中指定位置的歌曲
     * @return
     */
    public final boolean playIndex(int index) {
        // An out-of-range index returns false without touching the player.
        if (index >= 0 && index < playQueue.size()) {
            try {
                resetPlayback();

                // Only a result of 1 goes on to start; 0 and -1 both hide the lyrics and set
                // playFailed.
                if (playTrack(index) == 1) {
                    if (player != null && player.getState() != Player.CLOSED) {
                        AppConfig.albumScreen.stopPreview();
                        player.start();
                        isPlaying = true;

                        // backgroundMode 0 loads the singer image for the new track; any other
                        // value reloads the background instead.
                        if (AppConfig.backgroundMode == 0) {
                            // 获取当前播放歌曲的信息
                            AppConfig.singerImageLoaded = AppConfig.singerLoader.loadSingerImage(currentTrack);
                        } else {
                            Resources.loadBackground(true);
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    AppConfig.lyricsView.setVisible(false);
                    AppConfig.playFailed = true;
                    return false;
                }
            } catch (MediaException me) {
                // Because playTrack catches its own exceptions, a MediaException here comes from
                // player.start().
                me.printStackTrace();
                if (player != null && player.getState() != Player.CLOSED) {
                    player.close();
                }
                isPlaying = false;

                // Shows popup code 0 for a media error and code 16 for any other exception.
                AppConfig.popup.show(0);
                AppConfig.playFailed = true;

                return false;
            } catch (Exception e) {
                if (player != null && player.getState() != Player.CLOSED) {
                    player.close();
                }
                isPlaying = false;

                AppConfig.popup.show(16);
                AppConfig.playFailed = true;
                return false;
            }
        }
        return false;
    }

    public final boolean isReady() {
        if (player != null) {
            // Only STARTED counts; a prefetched but paused player is not ready.
            if (player.getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * 计算前一曲在队列中的位置
     */
    public final void playPrevious() {
        if (playQueue == null) {
            return;
        }

        // getPosition is in microseconds and toMillis converts it; after the first 6 seconds
        // queuePos stays where it is.
        long elapsed = AppState.toMillis(getPosition());
        // 刚开始播放时才后退一曲
        if (elapsed < 6000) {
            switch (AppConfig.repeatMode) {
                case 0:
                case 1:
                    // Modes 0 and 1 stop at the first track; mode 2 wraps, so 0 becomes size − 1.
                    queuePos = Math.max(0, queuePos - 1);
                    return;
                case 2:
                    queuePos = (queuePos - 1 < 0) ? playQueue.size() - 1 : queuePos - 1;
                    return;
                case 3:
                    // Steps back in the shuffled order; the result is -1 when queuePos is not
                    // found in it.
                    queuePos = shuffledNeighbor(queuePos, -1);
                    return;
                case 4:
                    if ((shufflePos >= 0) && (shuffleOrder != null)) {
                        // the playing track is shuffleOrder[shufflePos - 1]: go back to the one before it
                        queuePos = shuffleOrder[(shufflePos = Math.max(1, shufflePos - 1)) - 1];
                        return;
                    }
                    break;
                case 5:
                    queuePos = shuffledNeighbor(queuePos, -1);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * 计算下一曲在队列中的位置
     */
    public final void playNext() {
        if (playQueue == null) {
            return;
        }

        switch (AppConfig.repeatMode) {
            case 0:
                // Modes 0 and 2 wrap and mode 1 stays on the last track. For example, with size 5
                // and queuePos 4, the result is 0 in mode 0 and 4 in mode 1.
                queuePos = (queuePos + 1 >= playQueue.size()) ? 0 : queuePos + 1;
                return;
            case 1:
                queuePos = Math.min(playQueue.size() - 1, queuePos + 1);
                return;
            case 2:
                queuePos = (queuePos + 1 > playQueue.size() - 1) ? 0 : queuePos + 1;
                return;
            case 3:
                if (queuePos < playQueue.size()) {
                    // The result is -1 when queuePos is missing from shuffleOrder.
                    queuePos = shuffledNeighbor(queuePos, 1);
                    return;
                }
                break;
            case 4:
                if ((shuffleOrder != null) && (shufflePos < shuffleOrder.length)) {
                    // shufflePos points at the next unused entry; once it passes the end, queuePos
                    // is left unchanged.
                    queuePos = shuffleOrder[shufflePos++];
                    return;
                }
                break;
            case 5:
                if (queuePos < playQueue.size()) {
                    queuePos = shuffledNeighbor(queuePos, 1);
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * 将队列指针恢复为当前曲目
     */
    public final void restoreQueuePos() {
        // Discards any steps taken with playNext or playPrevious that were never played.
        queuePos = currentIndex;
    }

    /**
     * 当前歌曲播放完毕后按播放模式继续
     *
     */
    public final void onTrackEnded() {
        // Unlike playNext, mode 0 here replays the same track.
        switch (AppConfig.repeatMode) {
            case 0:
                restartPlayback();
                return;
            case 1: {
                // When the current track is already the last one, last equals currentIndex and
                // nothing plays. For example, size 5 with current 4 gives last 4.
                int last = Math.min(playQueue.size() - 1, currentIndex + 1);
                if (last != currentIndex && !playIndex(currentIndex + 1)) {
                    skipFailed(last);
                    return;
                }
                return;
            }
            case 2: {
                // A one-track queue gives next == currentIndex, which falls through to
                // restartPlayback.
                int next = ((currentIndex + 1) > playQueue.size() - 1) ? 0 : (currentIndex + 1);
                if (next != currentIndex) {
                    if (!playIndex(next)) {
                        skipFailed(next);
                        return;
                    }
                    return;
                }
                break;
            }
            case 3:
                // A currentIndex of -1 gives a neighbour of -1, which equals it and falls through
                // to a restart.
                if (currentIndex < playQueue.size()) {
                    int next = shuffledNeighbor(currentIndex, 1);
                    if (next != currentIndex) {
                        if (!playIndex(next)) {
                            skipFailed(next);
                            return;
                        }
                        return;
                    }
                    break;
                }
                // Reached only when currentIndex is at or past the queue size.
                seekTo(-1);
                AppConfig.lyricsView.setVisible(true);
                return;
            case 4:
                // Once the precomputed order is used up, the method returns and playback ends.
                if (shuffleOrder != null && shufflePos < shuffleOrder.length) {
                    int next = shuffleOrder[shufflePos++];
                    if (next != currentIndex) {
                        if (!playIndex(next)) {
                            skipFailed(next);
                            return;
                        }
                        return;
                    }
                    break;
                }
                // 到了乱序播放的末尾
                return;
            // Mode 5 always replays the current track when it ends.
            case 5:
                break;
            default:
                return;
        }
        restartPlayback();
    }

    /**
     * A track that failed at the end of the one before: carry on from its place (playTrack has set
     * currentIndex to -1), going once round the queue at most.
     */
    private void skipFailed(int index) {
        // Example: with three tracks that all fail, failedTracks goes 0→1→2→3 across three nested
        // onTrackEnded calls, the test 3 < 3 fails, and each level then resets the count to 0.
        currentIndex = index;
        if (failedTracks++ < playQueue.size()) {
            onTrackEnded();
        }
        failedTracks = 0;
    }

    /**
     * 从头重新播放当前歌曲
     */
    private void restartPlayback() {
        // MMAPI clips a negative media time to zero, so -1 rewinds to the start before the player
        // starts again.
        if (player != null && player.getState() != Player.CLOSED && player.getState() != Player.UNREALIZED) {
            AppConfig.lyricsView.setVisible(true);
            try {
                player.setMediaTime(-1);
                player.start();
            } catch (MediaException me) {
                me.printStackTrace();
            }
        }
    }

    /**
     * 若播放则暂停，反之亦然
     */
    public final void togglePlayPause() {
        System.out.println("@@@@@@@@@@@@@@@111");
        try {
            // isPlaying is not updated by pausePlayback or startPlayback, so the branch taken
            // depends on what playIndex and releasePlayer last set.
            if (isPlaying) {
                System.out.println("@@@@@@@@@@@@@@@222");
                pausePlayback();
            } else {
                System.out.println("@@@@@@@@@@@@@@@333");
                startPlayback();
            }
        } catch (Exception me) {
            me.printStackTrace();
        }
    }

    /**
     * Plays a song chosen in the library: mode 0 within the queue playing, otherwise from the list
     * chosen (AppConfig.savedListName, of type AppConfig.selectedType) made the queue.
     */
    public final void play(SongInfo song, int mode) {
        // Mode 0 keeps the current queue unless none exists yet; any other mode first switches to
        // the list chosen in AppConfig.
        if (mode != 0 || playQueue == null) {
            switchQueue(AppConfig.savedListName, AppConfig.selectedType);
        }
        // A song missing from the queue gives -1, and nothing plays.
        int index = playQueue.indexOf(song);
        if (index >= 0) {
            // queuePos is kept in step with the index being played.
            queuePos = index;
            playIndex(index);
        }
    }

    /** The status line's text (null hides it). */
    public final void setStatus(String text) {
        // The stored text is never null; visibility carries the hidden state.
        AppConfig.statusText = text == null ? "" : text;
        AppConfig.statusTextVisible = text != null;
        AppConfig.dirty = true;
    }

    /**
     * 定位播放进度
     *
     * @param mediaTime
     */
    public final void seekTo(long mediaTime) {
        // setMediaTime needs a realized player; a MediaException means the format does not support
        // seeking, and it only prints a message.
        if (player != null && player.getState() != Player.CLOSED && player.getState() != Player.UNREALIZED) {
            try {
                player.setMediaTime(mediaTime);
                AppConfig.lyricsView.setVisible(true);
            } catch (MediaException me) {
                System.out.println("不支持时间定位!");
            }
        }
    }

    /**
     * 设置音量
     * valid values 0 through 100
     *
     * @param volume
     */
    public final void setVolume(int volume) {
        // VolumeControl is only available once the player is realized, hence the state checks.
        if (player == null || player.getState() == Player.CLOSED || player.getState() == Player.UNREALIZED) {
            return;
        }

        // The control is looked up by its MMAPI name and may be absent.
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc == null) {
            return;
        }

        // VolumeControl levels range from 0 to 100.
        vc.setLevel(volume);
    }

    /**
     * 获取音量
     * valid values 0 through 100
     */
    public final int getVolume() {
        // 0 is also returned when there is no player or no control, which cannot be told apart
        // from a muted level.
        if (player == null || player.getState() == Player.CLOSED || player.getState() == Player.UNREALIZED) {
            return 0;
        }

        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            return vc.getLevel();
        }

        return 0;
    }

    /**
     * 获取总播放时间
     */
    public final long getDuration() {
        // Returns the cached duration, in microseconds or -1 when unknown, and 0 when no open
        // player exists.
        return (player != null && player.getState() != Player.CLOSED) ? mediaDuration : 0;
    }

    /**
     * 获取当前播放进度
     */
    public final long getPosition() {
        // MMAPI media time is in microseconds.
        return (player != null && player.getState() != Player.CLOSED) ? player.getMediaTime() : 0;
    }

    /**
     * 按头像（无则按歌手）对所有歌曲分组，无变化时返回缓存的索引
     */
    public final Hashtable buildAlbumIndex() {
        // The cached map is returned unless the library has changed since it was last built.
        if (!albumIndexDirty && albumIndex != null) {
            return albumIndex;
        }

        albumIndex = new Hashtable(5);

        if (tracks != null) {
            int len = tracks.size();
            for (int i = 0; i < len; i++) {
                SongInfo song = (SongInfo) tracks.elementAt(i);
                // The key is the picture, falling back to the artist; null or empty keys go to the
                // AppConfig.unknownAlbum group. For example, picture null and artist “A” gives key
                // “A”.
                String album = song.picture;
                if (album == null) {
                    album = song.artist;
                }

                if (album != null && !album.equals("")) {
                    // Songs are appended in library order, so each group keeps the library's
                    // sorting.
                    if (!albumIndex.containsKey(album)) {
                        albumIndex.put(album, new Vector(5));
                        ((Vector) albumIndex.get(album)).addElement(song);
                    } else {
                        ((Vector) albumIndex.get(album)).addElement(song);
                    }
                } else {
                    if (!albumIndex.containsKey(AppConfig.unknownAlbum)) {
                        albumIndex.put(AppConfig.unknownAlbum, new Vector(5));
                        ((Vector) albumIndex.get(AppConfig.unknownAlbum)).addElement(song);
                    } else {
                        ((Vector) albumIndex.get(AppConfig.unknownAlbum)).addElement(song);
                    }
                }
            }
        }
        albumIndexDirty = false;
        return albumIndex;
    }

    // 按路径解析出的歌手对所有歌曲分组，无变化时返回缓存的索引
    public final Hashtable buildSingerIndex() {
        // Cached the same way as albumIndex.
        if (!singerIndexDirty && singerIndex != null) {
            return singerIndex;
        }

        singerIndex = new Hashtable(5);

        // Unlike buildAlbumIndex, this reads tracks without a null check.
        int len = tracks.size();
        for (int i = 0; i < len; i++) {
            SongInfo song = (SongInfo) tracks.elementAt(i);

            String singer = AppState.parseSinger(song.path);

            // Songs whose path yields no singer appear in no group.
            if (singer != null) {
                if (!singerIndex.containsKey(singer)) {
                    singerIndex.put(singer, new Vector(5));
                    ((Vector) singerIndex.get(singer)).addElement(song);
                } else {
                    ((Vector) singerIndex.get(singer)).addElement(song);
                }
            }
        }
        singerIndexDirty = false;
        return singerIndex;
    }

    /**
     * 打乱播放顺序
     *
     */
    private void rebuildShuffleOrder() {
        if (playQueue == null) {
            shuffleOrder = new int[0];
            return;
        }
        // The identity permutation 0..n−1 is shuffled in place below.
        shuffleOrder = new int[playQueue.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = i;
        }

        for (int i = 0; i < shuffleOrder.length; i++) {
            // >>> 1 clears the sign bit so the remainder lies in 0..i. For example, with size 3:
            // i=0 swaps with 0, i=1 picks 0 or 1, and i=2 picks 0 to 2, giving a Fisher–Yates
            // shuffle.
            int swapWith = ((random.nextInt() >>> 1) % (i + 1));
            int temp = shuffleOrder[swapWith];
            shuffleOrder[swapWith] = shuffleOrder[i];
            shuffleOrder[i] = temp;
        }

        // playNext and onTrackEnded then consume the order from its first entry.
        shufflePos = 0;
    }

    /**
     * 获取随机顺序中指定曲目前后的曲目
     *
     * @param currentIndex
     * @param delta
     * @return
     */
    int shuffledNeighbor(int currentIndex, int delta) {
        // The parameter hides the field of the same name; an index outside the queue gives -1.
        if ((currentIndex < 0) || (currentIndex >= shuffleOrder.length)) {
            return -1;
        }

        // 定位当前位置i
        int i = -1;
        // A linear search for the queue index inside the permutation.
        for (int j = 0; j < shuffleOrder.length; j++) {
            if (shuffleOrder[j] == currentIndex) {
                i = j;
                break;
            }
        }

        if (i != -1) {
            // Wraps at both ends. For example, with order {2,0,1}: queue index 1 sits at position
            // 2, and +1 gives (3+3)%3=0, so 2; queue index 2 sits at position 0, and −1 gives
            // (−1+3)%3=2, so 1.
            int idx = i + delta;
            int max = shuffleOrder.length;
            // 循环取目标曲目
            return shuffleOrder[(idx + max) % max];
        }

        // 目标曲目不在当前播放队列中
        return -1;
    }

    /**
     * 加载数据库
     *
     * @return
     */
    boolean loadDatabase() {
        // Counters are reset first, but existing entries in tracks and ringtones are not removed,
        // so loaded records are appended.
        AppConfig.taskTotal = 0;
        AppConfig.ringtoneCount = 0;

        if (fileStore == null) {
            return false;
        }

        InputStream inp = null;
        try {
            String mp3db = AppConfig.downloadRoot + "KuGou/data/" + "kugou.db";
            System.out.println(mp3db);
            if (!FileControl.exists(mp3db)) {
                return false;
            }

            // openFile fills len[0], which the loop then counts down as the bytes still unread.
            int[] len = new int[1];
            inp = FileControl.openFile(mp3db, len);

            if (inp == null) {
                return false;
            }

            // 顺序和值不可变
            String beginItem_ = "开端";
            String endItem_ = "结束";
            String playlistItem_ = "列表";
            String pathItem_ = "路径";
            String titleItem_ = "歌名";
            String performerItem_ = "歌手";
            String albumItem_ = "专辑";
            String genreItem_ = "流派";
            String bitrateItem_ = "比率";
            String samplerateItem_ = "码率";
            String timeItem_ = "时间";
            String sizeItem_ = "大小";
            String publishItem_ = "发行";
            String channelItem_ = "声道";
            String noItem_ = "曲号";
            String pictureItem_ = "头像";
            String mediaNameItem_ = "彩铃";

            SongInfo trackItem = null;
            // Each tag is two CJK characters, which UTF-8 encodes in six bytes, matching this
            // buffer; lengths are four bytes.
            byte[] identifier = new byte[6];
            byte[] contentLen = new byte[4];
            // Record layout: a begin tag, then fields as tag, 4-byte length and value, then an end
            // tag; playlist entries follow the records.
            while (len[0] > 0) {
                len[0] -= inp.read(identifier);
                String id = new String(identifier, charset);
                // Fields arriving while no record is open are read and discarded, because
                // trackItem is null.
                if (id.equals(beginItem_)) {
                    trackItem = new SongInfo();
                } else if (id.equals(endItem_)) {
                    if (tracks == null) {
                        tracks = new Vector(100);
                    }
                    // the ringtones saved after the tracks: clips under 60 s, as addTrack sorts them
                    long time = AppState.toSeconds(trackItem.duration);
                    if (time < 60 && time > 0) {
                        if (ringtones == null) {
                            ringtones = new Vector();
                        }
                        ringtones.addElement(trackItem);
                        AppConfig.ringtoneCount++;
                        trackItem = null;
                        continue;
                    }
                    // Clips of 0 seconds or less and of 60 seconds or more go to tracks.
                    AppConfig.taskTotal++;

                    tracks.addElement(trackItem);
                    trackItem = null;
                } else if (id.equals(playlistItem_)) {
                    // A playlist entry carries only the name, which is queued in m3uFiles for
                    // loadPlaylistFiles.
                    len[0] -= inp.read(contentLen);

                    int valueLen = (int) (AppState.bytesToLong(contentLen));
                    byte[] value = new byte[valueLen];
                    inp.read(value);
                    len[0] -= valueLen;

                    m3uFiles.addElement(new String(value, charset));
                } else {
                    // Unknown tags still consume their length and value, so the stream stays
                    // aligned; zero-length values carry no data.
                    len[0] -= inp.read(contentLen);
                    int valueLen = (int) AppState.bytesToLong(contentLen);
                    if (valueLen > 0) {
                        byte[] value = new byte[valueLen];
                        inp.read(value);
                        len[0] -= valueLen;

                        if (id.equals(pathItem_) && trackItem != null) {
                            trackItem.setPath(new String(value, charset));
                        } else if (id.equals(titleItem_) && trackItem != null) {
                            trackItem.title = new String(value, charset);
                        } else if (id.equals(albumItem_) && trackItem != null) {
                            trackItem.album = new String(value, charset);
                        } else if (id.equals(performerItem_) && trackItem != null) {
                            trackItem.artist = new String(value, charset);
                        } else if (id.equals(mediaNameItem_) && trackItem != null) {
                            trackItem.ringtoneName = new String(value, charset);
                        } else if (id.equals(genreItem_) && trackItem != null) {
                            trackItem.genre = new String(value, charset);
                        } else if (id.equals(samplerateItem_) && trackItem != null) {
                            // A malformed number throws, and the catch below returns false,
                            // keeping the records read so far.
                            trackItem.sampleRate = Integer.parseInt(new String(value, charset));
                        } else if (id.equals(bitrateItem_) && trackItem != null) {
                            trackItem.bitrate = Integer.parseInt(new String(value, charset));
                        } else if (id.equals(noItem_) && trackItem != null) {
                            trackItem.trackNumber = new String(value, charset);
                        } else if (id.equals(timeItem_) && trackItem != null) {
                            trackItem.duration = Long.parseLong(new String(value, charset));
                        } else if (id.equals(sizeItem_) && trackItem != null) {
                            trackItem.fileSize = Long.parseLong(new String(value, charset));
                        } else if (id.equals(publishItem_) && trackItem != null) {
                            trackItem.publisher = new String(value, charset);
                        } else if (id.equals(channelItem_) && trackItem != null) {
                            trackItem.channelMode = new String(value, charset);
                        } else if (id.equals(pictureItem_) && trackItem != null) {
                            trackItem.picture = new String(value, charset);
                        }
                    }
                }
            }
            inp.close();
        } catch (Exception ioe) {
            if (inp != null) try { inp.close(); } catch (Exception e) {}
            return false;
        } catch (OutOfMemoryError ome) {
            if (inp != null) try { inp.close(); } catch (Exception e) {}
            return false;
        }

        return true;
    }

    /**
     * 保存歌曲、铃声和播放列表名到数据库
     */
    public final synchronized void saveDatabase() {
        // Without file support nothing is written.
        if (fileStore == null) {
            return;
        }

        try {
            // 保存数据库
            if (!FileControl.makeDirectory(AppConfig.downloadRoot + "KuGou/data/")) {
                return;
            }

            // 顺序和值不可变
            String beginItem_ = "开端";
            String endItem_ = "结束";
            String playlistItem_ = "列表";
            String pathItem_ = "路径";
            String titleItem_ = "歌名";
            String performerItem_ = "歌手";
            String albumItem_ = "专辑";
            String genreItem_ = "流派";
            String bitrateItem_ = "比率";
            String samplerateItem_ = "码率";
            String timeItem_ = "时间";
            String sizeItem_ = "大小";
            String publishItem_ = "发行";
            String channelItem_ = "声道";
            String noItem_ = "曲号";
            String pictureItem_ = "头像";
            String mediaNameItem_ = "彩铃";

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 第一遍写歌曲，第二遍写铃声
            for (int loop = 0; loop < 2; loop++) {
                Vector songs = null;
                if (loop == 0) {
                    songs = tracks;
                } else {
                    songs = ringtones;
                }
                if (songs != null) {
                    for (int i = 0; i < songs.size(); i++) {
                        SongInfo track = (SongInfo) songs.elementAt(i);

                        // Every record starts and ends with a tag, even when it has no fields.
                        baos.write(beginItem_.getBytes(charset));

                        // Each field is written as tag, then length from intToBytes, then value.
                        // For example, a path “a.mp3” gives the 6-byte tag, a length of 5 and 5
                        // value bytes.
                        if (track.path != null && track.path.length() != 0) {
                            baos.write(pathItem_.getBytes(charset));
                            byte[] value = track.path.getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        if (track.title != null && track.title.length() != 0) {
                            baos.write(titleItem_.getBytes(charset));
                            byte[] value = track.title.getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        if (track.artist != null && track.artist.length() != 0) {
                            baos.write(performerItem_.getBytes(charset));
                            byte[] value = track.artist.getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        if (track.album != null && track.album.length() != 0) {
                            baos.write(albumItem_.getBytes(charset));
                            byte[] value = track.album.getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        if (track.genre != null && track.genre.length() != 0) {
                            baos.write(genreItem_.getBytes(charset));
                            byte[] value = track.genre.getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        // A value of -1 for the numbers, or 0 for the duration, means unknown and
                        // is omitted; on load the field keeps its SongInfo default.
                        if (track.bitrate != -1) {
                            baos.write(bitrateItem_.getBytes(charset));
                            byte[] value = (track.bitrate + "").getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        if (track.sampleRate != -1) {
                            baos.write(samplerateItem_.getBytes(charset));
                            byte[] value = (track.sampleRate + "").getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        if (track.duration != 0) {
                            baos.write(timeItem_.getBytes(charset));
                            byte[] value = (track.duration + "").getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        if (track.fileSize != -1L) {
                            baos.write(sizeItem_.getBytes(charset));
                            byte[] value = (track.fileSize + "").getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        // These three are checked only for null, so an empty string is written
                        // with length 0, and loadDatabase skips it.
                        if (track.channelMode != null) {
                            baos.write(channelItem_.getBytes(charset));
                            byte[] value = track.channelMode.getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        if (track.publisher != null) {
                            baos.write(publishItem_.getBytes(charset));
                            byte[] value = track.publisher.getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        if (track.trackNumber != null) {
                            baos.write(noItem_.getBytes(charset));
                            byte[] value = track.trackNumber.getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        if (track.picture != null && track.picture.length() != 0) {
                            baos.write(pictureItem_.getBytes(charset));
                            byte[] value = track.picture.getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        if (track.ringtoneName != null && track.ringtoneName.length() != 0) {
                            baos.write(mediaNameItem_.getBytes(charset));
                            byte[] value = track.ringtoneName.getBytes(charset);
                            baos.write(AppState.intToBytes(value.length));
                            baos.write(value);
                        }

                        baos.write(endItem_.getBytes(charset));
                    }
                }
            }

            // Playlist names come after all records, encoded unless AppConfig.plainNames is set;
            // the lists' contents live in their m3u files.
            if (playlists != null) {
                Enumeration keys = playlists.keys();
                // 写入播放列表文件路径
                while (keys.hasMoreElements()) {
                    baos.write(playlistItem_.getBytes(charset));
                    String key = (String) keys.nextElement();

                    if (!AppConfig.plainNames) {
                        key = PathEncoder.encode(key, true);
                    }
                    byte[] m3uName = key.getBytes(charset);
                    baos.write(AppState.intToBytes(m3uName.length));
                    baos.write(m3uName);
                }
            }

            baos.flush();
            // The whole file is built in memory and written in one call.
            FileControl.writeFile(AppConfig.downloadRoot + "KuGou/data/" + "kugou.db", baos.toByteArray());
            baos.close();
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * 保存所有播放列表
     */
    private synchronized void savePlaylists() {
        // Nothing is written when no lists exist or file support is off.
        if (playlists == null) {
            return;
        }
        if (fileStore == null) {
            return;
        }
        // The result is ignored; a failure shows up as write errors for each file.
        FileControl.makeDirectory(AppConfig.downloadRoot + "KuGou/kugouplaylist/");

        // Each list is written to its own file, named after its key.
        Enumeration playlistFiles = playlists.keys();
        while (playlistFiles.hasMoreElements()) {
            savePlaylistFile((String) playlistFiles.nextElement());
        }
    }

    /**
     * 将播放列表保存为m3u文件
     *
     * @param playlist
     */
    private void savePlaylistFile(String playlist) {
        if (fileStore == null) {
            return;
        }

        // The Vector is fetched by the in-memory key before that key is encoded into a file path.
        Vector songs = (Vector) playlists.get(playlist);
        try {
            if (!AppConfig.plainNames) {
                playlist = PathEncoder.encode(playlist, true);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // The #EXTM3U header comes first, then one path per line with LF endings;
            // loadPlaylistFile requires exactly this header.
            baos.write("#EXTM3U".getBytes("UTF-8"));
            baos.write('\n');

            int len0 = songs.size();
            for (int i = 0; i < len0; i++) {
                SongInfo t = (SongInfo) songs.elementAt(i);

                // 不写空路径
                if (t.path != null && t.path.length() != 0) {
                    baos.write(t.path.getBytes("UTF-8"));
                    baos.write('\n');
                }
            }

            baos.flush();
            // The playlist key itself, encoded unless AppConfig.plainNames is set, is the file
            // path.
            FileControl.writeFile(playlist, baos.toByteArray());
            baos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (SecurityException sce) {

        }
    }

    /**
     * 扫描目录下的音频文件，m3u文件只保存路径
     *
     * @param dir
     * @return 扫描被取消或曲库已满时返回false
     */
    private boolean scanDirectory(String dir, int depth) {
        // Folders nested 10 levels or deeper are ignored, and the result true lets the scan go on.
        if (depth >= 10) {
            return true;
        }

        // Counts the directories visited, for progress display.
        AppConfig.scannedDirCount++;
        try {
            // The listing is taken first and the connection is closed before the entries are
            // walked.
            FileConnection fc = (FileConnection) Connector.open("file:///" + dir, Connector.READ);
            Enumeration e = fc.list();
            fc.close();

            // Cancellation is checked before each entry; a cancel returns false, which stops every
            // level above.
            while (!AppConfig.backgroundStopRequested) {
                if (!e.hasMoreElements()) {
                    return true;
                }
                String fileName = (String) e.nextElement();
                // FileConnection.list marks subdirectories with a trailing '/'.
                if (!fileName.endsWith("/")) {
                    // m3u files are only recorded here; loadPlaylistFiles reads them after the
                    // scan.
                    if (fileName.toLowerCase().endsWith(".m3u")) {
                        m3uFiles.addElement(dir + fileName);
                    } else {
                        // 跳过不支持的文件
                        for (int k = 0; k < audioExtensions.length; k++) {
                            // The lower-cased name is compared, so an extension entry containing
                            // capitals never matches.
                            if (fileName.toLowerCase().endsWith(audioExtensions[k])) {
                                System.out.println("---------------------" + fileName);
                                // 将音乐文件加入到曲库中
                                if (!addTrack(new SongInfo(dir + fileName))) {
                                    // addTrack returns false only when a list has reached its cap,
                                    // which ends the whole scan.
                                    return false;
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // 递归处理子目录
                    if (!scanDirectory(dir + fileName, depth + 1)) {
                        return false;
                    }
                }
            }
            // 扫描被取消
            return false;
        } catch (IOException e) {
            // An unreadable directory returns true, so sibling folders are still scanned.
            e.printStackTrace();
        } catch (SecurityException se) {

        }
        return true;
    }

    /**
     * 加载扫描到的所有m3u文件
     */
    void loadPlaylistFiles() {
        // Created if needed, so the lists always have a home.
        if (playlists == null) {
            playlists = new Hashtable(5);
        }
        if ((m3uFiles != null) && (m3uFiles.size() != 0)) {
            // Files are loaded in the order they were collected: from the database first, then
            // from the scan.
            for (int i = 0; i < m3uFiles.size(); i++) {
                loadPlaylistFile((String) m3uFiles.elementAt(i));
            }
            // Cleared so the same files are not loaded twice on the next call.
            m3uFiles.removeAllElements();
        }
    }

    /**
     * 加载一个m3u文件到内存中
     *
     * @param filename
     */
    private void loadPlaylistFile(String filename) {
        if (fileStore == null) {
            return;
        }

        try {
            int[] len = new int[1];
            InputStream inp = FileControl.openFile(filename, len);
            if (inp == null) {
                return;
            }

            // Seven bytes, the length of the #EXTM3U header.
            byte[] tag = new byte[7];
            len[0] -= inp.read(tag);

            // m3u文件头不合法
            String t = new String(tag, "UTF-8");
            if (!t.equals("#EXTM3U")) {
                inp.close();
                return;
            }

            // The key is the file path, encoded unless AppConfig.plainNames is set.
            if (!AppConfig.plainNames) {
                filename = PathEncoder.encode(filename, false);
            }
            // If the name already exists, createPlaylist returns false and the lines are added to
            // the existing list.
            createPlaylist(filename);

            // Holds the rest of the file after the header; len[0] counts the bytes remaining.
            byte[] fileContents = new byte[len[0]];
            inp.read(fileContents);
            inp.close();
            // Starts at 1 to skip the byte after the header, normally its line break.
            for (int i = 1; i < len[0];) {
                // Lines starting with '#' are skipped up to and including their '\n'.
                if (fileContents[i] == '#') {
                    i++;
                    while (i < len[0] && fileContents[i++] != '\n') {
                    }
                } else {
                    int start = i;
                    while (i < len[0] && fileContents[i++] != '\n') {
                    }

                    // the line ends before its '\n' (none after the last line) and a CRLF's '\r'
                    int end = fileContents[i - 1] == '\n' ? i - 2 : i - 1;
                    if (end >= start && fileContents[end] == '\r') {
                        end--;
                    }
                    // For example, the bytes “\nA\r\nB” give the line A (start 1, '\n' at 3, end
                    // 2, then 1 after the '\r') and the line B (start 4, no '\n', end 4).
                    int lineSize = end - start + 1;

                    byte[] lineChars = new byte[lineSize];
                    System.arraycopy(fileContents, start, lineChars, 0, lineChars.length);
                    String temp = new String(lineChars, "UTF-8");
                    boolean ok = false;
                    // 只接受扫描根目录下的路径
                    for (int j = 0; j < rootDirs.length; j++) {
                        if (temp.startsWith(rootDirs[j])) {
                            ok = true;
                            break;
                        }
                    }

                    if (!ok) {
                        System.out.println("非法路径" + temp);
                    } else {
                        SongInfo s = new SongInfo(temp);

                        // 曲库中已有该歌曲时使用已有对象
                        if ((tracks != null && tracks.contains(s))) {
                            // The library's own object is reused, so the list and the library
                            // share one reference.
                            addToPlaylist((SongInfo) tracks.elementAt(tracks.indexOf(s)), filename);
                        } else {
                            // addToPlaylist only accepts songs in tracks, so a path that addTrack
                            // files as a ringtone or refuses at the cap does not enter the list.
                            addTrack(s);
                            addToPlaylist(s, filename);
                        }
                        System.out.println(temp + "已添加到列表" + filename);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 向系统歌曲库中加入歌曲
     *
     * @param song
     * @return 曲库已满时返回false
     */
    private boolean addTrack(SongInfo song) {
        if (tracks == null) {
            tracks = new Vector();
        }
        // New tracks are refused once more than 1000 are held.
        if (tracks.size() > 1000) {
            return false;
        }

        // 确保不能加入同名文件
        if (tracks.contains(song)) {
            System.out.println("已存在曲目!");
            return true;
        }

        try {
            int urlMode = AppConfig.useFileUrl ? 1 : 0;
            // A temporary player is created only for files ListItem2 accepts; other files keep
            // whatever duration they have.
            if (ListItem2.isValidSong(song)) {
                // 临时创建播放器以读取时长
                Player probe = null;
                InputStream inp = null;
                try {
                    switch (urlMode) {
                        case 0: {
                            inp = FileControl.openFile(song.path, null);
                            if (inp == null) {
                                throw new Exception("读取文件失败!");
                            }

                            probe = Manager.createPlayer(inp, AppState.getContentType(song.format));
                        }
                        break;
                        case 1:
                            probe = Manager.createPlayer(AppState.toFileUrl(song.path));
                            break;
                    }
                    if (probe == null) {
                        throw new Exception("播放器创建失败!");
                    }
                    // The player must be realized and prefetched before getDuration; it is then
                    // freed and closed at once.
                    probe.realize();
                    probe.prefetch();
                    song.duration = probe.getDuration();
                    probe.deallocate();
                    probe.close();
                } catch (Exception muf) {
                    muf.printStackTrace();
                    // Closing the player covers its stream; the stream is closed directly only
                    // when no player was made.
                    if (probe != null) {
                        probe.close();
                    } else if (inp != null) {
                        try { inp.close(); } catch (Exception e) {}
                    }
                }
            }
            // Metadata is read whether or not the probe succeeded, and any exception from it is
            // discarded.
            ListItem2.loadSongInfo(song, false, false, true, false);
        } catch (Exception ex) {
        }

        // 短于60秒的作为铃声
        long time = AppState.toSeconds(song.duration);
        // Durations are in microseconds and are converted to seconds first. For example, 45 s goes
        // to ringtones, 0 s or 60 s and over go to tracks, and a negative value lands in neither
        // list yet still returns true.
        if (time < 60 && time != 0) {
            if (time > 0) {
                if (ringtones == null) {
                    ringtones = new Vector();
                }

                // Ringtones have the same cap as tracks.
                if (ringtones.size() > 1000) {
                    return false;
                }

                if (ringtones.contains(song)) {
                    System.out.println("已存在铃声!");
                    return true;
                }

                ringtones.addElement(song);
                AppConfig.ringtoneCount++;
            }
        } else {
            tracks.addElement(song);
            AppConfig.taskTotal++;
        }

        // The screen repaints after each added file, so scan progress is visible.
        MainCanvas s = KuGouPlayer.screen;
        s.repaint();
        s.serviceRepaints();
        albumIndexDirty = true;
        singerIndexDirty = true;
        return true;
    }

    /**
     * 将曲库按歌名排序
     */
    public final void sortByTitle() {
        // The current track is kept so that its new index can be found after sorting.
        SongInfo current = currentTrack;

        // A Shell sort with gaps 1, 4, 13, 40…; for example, 100 tracks start at gap 40, then use
        // 13, 4 and 1.
        int increment = 1;
        int count = tracks.size();
        while (increment <= count / 3) {
            increment = increment * 3 + 1;
        }
        while (increment > 0) {
            for (int i = increment; i < count; i++) {
                SongInfo s = (SongInfo) tracks.elementAt(i);
                int j = i;
                while (j - increment >= 0) {
                    SongInfo p = (SongInfo) tracks.elementAt(j - increment);
                    // The title is used as the key, or the display name from the path when there
                    // is no title.
                    String pName = p.title == null ? AppState.displayName(p.path) : p.title;
                    String sName = s.title == null ? AppState.displayName(s.path) : s.title;
                    int value = (pName.compareTo(sName));
                    // Equal keys stop the shift; the result is still not a stable sort.
                    if (value <= 0) {
                        break;
                    } else {
                        tracks.setElementAt(p, j);
                        j -= increment;
                    }
                }
                tracks.setElementAt(s, j);
            }
            increment = (increment - 1) / 3;
        }

        // Only the library queue is affected, so the index is refreshed only when the queue is
        // tracks.
        if (playQueue == tracks) {
            currentIndex = tracks.indexOf(current);
            AppConfig.savedTrackIndex = currentIndex;
            updateCurrentTrack();
        }
    }

    /**
     * 将曲库按头像（无则按歌手）排序
     */
    public final void sortByArtist() {
        // The current track is kept so that its new index can be found after sorting.
        SongInfo current = currentTrack;

        int increment = 1;
        int count = tracks.size();
        while (increment <= count / 3) {
            increment = increment * 3 + 1;
        }
        while (increment > 0) {
            for (int i = increment; i < count; i++) {
                SongInfo s = (SongInfo) tracks.elementAt(i);
                int j = i;
                while (j - increment >= 0) {
                    SongInfo p = (SongInfo) tracks.elementAt(j - increment);
                    // The same key as buildAlbumIndex: the picture, then the artist, then "", so
                    // songs without either sort first.
                    String pArtist = p.picture == null ? p.artist : p.picture;
                    if (pArtist == null) {
                        pArtist = "";
                    }

                    String sArtist = s.picture == null ? s.artist : s.picture;
                    if (sArtist == null) {
                        sArtist = "";
                    }

                    int value = (pArtist.compareTo(sArtist));
                    if (value <= 0) {
                        break;
                    } else {
                        tracks.setElementAt(p, j);
                        j -= increment;
                    }
                }
                tracks.setElementAt(s, j);
            }
            increment = (increment - 1) / 3;
        }

        // Only the library queue is reordered, so only then does the index need refreshing.
        if (playQueue == tracks) {
            currentIndex = tracks.indexOf(current);
            AppConfig.savedTrackIndex = currentIndex;
            updateCurrentTrack();
        }
    }

}
