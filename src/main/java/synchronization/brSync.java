package synchronization;

import android.util.Xml;

import binaries.beBinary;
import binaries.daBinaries;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;

import exceptions.ExceptionManager;

import general.Registry;

import gps.LocationService;

import java.io.File;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import tracking.solutions.framework.R;

/**
 * Sync business layer used by SyncAgent and Registry: the upload of the SyncObjects tables, the
 * export of binaries to S3 and the UDP send of the tracking messages.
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
     * Starts the upload of every Binaries row not exported yet to the bucket R.string.aws_bucket
     * (key: deviceID/file name), through Registry.getTransferUtility. The uploads run in the
     * background: BINARIES_PROCESSING counts those still running, and each one that completes
     * marks its row as exported.
     *
     * @return false when a binary could not be read or its upload could not be started
     */
    public boolean ExportBinariesToAWS(final String deviceID, int userID)
    {
        boolean result = true;
        try
        {
            Registry r = Registry.GetInstance();
            TransferUtility transferUtility = Registry.getTransferUtility(r);
            String bucket = r.getString(R.string.aws_bucket);
            daBinaries obBinaries = new daBinaries();

            for (String guid : new daSync().GetBinariesToExport())
            {
                try
                {
                    final beBinary binary = obBinaries.GetBinary(guid);
                    final File file = new File(binary.LocalPath);
                    final String fileName = file.getName();
                    final String extension = fileName.substring(fileName.lastIndexOf('.') + 1);

                    BINARIES_PROCESSING++;
                    transferUtility.upload(bucket, deviceID + "/" + fileName, file, new ObjectMetadata(), null, new TransferListener()
                    {
                        @Override
                        public void onStateChanged(int id, TransferState state)
                        {
                            if (state == TransferState.COMPLETED)
                            {
                                new daBinaries().UpdateBinaryExported(binary, deviceID, fileName, extension, file.length());
                                BINARIES_PROCESSING--;
                            }
                            else if (state == TransferState.FAILED || state == TransferState.CANCELED)
                            {
                                BINARIES_PROCESSING--;
                            }
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
                        {
                        }

                        @Override
                        public void onError(int id, Exception ex)
                        {
                            ExceptionManager.Publish(ex, brSync.class.getSimpleName(), "ExportBinariesToAWS.onError", false);
                        }
                    });
                }
                catch (Exception exc)
                {
                    result = false;
                    ExceptionManager.Publish(exc, getClass().getSimpleName(), "ExportBinariesToAWS");
                }
            }
        }
        catch (Exception exc)
        {
            result = false;
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "ExportBinariesToAWS");
        }
        return result;
    }

    /**
     * Sends the rows of the upload object not uploaded yet as xmlData (a NewDataSet with one
     * element per row, named after the table) through MobileSync.UploadData; when the REST service
     * cannot be reached while the device is online, the same data goes to the SOAP web service.
     * On success the rows are marked as uploaded.
     *
     * @return NODATA when there is nothing to send, otherwise the server's answer
     */
    public beSyncResult SendNewDataToServer(int applicationID, String deviceID, int userID, beSyncObject syncObject)
    {
        beSyncResult result = new beSyncResult();
        try
        {
            daSync obDA = new daSync();
            JSONArray rows = obDA.GetDataToUpload(syncObject);

            if (rows.length() == 0)
            {
                result.Result = beSyncResult.enumSyncResult.NODATA;
            }
            else
            {
                String xmlData = ToXml(syncObject.TableName, rows);

                MobileSync obMobileSync = new MobileSync();
                result = obMobileSync.UploadData(applicationID, deviceID, userID, xmlData);

                SyncAgent syncAgent = SyncAgent.GetInstance();
                if (result.Result == beSyncResult.enumSyncResult.CONNECTIONERROR && syncAgent != null && syncAgent.isConnected)
                    result = obMobileSync.UploadData_SOAP(applicationID, deviceID, userID, xmlData);

                if (result.Result == beSyncResult.enumSyncResult.OK)
                {
                    for (int i = 0; i < rows.length(); i++)
                        obDA.UpdateUploaded(syncObject.TableName, "rowid", rows.getJSONObject(i).getLong("_rowid"));
                }
            }
        }
        catch (Exception exc)
        {
            result.Result = beSyncResult.enumSyncResult.FAILED;
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "SendNewDataToServer");
        }
        return result;
    }

    /**
     * Sends the Message line of each Tracker row not sent yet, oldest first, as one UDP datagram to
     * LocationService.Settings.ServerIP:ServerPort, and marks the row as sent.
     *
     * @return NODATA when there is nothing to send, CONNECTIONERROR when a send fails (the rest
     * stay unsent)
     */
    public beSyncResult SendTrackingByUDP(String deviceID, int userID, SyncProgressCallback progressCallback)
    {
        beSyncResult result = new beSyncResult();
        DatagramSocket socket = null;
        SyncAgent syncAgent = SyncAgent.GetInstance();
        try
        {
            daSync obDA = new daSync();
            JSONArray rows = obDA.GetTrackerToSend();

            if (rows.length() == 0)
            {
                result.Result = beSyncResult.enumSyncResult.NODATA;
            }
            else
            {
                InetAddress server = InetAddress.getByName(LocationService.Settings.ServerIP);
                socket = new DatagramSocket();

                for (int i = 0; i < rows.length(); i++)
                {
                    JSONObject row = rows.getJSONObject(i);
                    byte[] message = row.getString("Message").getBytes("US-ASCII");
                    socket.send(new DatagramPacket(message, message.length, server, LocationService.Settings.ServerPort));
                    obDA.UpdateTrackerSent(row.getLong("ID"));

                    if (syncAgent != null)
                        syncAgent.TotalUDPMessagesSent++;
                    if (progressCallback != null)
                        progressCallback.sendProgress(i + 1, rows.length());
                }
                result.Result = beSyncResult.enumSyncResult.OK;
            }
        }
        catch (Exception exc)
        {
            result.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
            if (syncAgent != null)
                syncAgent.TotalUDPMessagesFailed++;
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "SendTrackingByUDP", false);
        }
        finally
        {
            if (socket != null)
                socket.close();
        }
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

    /**
     * @return The rows as &lt;NewDataSet&gt;&lt;tableName&gt;&lt;column&gt;value&lt;/column&gt;...&lt;/tableName&gt;...&lt;/NewDataSet&gt;,
     * without the "_rowid" column; a null column is left out
     */
    private String ToXml(String tableName, JSONArray rows) throws Exception
    {
        StringWriter writer = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(writer);
        xml.startTag("", "NewDataSet");
        for (int i = 0; i < rows.length(); i++)
        {
            JSONObject row = rows.getJSONObject(i);
            xml.startTag("", tableName);
            Iterator<String> columns = row.keys();
            while (columns.hasNext())
            {
                String column = columns.next();
                if (column.equals("_rowid"))
                    continue;
                xml.startTag("", column);
                xml.text(row.getString(column));
                xml.endTag("", column);
            }
            xml.endTag("", tableName);
        }
        xml.endTag("", "NewDataSet");
        xml.endDocument();
        return writer.toString();
    }
}
