/**
 * 搜索任务: sends the search form's keyword to the music service, hands the answer to the search screen
 * and shows it.
 */
final class DownloadTask implements Runnable {
    private final ButtonListener listener;

    DownloadTask(ButtonListener listener) {
        this.listener = listener;
    }

    public final void run() {
        MainForm form = listener.owner;
        ListCache cache = new ListCache(null);
        form.showResults(cache.open(ApiHelper.buildSearchUrl(form.keyword), AppConfig.connectOptions) ? cache.state : null);
        KuGouPlayer.display.setCurrent(MainForm.getResultList(form));
    }
}
