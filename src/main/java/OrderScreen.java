/*
 * Drives a ringback-tone ordering page for the current song. open captures the song name, the
 * singer and the playback position. submitOrder fetches order details on a worker thread.
 * showResult builds a TextPanel from the parsed reply, and handleKey then sends the order or
 * closes the page. Two integer flags track the work: pageState for the details fetch and
 * requestState for the order request, with -1 meaning in progress and -2 idle, while -3 makes
 * paint show a failure dialog. paint and isReady read these flags to choose between the input
 * strip, the result panel, a wait message and the failure dialog. Worker and timeout tasks reach
 * the private state through the static accessors at the end of the class.
 */
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

// 彩铃订购页面
public final class OrderScreen {
    //歌曲名
    public String songName;
    //歌手名
    public String singerName;
    //当前歌曲位置、时长
    private int position, duration;
    // 屏幕宽高
    private int screenWidth;
    private int screenHeight;
    /**
     * Index into Resources.fonts for the inline song-name strip; it matches the index the
     * TextPanels here are built with.
     */
    private int fontIndex = 26; //默认使用的Font
    /**
     * Handed to worker tasks through getDataBuffer.
     */
    private SongParser dataBuffer = new SongParser();
    /**
     * True while the page is open. It is cleared by close, by the right soft key, by the final
     * confirmation, and when showResult opens the returned address.
     */
    public boolean active;
    /**
     * Set by submitOrder. While it is true and no result is shown, paint draws no input strip.
     */
    public boolean loading;
    /**
     * When true, paint draws resultPanel and handleKey routes keys by subState.
     */
    public boolean showingResult;


    // 订购请求状态: -1=处理中 -2=空闲
    private int requestState;
    // 获取彩铃信息状态: -1=获取中 -2=空闲 -3=获取失败
    private int pageState;


	/**
	 * Screen size is copied once here, so paint centres dialogs on the canvas size at construction
	 * time.
	 */
	public OrderScreen() {
		// 保存屏幕宽度与高度
		screenWidth = AppConfig.canvasWidth;
		screenHeight = AppConfig.canvasHeight;
	}

    /**
     * A null song leaves every field unchanged. Position and duration come from the player only
     * when this song is its current track; otherwise both stay 0. Both values are later passed to
     * buildCrOrderUrl.
     */
    public final void open(SongInfo song, PlaylistPlayer player) {
        // 没有当前歌曲时不打开
        if (song == null) {
            return;
        }
        // 拆分歌手名和歌曲名
        String[] sn = ListItem2.splitTitleArtist(song, true);
        // Element 0 of the split is used as the song name and element 1 as the singer name.
        songName = sn[0];
        singerName = sn[1];

        // 获取当前播放进度和总时间
        position = 0;
        duration = 0;
        if (song.equals(player.currentTrack)) {
            // Player times are converted to seconds and narrowed to int.
            position = (int) AppState.toSeconds(player.getPosition());
            duration = (int) AppState.toSeconds(player.getDuration());
        }

        // 重置获取状态
        pageState = -2;

        // 不显示结果
        showingResult = false;
        loading = false;

        active = true;
    }


    // ===================================================================
    // 关闭页面
    public final void close() {
        // Only hides the page; running requests and timers are left as they are.
        active = false;
        // 强制重绘
        AppConfig.dirty = true;
    }


