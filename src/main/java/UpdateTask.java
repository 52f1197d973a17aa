import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * 检查升级: asks the service (UpdateXmlParser's answer). errcode 1 = a newer version (dialog 14, OK opens
 * its page), 2 = a mandatory one (dialog 17: its other key ends the app, background downloads stop);
 * the kgp/krc addresses become the picture and lyrics hosts. The date of a made check is saved.
 */
final class UpdateTask implements Runnable {
    private final int version;
    private final boolean force;

    UpdateTask(int version, boolean force) {
        this.version = version;
        this.force = force;
    }

    public final void run() {
        UpdateXmlParser parser = new UpdateXmlParser();
        try {
            InputStream in = ApiHelper.updateWorker.openStream(ApiHelper.buildUpdateUrl(this.version), AppConfig.connectOptions);
            if (in == null) {
                ApiHelper.updateWorker.close();
                return;
            }
            parser.parse(in);
        } catch (Exception e) {
            ApiHelper.log("update " + e.toString());
            ApiHelper.updateWorker.close();
            return;
        }
        ApiHelper.updateWorker.close();
        UpdateInfo info = parser.info;
        if (info.errCode == null) {
            return;
        }
        ApiHelper.setUserId(info.userId);
        if (info.kgpIp != null) {
            ApiHelper.setImgHost(info.kgpIp);
        }
        if (info.krcIp != null) {
            ApiHelper.setSongHost(info.krcIp);
        }
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        PlayerDataStore.saveUpdate2(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        if (info.errCode.equals("1") && info.url != null) {
            ApiHelper.updatePageUrl = info.url;
            AppConfig.updatePending = true;
            AppConfig.popup.show(14);
        } else if (info.errCode.equals("2") && info.url != null) {
            AppConfig.siteUrl = info.url;
            AppConfig.mandatoryUpdate = true;
            AppConfig.sitePromptVisible = true;
            AppConfig.popup.show(17);
        } else if (this.force && info.description != null) {
            AppState.showToast(info.description, 50);
        }
        AppConfig.dirty = true;
    }
}
