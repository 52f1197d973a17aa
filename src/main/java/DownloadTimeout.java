import java.util.TimerTask;

/** 下载超时: after 30 s closes the singer picture download of the task so its read fails. **/
final class DownloadTimeout extends TimerTask {
    private final SingerImageTask task;

    DownloadTimeout(SingerImageTask task) {
        this.task = task;
    }

    public final void run() {
        if (SingerImageTask.fetcherOf(this.task) != null) {
            SingerImageTask.fetcherOf(this.task).close();
        }
    }
}
