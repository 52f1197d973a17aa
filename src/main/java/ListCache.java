import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

/**
 * 列表缓存: one answer of the music service in ResponseParser's format (store catalogue, demo list, search),
 * fetched from the service and kept in an RMS store so that it can be shown again without a request.
 */
final class ListCache {
    private final String storeName;
    private final Downloader loader = new Downloader();
    // the raw answer last fetched or loaded
    private byte[] data;
    // the answer read by ResponseParser
    ItemsState state = new ItemsState();

    ListCache(String storeName) {
        this.storeName = storeName;
    }

    /** Fetches url; true when an answer arrived and it parsed with error code 0. */
    final boolean open(String url, int mode) {
        // success and data are read as soon as request returns.
        loader.request(url, mode);
        if (!loader.success) {
            return false;
        }
        byte[] answer = loader.data;
        loader.finish();
        ItemsState parsed = ResponseParser.parse(new ByteArrayInputStream(answer));
        // A failed parse leaves the previous data and state in place.
        if (parsed.state != 0) {
            return false;
        }
        data = answer;
        state = parsed;
        return true;
    }

    /** Keeps the last fetched answer in the RMS store; true when it was written. */
    final boolean save() {
        if (storeName == null || data == null) {
            return false;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // The store holds a single record, id 1: the first save adds it and later saves
            // overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            close(rs);
        }
    }

    /** Reads the kept answer (or the one last fetched); true when it holds items. */
    final boolean load() {
        RecordStore rs = null;
        try {
            // Creating the store on first use gives zero records; data then keeps the answer last
            // fetched.
            rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
        // If reading the store fails, the data held before is parsed instead.
        if (data == null) {
            return false;
        }
        state = ResponseParser.parse(new ByteArrayInputStream(data));
        // An answer without items counts as not loaded.
        return state.state == 0 && state.items.size() > 0;
    }

    /** Aborts a running fetch. */
    final void cancel() {
        loader.cancel();
    }

    /**
     * rs is null when opening failed, and errors on close are ignored.
     */
    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
