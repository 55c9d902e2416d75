package synchronization;

import org.json.JSONObject;

/**
 * Applies the data the server sends (download pages and the authentication data) to the local
 * tables.
 * Not done yet: ProcessData applies nothing and reports a failure.
 */
public class DataProcessor
{
    /** The data to process; SyncAgent replaces its Obj with each new page */
    public beSyncInfo syncInfo;
    /** Records the server still has after the processed page */
    public int Remaining = 0;
    /** Rows processed per table name, for the after-download modules */
    public JSONObject jsonSummary = null;

    public DataProcessor(beSyncInfo syncInfo)
    {
        this.syncInfo = syncInfo;
    }

    /**
     * @param data XML text sent by the server
     */
    public DataProcessor(String deviceID, int userID, String data)
    {
        this.syncInfo = new beSyncInfo();
        this.syncInfo.DeviceID = deviceID;
        this.syncInfo.UserID = userID;
        this.syncInfo.SyncType = beSyncInfo.enumSyncType.XmlString;
        this.syncInfo.Obj = data;
    }

    /**
     * @return false, the data was not processed
     */
    public boolean ProcessData()
    {
        return false;
    }
}