    // ===================================================================
    // 绘制
    public final void paint(Graphics g, int px, int py, int pw, int ph) {
        // 空闲时显示结果面板或输入框
        if (pageState == -2) {
            // 显示结果
            if (showingResult) {
                // Drawn at the dialog layout origin with the dialog panel's size, whatever the px
                // and py arguments.
                resultPanel.paint(g, Resources.dialogLayout[3], Resources.dialogLayout[4], Resources.dialogPanel.width, Resources.dialogPanel.height, 0);
            } else if (!loading) {
                // Input strip: a 60-pixel band at py with a label, then a 20-pixel box inset 10
                // pixels on each side. With pw 240, slw is 220 and the box starts at px 10.
                g.setColor(16777215);
                g.fillRect(0, py, pw, 60);
                g.setColor(13421772);
                g.drawRect(0, py, pw, 60);

                int slw = pw - 20;
                py += 5;

                g.setFont(Resources.fonts[fontIndex]);
                g.setColor(0);
                g.drawString("仅填写歌曲名:", 10, py, 20);

                g.setColor(13421772);
                px = (pw - slw) / 2;
                py += 20;
                g.fillRect(px, py, slw, 20);

                // 绘制歌曲名和光标
                g.setClip(px, py, slw, 20);
                // Text starts 2 pixels inside the box. Anchor 36 is BOTTOM|LEFT, so py + 20 is the
                // box's lower edge.
                px += 2;
                g.setColor(0);
                g.drawString(songName, px, py + 20, 36);
                int sw = Resources.fonts[fontIndex].stringWidth(songName);
                // The caret is a vertical line right after the text, 3 pixels in from the box's
                // top and bottom.
                g.drawLine(px + sw, py + 3, px + sw, py + 20 - 3);
            }
        }
        // 居中弹窗位置
        int px1 = screenWidth - Resources.dialogPanel.width >> 1;
        int py1 = screenHeight - Resources.dialogPanel.height >> 1;
        // 设置标题字体
        g.setFont(Resources.fonts[Resources.dialogLayout[0]]);
        int btY;
        if (screenWidth < 200) {
            // Centres the title font in a 24-pixel bar on screens narrower than 200 and in a
            // 30-pixel bar otherwise. The font height is then added because anchor 33 is
            // BOTTOM|HCENTER. A 16-pixel font on a wide screen gives 7 + 16 = 23.
            btY = (24 - Resources.fontHeights[Resources.dialogLayout[0]]) / 2 + Resources.fontHeights[Resources.dialogLayout[0]];
        } else {
            btY = (30 - Resources.fontHeights[Resources.dialogLayout[0]]) / 2 + Resources.fontHeights[Resources.dialogLayout[0]];
        }
        // With neither flag at -1, only a -3 failure draws a dialog, and the method returns in
        // every case. The wait dialog below is therefore drawn only while something is in
        // progress.
        if (requestState != -1 && pageState != -1) {
            if (pageState == -3 || requestState == -3) {
                g.setClip(px1, py1, Resources.dialogPanel.width, Resources.dialogPanel.height);
                AppState.drawPanel(Resources.dialogPanel, px1, py1, g);
                // "提示"
                g.setColor(16777215); // White
                g.drawString("提示", screenWidth / 2, py1 + btY, 33);
                // 错误描述
                g.drawString("获取数据失败!", screenWidth / 2, screenHeight / 2 + Resources.fontHeights[Resources.dialogLayout[0]], 33);
            }
            return;
        }
        // The details fetch's message wins when both flags are -1.
        String msg = "";
        if (pageState == -1) { // 提示：请等待
            msg = "正在获取彩铃信息";
        } else if (requestState == -1) { // 提示：请求处理中
            msg = "请求处理中";
        }

        // 弹窗背景
        g.setClip(px1, py1, Resources.dialogPanel.width, Resources.dialogPanel.height);
        AppState.drawPanel(Resources.dialogPanel, px1, py1, g);
        // "提示"
        g.setColor(16777215); // White
        g.drawString("提示", screenWidth / 2, py1 + btY, 33);
        // 描述信息
        g.drawString(msg, screenWidth / 2, screenHeight / 2
                + Resources.fontHeights[Resources.dialogLayout[0]], 33);
    }


