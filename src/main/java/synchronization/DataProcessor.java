package synchronization;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import dataaccess.ConnectionManager;

import exceptions.ExceptionManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Applies the data the server sends (download pages and the authentication data) to the local
 * tables: each row is inserted, or updated when a row with the same key columns exists.
 */
public class DataProcessor
{
    /** The data to process; SyncAgent replaces its Obj with each new page */
    public beSyncInfo syncInfo;
    /** Records the server still has after the processed page */
    public int Remaining = 0;
    /** Rows processed per table name, for the after-download modules */
    public JSONObject jsonSummary = null;

    /** Key columns and other columns of each table met, from the local schema */
    private HashMap<String, Hashtable<String, String>> keyColumns = new HashMap<String, Hashtable<String, String>>();
    private HashMap<String, Hashtable<String, String>> columns = new HashMap<String, Hashtable<String, String>>();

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
     * JSON (a GetNewData page): an array of blocks {MsgID, TableName, Rows: [row, ...], Remaining};
     * the rows are applied and counted per table into jsonSummary, Remaining becomes the sum of the
     * blocks' Remaining, and the page's MsgID is acknowledged to the server (ACK, or NAK_RETRY when
     * a row could not be applied, so the server sends it again).
     * XmlString (the authentication data): each element of the root that holds elements is a row of
     * the table it is named after; its elements are the columns.
     *
     * @return true when every row was applied (and the page acknowledged)
     */
    public boolean ProcessData()
    {
        boolean result = false;
        try
        {
            if (jsonSummary == null)
                jsonSummary = new JSONObject();
            Remaining = 0;

            if (syncInfo.SyncType == beSyncInfo.enumSyncType.JSON)
            {
                JSONArray page = (JSONArray) syncInfo.Obj;
                SyncAgent syncAgent = SyncAgent.GetInstance();

                int totalRecords = 0;
                for (int i = 0; i < page.length(); i++)
                    totalRecords += page.getJSONObject(i).getJSONArray("Rows").length();

                boolean applied = true;
                int recordNumber = 0;
                int msgID = -1;
                for (int i = 0; i < page.length(); i++)
                {
                    JSONObject block = page.getJSONObject(i);
                    String tableName = block.getString("TableName");
                    JSONArray rows = block.getJSONArray("Rows");
                    msgID = block.optInt("MsgID", msgID);

                    for (int j = 0; j < rows.length(); j++)
                    {
                        JSONObject row = rows.getJSONObject(j);
                        ContentValues cv = new ContentValues();
                        Iterator<String> names = row.keys();
                        while (names.hasNext())
                        {
                            String name = names.next();
                            Object value = row.get(name);
                            if (value == JSONObject.NULL)
                                cv.putNull(name);
                            else if (value instanceof Integer || value instanceof Long)
                                cv.put(name, ((Number) value).longValue());
                            else if (value instanceof Number)
                                cv.put(name, ((Number) value).doubleValue());
                            else if (value instanceof Boolean)
                                cv.put(name, (Boolean) value ? 1 : 0);
                            else
                                cv.put(name, value.toString());
                        }
                        applied = ApplyRow(tableName, cv) && applied;

                        if (syncAgent != null)
                            syncAgent.SyncProgress(++recordNumber, totalRecords);
                    }
                    Remaining += block.optInt("Remaining", 0);
                }

                result = applied;
                if (msgID != -1)
                {
                    beSyncResult ack = new MobileSync().SendTxACK(msgID, applied ? beSyncInfo.enumACK.ACK : beSyncInfo.enumACK.NAK_RETRY);
                    result = applied && ack.Result == beSyncResult.enumSyncResult.OK;
                }
            }
            else if (syncInfo.SyncType == beSyncInfo.enumSyncType.XmlString)
            {
                String data = (String) syncInfo.Obj;
                result = true;
                if (!data.equals(""))
                {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setExpandEntityReferences(false);
                    Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(data.getBytes("UTF-8"))).getDocumentElement();

                    for (Node row = root.getFirstChild(); row != null; row = row.getNextSibling())
                    {
                        ContentValues cv = new ContentValues();
                        for (Node column = row.getFirstChild(); column != null; column = column.getNextSibling())
                        {
                            if (column.getNodeType() == Node.ELEMENT_NODE)
                                cv.put(column.getNodeName(), column.getTextContent());
                        }
                        // Elements holding only text (DeviceID, UnitID) are not rows
                        if (cv.size() > 0)
                            result = ApplyRow(row.getNodeName(), cv) && result;
                    }
                }
            }
        }
        catch (Exception exc)
        {
            result = false;
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "ProcessData");
        }
        return result;
    }

    /**
     * Inserts the row, or updates the row with the same key columns, keeping only the columns the
     * local table has, and counts it in jsonSummary.
     *
     * @return false when the table has no key, the row lacks a key column, or the statement failed
     */
    private boolean ApplyRow(String tableName, ContentValues row) throws Exception
    {
        if (!keyColumns.containsKey(tableName))
        {
            ConnectionManager conn = new ConnectionManager();
            keyColumns.put(tableName, conn.GetKeyFieldsSchema(tableName));
            columns.put(tableName, conn.GetFieldsSchema(tableName));
        }
        Hashtable<String, String> keys = keyColumns.get(tableName);
        Hashtable<String, String> fields = columns.get(tableName);
        if (keys.isEmpty())
            return false;

        StringBuilder where = new StringBuilder();
        for (String key : keys.keySet())
        {
            if (row.get(key) == null)
                return false;
            if (where.length() > 0)
                where.append(" AND ");
            where.append(key).append(" = ").append(DatabaseUtils.sqlEscapeString(row.getAsString(key)));
        }

        for (String name : new ArrayList<String>(row.keySet()))
        {
            if (!keys.containsKey(name) && !fields.containsKey(name))
                row.remove(name);
        }

        boolean applied = new daSync().ExecuteStatements(tableName, row, where.toString());
        if (applied)
            jsonSummary.put(tableName, jsonSummary.optInt(tableName, 0) + 1);
        return applied;
    }
}
