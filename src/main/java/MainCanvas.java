/*
 * Runs a full-screen music player on one canvas. The constructor builds every screen object around
 * one shared PlaylistPlayer and then starts one thread. That thread loops at
 * AppConfig.framesPerSecond: it turns raw key state into short presses, long presses and releases,
 * drives seeking and delayed track switching, starts lyrics and singer lookups, ticks the current
 * screen and requests a repaint. paint copies a back-buffer background to the display, then draws
 * the screen content, soft-key icons, the menu and at most one modal panel. Most state shared
 * between the loop, the key callbacks, paint and the other screens sits in static AppConfig
 * fields.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Implements Runnable for the loop thread started at the end of the constructor, PlayerListener
 * for the playback events wired up through playlist.listener, and ScreenListener.
 */
public final class MainCanvas 
extends Canvas 
implements Runnable, PlayerListener, ScreenListener {
    //-- 界面编号
    private static final int LOAD = 1;
    /**
     * Screen ids are compared against screenState throughout. Only LIST, PLAYER, LIBRARY, ALBUM
     * and STORE take part in the left/right slide cycle that run performs when screenSwitchPending
     * is set.
     */
    private static final int LIST = 2;
    private static final int PLAYER = 3;
    /**
     * LIBRARY and ALBUM share one slot in the slide cycle, between PLAYER and STORE. Once
     * AppConfig.albumOpened is true, the cycle enters ALBUM there instead of LIBRARY.
     */
    private static final int LIBRARY = 4;
    private static final int ALBUM = 5;
    private static final int STORE = 6;
    private static final int OPTIONS = 7;
    /**
     * setScreen never stores OPTIONS, ALBUM or SEARCH in AppConfig.lastScreen, so a restart
     * restores one of the other screens.
     */
    private static final int SEARCH = 8;

    /**
     * Used only after the loop in run ends, to exit once the settings have been saved.
     */
    private KuGouPlayer midlet;

    //-- 滚动延迟,影响滚动速度
    private int scrollDelay = 20;
    //-- 滚动步进
    private int scrollStep = 1;
    //-- 滚动的方向，是否反向
    boolean marqueeReverse;
    //-- 计算滚动，计算个数则是滚动延迟
    int marqueeTicks;
    //-- 滚动偏移量
    int marqueeOffset;
    //-- 滚动Y轴偏移量
    int marqueeYOffset;
    //-- 滚动行
    private int marqueeLine;
    //-- 暂停滚动，滚动个数则是暂停时间
    int pauseTicks;
    //-- 当前歌曲序号及类型
    private String trackLabel;
    //-- 画布宽、高
    private int screenWidth;
    private int screenHeight;
    //-- 当前界面
    private int screenState;
    //-- 切换界面请求及方向(0 向左，1 向右)
    private boolean screenSwitchPending;
    /**
     * keyPressed sets this together with screenSwitchPending. The next loop pass reads both, calls
     * setScreen and startSlide, and clears the pending flag.
     */
    private int screenSwitchDirection;
    //-- 画布图形
    private Graphics screenGraphics;
    //-- 背景缓存Image和Graphic，可以加速绘制图片和避免闪烁
    private Image backBuffer;
    /**
     * drawBackground always targets this buffer. run and refreshScreen also call drawScreen on it,
     * and paint copies the whole buffer to the display before drawing on top.
     */
    private Graphics backBufferGraphics;
    //-- 播放歌曲对象
    PlaylistPlayer playlist;
    //-- 各个界面对象
    private SplashScreen splashScreen;
    private ListScreen listScreen;
    private PlayerView nowPlayingScreen;
    /**
     * Package-visible and reused by paint for the text-input and sort overlays, which read its
     * input field and sortDialog.
     */
    EditContext libraryScreen;
    private PlayerMenuScreen optionsScreen;
    private MainForm searchScreen;
    //-- 文本编辑对象，用于显示文本输入界面
    Form inputForm;
    //-- 是否处于转场切换，当在各个界面间来回切换时，会有滑动效果
    private boolean transitioning;
    //-- 滑动方向
    private boolean slidingBackward;
    //-- 滑动X轴偏移量
    private int slideX;
    //-- 滑动Y轴偏移量
    private int slideY;
    //-- 键值对象，按下、释放、长按
    private int pressedKey;
    /**
     * keyPressed sets firedKey and pressedKey. run clears firedKey on its next pass, so it lasts
     * at most one loop iteration.
     */
    private int firedKey;
    /**
     * Set by keyReleased only when the key was let go before holdTicks reached
     * AppConfig.longPressTicks. run consumes it as a short press of KEY_NUM4 or KEY_NUM6 (previous
     * or next track).
     */
    private int releasedKey;
    /**
     * Filled by run once a held key passes the long-press threshold. It stays set, and its action
     * repeats on every pass, until keyReleased moves it into pendingLongKey.
     */
    private int longKey;
    /**
     * Holds the long-pressed key after release, so the next pass can finish a seek started by
     * holding KEY_NUM4 or KEY_NUM6. It is cleared in the same pass.
     */
    private int pendingLongKey;
    //-- 按下、释放，程序计数，用于程序循环中计算判断短按、长按 
    private int holdTicks;
    //-- 播放结束标记
    private boolean endOfMediaFlag = false;

    /**
     * Builds every screen and helper object up front, all sharing the single PlaylistPlayer, so
     * switching screens never has to construct them. The loop thread is started last so that run
     * and paint find every field already set.
     */
    public MainCanvas() {
        midlet = KuGouPlayer.app;

        //-- 设置全屏模式
        setFullScreenMode(true);

        //-- 获取画布宽、高
        screenWidth = AppConfig.canvasWidth = getWidth();
        screenHeight = AppConfig.canvasHeight = getHeight();
        //-- 判断当前使用的资源类型
        if(AppConfig.canvasWidth >= 240 && AppConfig.canvasHeight >= 320) {
            AppConfig.resourceSize = "max";
            AppConfig.resourceLevel = 1;
        } else {
            AppConfig.resourceSize = "mid";
            AppConfig.resourceLevel = 2;
        }

        //-- 创建后缓存画布
        backBuffer = Image.createImage(screenWidth, screenHeight);
        //-- 获取后缓存画布的Graphics
        backBufferGraphics = backBuffer.getGraphics();

        playlist = new PlaylistPlayer();
        //-- Listener
        playlist.listener = this;
        AppConfig.lyricsView = new LyricsView();
        AppConfig.singerLoader = new SingerInfoLoader();
        AppConfig.updateChecker = new UpdateChecker();
        splashScreen = new SplashScreen(playlist);
        listScreen = new ListScreen(playlist);
        nowPlayingScreen = new PlayerView(playlist);
        libraryScreen = new EditContext(playlist);
        optionsScreen = new PlayerMenuScreen(playlist);
        searchScreen = new MainForm(playlist);
        AppConfig.storeScreen = new StoreScreen(playlist);
        AppConfig.albumScreen = new AlbumScreen();
        AppConfig.orderScreen = new OrderScreen();
        // The equalizer exists only on supporting devices. Splash step 4 touches
        // AppConfig.equalizer only under the same flag, so it is never dereferenced when null.
        if(AppConfig.equalizerSupported) {
            AppConfig.equalizer = new EqualizerView();
            AppConfig.equalizer.setSize(screenWidth, screenHeight);
            AppConfig.equalizer.layoutBands();
        }
        AppConfig.spectrumView = new SpectrumView(screenWidth, screenHeight);
        AppConfig.popup = new PopupDialog(this);
        AppConfig.menu = new MenuBar("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430");

        //-- 设置当前界面为启动界面
        setScreen(LOAD);

        // The volume panel starts hidden, and its auto-hide counter starts at zero.
        AppConfig.volumeVisible = false;
        AppConfig.volumeTicks = 0;

        //-- 创建并启动线程
        new Thread(this).start();
    }

    /**
     * Each pass times itself and sleeps for the rest of the frame. The loop ends when
     * AppConfig.running turns false, for example from an exit dialog, or when the time limit
     * expires. It then saves settings and the playback position and exits the midlet. While the
     * midlet is paused, all input and screen work is skipped but the pacing sleep continues.
     */
    public final void run() {
        // The flag is raised on this thread before the first pass. paint returns immediately until
        // it is true.
        AppConfig.running = true;

        while(AppConfig.running) {
            long l = System.currentTimeMillis();

            //-- 使用期限检查
            if(AppConfig.timeLimitEnabled) {
                if(!AppConfig.timeLimitSuspended) {
                    if(AppConfig.timeLimit <= AppState.currentTime()) {
                        break;
                    }
                } else if(AppConfig.timeLimit > AppState.currentTime()) {
                    AppConfig.timeLimitSuspended = false;
                }
            }
            // Everything in this block is skipped while the midlet reports itself paused. Only the
            // frame sleep below keeps running.
            if(!KuGouPlayer.paused) {
                //-- 快进、快退结束，进行跳转
                if(pendingLongKey != 0) {
                    // A seek is completed only when a long press of KEY_NUM4 or KEY_NUM6 actually
                    // put the player into seeking mode. Other long-pressed keys just clear
                    // pendingLongKey.
                    if(AppConfig.seeking && (pendingLongKey == KEY_NUM4 || pendingLongKey == KEY_NUM6)) {
                        if(!AppConfig.pauseOnSeek) {
                            // Without pauseOnSeek, playback is started before seekTo. Then
                            // seekResumeMode, recorded when the hold began, decides the state
                            // afterwards: mode 2 (player not ready then) ends paused, and any
                            // other mode gets a pause followed by a start.
                            playlist.startPlayback();
                        }
                        playlist.seekTo(AppConfig.seekTarget);
                        //-- 重新播放或暂停
                        if(!AppConfig.pauseOnSeek) {
                            if(AppConfig.seekResumeMode == 2) {
                                playlist.pausePlayback();
                            } else {
                                playlist.pausePlayback();
                                playlist.startPlayback();
                            }
                        } else if(AppConfig.seekResumeMode == 1) {
                            // With pauseOnSeek, playback restarts after the seek only if the
                            // player was ready, and therefore paused, when the hold began (mode
                            // 1).
                            playlist.startPlayback();
                        }

                        //-- 重置所有状态
                        AppConfig.seekTarget = -1L;
                        AppConfig.seeking = false;
                        AppConfig.lyricsView.reset();
                        AppConfig.seekResumeMode = 0;
                    }
                    pendingLongKey = 0;
                }
                // The top-level firedKey is only cleared here, once per pass. The per-screen
                // copies set in keyPressed are the ones the screens actually act on.
                if(firedKey != 0) {
                    firedKey = 0;
                }
                if(pressedKey != 0) {
                    // The counter is post-incremented. With longPressTicks at 10, the test first
                    // succeeds when holdTicks was already 11, on the twelfth pass after the press.
                    // pressedKey is then zeroed, so a later keyReleased cannot also report a short
                    // press.
                    if(holdTicks++ > AppConfig.longPressTicks) {
                        longKey = pressedKey;
                        pressedKey = 0;
                    }
                } else if(releasedKey != 0) {
                    // Short presses of KEY_NUM4 and KEY_NUM6 are ignored while the sort dialog,
                    // the input dialog or the menu is open. releasedKey is still cleared below.
                    if(!AppConfig.sortDialogVisible && !AppConfig.inputDialogVisible && !AppConfig.menu.visible) {
                        if(releasedKey == KEY_NUM4) {
                            //-- 上一曲
                            if(!AppConfig.trackSwitchPending) {
                                //-- 回到当前播放曲目
                                playlist.restoreQueuePos();
                                // The queue position and delay counter are reset only on the first
                                // press of a burst. Further presses inside the delay window keep
                                // stepping queuePos from where it is, and the window still counts
                                // from the first press.
                                AppConfig.trackSwitchTicks = 0;
                            }
                            // Direction 0 is kept so the switch code below can choose the
                            // previous-track flip animation on the player screen.
                            AppConfig.trackSwitchDirection = 0;
                            playlist.playPrevious();
                            AppConfig.trackSwitchPending = true;
                        } else if(releasedKey == KEY_NUM6) {
                            //-- 下一曲
                            if(!AppConfig.trackSwitchPending) {
                                //-- 回到当前播放曲目
                                playlist.restoreQueuePos();
                                AppConfig.trackSwitchTicks = 0;
                            }
                            // Direction 1 selects the next-track flip animation once the delayed
                            // switch fires.
                            AppConfig.trackSwitchDirection = 1;
                            playlist.playNext();
                            AppConfig.trackSwitchPending = true;
                        }
                    }
                    // Cleared whatever happened, so one release produces at most one track step.
                    releasedKey = 0;
                } else if(longKey != 0) {
                    //-- 长按：音量或快进、快退
                    int key = longKey;
                    // Long-press actions run only without a slide and with status 0. If the popup
                    // is visible, the held key is fed to it on every pass instead, which repeats
                    // its keyPressed action while the key is down.
                    if(!transitioning && AppConfig.status == 0) {
                        if(AppConfig.popup.isVisible()) {
                            AppConfig.popup.keyPressed(key);
                        } else if(!AppConfig.menu.visible) {
                            if(AppConfig.volumeVisible) {
                                // On LIBRARY the list keys -1 and -2 keep their list role, so only
                                // -37 and KEY_NUM8 lower the volume there. Each pass subtracts 10
                                // clamped at 0, so holding from 50 reaches 0 after five passes.
                                // volumeArrow 1 lights the down arrow.
                                if(screenState == LIBRARY ? key == -37 || key == KEY_NUM8 : key == -2 || key == -37 || key == KEY_NUM8) {
                                    AppConfig.volume = Math.max(0, AppConfig.volume - 10);
                                    playlist.setVolume(AppConfig.volume);
                                    AppConfig.volumeArrow = 1;
                                } else if(screenState == LIBRARY ? key == -36 || key == KEY_NUM2 : key == -1 || key == -36 || key == KEY_NUM2) {
                                    // The mirror of the decrease: +10 per pass clamped at 100,
                                    // with volumeArrow 2 lighting the up arrow.
                                    AppConfig.volume = Math.min(100, AppConfig.volume + 10);
                                    playlist.setVolume(AppConfig.volume);
                                    AppConfig.volumeArrow = 2;
                                }
                            } else if(key == KEY_NUM4) {
                                //-- 快退
                                if(AppConfig.seekResumeMode == 0) {
                                    AppConfig.seekResumeMode = 2;
                                    if(playlist.isReady()) {
                                        AppConfig.seekResumeMode = 1;
                                        playlist.pausePlayback();
                                    }
                                }
                                // On the player screen the previous-track flip animation is
                                // raised. flipDone is cleared so the flag survives until the next
                                // paint sets it again.
                                if(screenState == PLAYER) {
                                    AppConfig.flipPrevious = true;
                                    AppConfig.flipDone = false;
                                }
                                // The seek target starts from the real position only once per
                                // hold. Later passes keep moving the existing target.
                                if(!AppConfig.seeking) {
                                    AppConfig.seekTarget = playlist.getPosition();
                                    AppConfig.seeking = true;
                                }
                                // Each pass moves the target back by 4,000,000 units and clamps at
                                // 0. From 3,000,000 one step gives -1,000,000, which becomes 0.
                                // lastPosition follows the target so a device-available event
                                // resumes from there.
                                if((AppConfig.seekTarget -= 4000000L) < 0L) {
                                    AppConfig.seekTarget = 0L;
                                }
                                AppConfig.lastPosition = AppConfig.seekTarget;
                            } else if(key == KEY_NUM6) {
                                //-- 快进
                                if(AppConfig.seekResumeMode == 0) {
                                    AppConfig.seekResumeMode = 2;
                                    if(playlist.isReady()) {
                                        AppConfig.seekResumeMode = 1;
                                        playlist.pausePlayback();
                                    }
                                }
                                if(screenState == PLAYER) {
                                    AppConfig.flipNext = true;
                                    AppConfig.flipDone = false;
                                }
                                if(!AppConfig.seeking) {
                                    AppConfig.seekTarget = playlist.getPosition();
                                    AppConfig.seeking = true;
                                }
                                // The forward target is clamped to 1000 units before the end. With
                                // a duration of 10,000,000 and a target of 7,500,000, the next
                                // step gives 11,500,000, which is cut back to 9,999,000.
                                if((AppConfig.seekTarget += 4000000L) > playlist.getDuration() - 1000L) {
                                    AppConfig.seekTarget = playlist.getDuration() - 1000L;
                                }
                            }
                        }
                    }
                }

                // Re-checked because the key handling above can end the app within this pass, and
                // then no screen work should run.
                if(AppConfig.running) {
                    if(screenState != LOAD) {
                        //-- 播放结束
                        if(endOfMediaFlag) {
                            AppConfig.lyricsView.reset();
                            playlist.onTrackEnded();
                            endOfMediaFlag = false;
                        }
                        //-- 切歌需要等待一段时间，然后才进行跳转
                        if(AppConfig.trackSwitchPending && AppConfig.trackSwitchTicks++ > 3) {
                            AppConfig.trackSwitchPending = false;

                            // The player screen shows a flip in the chosen direction. flipDone is
                            // cleared so the flag survives until it has actually been painted.
                            if(screenState == PLAYER) {
                                //-- 切歌转场
                                if(AppConfig.trackSwitchDirection == 0) {
                                    AppConfig.flipPrevious = true;
                                } else {
                                    AppConfig.flipNext = true;
                                }
                                AppConfig.flipDone = false;
                                repaint();
                            }

                            // Stepping back to the track already loaded restarts it via
                            // seekTo(-1L) rather than reloading it. The previous playing state is
                            // captured first because pausePlayback changes isPlaying.
                            if(playlist.queuePos == playlist.currentIndex) {
                                //-- 查看当前播放是否已经开始
                                boolean isPlaying = playlist.isPlaying;

                                if(AppConfig.pauseOnSeek) {
                                    playlist.pausePlayback();
                                }

                                //-- 重新播放
                                playlist.seekTo(-1L);

                                if(AppConfig.pauseOnSeek && isPlaying) {
                                    playlist.startPlayback();
                                }

                                //-- 重设歌词
                                AppConfig.lyricsView.setVisible(true);
                            } else if(playlist.isPlaying) {
                                // If something is playing, the newly chosen queue entry is handed
                                // straight to playIndex.
                                playlist.playIndex(playlist.queuePos);
                            } else {
                                // When stopped, playback state is reset and the track is loaded
                                // with playTrack. Only a result of 1 goes on to load the singer
                                // image, in background mode 0, or to reload the themed background.
                                PlaylistPlayer.resetPlayback();
                                if(playlist.playTrack(playlist.queuePos) == 1) {
                                    //-- 加载歌手信息
                                    if(AppConfig.backgroundMode == 0) {
                                        AppConfig.singerImageLoaded = AppConfig.singerLoader.loadSingerImage(playlist.currentTrack);
                                    } else {
                                        Resources.loadBackground(true);
                                    }
                                }
                            }

                            // The spectrum animation restarts so it does not carry bars over from
                            // the previous track.
                            if(AppConfig.spectrumEnabled) {
                                AppConfig.spectrumView.reset();
                            }
                        }
                        //-- 初始化歌词、歌手图片
                        if(AppConfig.trackInfoPending && AppConfig.trackInfoTicks++ > 3L) {
                            // Tracks whose duration rounds to between 1 and 59 seconds are
                            // skipped. Unknown or zero durations and tracks of a minute or more
                            // are looked up.
                            if(playlist.currentTrack != null
                                    && (AppState.toSeconds(playlist.currentTrack.duration) <= 0L
                                    || AppState.toSeconds(playlist.currentTrack.duration) >= 60L)) {
                                AppConfig.trackInfoLoading = true;
                                // Both failure texts are cleared before the new fetch, so any
                                // message collected later belongs to this track.
                                AppConfig.lyricsFailureMessage = AppConfig.singerFailureMessage = "";

                                ListItem2.fillSongInfo(playlist.currentTrack);
                                AppConfig.lyricsView.fetch(playlist.currentTrack, playlist.getDuration(), AppConfig.lyricsMode, 0);

                                // Singer info is requested only when the singer picture is the
                                // background (mode 0) and it was not already loaded from local
                                // storage.
                                if(AppConfig.backgroundMode == 0 && !AppConfig.singerImageLoaded) {
                                    AppConfig.singerLoader.requestSingerInfo(playlist, playlist.currentTrack, false);
                                }

                                // The album list is refreshed the first time track info loads in a
                                // session. The flag stops later tracks from refreshing it again.
                                if(!AppConfig.albumRefreshed) {
                                    AppConfig.albumScreen.refresh(false);
                                    AppConfig.albumRefreshed = true;
                                }
                            }
                            AppConfig.trackInfoPending = false;
                        }

                        if(AppConfig.trackInfoLoading) {
                            // Failures are gathered only after the lyrics view reports idle,
                            // meaning its fetch has ended one way or the other.
                            if(AppConfig.lyricsView.isIdle()) {
                                AppConfig.trackInfoLoading = false;

                                boolean anyFailure = false;

                                //-- 收集加载失败的提示
                                AppConfig.failureMessages = new Vector();
                                if(!AppConfig.lyricsView.isVisible() && AppConfig.lyricsFailureMessage.length() > 0) {
                                    AppConfig.failureMessages.addElement(AppConfig.lyricsFailureMessage);
                                    anyFailure = true;
                                }
                                if(!AppConfig.singerLoader.loaded && AppConfig.singerFailureMessage.length() > 0) {
                                    AppConfig.failureMessages.addElement(AppConfig.singerFailureMessage);
                                    anyFailure = true;
                                }

                                if(anyFailure) {
                                    AppConfig.failureMessageIndex = 0;
                                    AppConfig.tickCounter = 0;
                                }
                            }
                        } else if(AppConfig.failureMessages != null
                                && AppConfig.failureMessageIndex < AppConfig.failureMessages.size()
                                && (AppConfig.failureMessageIndex == 0 || AppConfig.tickCounter++ >= 30)) {
                            AppState.showToast((String) AppConfig.failureMessages.elementAt(AppConfig.failureMessageIndex++), 30);
                            AppConfig.tickCounter = 0;
                        }

                        // Keeps the furthest position reached, so a device-available event can
                        // resume there. Stop and end-of-media events in playerUpdate reset it to
                        // 0.
                        AppConfig.lastPosition = Math.max(AppConfig.lastPosition, playlist.getPosition());

                        // By Java precedence this is (LIST and backlightMode 0) or backlightMode
                        // 1. In either case the lights are set again on every pass.
                        if(screenState == LIST && AppConfig.backlightMode == 0 || AppConfig.backlightMode == 1) {
                            DeviceControl.setLights(0, 80);
                        }

                        // The spectrum animation steps once per loop pass, so its speed follows
                        // the frame rate.
                        if(AppConfig.spectrumEnabled) {
                            AppConfig.spectrumView.tick();
                        }

                        //-- 更新状态
                        if(AppConfig.statusTextVisible) {
                            AppState.updateStatus();
                        }

                        //-- 音量处理
                        if(AppConfig.volumeVisible) {
                            AppConfig.dirty = true;
                            if(AppConfig.volumeTicks++ > 30) {
                                if(playlist.isReady()) {
                                    AppConfig.volume = playlist.getVolume();
                                }
                                AppConfig.volumeTicks = 0;
                                AppConfig.volumeVisible = false;
                            }
                        }

                        //-- 切换界面
                        if(screenSwitchPending) {
                            // The current screen is rendered into the back buffer before its state
                            // changes, while screenState still names the old screen.
                            drawScreen(backBufferGraphics);
                            // Direction 1 walks LIST, PLAYER, LIBRARY or ALBUM, STORE and back to
                            // LIST. Direction 0 walks the same ring backwards. Other screens
                            // ignore the request, and the flag is still cleared below.
                            switch(screenState) {
                                case LIST:
                                    if(screenSwitchDirection == 0) {
                                        setScreen(STORE);
                                        startSlide(false);
                                        break;
                                    }
                                    setScreen(PLAYER);
                                    startSlide(true);
                                    break;

                                case PLAYER:
                                    if(screenSwitchDirection == 0) {
                                        setScreen(LIST);
                                        startSlide(false);
                                        break;
                                    }
                                    // Once albums have been opened, the slot after PLAYER, and
                                    // before STORE going backwards, is ALBUM rather than LIBRARY.
                                    if(AppConfig.albumOpened) {
                                        setScreen(ALBUM);
                                    } else {
                                        setScreen(LIBRARY);
                                    }
                                    startSlide(true);
                                    break;

                                case LIBRARY:
                                    if(screenSwitchDirection == 0) {
                                        setScreen(PLAYER);
                                        startSlide(false);
                                        break;
                                    }
                                    setScreen(STORE);
                                    startSlide(true);
                                    break;

                                case ALBUM:
                                    if(screenSwitchDirection == 0) {
                                        setScreen(PLAYER);
                                        startSlide(false);
                                        break;
                                    }
                                    setScreen(STORE);
                                    startSlide(true);
                                    break;

                                case STORE:
                                    if(screenSwitchDirection == 0) {
                                        if(AppConfig.albumOpened) {
                                            setScreen(ALBUM);
                                        } else {
                                            setScreen(LIBRARY);
                                        }
                                        startSlide(false);
                                        break;
                                    }
                                    setScreen(LIST);
                                    startSlide(true);
                                    break;

                                default:
                                    break;
                            }
                            // Cleared after handling, so holding a switch key does not queue a
                            // second slide; each press sets it again.
                            screenSwitchPending = false;
                        }

                        // The whole slide runs inside this loop on the game thread. Each step
                        // repaints synchronously with serviceRepaints, so no other loop work or
                        // frame sleep happens until the slide ends. slideY stays 0 here, so only
                        // slideX ends it.
                        while(transitioning) {
                            // Half the canvas width divided by AppConfig.slideSteps. With a width
                            // of 240 and 6 steps that is 20 px per step. Starting from -120 going
                            // backwards, slideX first drops below -240 after 7 steps.
                            int slideSpeed = (AppConfig.canvasWidth >> 1) / AppConfig.slideSteps;

                            if(transitioning) {
                                if(slidingBackward) {
                                    slideX -= slideSpeed;
                                    if(slideX < -screenWidth || slideY < -screenHeight) {
                                        // Ending the slide marks both the content and the
                                        // background dirty, so the first normal paint rebuilds the
                                        // background with the cover and panel pieces that were
                                        // skipped during the slide.
                                        transitioning = false;
                                        AppConfig.dirty = true;
                                        AppConfig.backgroundDirty = true;
                                    }
                                } else {
                                    slideX += slideSpeed;
                                    if(slideX > screenWidth || slideY > screenHeight) {
                                        transitioning = false;
                                        AppConfig.dirty = true;
                                        AppConfig.backgroundDirty = true;
                                    }
                                }
                            }

                            // serviceRepaints blocks until paint has run, so each slide offset is
                            // drawn before the next one is computed.
                            repaint();
                            serviceRepaints();
                        }

                        // Lyrics follow the play position except on LOAD, during a seek, and on
                        // deviceType 2 while the LIST menu is open.
                        if((AppConfig.deviceType != 2 || screenState != LIST || !AppConfig.menu.visible) 
                                && screenState != LOAD && !AppConfig.seeking) {
                            AppConfig.lyricsView.update(playlist.getPosition());
                        }
                    }

                    // Runs after the global work. LIST and PLAYER process their own key fields
                    // here, while the remaining screens get their own tick or update calls.
                    switch(screenState) {
                        case LOAD: {
                            SplashScreen splash = splashScreen;
                            // The splash waits in state 1, then in state 2 it performs one loading
                            // step per pass, so each step's message can be painted before the
                            // next, slower step runs.
                            switch(splash.state) {
                                case 1:
                                    // State 1 lasts at least 31 passes, and longer until storage
                                    // is ready.
                                    if(splash.ticks++ > 30 && AppConfig.storageReady) {
                                        splash.setState(2);
                                    }
                                    break;

                                case 2:
                                    switch(splash.step) {
                                        case 0:
                                            //-- 获取数据
                                            PlayerDataStore.loadPlayerSettings();
                                            PlayerDataStore.loadState();
                                            PlayerDataStore.loadSignCheck();
                                            break;

                                        case 1:
                                            //-- 初始化
                                            AppState.init();
                                            //-- Volume
                                            splash.player.setVolume(AppConfig.volume);
                                            // The stored version record is updated only when
                                            // storage is available.
                                            if(AppConfig.storageReady) {
                                                PlayerDataStore.updateVersion();
                                            }
                                            break;

                                        case 2:
                                            //-- 载入首页图片
                                            Resources.loadHomeImages();
                                            break;

                                        // Order matters here: the layout config for the chosen
                                        // size is loaded before the images, the default-image
                                        // helper is set up with the stored logo index, and only
                                        // then is the background built from those resources.
                                        case 3:
                                            //-- 载入资源文件
                                            Resources.loadConfig(AppConfig.resourceSize);
                                            //-- 载入图片
                                            Resources.loadImages(AppConfig.resourceSize);
                                            //-- 初始化默认图片
                                            ImageScaler.init(AppConfig.logoIndex);
                                            //-- 载入背景
                                            Resources.loadBackground(true);
                                            break;

                                        case 4: {
                                            // A fresh start, or a resume cancelled by hideNotify,
                                            // gets an empty 100-slot track vector and playlist
                                            // table. It opens the last screen and shows popup 8
                                            // instead of loading the database.
                                            if(!AppConfig.hasSavedState) {
                                                splash.player.tracks = new Vector(100);
                                                splash.player.playlists = new Hashtable(5);
                                                KuGouPlayer.screen.setScreen(AppConfig.lastScreen);
                                                AppConfig.popup.show(8);
                                                KuGouPlayer.screen.releaseScreen();
                                                break;
                                            }
                                            //-- 显示刷新界面
                                            AppConfig.status = 2;
                                            KuGouPlayer.screen.repaint();
                                            KuGouPlayer.screen.serviceRepaints();

                                            //-- 初始化播放列表
                                            boolean load;
                                            if(!splash.player.loadDatabase()) {
                                                load = false;
                                            } else {
                                                splash.player.loadPlaylistFiles();
                                                load = true;
                                            }

                                            // If the database could not be loaded, the library is
                                            // rescanned with status 1 and the background-task
                                            // panel. keyPressed lets the user stop that task.
                                            if(!load) {
                                                KuGouPlayer.screen.setScreen(AppConfig.lastScreen);
                                                AppConfig.status = 1;
                                                KuGouPlayer.screen.repaint();
                                                KuGouPlayer.screen.serviceRepaints();
                                                //-- 保存播放列表
                                                splash.player.rescanLibrary();
                                                //-- 加载后台任务
                                                AppConfig.backgroundTask = true;
                                            } else {
                                                KuGouPlayer.screen.setScreen(AppConfig.lastScreen);
                                                // If the saved queue cannot be restored, the saved
                                                // track index is discarded so that no track is
                                                // started from the wrong list.
                                                if(!splash.player.switchQueue(AppConfig.savedListName, AppConfig.savedListType)) {
                                                    AppConfig.savedTrackIndex = -1;
                                                }
                                                //-- 开始播放指定歌曲
                                                if(AppConfig.savedTrackIndex >= 0 && AppConfig.savedTrackIndex < splash.player.playQueue.size()) {
                                                    if(splash.player.playTrack(AppConfig.savedTrackIndex) != 1) {
                                                        AppConfig.popup.show(0);
                                                    } else {
                                                        splash.player.seekTo(AppConfig.savedPosition);
                                                        //-- 继续播放
                                                        if(AppConfig.autoPlay) {
                                                            splash.player.startPlayback();
                                                        }
                                                        //-- 加载歌手信息及背景
                                                        if(AppConfig.backgroundMode != 0 
                                                                || (AppConfig.singerImageLoaded = AppConfig.singerLoader.loadSingerImage(splash.player.currentTrack))) {
                                                            // Reached when backgroundMode is not 0, or when it
                                                            // is 0 and loadSingerImage succeeded. In mode 0 the
                                                            // condition calls loadSingerImage and stores its
                                                            // result in singerImageLoaded as a side effect.
                                                            Resources.loadBackground(true);
                                                        }
                                                    }
                                                }
                                                // Status returns to 0 only on this path, which
                                                // re-enables normal key handling in keyPressed.
                                                // dirty forces a full redraw.
                                                AppConfig.status = 0;
                                                //-- 重置背景
                                                AppConfig.dirty = true;
                                            }

                                            // Preset 0 disables the equalizer, 1 to 6 apply the
                                            // matching built-in preset, and 7 restores saved
                                            // custom levels, falling back to preset 0 when none
                                            // are stored. Other values leave it untouched.
                                            if(AppConfig.equalizerSupported) {
                                                switch(AppConfig.equalizerPreset) {
                                                    case 0:
                                                        AppConfig.equalizer.setEnabled(false);
                                                        break;
                                                    case 1:
                                                        AppConfig.equalizer.setEnabled(true);
                                                        AppConfig.equalizer.applyPreset(1);
                                                        break;
                                                    case 2:
                                                        AppConfig.equalizer.setEnabled(true);
                                                        AppConfig.equalizer.applyPreset(2);
                                                        break;
                                                    case 3:
                                                        AppConfig.equalizer.setEnabled(true);
                                                        AppConfig.equalizer.applyPreset(3);
                                                        break;
                                                    case 4:
                                                        AppConfig.equalizer.setEnabled(true);
                                                        AppConfig.equalizer.applyPreset(4);
                                                        break;
                                                    case 5:
                                                        AppConfig.equalizer.setEnabled(true);
                                                        AppConfig.equalizer.applyPreset(5);
                                                        break;
                                                    case 6:
                                                        AppConfig.equalizer.setEnabled(true);
                                                        AppConfig.equalizer.applyPreset(6);
                                                        break;
                                                    case 7: {
                                                        AppConfig.equalizer.setEnabled(true);
                                                        int[] levels = PlayerDataStore.loadCustomEq();
                                                        if(levels == null) {
                                                            AppConfig.equalizer.applyPreset(0);
                                                            break;
                                                        }
                                                        AppConfig.equalizer.setLevels(levels);
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }

                                            // releaseScreen re-selects the row in LIBRARY after
                                            // the data has loaded. The other screens return
                                            // without changes.
                                            KuGouPlayer.screen.releaseScreen();
                                            ApiHelper.checkUpdate(21100, false);

                                            //-- 检查更新
                                            UpdateChecker checker = AppConfig.updateChecker;
                                            // Compares the last stored check date, read as year,
                                            // month and day, with today's fields from the default
                                            // time zone. Calendar.MONTH is zero-based on both
                                            // sides, since the same values are saved.
                                            int[] lastCheck = PlayerDataStore.loadUpdateDate();
                                            Calendar checkDate = Calendar.getInstance(TimeZone.getDefault());
                                            int checkYear = checkDate.get(Calendar.YEAR);
                                            int checkMonth = checkDate.get(Calendar.MONTH);
                                            int checkDay = checkDate.get(Calendar.DAY_OF_MONTH);
                                            if(checkYear > lastCheck[0] || checkMonth > lastCheck[1] || checkDay > lastCheck[2]) {
                                                checker.stop();
                                                String[] files = new FileControl().listFiles(new StringBuffer()
                                                        .append(AppConfig.downloadRoot)
                                                        .append(AppConfig.downloadFolder)
                                                        .toString(), AppConfig.downloadExtension, 1);
                                                // A check thread starts only when no file with the
                                                // download extension is found in the download folder
                                                // and updates are enabled. In mandatory mode a toast
                                                // is shown instead of starting the thread.
                                                if(files.length <= 0 && AppConfig.updateEnabled) {
                                                    if(AppConfig.mandatoryUpdate) {
                                                        AppState.showToast(AppConfig.tips[11], 50);
                                                    } else {
                                                        // The check runs on its own minimum-priority thread,
                                                        // kept in checker.worker, so it competes as little
                                                        // as possible with this loop.
                                                        checker.worker = new Thread(new UpdateCheckTask(checker, false));
                                                        if(checker.worker != null) {
                                                            checker.worker.setPriority(Thread.MIN_PRIORITY);
                                                            checker.worker.start();
                                                        }
                                                    }
                                                }
                                            }
                                            ApiHelper.startStatTask(21100);

                                            //-- 日期变化后更新信息
                                            int days[] = PlayerDataStore.loadUpdate3();
                                            Calendar startDate = Calendar.getInstance(TimeZone.getDefault());
                                            int nowDYNumber = startDate.get(Calendar.YEAR);
                                            int nowDMNumber = startDate.get(Calendar.MONTH);
                                            int nowDDNumber = startDate.get(Calendar.DAY_OF_MONTH);
                                            // Year, month and day are compared in order, so the
                                            // store and album are refreshed only when today is
                                            // strictly after the saved day. A later month in the
                                            // same year counts even if its day number is smaller.
                                            if(nowDYNumber > days[0] 
                                                    || nowDYNumber == days[0] && nowDMNumber > days[1] 
                                                    || nowDYNumber == days[0] && nowDMNumber == days[1] && nowDDNumber > days[2]) {
                                                AppConfig.storeScreen.update();
                                                AppConfig.albumScreen.refresh(false);
                                                AppConfig.albumRefreshed = true;
                                            }
                                            // Today is saved unconditionally, so the refresh above
                                            // runs at most once per day.
                                            PlayerDataStore.saveUpdate3(nowDYNumber, nowDMNumber, nowDDNumber);
                                            break;
                                        }

                                        default:
                                            break;
                                    }
                                    // The step advances once per pass, capped at the last message
                                    // index. drawScreen uses the same index to show messages[step]
                                    // while it runs.
                                    splash.step = Math.min(SplashScreen.messages.length - 1, splash.step + 1);
                                    break;

                                default:
                                    break;
                            }
                            break;
                        }

                        case LIST: {
                            ListScreen list = listScreen;
                            //-- release command
                            if(list.pendingLongKey != 0) {
                                list.pendingLongKey = 0;
                            }
                            //-- pressed key
                            if(list.firedKey != 0) {
                                int key = list.firedKey;
                                // With the menu open, -1 and -2 move the highlight. -5 and -6
                                // enter a submenu, or activate the item when entering fails and
                                // the item is expandable. -4 enters only when the node has
                                // children, and -3 goes back.
                                if(AppConfig.menu.visible) {
                                    if(key == -1) {
                                        AppConfig.menu.moveUp();
                                    } else if(key == -2) {
                                        AppConfig.menu.moveDown();
                                    } else if(key == -5 || key == -6) {
                                        TreeItem item = AppConfig.menu.current();
                                        if(!AppConfig.menu.enter() && item.expandable) {
                                            AppConfig.menu.activate();
                                        }
                                    } else if(key == -4 
                                            && AppConfig.menu.current().node.children.size() > 0) {
                                        AppConfig.menu.enter();
                                    } else if(key == -3) {
                                        AppConfig.menu.back();
                                    }
                                } else if(key == -6) {
                                    // On deviceType 2, opening the menu first renders the screen
                                    // into the back buffer and sets screenHidden, so paint stops
                                    // redrawing the list content under the menu.
                                    if(AppConfig.deviceType == 2) {
                                        KuGouPlayer.screen.refreshScreen();
                                        //-- 进行了刷新清空背景
                                        AppConfig.screenHidden = true;
                                    }
                                    AppConfig.menu.setVisible(true);
                                } else if(key == -5) {
                                    // -5 outside the menu toggles play and pause on the shared
                                    // player.
                                    list.player.togglePlayPause();
                                }
                                list.firedKey = 0;
                            }
                            //-- long key
                            if(list.pressedKey != 0) {
                                // The same long-press conversion as the global one in run, applied
                                // to this screen's own counters.
                                if(list.holdTicks++ > AppConfig.longPressTicks) {
                                    list.longKey = list.pressedKey;
                                    list.pressedKey = 0;
                                }
                            } else if(list.releasedKey != 0) {
                                list.releasedKey = 0;
                            } else if(list.longKey != 0) {
                                // A held -1 or -2 scrolls the open menu by one item on every pass
                                // until the key is released.
                                if(AppConfig.menu.visible) {
                                    if(list.longKey == -1) {
                                        AppConfig.menu.moveUp();
                                    } else if(list.longKey == -2) {
                                        AppConfig.menu.moveDown();
                                    }
                                }
                            }
                            break;
                        }

                        case PLAYER: {
                            // Mirrors the LIST handling, except that -5 also flashes the more
                            // indicator and can start playback when nothing is loaded.
                            PlayerView view = nowPlayingScreen;
                            //-- release command
                            if(view.pendingLongKey != 0) {
                                view.pendingLongKey = 0;
                            }
                            //-- pressed key
                            if(view.firedKey != 0) {
                                int key = view.firedKey;
                                if(AppConfig.menu.visible) {
                                    if(key == -1) {
                                        AppConfig.menu.moveUp();
                                    } else if(key == -2) {
                                        AppConfig.menu.moveDown();
                                    } else if(key == -5 || key == -6) {
                                        TreeItem item = AppConfig.menu.current();
                                        if(!AppConfig.menu.enter() && item.expandable) {
                                            AppConfig.menu.activate();
                                        }
                                    } else if(key == -4 
                                            && AppConfig.menu.current().node.children.size() > 0) {
                                        AppConfig.menu.enter();
                                    } else if(key == -3) {
                                        AppConfig.menu.back();
                                    }
                                } else if(key == -6) {
                                    AppConfig.menu.setVisible(true);
                                } else if(key == -5) {
                                    //-- 显示更多选项
                                    AppConfig.moreIndicator = true;
                                    AppConfig.moreIndicatorTicks = 0;
                                    //-- 刷新窗口
                                    KuGouPlayer.screen.repaint();

                                    // With no current track, -5 switches to the "allmusic*" queue
                                    // and plays its first entry.
                                    if(view.player.currentTrack == null) {
                                        view.player.switchQueue("allmusic*", 0);
                                        view.player.playIndex(0);
                                    } else {
                                        view.player.togglePlayPause();
                                    }
                                }
                                view.firedKey = 0;
                            }
                            //-- long key
                            if(view.pressedKey != 0) {
                                if(view.holdTicks++ > AppConfig.longPressTicks) {
                                    view.longKey = view.pressedKey;
                                    view.pressedKey = 0;
                                }
                            } else if(view.releasedKey != 0) {
                                view.releasedKey = 0;
                            } else if(view.longKey != 0) {
                                if(AppConfig.menu.visible) {
                                    if(view.longKey == -1) {
                                        AppConfig.menu.moveUp();
                                    } else if(view.longKey == -2) {
                                        AppConfig.menu.moveDown();
                                    }
                                }
                            }

                            // The indicator stays up for about seven passes after the press, then
                            // hides.
                            if(AppConfig.moreIndicator && AppConfig.moreIndicatorTicks++ > 5) {
                                AppConfig.moreIndicatorTicks = 0;
                                AppConfig.moreIndicator = false;
                            }

                            // flipDone is set by paint, so a requested flip is shown in at least
                            // one painted frame before its flags are dropped here.
                            if(AppConfig.flipDone) {
                                AppConfig.flipPrevious = false;
                                AppConfig.flipNext = false;
                            }
                            break;
                        }

                        case LIBRARY:
                            libraryScreen.tick();
                            break;

                        case ALBUM:
                            AppConfig.albumScreen.tick();
                            break;

                        case STORE:
                            AppConfig.storeScreen.tick();
                            break;

                        case OPTIONS:
                            // The options screen also ticks the search screen on every pass.
                            optionsScreen.update();
                            searchScreen.tick();
                            break;

                        case SEARCH:
                            searchScreen.tick();
                            break;

                        default:
                            break;
                    }
                }

                // A repaint is requested every pass, even when nothing changed. paint uses
                // AppConfig.dirty and backgroundDirty to limit its work.
                repaint();
            }

            //-- sleep
            long t = System.currentTimeMillis() - l;
            try {
                if(t < (1000 / AppConfig.framesPerSecond)) {
                    Thread.sleep((1000 / AppConfig.framesPerSecond) - t);
                } else {
                    Thread.sleep(5L);
                }
            } catch(InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        //-- 保存所有设置信息
        if(AppConfig.storageReady) {
            PlayerDataStore.savePlayerSettings();
            PlayerDataStore.saveState(playlist.getPosition());
        }
        midlet.exit();
    }

    /**
     * paint is driven by the loop's repaint calls and by the slide loop's serviceRepaints. It
     * works on the Graphics captured in screenGraphics and draws in layers: the buffered
     * background, the screen content, then chrome and overlays.
     */
    public final void paint(Graphics g) {
        // Nothing is drawn before the loop thread has started or after it has stopped.
        if(!AppConfig.running) {
            return;
        }

        // The Graphics from the first paint call is kept and reused for every later paint.
        if(screenGraphics == null) {
            screenGraphics = g;
        }

        if(screenGraphics != null) {
            // Marks that a frame was painted. The PLAYER tick in run uses this to drop the flip
            // flags it has now shown.
            AppConfig.flipDone = true;
            //-- 设置最大显示范围
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            //-- 进行LOGO渐隐
            if(AppConfig.logoFadePending) {
                // The logo frame is a one-shot request. The flag is cleared and the frame returns
                // early, so nothing else is drawn in that paint.
                AppConfig.logoFadePending = false;

                // In Java the shift binds after the subtraction, so this is (screenWidth -
                // panelWidth) / 2. A 240 px screen with a 200 px panel gives x = 20.
                int logoX = screenWidth - Resources.logoPanel.width >> 1;
                int logoY = screenHeight - Resources.logoPanel.height >> 1;
                screenGraphics.drawRGB(Resources.logoPanel.pixels
                        , 0
                        , Resources.logoPanel.width
                        , logoX
                        , logoY
                        , Resources.logoPanel.width
                        , Resources.logoPanel.height
                        , true);

                // Centres the logo image vertically inside the panel. The image is drawn 10 px in
                // from the panel's left edge.
                int logoImageY = logoY
                        + (Resources.logoPanel.height - Resources.logoImages[AppConfig.logoIndex].getHeight() >> 1);

                screenGraphics.drawImage(Resources.logoImages[AppConfig.logoIndex]
                        , logoX + 10
                        , logoImageY
                        , Graphics.TOP | Graphics.LEFT);
                return;
            }
            //-- 转场
            if(transitioning) {
                //-- 重新绘制背景
                if(AppConfig.backgroundDirty) {
                    AppConfig.backgroundDirty = false;
                    drawBackground(backBufferGraphics);
                }
                // During a slide the back buffer holds only the new screen's background, rebuilt
                // once because setScreen marked it dirty. It stays still while only the content
                // layer moves.
                screenGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                //-- 画新窗口(如果是往前滑动，还是往后滑动，需要添加窗口宽度)
                if(slidingBackward) {
                    // Backward slides start at slideX = -w/2, so the content is offset by +w/2 and
                    // drifts left. Forward slides use slideX - w, starting at -w/2 and drifting
                    // right.
                    screenGraphics.translate(slideX + screenWidth, 0);
                    drawScreen(screenGraphics);
                    // Graphics.translate accumulates, so subtracting the current translation puts
                    // the origin back at 0 for whatever is drawn next.
                    screenGraphics.translate(-screenGraphics.getTranslateX(), 0);
                } else {
                    screenGraphics.translate(slideX - screenWidth, 0);
                    drawScreen(screenGraphics);
                    screenGraphics.translate(-screenGraphics.getTranslateX(), 0);
                }
            } else {
                //-- 重绘背景
                if(AppConfig.backgroundDirty) {
                    // The background is rebuilt only when marked dirty. If the screen content is
                    // hidden under the menu, refreshScreen renders it into the freshly rebuilt
                    // buffer again.
                    AppConfig.backgroundDirty = false;
                    drawBackground(backBufferGraphics);
                    if(AppConfig.screenHidden) {
                        refreshScreen();
                    }
                }
                //-- 只重绘变化区域
                if(!AppConfig.screenHidden && !AppConfig.dirty 
                        && (screenState == LIST || screenState == LIBRARY 
                                || screenState == ALBUM || screenState == STORE)) {
                    // Frames that are not dirty on the list-type screens restore the back buffer
                    // only under the selected row, found for the current screen's list, and under
                    // the bottom bar. LIST leaves border null, so its first copy keeps the full
                    // clip.
                    int[] border = null;
                    switch(screenState) {
                        case LIBRARY:
                            border = libraryScreen.list.getItemBounds(libraryScreen.list.selectedIndex(), Resources.listLayout[5], Resources.listLayout[6]);
                            break;
                        case ALBUM:
                            border = AppConfig.albumScreen.list.getItemBounds(AppConfig.albumScreen.list.selectedIndex(), Resources.listLayout[5], Resources.listLayout[6]);
                            break;
                        case STORE:
                            border = AppConfig.storeScreen.currentList().getItemBounds(AppConfig.storeScreen.currentList().selectedIndex(), Resources.listLayout[5], Resources.listLayout[6]);
                            break;
                        default:
                            break;
                    }
                    if(border != null) {
                        screenGraphics.setClip(border[0], border[1], border[2], border[3]);
                    }
                    screenGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                    screenGraphics.setClip(Resources.bottomBarPos[0], Resources.bottomBarPos[1], Resources.bottomBar.width, Resources.bottomBar.height);
                }

                // Copies the back buffer under whatever clip is in effect. drawScreen then sets
                // its own clip per screen.
                screenGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                // While screenHidden is set, only the buffered image is shown.
                if(!AppConfig.screenHidden) {
                    drawScreen(screenGraphics);
                }
                // Cleared after each normal frame. Overlays below set it again when they need full
                // repaints on the following frames.
                AppConfig.dirty = false;
            }

            // Chrome is drawn on every screen except LOAD: the logo or busy icon, soft-key icons,
            // the status line or clock, the menu and overlays.
            if(screenState != LOAD) {
                //-- 最大显示范围
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);

                //-- LOGO 
                if(screenState != SEARCH && screenState != OPTIONS) {
                    if(AppConfig.busyIndicator) {
                        //-- 需要重画
                        AppConfig.dirty = true;

                        int x;
                        int y;
                        // The icon position depends on the device type and shrinks on screens
                        // narrower than 200 px. For example, type 0 gives 15,5 on wide screens and
                        // 10,1 on narrow ones.
                        if(AppConfig.deviceType != 1) {
                            x = 15;
                            y = 5;
                            if(screenWidth < 200) {
                                x = 10;
                                y = 1;
                            }
                        } else {
                            x = 10;
                            y = 5;
                            if(screenWidth < 200) {
                                x = 5;
                                y = 1;
                            }
                        }
                        //-- 下载等状态
                        AppConfig.tickCounter++;
                        // Each animation frame shows for two paints. With 4 frames and tickCounter
                        // at 7, frame (7 >> 1) % 4 = 3 is drawn.
                        switch(AppConfig.busyKind) {
                            case 0:
                                screenGraphics.drawImage(Resources.busyFrames[(AppConfig.tickCounter >> 1) % Resources.busyFrames.length]
                                        , x
                                        , y
                                        , Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                                screenGraphics.drawImage(Resources.syncFrames[(AppConfig.tickCounter >> 1) % Resources.syncFrames.length]
                                        , x
                                        , y
                                        , Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                                screenGraphics.drawImage(Resources.refreshFrames[(AppConfig.tickCounter >> 1) % Resources.refreshFrames.length]
                                        , x
                                        , y
                                        , Graphics.TOP | Graphics.LEFT);
                                break;
                            default:
                                break;
                        }
                    } else {
                        int x = 10;
                        int y = 5;
                        if(screenWidth < 200) {
                            x = 5;
                            y = 1;
                        }
                        //-- 正常状态
                        screenGraphics.drawImage(Resources.logoIcon, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }

                //-- 软键图标
                if(AppConfig.sortDialogVisible) {
                    // Left icons sit at softKeyPos. Right icons are right-aligned as screenWidth -
                    // iconWidth - softKeyPos[0]; a 40 px icon with a 4 px margin on 240 px lands
                    // at x = 196.
                    screenGraphics.drawImage(Resources.softKeyIcons[7]
                            , Resources.softKeyPos[0]
                            , Resources.softKeyPos[1]
                            , Graphics.TOP | Graphics.LEFT);
                    screenGraphics.drawImage(Resources.softKeyIcons[3]
                            , screenWidth - Resources.softKeyIcons[3].getWidth() - Resources.softKeyPos[0]
                            , Resources.softKeyPos[1]
                            , Graphics.TOP | Graphics.LEFT);
                } else if(!AppConfig.inputDialogVisible && !AppConfig.popup.isVisible()) {
                    // With no dialog or popup, the icons depend on the screen and its state. When
                    // the menu is open, the else branch further down shows icons 1 and 2 instead.
                    if(!AppConfig.menu.visible) {
                        if(screenState == ALBUM) {
                            if(AppConfig.albumScreen.isShowingDetail()) {
                                screenGraphics.drawImage(Resources.softKeyIcons[3]
                                        , screenWidth - Resources.softKeyIcons[4].getWidth() - Resources.softKeyPos[0]
                                        , Resources.softKeyPos[1]
                                        , Graphics.TOP | Graphics.LEFT);
                            } else {
                                // In the album list, loadState -3 gets the left icon 4. Every
                                // other state, except when a detail is showing, gets the right
                                // icon 2.
                                if(AppConfig.albumScreen.loadState == -3) {
                                    screenGraphics.drawImage(Resources.softKeyIcons[4]
                                            , Resources.softKeyPos[0]
                                            , Resources.softKeyPos[1]
                                            , Graphics.TOP | Graphics.LEFT);
                                } else {
                                    screenGraphics.drawImage(Resources.softKeyIcons[2]
                                            , screenWidth - Resources.softKeyIcons[4].getWidth() - Resources.softKeyPos[0]
                                            , Resources.softKeyPos[1]
                                            , Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } else if(screenState == STORE) {
                            // Both store menus use the same pattern: icon 0 with a right icon when
                            // an item can be opened, icon 4 while busy, and icon 2 when the list
                            // has content and did not fail.
                            if(AppConfig.storeScreen.currentMenu() == 0) {
                                if(AppConfig.storeScreen.canOpen()) {
                                    screenGraphics.drawImage(Resources.softKeyIcons[0]
                                            , Resources.softKeyPos[0]
                                            , Resources.softKeyPos[1]
                                            , Graphics.TOP | Graphics.LEFT);
                                    screenGraphics.drawImage(Resources.softKeyIcons[6]
                                            , screenWidth - Resources.softKeyIcons[4].getWidth() - Resources.softKeyPos[0]
                                            , Resources.softKeyPos[1]
                                            , Graphics.TOP | Graphics.LEFT);
                                } else if(AppConfig.storeScreen.isBusy()) {
                                    screenGraphics.drawImage(Resources.softKeyIcons[4]
                                            , Resources.softKeyPos[0]
                                            , Resources.softKeyPos[1]
                                            , Graphics.TOP | Graphics.LEFT);
                                } else if(!AppConfig.storeScreen.isEmpty() && !AppConfig.storeScreen.isFailed()) {
                                    screenGraphics.drawImage(Resources.softKeyIcons[2]
                                            , screenWidth - Resources.softKeyIcons[4].getWidth() - Resources.softKeyPos[0]
                                            , Resources.softKeyPos[1]
                                            , Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                if(AppConfig.storeScreen.canOpen()) {
                                    screenGraphics.drawImage(Resources.softKeyIcons[0]
                                            , Resources.softKeyPos[0]
                                            , Resources.softKeyPos[1]
                                            , Graphics.TOP | Graphics.LEFT);
                                    screenGraphics.drawImage(Resources.softKeyIcons[3]
                                            , screenWidth - Resources.softKeyIcons[4].getWidth() - Resources.softKeyPos[0]
                                            , Resources.softKeyPos[1]
                                            , Graphics.TOP | Graphics.LEFT);
                                } else if(AppConfig.storeScreen.isBusy()) {
                                    screenGraphics.drawImage(Resources.softKeyIcons[4]
                                            , Resources.softKeyPos[0]
                                            , Resources.softKeyPos[1]
                                            , Graphics.TOP | Graphics.LEFT);
                                } else if(!AppConfig.storeScreen.isEmpty() && !AppConfig.storeScreen.isFailed()) {
                                    screenGraphics.drawImage(Resources.softKeyIcons[2]
                                            , screenWidth - Resources.softKeyIcons[4].getWidth() - Resources.softKeyPos[0]
                                            , Resources.softKeyPos[1]
                                            , Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        } else if(screenState == OPTIONS) {
                            // The options screen shows icons 4 and 2 while editing the timer or
                            // choosing a value, and icons 9 and 3 otherwise.
                            if(optionsScreen.timerEditing) {
                                screenGraphics.drawImage(Resources.softKeyIcons[4]
                                        , Resources.softKeyPos[0]
                                        , Resources.softKeyPos[1]
                                        , Graphics.TOP | Graphics.LEFT);
                                screenGraphics.drawImage(Resources.softKeyIcons[2] 
                                        , screenWidth - Resources.softKeyIcons[2].getWidth() - Resources.softKeyPos[0]
                                        , Resources.softKeyPos[1]
                                        , Graphics.TOP | Graphics.LEFT);
                            } else if(optionsScreen.choosing) {
                                screenGraphics.drawImage(Resources.softKeyIcons[4]
                                        , Resources.softKeyPos[0]
                                        , Resources.softKeyPos[1]
                                        , Graphics.TOP | Graphics.LEFT);
                                screenGraphics.drawImage(Resources.softKeyIcons[2] 
                                        , screenWidth - Resources.softKeyIcons[2].getWidth() - Resources.softKeyPos[0]
                                        , Resources.softKeyPos[1]
                                        , Graphics.TOP | Graphics.LEFT);
                            } else {
                                screenGraphics.drawImage(Resources.softKeyIcons[9] 
                                        , Resources.softKeyPos[0]
                                        , Resources.softKeyPos[1]
                                        , Graphics.TOP | Graphics.LEFT);
                                screenGraphics.drawImage(Resources.softKeyIcons[3] 
                                        , screenWidth - Resources.softKeyIcons[3].getWidth() - Resources.softKeyPos[0]
                                        , Resources.softKeyPos[1]
                                        , Graphics.TOP | Graphics.LEFT);
                            }
                        } else if(screenState != SEARCH && AppConfig.status == 0) {
                            // With status 0, an active order screen takes the soft keys. Icons 8
                            // and 3 appear while it is idle, and icon 2 appears alone once it
                            // reports ready.
                            if(AppConfig.orderScreen.active) {
                                if(!AppConfig.orderScreen.showingResult && !AppConfig.orderScreen.loading) {
                                    screenGraphics.drawImage(Resources.softKeyIcons[8] 
                                            , Resources.softKeyPos[0]
                                            , Resources.softKeyPos[1]
                                            , Graphics.TOP | Graphics.LEFT);
                                    screenGraphics.drawImage(Resources.softKeyIcons[3] 
                                            , screenWidth - Resources.softKeyIcons[3].getWidth() - Resources.softKeyPos[0]
                                            , Resources.softKeyPos[1]
                                            , Graphics.TOP | Graphics.LEFT);
                                } else if(AppConfig.orderScreen.isReady()) {
                                    screenGraphics.drawImage(Resources.softKeyIcons[2] 
                                            , screenWidth - Resources.softKeyIcons[2].getWidth() - Resources.softKeyPos[0]
                                            , Resources.softKeyPos[1]
                                            , Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                screenGraphics.drawImage(Resources.softKeyIcons[0] 
                                        , Resources.softKeyPos[0]
                                        , Resources.softKeyPos[1]
                                        , Graphics.TOP | Graphics.LEFT);
                                // LIST and PLAYER show right icon 6. LIBRARY shows icon 6 only in
                                // mode 1 and icon 3 in its other modes.
                                switch(screenState) {
                                    case LIST:
                                    case PLAYER:
                                        screenGraphics.drawImage(Resources.softKeyIcons[6] 
                                                , screenWidth - Resources.softKeyIcons[6].getWidth() - Resources.softKeyPos[0]
                                                , Resources.softKeyPos[1]
                                                , Graphics.TOP | Graphics.LEFT);
                                        break;
                                    case LIBRARY:
                                        if(libraryScreen.mode != 1) {
                                            screenGraphics.drawImage(Resources.softKeyIcons[3] 
                                                    , screenWidth - Resources.softKeyIcons[4].getWidth() - Resources.softKeyPos[0]
                                                    , Resources.softKeyPos[1]
                                                    , Graphics.TOP | Graphics.LEFT);
                                            break;
                                        }
                                        screenGraphics.drawImage(Resources.softKeyIcons[6] 
                                                , screenWidth - Resources.softKeyIcons[6].getWidth() - Resources.softKeyPos[0]
                                                , Resources.softKeyPos[1]
                                                , Graphics.TOP | Graphics.LEFT);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        screenGraphics.drawImage(Resources.softKeyIcons[1] 
                                , Resources.softKeyPos[0]
                                , Resources.softKeyPos[1]
                                , Graphics.TOP | Graphics.LEFT);
                        screenGraphics.drawImage(Resources.softKeyIcons[2] 
                                , screenWidth - Resources.softKeyIcons[2].getWidth() - Resources.softKeyPos[0]
                                , Resources.softKeyPos[1]
                                , Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Font 26 is set for the status line or clock. Later overlays replace it with
                // their own fonts.
                screenGraphics.setFont(Resources.fonts[26]);
                //-- 状态文字或时间
                if(AppConfig.statusTextVisible) {
                    // Status text replaces the clock while AppConfig.statusTextVisible is set. run
                    // keeps that text current through AppState.updateStatus.
                    screenGraphics.setColor(Resources.dialogLayout[2]);
                    screenGraphics.drawString(AppConfig.statusText
                            , Resources.statusPos[0]
                            , Resources.statusPos[1]
                            , Graphics.BOTTOM | Graphics.HCENTER);
                } else if(playlist.playQueue != null
                        && playlist.getDuration() > 0L
                        && (AppState.toSeconds(playlist.getPosition()) == 5L
                                || AppState.toSeconds(playlist.getPosition()) == AppState.toSeconds(playlist.getDuration()) - 15L
                                || AppState.toSeconds(playlist.getPosition()) == AppState.toSeconds(playlist.getDuration()) / 2L)) {
                    // The toast is requested whenever the whole-second position equals 5, duration
                    // minus 15, or half the duration. For a 200 s track that is at 5, 185 and 100
                    // s. Because paint runs several times a second, it is requested on each paint
                    // of that second.
                    AppState.showToast(AppConfig.tips[10], 150);
                } else {
                    // The clock is drawn in white with the full clip, bottom-centred at the status
                    // position.
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.drawString(AppState.clockText()
                            , Resources.statusPos[0]
                            , Resources.statusPos[1]
                            , Graphics.BOTTOM | Graphics.HCENTER);
                }

                //-- 绘制菜单
                AppConfig.menu.paint(screenGraphics
                        , 0, screenHeight - Resources.bottomBar.height
                        , Resources.menuLayout[3]
                        , 1);

                // The order form occupies a 60 px strip just above the bottom bar.
                if(AppConfig.orderScreen.active) {
                    AppConfig.orderScreen.paint(screenGraphics
                            , 0, screenHeight - Resources.bottomBar.height - 60
                            , screenWidth
                            , 60);
                    return;
                }
                if(AppConfig.popup.isVisible()) {
                    // Apart from deviceType 2, an open popup forces full repaints so that the
                    // content behind it stays correct.
                    if(AppConfig.deviceType != 2) {
                        AppConfig.dirty = true;
                    }
                    AppConfig.popup.paint(screenGraphics, Resources.dialogLayout[3]
                            , Resources.dialogLayout[4]
                            , Resources.dialogPanel.width
                            , Resources.dialogPanel.height);
                    return;
                }
                // The text-input overlay uses the library screen's input field and draws its label
                // and box at the inputLayout positions.
                if(AppConfig.inputDialogVisible) {
                    if(AppConfig.deviceType != 2) {
                        AppConfig.dirty = true;
                    }
                    EditContext context = libraryScreen;
                    AppState.drawPanel(Resources.dialogPanel
                            , Resources.inputLayout[4]
                            , Resources.inputLayout[5]
                            , screenGraphics);

                    //-- Display input label
                    if(context.input != null) {
                        screenGraphics.setColor(Resources.inputLayout[1]);
                        screenGraphics.drawString(context.input.label
                                , Resources.inputLayout[6]
                                , Resources.inputLayout[7]
                                , Resources.inputLayout[8]);
                        context.input.paint(Resources.inputLayout[9]
                                , Resources.inputLayout[10]
                                , Resources.inputLayout[11]
                                , Resources.inputLayout[12]
                                , screenGraphics);
                    }

                    screenGraphics.setClip(0, 0, AppConfig.canvasWidth, AppConfig.canvasHeight);
                    screenGraphics.drawImage(Resources.softKeyIcons[1] 
                            , Resources.softKeyPos[0]
                            , Resources.softKeyPos[1]
                            , Graphics.TOP | Graphics.LEFT);
                    // The right soft key here is positioned from the library screen's width rather
                    // than from screenWidth.
                    screenGraphics.drawImage(Resources.softKeyIcons[2] 
                            , context.width - Resources.softKeyIcons[2].getWidth() - Resources.softKeyPos[0]
                            , Resources.softKeyPos[1]
                            , Graphics.TOP | Graphics.LEFT);
                    return;
                }
                // Status 1 to 4, or a running background task, draw the blocking status panel and
                // keep full repainting on.
                if(AppConfig.status != 0 || AppConfig.backgroundTask) {
                    AppConfig.dirty = true;

                    int panelWidth = Resources.dialogPanel.width;
                    int panelHeight = Resources.dialogPanel.height;
                    int panelX = Resources.statusDialogLayout[3];
                    int panelY = Resources.statusDialogLayout[4];

                    // Draw blur background
                    AppState.drawPanel(Resources.dialogPanel
                            , panelX
                            , panelY
                            , screenGraphics);

                    Font font = Resources.fonts[Resources.statusDialogLayout[0]];
                    int fontHeight = font.getHeight();

                    screenGraphics.setFont(font);
                    int centerX = panelX + (panelWidth >> 1);
                    // Draw "title" text
                    screenGraphics.setColor(Resources.statusDialogLayout[1]);
                    String title = "";
                    // Statuses 1 to 4 map to titles texts[36] to texts[39]. Any other value leaves
                    // the title empty.
                    switch(AppConfig.status) {
                        case 1:
                            title = AppConfig.texts[36];
                            break;
                        case 2:
                            title = AppConfig.texts[37];
                            break;
                        case 3:
                            title = AppConfig.texts[38];
                            break;
                        case 4:
                            title = AppConfig.texts[39];
                            break;
                        default:
                            break;
                    }

                    screenGraphics.drawString(title
                            , Resources.statusDialogLayout[5]
                            , Resources.statusDialogLayout[6]
                            , Resources.statusDialogLayout[7]);

                    // Draw Status text
                    int textY = panelY + (panelHeight - fontHeight >> 1);
                    // The message is bottom-anchored at the panel's vertical centre. A 120 px
                    // panel at y 100 with a 20 px font gives textY = 100 + 50 = 150.
                    screenGraphics.setColor(Resources.statusDialogLayout[2]);
                    screenGraphics.setClip(Resources.statusDialogLayout[8]
                            , Resources.statusDialogLayout[9]
                            , Resources.statusDialogLayout[10]
                            , Resources.statusDialogLayout[11]);

                    String message = "";
                    // Status 1 shows texts[41] after a stop request, texts[42] while the
                    // background task runs, and texts[43] otherwise. Statuses 2 to 4 use texts[44]
                    // to texts[46].
                    switch(AppConfig.status) {
                        case 1:
                            //-- 当前状态
                            if(AppConfig.backgroundTask) {
                                if(AppConfig.backgroundStopRequested) {
                                    message = AppConfig.texts[41];
                                    break;
                                }
                                message = AppConfig.texts[42];
                                break;
                            }
                            message = AppConfig.texts[43];
                            break;
                        case 2:
                            message = AppConfig.texts[44];
                            break;
                        case 3:
                            message = AppConfig.texts[45];
                            break;
                        case 4:
                            message = AppConfig.texts[46];
                            break;
                        default:
                            break;
                    }

                    screenGraphics.drawString(message
                            , centerX
                            , textY
                            , Graphics.BOTTOM | Graphics.HCENTER);

                    int lineY = textY + fontHeight;

                    switch(AppConfig.status) {
                        case 1: {
                            // Centres the two count lines in the space left below the message.
                            // With panelY 100, height 120, lineY 170 and font 20: 170 + ((220 -
                            // 170 - 40) >> 1) = 175. A third line then follows below them.
                            int countY = lineY + (Resources.statusDialogLayout[4] + panelHeight - lineY - (fontHeight << 1) >> 1);
                            screenGraphics.drawString(new StringBuffer().append(AppConfig.texts[63]).append(AppConfig.taskTotal).toString()
                                    , centerX
                                    , countY
                                    , Graphics.BOTTOM | Graphics.HCENTER);
                            int lyricsY = countY + fontHeight;
                            // The lyrics and image lines show work still to do, total minus done.
                            // The first line shows the overall task total.
                            screenGraphics.drawString(new StringBuffer().append(AppConfig.texts[64]).append(AppConfig.lyricsTaskTotal - AppConfig.lyricsTaskDone).toString()
                                    , centerX
                                    , lyricsY
                                    , Graphics.BOTTOM | Graphics.HCENTER);
                            lineY = lyricsY + fontHeight;
                            screenGraphics.drawString(new StringBuffer().append(AppConfig.texts[65]).append(AppConfig.imageTaskTotal - AppConfig.imageTaskDone).toString()
                                    , centerX
                                    , lineY
                                    , Graphics.BOTTOM | Graphics.HCENTER);
                            break;
                        }
                        default:
                            break;
                    }

                    screenGraphics.setClip(panelX
                            , lineY
                            , screenWidth
                            , screenHeight);

                    // In status 1, a running background task shows only the left icon, and -6 or
                    // -5 in keyPressed ends it. Otherwise only the right icon 2 appears.
                    if(AppConfig.status == 1) {
                        if(AppConfig.backgroundTask) {
                            //-- 停止后台
                            screenGraphics.drawImage(Resources.softKeyIcons[4] 
                                    , Resources.softKeyPos[0]
                                    , Resources.softKeyPos[1]
                                    , Graphics.TOP | Graphics.LEFT);
                            return;
                        }
                        screenGraphics.drawImage(Resources.softKeyIcons[2] 
                                , screenWidth - Resources.softKeyIcons[2].getWidth() - Resources.softKeyPos[0]
                                , Resources.softKeyPos[1]
                                , Graphics.TOP | Graphics.LEFT);
                    }
                    return;
                }
                // The sort dialog is painted from the library screen's SortDialog with its own
                // font and panel, clipped to the dialog's size.
                if(AppConfig.sortDialogVisible) {
                    if(AppConfig.deviceType != 2) {
                        AppConfig.dirty = true;
                    }
                    //-- Draw sort dialog
                    EditContext context = libraryScreen;
                    if(context.sortDialog != null) {
                        SortDialog dialog = context.sortDialog;
                        int dialogX = Resources.inputLayout[4];
                        int dialogY = Resources.inputLayout[5];
                        screenGraphics.setFont(dialog.font);
                        AppState.drawPanel(dialog.panel, dialogX, dialogY, screenGraphics);
                        screenGraphics.setColor(Resources.inputLayout[1]);
                        screenGraphics.drawString(dialog.list.label
                                , Resources.inputLayout[6]
                                , Resources.inputLayout[7]
                                , Resources.inputLayout[8]);
                        screenGraphics.setClip(dialogX, dialogY, dialog.width, dialog.height);
                        screenGraphics.setColor(Resources.inputLayout[1]);
                        dialog.list.paint(Resources.inputLayout[9]
                                , Resources.inputLayout[10]
                                , Resources.inputLayout[11]
                                , Resources.inputLayout[12]
                                , screenGraphics);
                    }
                    return;
                }
            } else if(AppConfig.popup.isVisible()) {
                // On the LOAD screen nothing but a visible popup is drawn over the splash, at a
                // fixed y of 90.
                if(AppConfig.deviceType != 2) {
                    AppConfig.dirty = true;
                }
                AppConfig.popup.paint(screenGraphics, 0
                        , 90
                        , Resources.dialogPanel.width 
                        , Resources.dialogPanel.height);
            }
        }
    }

    /** Called from paint() to draw the background */
    private void drawBackground(Graphics g) {
        // Starts from an opaque black full-screen fill, so nothing from the previous screen
        // survives in the back buffer.
        g.setColor(0x000000);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);

        switch(screenState) {
            case LOAD: {
                // The splash gets a white area of the splash size, with the logo drawn in states 1
                // and 2.
                SplashScreen splash = splashScreen;
                g.setColor(0xffffff);
                g.setClip(0, 0, splash.width, splash.height);
                g.fillRect(0, 0, splash.width, splash.height);
                switch(splash.state) {
                    case 2:
                    case 1:
                        g.drawImage(splash.logo, 0, 0, Graphics.LEFT | Graphics.TOP);
                        break;
                    default:
                        break;
                }
                break;
            }
            case LIST: {
                // In background mode 0 the singer picture is preferred, then the faded background,
                // then the default. Any other mode uses the default background only. A missing
                // image leaves the black fill.
                if(AppConfig.backgroundMode == 0) {
                    if(AppConfig.singerLoader.singerImage != null) {
                        //-- 歌手背景
                        g.drawImage(AppConfig.singerLoader.singerImage
                                , 0
                                , 0
                                , Graphics.LEFT | Graphics.TOP);
                    } else if(Resources.fadeBackground != null) {
                        g.drawImage(Resources.fadeBackground
                                , 0
                                , 0
                                , Graphics.LEFT | Graphics.TOP);
                    } else if(Resources.defaultBackground != null) {
                        g.drawImage(Resources.defaultBackground
                                , 0
                                , 0
                                , Graphics.LEFT | Graphics.TOP);
                    }
                } else if(Resources.defaultBackground != null) {
                    g.drawImage(Resources.defaultBackground
                            , 0
                            , 0
                            , Graphics.LEFT | Graphics.TOP);
                }
                // The cover is baked into the background only when not sliding. During a slide
                // drawScreen paints it instead, so it moves with the content.
                if(!transitioning && AppConfig.coverImage != null) {
                    ImageScaler.drawScaled(g
                            , AppConfig.coverImage
                            , Resources.coverLayout[2]
                            , Resources.coverLayout[3]
                            , AppConfig.coverWidth
                            , AppConfig.coverHeight
                            , 16
                            , Graphics.LEFT | Graphics.TOP
                            , Resources.coverLayout[2]
                            , Resources.coverLayout[3]
                            , Resources.coverLayout[4]
                            , Resources.coverLayout[5]);
                }
                break;
            }
            case PLAYER: {
                if(AppConfig.backgroundMode == 0) {
                    if(AppConfig.singerLoader.singerImage != null) {
                        //-- 歌手背景
                        g.drawImage(AppConfig.singerLoader.singerImage
                                , 0
                                , 0
                                , Graphics.LEFT | Graphics.TOP);
                    } else if(Resources.fadeBackground != null) {
                        g.drawImage(Resources.fadeBackground
                                , 0
                                , 0
                                , Graphics.LEFT | Graphics.TOP);
                    } else if(Resources.defaultBackground != null) {
                        g.drawImage(Resources.defaultBackground
                                , 0
                                , 0
                                , Graphics.LEFT | Graphics.TOP);
                    }
                } else if(Resources.defaultBackground != null) {
                    g.drawImage(Resources.defaultBackground
                            , 0
                            , 0
                            , Graphics.LEFT | Graphics.TOP);
                }

                // The player panel and first icon belong to the background except during slides,
                // when drawScreen draws them on the moving layer.
                if(!transitioning) {
                    AppState.drawPanel(Resources.playerPanel
                            , Resources.playerPanelPos[0]
                            , Resources.playerPanelPos[1]
                            , g);
                    g.drawImage(Resources.playerIcons[0]
                            , Resources.playerIconPos[0]
                            , Resources.playerIconPos[1]
                            , Graphics.LEFT | Graphics.TOP);
                }
                break;
            }
            case LIBRARY: {
                if(AppConfig.backgroundMode == 0) {
                    if(AppConfig.singerLoader.singerImage != null) {
                        //-- 歌手背景
                        g.drawImage(AppConfig.singerLoader.singerImage
                                , 0
                                , 0
                                , Graphics.LEFT | Graphics.TOP);
                    } else if(Resources.fadeBackground != null) {
                        g.drawImage(Resources.fadeBackground
                                , 0
                                , 0
                                , Graphics.LEFT | Graphics.TOP);
                    } else if(Resources.defaultBackground != null) {
                        g.drawImage(Resources.defaultBackground
                                , 0
                                , 0
                                , Graphics.LEFT | Graphics.TOP);
                    }
                } else if(Resources.defaultBackground != null) {
                    g.drawImage(Resources.defaultBackground
                            , 0
                            , 0
                            , Graphics.LEFT | Graphics.TOP);
                }
                if(!transitioning && AppConfig.coverImage != null) {
                    ImageScaler.drawScaled(g
                            , AppConfig.coverImage
                            , Resources.coverLayout[2]
                            , Resources.coverLayout[3]
                            , AppConfig.coverWidth
                            , AppConfig.coverHeight
                            , 16
                            , Graphics.LEFT | Graphics.TOP
                            , Resources.coverLayout[2]
                            , Resources.coverLayout[3]
                            , Resources.coverLayout[4]
                            , Resources.coverLayout[5]);
                }
                break;
            }
            case ALBUM: {
                if(AppConfig.backgroundMode == 0) {
                    if(AppConfig.singerLoader.singerImage != null) {
                        //-- 歌手背景
                        g.drawImage(AppConfig.singerLoader.singerImage
                                , 0
                                , 0
                                , Graphics.LEFT | Graphics.TOP);
                    } else if(Resources.fadeBackground != null) {
                        g.drawImage(Resources.fadeBackground
                                , 0
                                , 0
                                , Graphics.LEFT | Graphics.TOP);
                    } else if(Resources.defaultBackground != null) {
                        g.drawImage(Resources.defaultBackground
                                , 0
                                , 0
                                , Graphics.LEFT | Graphics.TOP);
                    }
                } else if(Resources.defaultBackground != null) {
                    g.drawImage(Resources.defaultBackground
                            , 0
                            , 0
                            , Graphics.LEFT | Graphics.TOP);
                }
                if(!transitioning && AppConfig.coverImage != null) {
                    ImageScaler.drawScaled(g
                            , AppConfig.coverImage
                            , Resources.coverLayout[2]
                            , Resources.coverLayout[3]
                            , AppConfig.coverWidth
                            , AppConfig.coverHeight
                            , 16
                            , Graphics.LEFT | Graphics.TOP
                            , Resources.coverLayout[2]
                            , Resources.coverLayout[3]
                            , Resources.coverLayout[4]
                            , Resources.coverLayout[5]);
                }
                break;
            }
            case STORE:
                // The store, options and search screens paint their own backgrounds. The store is
                // told whether a slide is running.
                StoreScreen.paintBackground(g, transitioning);
                break;
            case OPTIONS:
                optionsScreen.paintBackground(g);
                break;
            case SEARCH:
                searchScreen.paintBackground(g);
                break;
            default:
                break;
        }

        if(screenState != LOAD) {
            if(screenState != OPTIONS && screenState != SEARCH) {
                // A translucent header shade is drawn with its alpha channel on every screen apart
                // from LOAD, OPTIONS and SEARCH, followed by the header image for that screen.
                g.drawRGB(Resources.headerShade.pixels
                        , 0
                        , Resources.headerShade.width
                        , 0
                        , 0
                        , Resources.headerShade.width
                        , Resources.headerShade.height
                        , true);
                switch(screenState) {
                    case LIST:
                        g.drawImage(Resources.headerImages[0]
                                , 0
                                , 0
                                , Graphics.TOP | Graphics.LEFT);
                        break;

                    case PLAYER:
                        g.drawImage(Resources.headerImages[1]
                                , 0
                                , 0
                                , Graphics.TOP | Graphics.LEFT);
                        break;

                    case LIBRARY:
                    case ALBUM:
                        g.drawImage(Resources.headerImages[2]
                                , 0
                                , 0
                                , Graphics.TOP | Graphics.LEFT);
                        break;

                    case STORE:
                        g.drawImage(Resources.headerImages[3]
                                , 0
                                , 0
                                , Graphics.TOP | Graphics.LEFT);
                        break;

                    default:
                        break;
                }
            }

            //-- 底栏背景
            AppState.drawPanel(Resources.bottomBar
                    , Resources.bottomBarPos[0]
                    , Resources.bottomBarPos[1]
                    , g);
        }
    }

    //-- Called from paint() to draw the screen
    private void drawScreen(Graphics g) {
        // Draws the current screen's moving content. It is called on the back buffer when
        // switching screens and from refreshScreen, and on the display with a translation during
        // slides.
        switch(screenState) {
            case LOAD: {
                SplashScreen splash = splashScreen;
                // While loading, the message for the current step is drawn bottom-centred in
                // white. The index is checked against the message array first.
                if(splash.state == 2) {
                    if(SplashScreen.messages != null
                            && splash.step < SplashScreen.messages.length) {
                        g.setColor(0xffffff);
                        g.setFont(Resources.fonts[26]);
                        g.drawString(SplashScreen.messages[splash.step]
                                , splash.width >> 1
                                , splash.height
                                , Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                // LOAD returns here after drawing the volume, so the shared drawVolume call at the
                // end is not reached for it.
                drawVolume(g);
                return;
            }

            case LIST: {
                ListScreen list = listScreen;
                g.setClip(0, 0, list.width, list.height);
                // During a slide the cover image is drawn here, because drawBackground skipped it.
                if(transitioning && AppConfig.coverImage != null) {
                    ImageScaler.drawScaled(g
                            , AppConfig.coverImage
                            , Resources.coverLayout[2]
                            , Resources.coverLayout[3]
                            , AppConfig.coverWidth
                            , AppConfig.coverHeight
                            , 16
                            , Graphics.LEFT | Graphics.TOP
                            , Resources.coverLayout[2]
                            , Resources.coverLayout[3]
                            , Resources.coverLayout[4]
                            , Resources.coverLayout[5]);
                }
                //-- 显示歌词
                if(AppConfig.lyricsView.isVisible()) {
                    // Lyrics take the lyrics area whenever they are visible. Otherwise a fixed
                    // title line is drawn at the centre.
                    LyricsView.setDisplayMode(AppConfig.lyricsStyle);
                    AppConfig.lyricsView.paint(Resources.lyricsLayout[2]
                            , Resources.lyricsLayout[3] 
                            , Resources.lyricsArea[2] 
                            , Resources.lyricsLayout[4]
                            , Resources.lyricsLayout[5] 
                            , g
                            , Resources.lyricsLayout[1]
                            , Resources.lyricsLayout[0]);
                    break;
                }
                g.setColor(0xffffff);
                g.setFont(Resources.fonts[26]);
                g.drawString("MOBILE TUNEBOX PLAYER"
                        , list.width >> 1 
                        , list.height >> 1
                        , Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }

            case PLAYER: {
                PlayerView view = nowPlayingScreen;
                g.setClip(0, 0, view.viewWidth, view.viewHeight);
                // During a slide the player panel and icon are drawn on the moving layer, matching
                // what drawBackground left out.
                if(transitioning) {
                    AppState.drawPanel(Resources.playerPanel
                            , Resources.playerPanelPos[0]
                            , Resources.playerPanelPos[1]
                            , g);
                    g.drawImage(Resources.playerIcons[0]
                            , Resources.playerIconPos[0]
                            , Resources.playerIconPos[1]
                            , Graphics.LEFT | Graphics.TOP);
                }

                //-- 渲染播放界面
                view.paintPlayer(g);

                //-- 重置滚动
                if(AppConfig.marqueeReset) {
                    // A reset request restarts the title marquee on the first line, scrolled to 0
                    // and paused.
                    AppConfig.marqueeReset = false;
                    marqueeYOffset = 0;
                    marqueeOffset = 0;
                    marqueeReverse = true;
                    pauseTicks = 0;
                    marqueeTicks = 0;
                    marqueeLine = 0;
                }

                //-- 显示歌名
                if(playlist.currentTrack != null) {
                    String trackTitle = AppState.displayName(playlist.currentTrack.path);
                    PlaylistPlayer list = playlist;
                    //-- 下一首
                    int nextIndex = -1;
                    // Picks the upcoming entry for the "next" line. Mode 1 stops at the end (size
                    // 5, index 4 gives 4), mode 2 wraps to 0, mode 3 asks shuffledNeighbor, mode 4
                    // reads shuffleOrder when shufflePos is in range, and modes 0 and 5 repeat the
                    // current index.
                    switch(AppConfig.repeatMode) {
                        case 1:
                            nextIndex = Math.min(list.playQueue.size() - 1, list.currentIndex + 1);
                            break;

                        case 2:
                            nextIndex = list.currentIndex + 1 > list.playQueue.size() - 1 ? 0 : list.currentIndex + 1;
                            break;

                        case 3:
                            nextIndex = list.shuffledNeighbor(list.currentIndex, 1);
                            break;

                        case 4:
                            if(list.shuffleOrder != null && list.shufflePos >= 0 
                                    && list.shufflePos < list.shuffleOrder.length) {
                                nextIndex = list.shuffleOrder[list.shufflePos];
                            }
                            break;

                        case 0:
                        case 5:
                            nextIndex = list.currentIndex;
                            break;

                        default:
                            break;
                    }
                    // Any other mode leaves -1, and a SongInfo with an empty path stands in for
                    // the next song.
                    SongInfo nextSong = nextIndex != -1 ? (SongInfo) list.playQueue.elementAt(nextIndex) : new SongInfo("");
                    String nextTitle = AppState.displayName(nextSong.path);

                    String songName = new StringBuffer()
                            .append(AppConfig.texts[49])
                            .append(trackTitle)
                            .toString();

                    String nextName = new StringBuffer()
                            .append(AppConfig.texts[50])
                            .append(nextTitle)
                            .toString();

                    String[] trackTitles = new String[] {songName, nextName, songName};

                    Font f = Resources.fonts[Resources.titleLayout[0]];
                    g.setFont(f);
                    g.setColor(Resources.titleLayout[1]);
                    int stArX = Resources.titleLayout[2];
                    int stArY = Resources.titleLayout[3];
                    int stArWidth = Resources.titleLayout[4];
                    int stArHeight = f.getHeight();
                    // The clip is one line high, starting one pixel down, so only the line in view
                    // and the one rolling in are visible.
                    g.setClip(stArX, stArY + 1, stArWidth, stArHeight - 1);
                    for(int idx = 0; idx < 3; idx++) {
                        int titleWidth = f.stringWidth(trackTitles[idx]);

                        //-- 比显示区域宽，需要滚动
                        if(titleWidth > stArWidth) {
                            // Only the line in view scrolls horizontally. After more than
                            // scrollDelay paints it moves scrollStep px left until -(titleWidth -
                            // areaWidth + 10), then pauses and comes back to 0. A 200 px title in
                            // a 150 px area travels 60 px, 60 paints at step 1.
                            if(idx == marqueeLine && marqueeTicks++ > scrollDelay) {
                                if(marqueeReverse) {
                                    marqueeOffset -= scrollStep;
                                    if(-marqueeOffset >= titleWidth - stArWidth + 10) {
                                        marqueeOffset = -(titleWidth - stArWidth + 10);
                                        marqueeReverse = !marqueeReverse;
                                        marqueeTicks = 0;
                                    }
                                } else {
                                    marqueeOffset += scrollStep;
                                    if(marqueeOffset >= 0) {
                                        marqueeOffset = 0;
                                        marqueeReverse = !marqueeReverse;
                                        marqueeTicks = 0;
                                    }
                                }
                            }
                            // Wide titles are top-anchored and shifted by the shared
                            // marqueeOffset. Every wide line in the clip uses that same offset.
                            g.drawString(trackTitles[idx]
                                    , stArX + 2 + marqueeOffset
                                    , stArY + (idx - marqueeLine) * stArHeight - marqueeYOffset
                                    , Graphics.TOP | Graphics.LEFT);
                        } else {
                            // Titles that fit are centred on the screen and bottom-anchored one
                            // line lower, which puts their top where a wide title's top would be.
                            g.drawString(trackTitles[idx]
                                    , screenWidth >> 1
                                    , stArY + (idx - marqueeLine + 1) * stArHeight - marqueeYOffset
                                    , Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                    //-- 切换到下一行
                    if(pauseTicks++ >= (scrollDelay << 1) && marqueeOffset == 0) {
                        // After at least 2 x scrollDelay paints and with no horizontal offset, the
                        // block rolls up 1 px per paint. Horizontal scrolling stays reset during
                        // the roll.
                        marqueeReverse = true;
                        marqueeTicks = 0;
                        marqueeOffset = 0;
                        // The line counts as done once the offset had already reached the line
                        // height, so the roll takes height + 1 paints. The pause counter restarts
                        // after it.
                        if(marqueeYOffset++ >= stArHeight) {
                            pauseTicks = 0;
                            marqueeYOffset = 0;
                            marqueeLine++;
                        }
                        if(marqueeLine >= 2) {
                            marqueeLine = 0;
                        }
                    }
                    //-- 序号/文件类型
                    String trackIdx;
                    if(playlist.currentTrack == null) {
                        trackIdx = "";
                    } else {
                        String path = playlist.currentTrack.path;
                        // The label is "position/size EXTENSION": index 2 in a 12-entry queue
                        // playing "a.mp3" gives "3/12 MP3". A path without a dot has lastIndexOf
                        // -1, so the whole path is uppercased.
                        String trackExtension = path.substring(path.lastIndexOf('.') + 1).toUpperCase();
                        trackIdx = new StringBuffer().append(playlist.currentIndex + 1).append("/").append(playlist.playQueue.size()).append(" ")
                                .append(trackExtension).toString();
                    }
                    trackLabel = trackIdx;
                } else {
                    trackLabel = null;
                }

                // The label is right-aligned, ending indexLayout[2] px from the right edge, and is
                // drawn with the full clip.
                if(trackLabel != null) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setFont(Resources.fonts[Resources.indexLayout[0]]);
                    g.setColor(Resources.indexLayout[1]);
                    g.drawString(trackLabel
                            , screenWidth 
                                    - Resources.indexLayout[2] 
                                    - Resources.fonts[Resources.indexLayout[0]].stringWidth(trackLabel)
                            , Resources.indexLayout[3]
                            , Graphics.TOP | Graphics.LEFT);
                }
                break;
            }

            case LIBRARY: {
                EditContext context = libraryScreen;
                g.setClip(0, 0, context.width, context.height);
                if(transitioning && AppConfig.coverImage != null) {
                    ImageScaler.drawScaled(g
                            , AppConfig.coverImage
                            , Resources.coverLayout[2]
                            , Resources.coverLayout[3]
                            , AppConfig.coverWidth
                            , AppConfig.coverHeight
                            , 16
                            , Graphics.LEFT | Graphics.TOP
                            , Resources.coverLayout[2]
                            , Resources.coverLayout[3]
                            , Resources.coverLayout[4]
                            , Resources.coverLayout[5]);
                }

                // While the library swaps lists, both are painted on one layer shifted by
                // slideOffset. The old list sits at its normal x and the new one one canvas width
                // to the left (slideBack) or to the right.
                if(context.sliding) {
                    g.translate(context.slideOffset, 0);
                    if(context.previousList != null) {
                        context.previousList.paint(g
                                , Resources.listLayout[5]
                                , Resources.listLayout[6]
                                , Resources.listLayout[7]
                                , Resources.listLayout[8]
                                , true, context.player);
                    }
                    //-- 渲染滑入列表
                    int trX;
                    if(context.slideBack) {
                        trX = Resources.listLayout[5] - AppConfig.canvasWidth;
                    } else {
                        trX = AppConfig.canvasWidth + Resources.listLayout[5];
                    }
                    context.list.paint(g
                            , trX
                            , Resources.listLayout[6]
                            , Resources.listLayout[7]
                            , Resources.listLayout[8]
                            , true, context.player);
                    // Restores the origin so the volume panel drawn after this switch is not
                    // shifted.
                    g.translate(-g.getTranslateX(), 0);
                    break;
                }
                // Outside a slide, the list is told to repaint fully only when the frame is dirty.
                // It also receives the player.
                context.list.paint(g
                        , Resources.listLayout[5]
                        , Resources.listLayout[6]
                        , Resources.listLayout[7]
                        , Resources.listLayout[8]
                        , AppConfig.dirty, context.player);
                break;
            }

            case ALBUM: {
                AlbumScreen album = AppConfig.albumScreen;
                g.setClip(0, 0, album.width, album.height);
                if(transitioning && AppConfig.coverImage != null) {
                    ImageScaler.drawScaled(g
                            , AppConfig.coverImage
                            , Resources.coverLayout[2]
                            , Resources.coverLayout[3]
                            , AppConfig.coverWidth
                            , AppConfig.coverHeight
                            , 16
                            , Graphics.LEFT | Graphics.TOP
                            , Resources.coverLayout[2]
                            , Resources.coverLayout[3]
                            , Resources.coverLayout[4]
                            , Resources.coverLayout[5]);
                }

                // Same two-list slide as the library screen, with no player passed to the album
                // lists.
                if(album.sliding) {
                    //-- 偏移
                    g.translate(album.slideOffset, 0);
                    if(album.previousList != null) {
                        album.previousList.paint(g
                                , Resources.listLayout[5]
                                , Resources.listLayout[6]
                                , Resources.listLayout[7]
                                , Resources.listLayout[8]
                                , true, null);
                    }
                    int trX;
                    if(album.slideBack) {
                        trX = Resources.listLayout[5] - AppConfig.canvasWidth;
                    } else {
                        trX = AppConfig.canvasWidth + Resources.listLayout[5];
                    }
                    album.list.paint(g
                            , trX
                            , Resources.listLayout[6]
                            , Resources.listLayout[7]
                            , Resources.listLayout[8]
                            , true, null);
                    //-- 恢复偏移
                    g.translate(-g.getTranslateX(), 0);
                } else {
                    album.list.paint(g
                            , Resources.listLayout[5]
                            , Resources.listLayout[6]
                            , Resources.listLayout[7]
                            , Resources.listLayout[8]
                            , AppConfig.dirty, null);
                }
                //-- 显示加载提示
                String loadMessage = "";
                // Centres the dialog panel in the album area. For example, an area 240 wide with a
                // 200 px panel gives x = 20.
                int panelX = album.width - Resources.dialogPanel.width >> 1;
                int panelY = album.height - Resources.dialogPanel.height >> 1;
                if(album.loadState == -1) {
                    loadMessage = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0434\u0430\u043d\u043d\u044b\u0445...";
                } else if(album.loadState == -3) {
                    loadMessage = "\u0417\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e!";
                }
                // loadState -2 hides the panel. -1 and -3 show their messages, and any other state
                // draws the panel with an empty message.
                if(album.loadState != -2) {
                    AppState.drawPanel(Resources.dialogPanel
                            , panelX
                            , panelY
                            , g);
                    g.setColor(0xffffff);
                    g.setFont(Resources.fonts[Resources.dialogLayout[0]]);
                    g.drawString(loadMessage
                            , album.width / 2 
                            , album.height / 2
                            , Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;
            }

            case STORE:
                // The store, options and search screens paint their own content. The shared volume
                // overlay follows for all of them.
                AppConfig.storeScreen.paint(g, transitioning);
                break;

            case OPTIONS:
                optionsScreen.paint(g);
                break;

            case SEARCH:
                searchScreen.paint(g);
                break;

            default:
                break;
        }
        //-- 绘制音量
        drawVolume(g);
    }

    /**
     * Coming back to the canvas forces a full redraw. The tips array may not be loaded yet during
     * early startup, hence the null check before the toast.
     */
    protected final void showNotify() {
        System.out.println("showNotify");
        AppConfig.dirty = true;

        if(AppConfig.tips != null) {
            AppState.showToast(AppConfig.tips[10], 150);
        }
    }

    /**
     * If the canvas is hidden during splash step 1 with resume enabled, the saved state is
     * abandoned, so step 4 takes the fresh-start path.
     */
    protected final void hideNotify() {
        System.out.println("hideNotify");
        if(AppConfig.storageReady && AppConfig.resumeEnabled 
                && screenState == LOAD && splashScreen.step == 1) {
            AppConfig.hasSavedState = false;
        }
    }

    /** Called when a key is pressed. */
    protected final void keyPressed(int key) {
        // Records the press for the global long-press logic, then routes the key in priority
        // order: popup, background-task stop, order screen, global keys (volume, play, screen
        // switch, exit), KEY_STAR, and finally the current screen's own key fields or handler.
        firedKey = key;
        pressedKey = key;
        holdTicks = 0;
        longKey = 0;
        // Any key press restarts the volume panel's auto-hide countdown.
        AppConfig.volumeTicks = 0;
        // A visible popup receives every key and nothing else sees it.
        if(AppConfig.popup.isVisible()) {
            AppConfig.popup.keyPressed(key);
            return;
        }
        // In status 1 with a background task, -6 or -5 stops the task at once and returns to
        // status 0. The lyrics counter is reset for the next run.
        if(AppConfig.status == 1 && AppConfig.backgroundTask && (key == -6 || key == -5)) {
            //-- 结束后台程序
            AppConfig.status = 0;
            AppConfig.backgroundStopRequested = false;
            AppConfig.backgroundTask = false;
            AppConfig.lyricsTaskDone = 0;
            return;
        }
        // -7 only asks the task to stop. The panel then shows texts[41] until the task reacts.
        if(AppConfig.status == 1 && key == -7) {
            AppConfig.backgroundStopRequested = true;
            return;
        }
        // All further handling requires no slide in progress and status 0, so keys pressed during
        // a slide or a status panel are dropped here.
        if(!transitioning && AppConfig.status == 0) {
            // When a result is showing, -7 closes the order screen and other keys go to it.
            // Otherwise -6 or -5 submits, -7 cancels and closes, and any other key opens its input
            // form.
            if(AppConfig.orderScreen.active) {
                if(AppConfig.orderScreen.showingResult) {
                    if(key == -7) {
                        AppConfig.orderScreen.close();
                        AppConfig.dirty = true;
                        return;
                    }
                    AppConfig.orderScreen.handleKey(key);
                    return;
                }
                if(key != -6 && key != -5) {
                    if(key == -7) {
                        AppConfig.orderScreen.cancelRequest(); AppConfig.orderScreen.close();
                        return;
                    }
                    AppConfig.orderScreen.showForm(KuGouPlayer.display, this);
                    return;
                }
                AppConfig.orderScreen.submitOrder();
                return;
            }
            // Global keys apply only on the five cycle screens with no sort or input dialog open.
            // With the menu open, only -7 is handled here, and it closes the menu and rebuilds the
            // background.
            if(!AppConfig.sortDialogVisible && !AppConfig.inputDialogVisible
                    && screenState != LOAD && screenState != OPTIONS && screenState != SEARCH) {
                if(AppConfig.menu.visible) {
                    if(key == -7) {
                        AppConfig.screenHidden = false;
                        AppConfig.backgroundDirty = true;
                        AppConfig.menu.setVisible(false);
                        return;
                    }
                } else {
                    //-- 音量减
                    if(screenState != LIBRARY && screenState != ALBUM && screenState != STORE 
                            ? key == -2 || key == -37 || key == KEY_NUM8 
                            : key == -37 || key == KEY_NUM8) {
                        // On LIBRARY, ALBUM and STORE, -2 is left for list navigation. The first
                        // volume key only shows the panel, and adjusting starts from the second
                        // press.
                        if(!AppConfig.volumeVisible) {
                            AppConfig.volumeVisible = true;
                            return;
                        }
                        // Steps of 10 clamped to 0..100. From 5, one decrease gives 0 rather than
                        // -5.
                        AppConfig.volume = Math.max(0, AppConfig.volume - 10);
                        playlist.setVolume(AppConfig.volume);
                        AppConfig.volumeArrow = 1;
                        return;
                    }
                    //-- 音量加
                    if(screenState != LIBRARY && screenState != ALBUM && screenState != STORE 
                            ? key == -1 || key == -36 || key == KEY_NUM2 
                            : key == -36 || key == KEY_NUM2) {
                        if(!AppConfig.volumeVisible) {
                            AppConfig.volumeVisible = true;
                            return;
                        }
                        AppConfig.volume = Math.min(100, AppConfig.volume + 10);
                        playlist.setVolume(AppConfig.volume);
                        AppConfig.volumeArrow = 2;
                        return;
                    }
                    // Any other key closes the volume panel and re-reads the actual volume from
                    // the player when it is ready.
                    if(AppConfig.volumeVisible) {
                        if(playlist.isReady()) {
                            AppConfig.volume = playlist.getVolume();
                        }
                        AppConfig.volumeVisible = false;
                    }
                    // KEY_POUND opens the order screen for the playing track, and only when there
                    // is a queue and a current track.
                    if(key == KEY_POUND) {
                        if(playlist.playQueue != null && playlist.currentTrack != null) {
                            AppConfig.orderScreen.open(playlist.currentTrack, playlist);
                        }
                    } else if(key == KEY_NUM5) {
                        // KEY_NUM5 toggles playback like -5 on the player screen. With nothing
                        // loaded it starts the "allmusic*" queue at index 0.
                        if(screenState == PLAYER) {
                            AppConfig.moreIndicator = true;
                            AppConfig.moreIndicatorTicks = 0;
                            repaint();
                        }
                        if(playlist.currentTrack == null) {
                            playlist.switchQueue("allmusic*", 0);
                            playlist.playIndex(0);
                        } else {
                            playlist.togglePlayPause();
                        }
                        AppConfig.dirty = true;
                    } else if(key != -3 && key != KEY_NUM7) {
                        if(key != -4 && key != KEY_NUM9) {
                            // -7 offers the exit popup on LIST and PLAYER, on LIBRARY only in mode
                            // 1, never on ALBUM, and on STORE only in its first menu when an item
                            // can be opened. Otherwise -7 goes on to the screen.
                            if((screenState != LIBRARY || libraryScreen.mode == 1) && screenState != ALBUM 
                                    && (screenState != STORE || AppConfig.storeScreen.currentMenu() <= 0 && AppConfig.storeScreen.canOpen())
                                    && key == -7) {
                                System.out.println("\u9000\u51faTunebox~");
                                AppConfig.popup.show(12);
                                return;
                            }
                        } else {
                            //-- 向右切换界面
                            screenSwitchDirection = 1;
                            screenSwitchPending = true;
                        }
                    } else {
                        //-- 向左切换界面
                        screenSwitchDirection = 0;
                        screenSwitchPending = true;
                    }
                }
            }
            // KEY_STAR calls display.setCurrent(null), which asks the platform to move the
            // application to the background.
            if(key == KEY_STAR) {
                KuGouPlayer.display.setCurrent(null);
                return;
            }

            // LIST, PLAYER, LIBRARY and ALBUM get their own copies of the key fields with a fresh
            // hold counter. The others receive the key through their keyPressed method.
            switch(screenState) {
                case LOAD:
                    return;
                case LIST: {
                    ListScreen list = listScreen;
                    list.firedKey = key;
                    list.pressedKey = key;
                    //-- Reset
                    list.holdTicks = 0;
                    list.longKey = 0;
                    return;
                }
                case PLAYER: {
                    PlayerView view = nowPlayingScreen;
                    view.firedKey = key;
                    view.pressedKey = key;
                    //-- Reset
                    view.holdTicks = 0;
                    view.longKey = 0;
                    return;
                }
                case LIBRARY: {
                    EditContext context = libraryScreen;
                    context.firedKey = key;
                    context.pressedKey = key;
                    //-- Reset
                    context.holdTicks = 0;
                    context.longKey = 0;
                    return;
                }
                case ALBUM: {
                    AlbumScreen album = AppConfig.albumScreen;
                    album.firedKey = key;
                    album.pressedKey = key;
                    //-- Reset
                    album.holdTicks = 0;
                    album.longKey = 0;
                    return;
                }
                case STORE:
                    AppConfig.storeScreen.keyPressed(key);
                    return;
                case OPTIONS:
                    optionsScreen.keyPressed(key);
                    return;
                case SEARCH:
                    searchScreen.keyPressed(key);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Left empty. Held keys are measured by holdTicks in the loop, not by repeat events.
     */
    protected final void keyRepeated(int key) {
    }

    /** Called when a key is released. */
    protected final void keyReleased(int key) {
        // A release before the long-press threshold becomes a short press. If the threshold was
        // already crossed, pressedKey is 0 and no short press is produced. Any long key moves into
        // pendingLongKey for the seek completion in run.
        if(holdTicks < AppConfig.longPressTicks) {
            releasedKey = pressedKey;
        }
        pendingLongKey = longKey;
        longKey = 0;
        holdTicks = 0;
        pressedKey = 0;

        // LIST, PLAYER and LIBRARY repeat the same short/long split on their own fields. ALBUM
        // resets its fields, and STORE, OPTIONS and SEARCH get a plain keyReleased call.
        switch(screenState) {
            case LIST: {
                ListScreen list = listScreen;
                if(list.holdTicks < AppConfig.longPressTicks) {
                    list.releasedKey = list.pressedKey;
                }
                list.pendingLongKey = list.longKey;
                //-- Reset
                list.longKey = 0;
                list.holdTicks = 0;
                list.pressedKey = 0;
                break;
            }

            case PLAYER: {
                PlayerView view = nowPlayingScreen;
                if(view.holdTicks < AppConfig.longPressTicks) {
                    view.releasedKey = view.pressedKey;
                }
                view.pendingLongKey = view.longKey;
                //-- Reset
                view.longKey = 0;
                view.holdTicks = 0;
                view.pressedKey = 0;
                break;
            }

            case LIBRARY: {
                EditContext context = libraryScreen;
                if(context.holdTicks < AppConfig.longPressTicks) {
                    context.releasedKey = context.pressedKey;
                }
                context.pendingLongKey = context.longKey;
                //-- Reset
                context.longKey = 0;
                context.holdTicks = 0;
                context.pressedKey = 0;
                break;
            }

            case ALBUM: {
                AlbumScreen album = AppConfig.albumScreen;
                if(album.holdTicks < AppConfig.longPressTicks) {
                    album.releasedKey = album.pressedKey;
                }
                //-- Reset
                album.longKey = 0;
                album.holdTicks = 0;
                album.pressedKey = 0;
                break;
            }

            case STORE:
                AppConfig.storeScreen.keyReleased();
                break;

            case OPTIONS:
                optionsScreen.keyReleased();
                break;

            case SEARCH:
                searchScreen.keyReleased();
                break;

            default:
                break;
        }

        //-- Reset
        AppConfig.volumeArrow = 0;
    }

    /** Called when the pointer(touch screen) is pressed. */
    protected final void pointerPressed(int x, int y) {
        System.out.println(x + "," + (y + 26));

        // Touch input acts only on the soft-key areas, which are turned into -6 and -7 presses.
        // Taps anywhere else are ignored.
        if(AppState.hitTest(AppConfig.leftSoftKeyArea, x, y)) {
            keyPressed(-6);
        } else if(AppState.hitTest(AppConfig.rightSoftKeyArea, x, y)) {
            keyPressed(-7);
        }
    }

    /** Called when the pointer(touch screen) is released. */
    protected final void pointerReleased(int x, int y) {
        // Releases in the same areas produce matching keyReleased calls, so long-press detection
        // also works for touch.
        if(AppState.hitTest(AppConfig.leftSoftKeyArea, x, y)) {
            keyReleased(-6);
        } else if(AppState.hitTest(AppConfig.rightSoftKeyArea, x, y)) {
            keyReleased(-7);
        }
    }

    /**
     * Switches screens in three phases: the old screen's leave hook, the new screen's enter hook,
     * then the state update. The enter hooks of OPTIONS and SEARCH therefore receive the previous
     * screen id through show(screenState).
     */
    public final void setScreen(int screen) {
        // Asking for the current screen does nothing, so the hooks never rerun on the same screen.
        if(screen != screenState) {
            //-- 离开当前界面
            switch(screenState) {
                // Leaving LIST or ALBUM also closes the menu, so it does not stay open over the
                // next screen.
                case LOAD:
                    splashScreen.onLeave(splashScreen.state);
                    break;

                case LIST: {
                    AppConfig.menu.setVisible(false);
                    listScreen.reset();
                    break;
                }

                case PLAYER:
                    nowPlayingScreen.dismiss();
                    break;

                case LIBRARY:
                    libraryScreen.reset();
                    break;

                case ALBUM:
                    AppConfig.albumScreen.reset();
                    AppConfig.menu.setVisible(false);
                    break;

                default:
                    break;
            }
            //-- 进入新界面
            switch(screen) {
                case LOAD: {
                    SplashScreen splash = splashScreen;
                    if(SplashScreen.messages == null) {
                        // The splash messages are read once and kept in a static field for later
                        // entries.
                        SplashScreen.messages = Resources.readLines("lang/logo.txt", '\r');
                    }
                    splash.setState(1);
                    break;
                }

                case LIST: {
                    // Each of LIST, PLAYER and LIBRARY becomes the menu's listener on entry, and
                    // LIST and PLAYER load their own menu items.
                    AppConfig.menu.listener = listScreen;
                    AppConfig.menu.setItems(AppConfig.listMenuItems
                            , Resources.menuLayout[0]);
                    LyricsView.setDisplayMode(AppConfig.lyricsStyle);
                    break;
                }

                case PLAYER: {
                    PlayerView view = nowPlayingScreen;
                    AppConfig.menu.setItems(AppConfig.playerMenuItems
                            , Resources.menuLayout[0]);
                    AppConfig.menu.listener = view;
                    // The player screen uses lyrics display mode 3. LIST uses
                    // AppConfig.lyricsStyle.
                    LyricsView.setDisplayMode(3);
                    view.pressedKey = 0;
                    view.releasedKey = 0;
                    view.longKey = 0;
                    break;
                }

                case LIBRARY: {
                    EditContext context = libraryScreen;
                    if(EditContext.labels == null) {
                        // The library labels are read lazily on first entry.
                        EditContext.labels = Resources.readLines("lang/list.txt", '\r');
                        System.out.println(EditContext.labels.length);
                    }
                    AppConfig.menu.listener = context;
                    // The first entry (mode 0) builds the list view with spacing and marks, then
                    // moves to mode 1.
                    if(context.mode == 0) {
                        context.list = new ListView(Resources.listLayout[8]
                                , Resources.listLayout[9]
                                , Resources.listLayout[10]);
                        context.list.setSpacing(10, 2);
                        context.marks = new int[3];
                        context.setMode(1);
                    }
                    AppConfig.dirty = true;

                    //-- 定位当前播放的歌曲
                    if(context.mode != 1 
                            && EditContext.isChecked(context.flags, context.mode - 2)) {
                        // When the current view has this mode's flag checked, the row one past the
                        // player's currentIndex is selected, so the playing song is in view.
                        context.list.select(context.player.currentIndex + 1);
                    }
                    context.refresh();
                    break;
                }

                case ALBUM: {
                    AlbumScreen album = AppConfig.albumScreen;
                    // Album state 0 builds the list and loads the cache once. If the cache did not
                    // load, a refresh is started on every entry.
                    if(album.state == 0) {
                        album.list = new ListView(Resources.listLayout[8]
                                , Resources.listLayout[9]
                                , Resources.listLayout[10]);
                        album.list.setSpacing(10, 2);
                        album.marks = new int[3];
                        album.cached = album.cache.load();
                        album.setState(1);
                    }
                    if(!album.cached) {
                        album.refresh(true);
                    }
                    // From now on the slide cycle goes to ALBUM instead of LIBRARY.
                    AppConfig.albumOpened = true;
                    album.reset();
                    break;
                }

                case STORE:
                    AppConfig.storeScreen.enter();
                    break;

                case OPTIONS:
                    optionsScreen.show(screenState);
                    break;

                case SEARCH:
                    searchScreen.show(screenState);
                    break;

                default:
                    break;
            }

            // screenState changes only after both hooks, so the leave hook of the next switch sees
            // the screen it is leaving.
            screenState = screen;
            //-- 保留当前有效界面
            if(screenState != OPTIONS && screenState != ALBUM && screenState != SEARCH) {
                // Only LOAD, LIST, PLAYER, LIBRARY and STORE are kept as the screen to restore on
                // the next start.
                AppConfig.lastScreen = screenState;
            }

            // Every change marks the background dirty, so the next paint rebuilds it for the new
            // screen.
            AppConfig.backgroundDirty = true;
        }
    }

    //-- 横向滑动
    private void startSlide(boolean backward) {
        // Ignored while a slide is already running, so a second request cannot restart it midway.
        if(!transitioning) {
            slidingBackward = backward;
            // Starts half a screen off, in the direction the content will travel from. A 240 px
            // screen starts at -120 going backwards and +120 going forwards.
            slideX = (backward ? -(screenWidth >> 1) : (screenWidth >> 1));
            slideY = 0;
            transitioning = true;
        }
    }

    //-- 对话框按键处理
    public final void dialogKeyPressed(TextPanel lds, int key) {
        // Handles popup keys only for the titles listed below. The dialog itself is identified by
        // comparing its string form with the second entry of a row in AppConfig.dialogTexts.
        String title = lds.title;

        if(title.equals(AppConfig.texts[35])
                || title.equals(AppConfig.texts[54])
                || title.equals(AppConfig.texts[15])
                || title.equals("\u0413\u043e\u0442\u043e\u0432\u043e")) {
            // The left action needs a left label and -6 or -5. The popup is hidden first, then the
            // action matching the dialog runs.
            if((lds.leftLabel != null) && (key == -6 || key == -5)) {
                AppConfig.popup.hide();

                if(lds.toString().equals(AppConfig.dialogTexts[8][1])) {
                    PlayerDataStore.saveSignCheck(false);
                } else if(lds.toString().equals(AppConfig.dialogTexts[12][1])) {
                    //-- Exit
                    AppConfig.running = false;
                } else if(lds.toString().equals(AppConfig.dialogTexts[7][1])) {
                    showTrackEditor(playlist.currentTrack);
                } else if(lds.toString().equals(AppConfig.dialogTexts[11][1])) {
                    boolean tag = true;
                    // Every element must match the expected array for the splash to continue to
                    // loading. A single mismatch stops the app.
                    for(int idx = 0; idx < AppConfig.checksum.length; idx++) {
                        if(AppConfig.checksum[idx] != AppConfig.expectedChecksum[idx]) {
                            tag = false;
                            break;
                        }
                    }

                    if(tag) {
                        splashScreen.setState(2);
                    } else {
                        AppConfig.running = false;
                    }
                } else if(lds.toString().equals(AppConfig.dialogTexts[14][1])) {
                    // The pending update flag is cleared and saved before the platform request, so
                    // a failed request does not bring the prompt back. A missing connection shows
                    // popup 9.
                    AppConfig.updatePending = false;
                    PlayerDataStore.savePlayerSettings();
                    try {
                        ApiHelper.openUpdatePage();
                    } catch(ConnectionNotFoundException cnfe) {
                        AppConfig.popup.show(9);
                    }
                } else if(lds.toString().equals(AppConfig.dialogTexts[17][1])) {
                    try {
                        // The site link is opened only when a URL is configured. The prompt and
                        // the mandatory flag are cleared whatever the outcome.
                        if(AppConfig.siteUrl != null) {
                            ApiHelper.openPlatformUrl(AppConfig.siteUrl, KuGouPlayer.app);
                        }
                    } catch(ConnectionNotFoundException cnfe) {
                        AppConfig.popup.show(9);
                    }
                    AppConfig.sitePromptVisible = false;
                    AppConfig.mandatoryUpdate = false;
                } else if(lds.toString().equals(AppConfig.dialogTexts[18][1])) {
                    //-- exit
                    AppConfig.running = false;
                }
            } else if((lds.rightLabel != null) && key == -7) {
                // The right action needs a right label and -7. For the site prompt, declining ends
                // the app when the update is mandatory.
                AppConfig.popup.hide();

                if(lds.toString().equals(AppConfig.dialogTexts[8][1])) {
                    PlayerDataStore.saveSignCheck(true);
                } else if(lds.toString().equals(AppConfig.dialogTexts[14][1])) {
                    AppConfig.updatePending = false;
                    PlayerDataStore.savePlayerSettings();
                    try {
                        ApiHelper.openAd(AppConfig.adUrl);
                    } catch(ConnectionNotFoundException cnfe) {
                        AppConfig.popup.show(9);
                    }
                } else if(lds.toString().equals(AppConfig.dialogTexts[17][1])) {
                    AppConfig.sitePromptVisible = false;
                    if(AppConfig.mandatoryUpdate) {
                        AppConfig.running = false;
                    }
                }
            }

            //-- Refresh
            AppConfig.dirty = true;
        }
    }

    //-- 文本输入界面
    public final void showTextInput(String title, SongInfo song) {
        // Builds a system Form that leaves this canvas until its command listener returns. The
        // text field allows 30 characters of any type, and OK and BACK are added.
        inputForm = new Form(title);

        TextField nameField = new TextField(AppConfig.texts[51]
                , AppConfig.texts[52]
                , 30, TextField.ANY);
        inputForm.addCommand(new Command(AppConfig.texts[17], Command.OK, 0));
        inputForm.addCommand(new Command(AppConfig.texts[53], Command.BACK, 0));
        // TreeActions receives the field and a PlaylistCreateListener bound to this canvas and the
        // song. The listener reads the entered name when a command fires.
        inputForm.setCommandListener(new TreeActions(nameField, new PlaylistCreateListener(this, nameField, song)));

        inputForm.append(nameField);

        // Key state is cleared before the form takes over, because the canvas gets no release
        // event while another screen is current.
        resetInput();

        KuGouPlayer.display.setCurrent(inputForm);
    }

    //-- 重置按键状态
    public final void resetInput() {
        // Clears this canvas's key fields and asks the player and library screens to drop theirs.
        // Otherwise a key held while a form opened would later turn into a long press.
        nowPlayingScreen.dismiss();
        libraryScreen.reset();

        firedKey = 0;
        pressedKey = 0;
        releasedKey = 0;
        longKey = 0;
        holdTicks = 0;
    }

    //-- 编辑歌曲名称和歌手
    public final void showTrackEditor(SongInfo song) {
        // The split gives the title at index 0 and the artist at index 1. SongEditContext receives
        // both fields and the song for OK or BACK.
        String[] trackSeg = ListItem2.splitTitleArtist(song, true);

        Form form = new Form(AppConfig.texts[57]);
        String trackTitle = trackSeg[0];
        // Each field's maximum length is the current text's length or 15, whichever is larger, so
        // existing text always fits.
        TextField titleField = new TextField(AppConfig.texts[58]
                , trackTitle
                , Math.max(trackTitle.length(), 15)
                , TextField.ANY);
        form.append(titleField);

        String author = trackSeg[1];
        TextField artistField = new TextField(AppConfig.texts[59]
                , author
                , Math.max(author.length(), 15)
                , TextField.ANY);
        form.append(artistField);

        form.addCommand(new Command(AppConfig.texts[17]
                , Command.OK, 0));
        form.addCommand(new Command(AppConfig.texts[53]
                , Command.BACK, 0));
        form.setCommandListener(new SongEditContext(this, song, titleField, artistField));

        resetInput();

        KuGouPlayer.display.setCurrent(form);
    }

    //-- 绘制音量
    private void drawVolume(Graphics g) {
        // Draws nothing unless the volume panel is visible. The clip is reset first because
        // callers may have narrowed it.
        g.setClip(0, 0, screenWidth, screenHeight);
        if(AppConfig.volumeVisible) {
            if(Resources.volumePanel != null) {
                AppState.drawPanel(Resources.volumePanel
                        , Resources.volumePanelPos[0]
                        , Resources.volumePanelPos[1]
                        , g);
            }

            //-- 每格对应的音量
            int step = 100 / Resources.volumeLayout[0];
            // Each block stands for 100 / blockCount percent, and a partly filled block counts as
            // lit. With 10 blocks, volume 35 lights 3 + 1 = 4.
            int litBlocks = (AppConfig.volume / step) + (AppConfig.volume % step == 0 ? 0 : 1);
            int delta = Resources.volumeLayout[1];

            // volumeLayout[6] picks the layout: 0 lays blocks out left to right, and any other
            // value stacks them upward from the base y. Lit and unlit blocks have separate base
            // positions.
            for(int count = 0; count < Resources.volumeLayout[0]; ++count) {
                if(litBlocks > count) {
                    if(Resources.volumeBlocks[1] != null) {
                        if(Resources.volumeLayout[6] == 0) {
                            g.drawImage(Resources.volumeBlocks[1]
                                    , Resources.volumeLayout[4] + (count * delta)
                                    , Resources.volumeLayout[5]
                                    , Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(Resources.volumeBlocks[1]
                                    , Resources.volumeLayout[4]
                                    , Resources.volumeLayout[5] - (count * delta)
                                    , Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else if(Resources.volumeBlocks[0] != null) {
                    if(Resources.volumeLayout[6] == 0) {
                        g.drawImage(Resources.volumeBlocks[0]
                                , Resources.volumeLayout[2] + (count * delta)
                                , Resources.volumeLayout[3]
                                , Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(Resources.volumeBlocks[0]
                                , Resources.volumeLayout[2]
                                , Resources.volumeLayout[3] - (count * delta)
                                , Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            int downArrow = 0;
            int upArrow = 0;

            // volumeArrow 0 shows both arrows idle, 1 swaps the down arrow to image 3, and 2 swaps
            // the up arrow to image 1. keyReleased sets it back to 0.
            switch(AppConfig.volumeArrow) {
                case 0:
                    downArrow = 2;
                    upArrow = 0;
                    break;

                case 1:
                    downArrow = 3;
                    upArrow = 0;
                    break;

                case 2:
                    downArrow = 2;
                    upArrow = 1;
                    break;

                default:
                    break;
            }
            // Both arrow images must exist. In the vertical layout the two arrows trade positions,
            // so up is drawn at the first position.
            if(Resources.volumeArrows[downArrow] != null && Resources.volumeArrows[upArrow] != null) {
                if(Resources.volumeLayout[6] == 0) {
                    g.drawImage(Resources.volumeArrows[downArrow]
                            , Resources.volumeArrowPos[0]
                            , Resources.volumeArrowPos[1]
                            , Graphics.TOP | Graphics.LEFT);
                    g.drawImage(Resources.volumeArrows[upArrow]
                            , Resources.volumeArrowPos[2]
                            , Resources.volumeArrowPos[3]
                            , Graphics.TOP | Graphics.LEFT);
                    return;
                }
                g.drawImage(Resources.volumeArrows[upArrow]
                        , Resources.volumeArrowPos[0]
                        , Resources.volumeArrowPos[1]
                        , Graphics.TOP | Graphics.LEFT);
                g.drawImage(Resources.volumeArrows[downArrow]
                        , Resources.volumeArrowPos[2]
                        , Resources.volumeArrowPos[3]
                        , Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    //-- 重新设置焦点
    public final void releaseScreen() {
        // Only the library screen needs refocusing: it reloads its data and reselects the index it
        // had before.
        switch(screenState) {
            case LIST:
                return;

            case PLAYER:
                return;

            case LIBRARY: {
                int index = libraryScreen.list.selectedIndex();
                libraryScreen.reload();
                libraryScreen.select(index);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Draws the current screen into the back buffer and marks the frame dirty. Used when the
     * content under an open menu needs updating while screenHidden keeps paint from drawing it
     * directly.
     */
    public final void refreshScreen() {
        //-- 需要重新绘制
        AppConfig.dirty = true;
        drawScreen(backBufferGraphics);
    }

    //-- PlayerListener
    public final void playerUpdate(Player prim, String event, Object data) {
        // Runs on the player's event thread and only updates flags. Work that needs the loop, such
        // as advancing after the end of a track, is deferred through endOfMediaFlag.
        System.out.println("**" + event);

        if(event == PlayerListener.DEVICE_UNAVAILABLE) {
            playlist.isPlaying = false;
        } else if(event == PlayerListener.DEVICE_AVAILABLE) {
            // When the audio device returns, playback restarts at lastPosition, the furthest point
            // run recorded.
            playlist.startPlayback();
            playlist.seekTo(AppConfig.lastPosition);
        } else if(event == PlayerListener.STARTED) {
            playlist.isPlaying = true;
        } else if(event == PlayerListener.STOPPED) {
            playlist.isPlaying = false;
            // Stop and end-of-media reset lastPosition, so a later device-available event does not
            // jump back into the finished track.
            AppConfig.lastPosition = 0L;
        } else if(event == PlayerListener.END_OF_MEDIA) {
            playlist.isPlaying = false;
            AppConfig.lastPosition = 0L;
            endOfMediaFlag = true;
        } else if(event == PlayerListener.CLOSED) {
            playlist.isPlaying = false;
            // Closing the player hides the lyrics and resets the singer loader, so nothing from
            // the closed track stays on screen.
            AppConfig.lyricsView.setVisible(false);
            AppConfig.singerLoader.reset(true);
        }

        // The spectrum is told the final playing state after every event, including events not
        // handled above.
        AppConfig.spectrumView.setPlaying(playlist.isPlaying);
    }
}