    // ===================================================================
    // 显示输入表单
    public final void showForm(Display display, final MainCanvas mainCanvas) {
        // Builds a native form with editable song and singer fields, each sized to at least 15
        // characters or to its current text length. Commands are handled by CommandHandler, which
        // receives this screen, the display and the canvas.
        Form form = new Form("彩铃订购");

        songNameField = new TextField("歌曲名",
                songName, Math.max(songName.length(), 15), TextField.ANY);
        singerNameField = new TextField("歌手名",
                singerName, Math.max(singerName.length(), 15), TextField.ANY);
        form.append(songNameField);
        form.append(singerNameField);
        form.addCommand(OrderScreen.okCommand);
        form.addCommand(OrderScreen.backCommand);
        form.setCommandListener(new CommandHandler(this,display,mainCanvas));
        display.setCurrent(form);
    }

    // ===================================================================
    // 提交订购请求
    public final void submitOrder() {
        // Builds the details URL from the current names and position, then sets pageState to -1 so
        // the wait dialog shows. The shared Downloader is cancelled if it exists and created if it
        // does not. A 30-second ReadTimeoutTask and a max-priority worker running LoginTask on the
        // URL are started last.
        loading = true;
        showingResult = false;

        // url is later replaced by the order address in showResult. The local copy fixes the
        // address this worker receives.
        url = ApiHelper.buildCrOrderUrl(songName, singerName, position, duration);
        // 请求重绘
        AppConfig.dirty = true;
        String urlToUse = url;

        // 显示进度提示
        pageState = -1;

        // 确保之前的连接已关闭
        if (connection != null) {
            connection.cancel();
        } else {
            connection = new Downloader();
        }

        // 设置30秒超时
        ReadTimeoutTask timeoutTask = new ReadTimeoutTask(this);
        timeoutTimer = new Timer();
        timeoutTimer.schedule(timeoutTask, 30000L);

        // 启动连接线程
        worker = new Thread(new LoginTask(this,urlToUse));
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
    }

    /**
     * Returns both flags to idle, hides the result and loading state, stops the timeout and
     * cancels the connection. Only the reference to the worker is cleared.
     */
    public final void cancelRequest() {
        pageState = -2;
        requestState = -2;
        showingResult = false;
        loading = false;

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (connection != null) {
            connection.cancel();
        }

        if (worker != null) {
            worker = null;
        }

        pageState = -2;
        requestState = -2;
    }


    // ===================================================================
    private int subState; // 结果面板的按键处理状态: 0, 1, 2

