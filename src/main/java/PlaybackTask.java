/**
 * 
 * 播放任务线程
 * 
 */
final class PlaybackTask implements Runnable {

	private final AlbumScreen player;
	private final boolean force;

	PlaybackTask(AlbumScreen player, boolean force) {
		super();
		this.player = player;
		this.force = force;
	}

	public final void run() {
		if (player.cache.open(ApiHelper.buildDemoUrl(), AppConfig.connectOptions)) {
			player.cached = true;
			if (this.force) {
                player.loadState = -2;
            }
			player.cached = player.cache.start();
            if (player.state == 0) {
                player.list = new ListView(Resources.listLayout[8], 
                        Resources.listLayout[9], Resources.listLayout[10]);
                player.list.setSpacing(10, 2);
                player.marks = new int[3];
        		// 预读取文件
                player.cached = player.cache.load();
                // 设置播放状态
                player.setState(1);
            } else {
                player.marks = new int[3];
                player.counterIndex = 0;
                player.resume(1);
            }

            if (this.force) {
                AppConfig.dirty = true;
            }
        } else if (player.currentSong != null && this.force) {
            // 加载失败
            player.loadState = -3;
		}
	}
}
