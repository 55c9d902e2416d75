package synchronization;

import java.util.ArrayList;

/**
 * Sync business layer used by SyncAgent and Registry.
 * The upload of tables, the export of binaries and the UDP tracking send are not done by this
 * class yet: those methods do nothing and report a failure.
 */
public class brSync
{
    /**
     * Binaries whose export is still running. SyncAgent waits while it is above 0.
     */
    public volatile int BINARIES_PROCESSING = 0;

    public ArrayList<beSyncObject> GetSyncObjectsUpload() throws Exception
    {
        return new daSync().GetSyncObjectsUpload();
    }

    public ArrayList<beSyncObject> GetSyncObjectsWithAfterDownload() throws Exception
    {
        return new daSync().GetSyncObjectsWithAfterDownload();
    }

    /**
     * Not done yet: exports nothing.
     *
     * @return false, nothing was exported
     */
    public boolean ExportBinariesToAWS(String deviceID, int userID)
    {
        return false;
    }

    /**
     * Not done yet: sends nothing.
     *
     * @return FAILED
     */
    public beSyncResult SendNewDataToServer(int applicationID, String deviceID, int userID, beSyncObject syncObject)
    {
        beSyncResult result = new beSyncResult();
        result.Result = beSyncResult.enumSyncResult.FAILED;
        result.ServerMessage = "Upload of " + syncObject.TableName + " is not available";
        return result;
    }

    /**
     * Not done yet: sends nothing.
     *
     * @return FAILED
     */
    public beSyncResult SendTrackingByUDP(String deviceID, int userID, SyncProgressCallback progressCallback)
    {
        beSyncResult result = new beSyncResult();
        result.Result = beSyncResult.enumSyncResult.FAILED;
        result.ServerMessage = "Tracking send is not available";
        return result;
    }

    public boolean Maintenance()
    {
        return new daSync().Maintenance();
    }

    public beSyncResult RegisterToPushNotification(String token) throws Exception
    {
        return new MobileSync().RegisterToPushNotification(token);
    }
}
