/**
 * 
 * 播放任务线程
 * 
 */
final class PlaybackTask implements Runnable {

	private final AlbumScreen screen;
	private final boolean force;

	PlaybackTask(AlbumScreen screen, boolean force) {
		super();
		this.screen = screen;
		this.force = force;
	}

	public final void run() {
		// On a failed open, the branch below sets loadState -3 only when a load thread exists and
		// force is set.
		if (screen.cache.open(ApiHelper.buildDemoUrl(), AppConfig.connectOptions)) {
			screen.cached = true;
			if (this.force) {
                screen.loadState = -2;
            }
			// The true set just above stands only until save returns; its result replaces it.
			screen.cached = screen.cache.save();
            // State 0 builds the list view and moves to state 1. Any other state clears marks and
            // counterIndex and resumes at 1.
            if (screen.state == 0) {
                screen.list = new ListView(Resources.listLayout[8], 
                        Resources.listLayout[9], Resources.listLayout[10]);
                screen.list.setSpacing(10, 2);
                screen.marks = new int[3];
        		// 预读取文件
                screen.cached = screen.cache.load();
                // 设置播放状态
                screen.setState(1);
            } else {
                screen.marks = new int[3];
                screen.counterIndex = 0;
                screen.resume(1);
            }

            // Only forced runs mark AppConfig.dirty.
            if (this.force) {
                AppConfig.dirty = true;
            }
        } else if (screen.loadThread != null && this.force) {
            // 加载失败
            screen.loadState = -3;
		}
	}
}
