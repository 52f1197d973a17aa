/**
 * 
 * 播放任务线程
 * 
 */
final class PlaybackTask implements Runnable {

	private final AudioPlayer player;
	private final boolean force;

	PlaybackTask(AudioPlayer player, boolean force) {
		super();
		this.player = player;
		this.force = force;
	}

	public final void run() {
		if (player.loader.open(ApiHelper.buildDemoUrl(), AppConfig.connectOptions)) {
			player.active = true;
			if (this.force) {
                player.loadState = -2;
            }
			player.active = player.loader.start();
            if (player.playMode == 0) {
                player.animation = new Animation(Resources.assets[8], 
                        Resources.assets[9], Resources.assets[10]);
                player.animation.setTiming(10, 2);
                player.counters = new int[3];
        		// 预读取文件
                player.active = player.loader.prefetch();
                // 设置播放状态
                player.play(1);
            } else {
                player.counters = new int[3];
                player.counterIndex = 0;
                player.resume(1);
            }

            if (this.force) {
                AppConfig.repaintNeeded = true;
            }
        } else if (player.currentSong != null && this.force) {
            // 加载失败
            player.loadState = -3;
		}
	}
}