    // ===================================================================
    // 按键处理
    public final void handleKey(int keyCode) {
        // Keys act only while the result panel shows, and subState gives them their meaning. 0 is
        // the order-details panel, 1 a confirm-or-back panel, and 2 a message that closes the
        // page. Keys the state does not consume fall through to scrolling.
        String urlToUse;
        if (showingResult) {
            switch (subState) {
                // -----------------------------------------------------------
                // 状态0：订购信息面板（订购 + 返回）
                // -----------------------------------------------------------
                case 0:
                    // The right soft key abandons the order and closes the page.
                    if (keyCode == RIGHT_SOFT_KEY) {
                        // 取消
                        cancelRequest();
                        active = false;
                        AppConfig.dirty = true;
                        return;
                    }
                    // The left soft key or fire sends the order to url, the address showResult
                    // stored for status "1".
                    if (keyCode == LEFT_SOFT_KEY || keyCode == FIRE) {
                        // 发送订购请求
                        urlToUse = url;
                        requestState = -1;
                        showingResult = false;
                        AppConfig.dirty = true;

                        // 绘制正在处理的消息
                        KuGouPlayer.screen.repaint();
                        // serviceRepaints waits until the queued repaint has finished, so the wait
                        // message is on screen before the worker starts.
                        KuGouPlayer.screen.serviceRepaints();

                        if (connection != null) {
                            connection.cancel();
                        } else {
                            connection = new Downloader();
                        }

                        // 启动超时
                        ConnectTimeoutTask timeoutTask = new ConnectTimeoutTask(this);
                        // Here a ConnectTimeoutTask guards the order request, where submitOrder
                        // uses a ReadTimeoutTask.
                        timeoutTimer = new Timer();
                        timeoutTimer.schedule(timeoutTask, 30000L);

                        // 启动线程
                        worker = new Thread(new OrderSubmitTask(this,urlToUse));
                        // The order thread runs OrderSubmitTask on the saved url.
                        worker.setPriority(Thread.MAX_PRIORITY);
                        worker.start();
                        return;
                    }
                    break;

                // -----------------------------------------------------------
                // 状态1：确认 + 返回
                // -----------------------------------------------------------
                case 1:
                    // Confirm starts SendMessageTask on a new thread of default priority, with no
                    // timeout timer and no connection reset.
                    if (keyCode == LEFT_SOFT_KEY || keyCode == FIRE) {
                        requestState = -1;
                        showingResult = false;
                        AppConfig.dirty = true;

                        // 绘制进度
                        KuGouPlayer.screen.repaint();
                        KuGouPlayer.screen.serviceRepaints();

                        new Thread(new SendMessageTask(this)).start();
                        return;
                    }
                    if (keyCode == RIGHT_SOFT_KEY) {
                        // 返回
                        showingResult = false;
                        AppConfig.dirty = true;
                        return;
                    }
                    break;

                // -----------------------------------------------------------
                // 状态2：确认后关闭页面
                // -----------------------------------------------------------
                case 2:
                     // Final acknowledgement: clears every display flag and closes the page.
                     if (keyCode == LEFT_SOFT_KEY || keyCode == FIRE) {
                        // 结束操作
                        showingResult = false;
                        loading = false;
                        active = false;
                        AppConfig.dirty = true;
                        return;
                    }
                    break;
            }

            // -----------------------------------------------------------
            // 面板滚动：上/下按键
            // -----------------------------------------------------------
            if (keyCode == UP) {
                // UP and DOWN are the codes -1 and -2 defined below. The panel ignores scrolling
                // when its text fits.
                resultPanel.scrollUp();
                return;
            }
            if (keyCode == DOWN) {
                resultPanel.scrollDown();
                return;
            }
        }
    }

    // ===================================================================
    // HTTP获取逻辑
    // ===================================================================

    // --- 状态标志 ---
    private OrderSession session;         // HTTP会话
    /**
     * One Downloader reused across requests. It is created on the first request and cancelled
     * before each reuse.
     */
    private Downloader connection; // 单个活跃连接
    /**
     * Only the latest worker is referenced; each request overwrites it.
     */
    private Thread worker;        // 后台线程

    /**
     * Replaced on every request, and cancelled and cleared by cancelRequest.
     */
    private Timer timeoutTimer;          // 超时定时器

    // --- URL与缓存 ---
    private String url = "http://";
    private XmlResponseParser loader;         // 响应加载器
    private SongParser responseCache = new SongParser();

    // --- 数据属性 ---
    private OrderInfo pendingResult; // 当前待显示结果
    /**
     * Replaced by showResult or setResultPanel. paint and handleKey use it whenever showingResult
     * is true.
     */
    private TextPanel resultPanel;

    public final boolean isReady() {
        // Any value other than -1 counts as ready, including the -3 failure state.
        if (this.pageState != -1
                && this.requestState != -1) {
            // success
            return true;
        }else{
            return false;

        }
    }

    // ===================================================================
    // 响应解析与结果显示
    // ===================================================================

