/*
 * Runs on the checker's worker thread. It fetches the picture list and stores the user id from it.
 * When the result code is 0, it downloads each listed picture into the download folder, then
 * clears AppConfig.loading. The loop and the answer handling go on only while the running thread
 * is still checker.worker, so replacing that field abandons this run. The date is saved and
 * backgroundDirty is set only when at least one picture is on disk and every entry with a URL
 * ended up there.
 */
import java.util.Calendar;
import java.util.TimeZone;

/**
 * 下载背景图片: asks ImgSubject.aspx through the checker, downloads the listed pictures into the download
 * folder (existing ones are kept unless forced) and records the date (kugou_update1) once they are there.
 */
final class UpdateCheckTask implements Runnable {
    private final UpdateChecker checker;
    private final boolean force;

    UpdateCheckTask(UpdateChecker checker, boolean force) {
        this.checker = checker;
        this.force = force;
    }

    public final void run() {
        Thread current = Thread.currentThread();
        AppConfig.loading = true;
        LyricsInfo list = this.checker.update();
        // A null answer, or a worker that has changed while the request ran, drops the answer;
        // loading is still cleared below.
        if (list != null && current == this.checker.worker) {
            ApiHelper.setUserId(list.userId);
            if (list.resultCode() == 0) {
                download(list, current);
            }
        }
        AppConfig.loading = false;
    }

    private void download(LyricsInfo list, Thread current) {
        String folder = new StringBuffer().append(AppConfig.downloadRoot).append(AppConfig.downloadFolder).toString();
        FileControl.makeDirectory(folder);
        // listed starts at the item count and loses one per entry without a URL, so the final
        // check counts only downloadable entries; with 5 items and one null URL, saved must reach
        // 4.
        int saved = 0, listed = list.items.size();
        for (int i = 0; i < list.items.size() && current == this.checker.worker; i++) {
            ImageLink item = (ImageLink) list.items.elementAt(i);
            if (item.url == null) {
                listed--;
                continue;
            }
            // The file name is the URL's last path segment, so .../img/a.jpg is saved as folder +
            // a.jpg; a URL without '/' keeps its whole text because lastIndexOf gives -1.
            String path = folder + item.url.substring(item.url.lastIndexOf('/') + 1);
            // A file already there counts as saved without a request, unless force is set.
            if (!this.force && FileControl.exists(path)) {
                saved++;
                continue;
            }
            this.checker.connection.request(item.url, AppConfig.connectOptions);
            if (this.checker.connection.success && FileControl.writeFile(path, this.checker.connection.data)) {
                saved++;
            }
            // finish runs after every request, whether the download or the write succeeded or not,
            // so the shared connection is ready for the next item.
            this.checker.connection.finish();
        }
        // saved > 0 keeps a list with no downloadable entries from recording a date.
        if (saved > 0 && saved == listed) {
            Calendar now = Calendar.getInstance(TimeZone.getDefault());
            // Calendar.MONTH is zero-based (January is 0) and is passed on unchanged.
            PlayerDataStore.saveUpdate1(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            AppConfig.backgroundDirty = true;
        }
    }
}
