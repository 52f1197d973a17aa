/**
 * Clears the edit context's player status and resets the shared AppConfig.status to zero when run.
 */
final class ListRefreshTask implements Runnable {
    private final EditContext editContext;

    ListRefreshTask(EditContext editContext) {
          this.editContext = editContext;
    }

    public final void run() {
          this.editContext.player.setStatus(null);
          AppConfig.status = 0;
    }
}