    // 根据解析结果构建并显示结果面板
	static void showResult(OrderScreen orderScreen, OrderInfo pendingResult) {

        // A null result leaves the screen unchanged. Status "1" stores the returned order url and
        // builds a details panel with an order button. Status "0" closes the page and opens the
        // returned address through the platform. Any other status shows a failure message that
        // closes the page on confirm.
        if (pendingResult != null) {
            StringBuffer content = new StringBuffer();
            String rightLabel = null;

            // 有成功的情况
            if ("1".equals(pendingResult.status)) {
                // This url is what the order key in subState 0 sends.
                orderScreen.url = pendingResult.url;
                System.out.println(orderScreen.url);
                content.append("歌曲名:\n").append(pendingResult.songName);
                content.append("\n歌手名:\n").append(pendingResult.singerName);
                content.append("\n彩铃有效期至:\n").append(pendingResult.validUntil);
                content.append("\n产品价格(元):\n").append(pendingResult.price);
                rightLabel = "订购";
            } else if("0".equals(pendingResult.status)) {
                // 关闭页面并跳转到返回的地址
                orderScreen.showingResult = false;
                orderScreen.loading = false;
                orderScreen.pageState = -2;
                orderScreen.active=false;

                try {
                    // ConnectionNotFoundException is the MIDP signal that the platform cannot
                    // handle the address. The page then reopens with a failure message.
                    ApiHelper.openPlatformUrl(pendingResult.url, KuGouPlayer.app);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                    // 打不开地址: 留在页面显示失败
                    orderScreen.active = true;
                    orderScreen.resultPanel = new TextPanel("- 提示 -", "订购失败!", "确定", null, 26);
                    orderScreen.showingResult = true;
                    orderScreen.subState = 2;
                }

                return;
            } else {
                // 其他状态: 显示获取失败, 不可订购
                orderScreen.resultPanel = new TextPanel("- 提示 -", "获取数据失败!", "确定", null, 26);
                orderScreen.showingResult = true;
                orderScreen.subState = 2;
                return;
            }

            // 显示结果面板
            orderScreen.resultPanel = new TextPanel("- 彩铃订购 -", content.toString(),
                    rightLabel, "返回", 26);
            // subState 0 makes the left soft key or fire place the order and the right soft key
            // cancel it.
            orderScreen.showingResult = true;
            orderScreen.subState = 0;
        }
    }

    private static Command okCommand = new Command("完成", Command.OK, 0);
    private TextField songNameField;
    private TextField singerNameField;
    private static Command backCommand = new Command("返回", Command.BACK, 0);

    private static final int UP = -1;
    private static final int DOWN = -2;

    /**
     * Static accessors let task classes elsewhere read and write this screen's private state; each
     * setter returns the value written.
     */
    static Command getOkCommand() { return okCommand; }
    static TextField getSongNameField(OrderScreen screen) { return screen.songNameField; }
    static TextField getSingerNameField(OrderScreen screen) { return screen.singerNameField; }
    static Command getBackCommand() { return backCommand; }

    static Downloader getConnection(OrderScreen screen){return screen.connection;}
    static int setPageState(OrderScreen screen, int value){screen.pageState=value;return value;}

    static Thread getWorker(OrderScreen screen){return screen.worker;}
    static Timer getTimeoutTimer(OrderScreen screen){return screen.timeoutTimer;}
    static OrderInfo setPendingResult(OrderScreen screen, OrderInfo value){screen.pendingResult=value;return value;}
    static SongParser getDataBuffer(OrderScreen screen){return screen.dataBuffer;}
    static OrderInfo getPendingResult(OrderScreen screen){return screen.pendingResult;}
	static int setRequestState(OrderScreen screen, int value) {screen.requestState = value;return value;}

    static SongParser getResponseCache(OrderScreen screen){return screen.responseCache;}
    static XmlResponseParser getLoader(OrderScreen screen){return screen.loader;}
    static XmlResponseParser setLoader(OrderScreen screen, XmlResponseParser value){screen.loader=value;return value;}
    static OrderSession setSession(OrderScreen screen, OrderSession value){screen.session=value;return value;}
    static OrderSession getSession(OrderScreen screen){return screen.session;}
    static TextPanel setResultPanel(OrderScreen screen, TextPanel value){screen.resultPanel=value;return screen.resultPanel;}

    static int setSubState(OrderScreen screen, int value){screen.subState = value;return screen.subState;}

    /**
     * Soft-key and fire codes compared in handleKey.
     */
    private static final int LEFT_SOFT_KEY = -6;

    private static final int RIGHT_SOFT_KEY = -7;

    private static final int FIRE = -5;


}
