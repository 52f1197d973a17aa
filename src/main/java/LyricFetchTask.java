/*
 * Runs on a loader's fetch thread: it requests the lyric list for a song and, when the server
 * returns code 0 with a download address, downloads the lyric data, writes it to a file and gives
 * that file to the loader to display. Progress goes through shared static flags in AppConfig.
 * busyIndicator is set on entry and cleared on every exit. lyricsFetchDone is set only when the
 * synchronized block ends without an early return. The task checks several times that the current
 * thread is still the loader's fetchThread, so replacing that field stops an older task at its
 * next check. Failures go into AppConfig.lyricsFailureMessage while track info is loading, and
 * into a toast otherwise.
 */
import java.util.Timer;

/**
 * Holds only its inputs; every result is a side effect on the loader, on AppConfig or on the file
 * system.
 */
final class LyricFetchTask implements Runnable {
    /** 获取一次歌词列表，有结果就下载并显示 **/

    final LyricsView loader;
    private final SongInfo song;
    /**
     * Selects the format. 0 downloads KRC only, 2 tries KRC and then falls back to LRC, and any
     * other value downloads LRC only.
     */
    private final int sourceType;
    /**
     * In mode 0 the network-permission check runs before each download attempt. In mode 2 the file
     * is saved but not loaded into the view.
     */
    private final int retryMode;
    /**
     * Converted with AppState.toSeconds and sent as the i parameter of the download URL.
     */
    private final long duration;

    LyricFetchTask(LyricsView loader, SongInfo song, int sourceType, int retryMode, long duration) {
        this.loader = loader;
        this.song = song;
        this.sourceType = sourceType;
        this.retryMode = retryMode;
        this.duration = duration;
    }

