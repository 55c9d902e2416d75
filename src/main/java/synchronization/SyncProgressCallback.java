package synchronization;

/**
 * Receives the progress of a data download from SyncAgent (set SyncAgent.syncProgressCallback).
 */
public interface SyncProgressCallback
{
    void sendProgress(int recordNumber, int totalRecords);

    /**
     * The sync has ended; SyncAgent drops the callback after this call.
     */
    void dismiss();
}
