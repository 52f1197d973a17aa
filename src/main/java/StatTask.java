/** 统计: the start-up ping; its answer is not read. **/
final class StatTask implements Runnable {
    private final int version;

    StatTask(int version) {
        this.version = version;
    }

    public final void run() {
        ApiHelper.statWorker.request(ApiHelper.buildStatUrl(this.version), AppConfig.connectOptions);
        ApiHelper.log("stat " + ApiHelper.statWorker.success);
        ApiHelper.statWorker.finish();
    }
}