    public final void run() {
        LyricsInfo result;
        /** 开始读取，防止多次刷新 **/
        AppConfig.busyIndicator = true;
        // taskType is forced to 0 here, so the status checks below pass unless another thread
        // changes it in the meantime.
        AppConfig.taskType = 0;
        Thread thread;
        // Only the thread the loader currently names as fetchThread may go on. A task on any other
        // thread clears the busy flag and exits before making any request.
        if ((thread = Thread.currentThread()) != this.loader.fetchThread) {
            AppConfig.busyIndicator = false;
            return;
        }
        // Locks the fetchThread object read at this moment, so tasks that lock the same object run
        // one at a time.
        synchronized (this.loader.fetchThread) {
            // 显示"获取列表"状态
            if (AppConfig.trackInfoLoading || AppConfig.taskType == 0) {
                AppState.showStatus(0);
            }

            // 从服务器获取歌词列表
            result = LyricsView.requestLyricsInfo(this.loader, this.song);
            // A null result means the list request gave nothing back; the task then goes straight
            // to marking the fetch done.
            if (result != null) {
                LyricsView.debug("获取列表成功");

                // 保存用户id
                ApiHelper.setUserId(result.userId);
                // noticeShown limits the notice to one showing. Type 1 only informs, while type 2
                // also sets mandatoryUpdate. Both store the returned address in siteUrl before
                // showing popup 17.
                if (result.updateUrl != null && !AppConfig.noticeShown) {
                    if (result.noticeType() == 1) {
                        AppConfig.siteUrl = result.updateUrl;
                        AppConfig.noticeShown = true;
                        AppConfig.popup.show(17);
                    } else if (result.noticeType() == 2) {
                        AppConfig.mandatoryUpdate = true;
                        AppConfig.siteUrl = result.updateUrl;
                        AppConfig.noticeShown = true;
                        AppConfig.popup.show(17);
                    }
                    // 提示要求终止时结束
                    if (AppConfig.mandatoryUpdate) {
                        // This early return leaves lyricsFetchDone unset, so a mandatory update
                        // keeps the fetch from being reported complete.
                        AppConfig.busyIndicator = false;
                        return;
                    }
                }

                // 根据返回类型处理
                if (AppConfig.trackInfoLoading || AppConfig.taskType == 0) {
                    AppState.showStatus(2);
                }
                // Codes handled: 0 carries a download address, 1 means the song was not found, 100
                // needs no action, and any other code shows the server's errorDesc.
                switch (result.resultCode()) {
                    case 0:
                        // 获取成功！下载并显示歌词
                        if (thread != this.loader.fetchThread) {
                            AppConfig.busyIndicator = false;
                            return;
                        }
                        LyricsView.debug("下载地址:" + result.krcUrl);
                        // When code 0 arrives without krcUrl, nothing is downloaded or loaded and
                        // the task still ends as done.
                        if (result.krcUrl != null) {
                            // 检查是否获取KRC
                            boolean getKrc = sourceType == 0 || sourceType == 2;
                            // Assigned only on the success paths that break out of the loop, so it
                            // is always set when the file is loaded after the loop.
                            String saveName;
                            // Runs at most two passes. A second pass happens only when sourceType
                            // is 2 and the KRC attempt failed, with getKrc then switched to false
                            // for LRC.
                            while (true) {
                                // 生成歌词文件名
                                String fileName = AppState.lyricsFileName(song.path, getKrc ? "krc" : "lrc");
                                // fileName is derived from the song's path with the chosen
                                // extension. storedName is the same name placed in the lyrics
                                // folder under downloadRoot.
                                String storedName = AppState.pathIn(fileName,
                                        AppConfig.downloadRoot + "KuGou/lyrics/");

                                // 不允许联网时提示并结束
                                if (retryMode == 0 && !AppConfig.networkAllowed) {
                                    // The permission check applies only in retryMode 0. tips[9]
                                    // goes to the failure message while track info loads, and to a
                                    // toast otherwise.
                                    if (AppConfig.trackInfoLoading) {
                                        AppConfig.lyricsFailureMessage = AppConfig.tips[9];
                                    } else {
                                        AppState.showToast(AppConfig.tips[9], 50);
                                    }
                                    AppConfig.busyIndicator = false;
                                    return;
                                }
                                // Checked again before every attempt, including the LRC retry,
                                // because fetchThread may have been replaced during an earlier
                                // slow attempt.
                                if (thread != this.loader.fetchThread) {
                                    AppConfig.busyIndicator = false;
                                    return;
                                }
                                try {
                                    LyricsView.debug("联网下载歌词");

                                    // 设置30秒超时
                                    CallbackTimerTask timerTask = new CallbackTimerTask(this);
                                    // Each attempt gets a new Timer that runs CallbackTimerTask
                                    // after 30000 ms. The success path, the LRC retry, the failure
                                    // path and both catch blocks each cancel it and set it to
                                    // null.
                                    this.loader.timer = new Timer();
                                    this.loader.timer.schedule(timerTask, 30000L);

                                    // 构建下载URL
                                    int lastEq = result.krcUrl.lastIndexOf('=');
                                    int lastDot = result.krcUrl.lastIndexOf('.');
                                    String urlPrefix = result.krcUrl.substring(0, lastEq + 1);
                                    String encodedName = UrlEncoder.encode(result.krcUrl.substring(lastEq + 1, lastDot), "UTF-8");
                                    String extension = result.krcUrl.substring(lastDot);
                                    String url = new StringBuffer().append(urlPrefix).append(encodedName).append(extension)
                                            .append("&i=").append(AppState.toSeconds(this.duration)).append("&k=").append(getKrc ? 1 : 0).toString();
                                    // 显示下载URL
                                    LyricsView.debug("联网下载:" + url);
                                    // success and data are read from the loader's downloader right
                                    // after request returns.
                                    LyricsView.downloaderOf(this.loader).request(url, AppConfig.connectOptions);
                                    if (LyricsView.downloaderOf(this.loader).success) {
                                        LyricsView.debug("下载歌词成功!");

                                        // 数据目录存在时优先保存到歌词目录
                                        if (FileControl.exists(AppConfig.downloadRoot + "KuGou/data/")) {
                                            // Unless plainNames is set, the path goes through
                                            // PathEncoder before writing.
                                            if (!AppConfig.plainNames) {
                                                storedName = PathEncoder.encode(storedName, true);
                                            }
                                            // KRC bytes are written as received. LRC responses are
                                            // read as hex text and turned back into bytes with
                                            // hexToBytes.
                                            if (FileControl.writeFile(storedName, getKrc ? LyricsView.downloaderOf(this.loader).data : LyricsView.hexToBytes(new String(LyricsView.downloaderOf(this.loader).data)))) {
                                                saveName = storedName;
                                            } else {
                                                if (!AppConfig.plainNames) {
                                                    fileName = PathEncoder.encode(fileName, true);
                                                }
                                                if (!FileControl.writeFile(fileName, getKrc ? LyricsView.downloaderOf(this.loader).data : LyricsView.hexToBytes(new String(LyricsView.downloaderOf(this.loader).data)))) {
                                                    throw new Exception(fileName);
                                                }
                                                saveName = fileName;
                                            }
                                        } else {
                                            if (!AppConfig.plainNames) {
                                                fileName = PathEncoder.encode(fileName, true);
                                            }
                                            if (!FileControl.writeFile(fileName, getKrc ? LyricsView.downloaderOf(this.loader).data : LyricsView.hexToBytes(new String(LyricsView.downloaderOf(this.loader).data)))) {
                                                throw new Exception(fileName);
                                            }
                                            saveName = fileName;
                                        }
                                        LyricsView.debug("保存歌词到" + saveName);
                                        // On success the downloader is finished and the timeout is
                                        // cancelled before leaving the loop.
                                        LyricsView.downloaderOf(this.loader).finish();
                                        this.loader.timer.cancel();
                                        this.loader.timer = null;
                                        break;
                                    }

                                    // KRC下载失败，尝试LRC
                                    if (sourceType == 2 && getKrc) {
                                        // Cancels this attempt's timeout before the next pass
                                        // schedules a new one for LRC.
                                        this.loader.timer.cancel();
                                        this.loader.timer = null;
                                        getKrc = false;
                                        continue;
                                    }

                                    // 下载失败
                                    this.loader.timer.cancel();
                                    this.loader.timer = null;
                                    // The same tips[8] message and message-or-toast choice are
                                    // used by both catch blocks below.
                                    if (AppConfig.trackInfoLoading) {
                                        AppConfig.lyricsFailureMessage = AppConfig.tips[8];
                                    } else {
                                        AppState.showToast(AppConfig.tips[8], 50);
                                    }
                                    AppConfig.busyIndicator = false;
                                    return;
                                } catch (NullPointerException e) {
                                    /** 下载出错，停止 **/
                                    if (this.loader.timer != null) {
                                        // The timer may already be null if the exception came
                                        // after a cancel, hence the null check.
                                        this.loader.timer.cancel();
                                        this.loader.timer = null;
                                    }
                                    // Cancelling the downloader drops any request still in
                                    // progress before the task returns.
                                    if (LyricsView.downloaderOf(this.loader) != null) {
                                        LyricsView.downloaderOf(this.loader).cancel();
                                    }
                                    if (AppConfig.trackInfoLoading) {
                                        AppConfig.lyricsFailureMessage = AppConfig.tips[8];
                                    } else {
                                        AppState.showToast(AppConfig.tips[8], 50);
                                    }
                                    AppConfig.busyIndicator = false;
                                    return;
                                } catch (Exception e) {
                                    /** 下载出错，停止 **/
                                    if (this.loader.timer != null) {
                                        this.loader.timer.cancel();
                                        this.loader.timer = null;
                                    }
                                    if (LyricsView.downloaderOf(this.loader) != null) {
                                        LyricsView.downloaderOf(this.loader).cancel();
                                    }
                                    if (AppConfig.trackInfoLoading) {
                                        AppConfig.lyricsFailureMessage = AppConfig.tips[8];
                                    } else {
                                        AppState.showToast(AppConfig.tips[8], 50);
                                    }
                                    AppConfig.busyIndicator = false;
                                    return;
                                }
                            }

                            // 显示歌词
                            if (retryMode != 2) {
                                // 加载歌词文件
                                this.loader.load(saveName, Resources.lyricsArea[2], 20);
                            }
                        }
                        break;

                    // 歌曲不存在
                    case 1:
                        // Code 1 reports tips[25] through the same message-or-toast choice.
                        if (AppConfig.trackInfoLoading) {
                            AppConfig.lyricsFailureMessage = AppConfig.tips[25];
                        } else {
                            AppState.showToast(AppConfig.tips[25], 50);
                        }
                        break;

                    case 100:
                        // 无事可做
                        break;

                    // 错误 - 显示返回的信息
                    default:
                        // The server's errorDesc text is shown as received.
                        if (AppConfig.trackInfoLoading) {
                            AppConfig.lyricsFailureMessage = result.errorDesc;
                        } else {
                            AppState.showToast(result.errorDesc, 50);
                        }
                        break;
                }
            }
        }
        // 任务完成
        AppConfig.lyricsFetchDone = true;
        // Reached after the null-result path and after every switch case. The early returns above
        // clear busyIndicator themselves but leave lyricsFetchDone unchanged.
        AppConfig.busyIndicator = false;
    }
}
