/*
 * Calls a remote sync server over HTTP and, in one method, over SOAP, and turns each reply into a
 * result object instead of throwing. The constructor copies the namespace, the SOAP and REST base
 * URLs and the application id from the app-info module held by Registry. The form-encoded
 * RestCall_POST overload carries the higher-level operations (authentication, push registration,
 * fetching new data, acknowledgements, uploads, version updates and raw data requests), which
 * build a parameter list, read the data, code and message fields of the JSON reply and map them to
 * a beSyncResult. Transport failures become beRestCallResult error codes, and timed downloads are
 * reported to Registry.calculateInfoNetwork.
 */
package synchronization;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.StrictMode;

import exceptions.ExceptionManager;

import general.ICoreAppInfo;
import general.Registry;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import synchronization.beSyncResult.enumSyncResult;

import tracking.solutions.framework.R;

import utilities.Utilities;

/**
 * Holds no state beyond the four settings copied at construction; each request method opens and
 * releases its own HttpURLConnection, so one instance can be reused across calls.
 */
public class MobileSync {

    //region Constants
    private static int
            TIMEOUT_READ = 15000, //15 seconds
            TIMEOUT_CONNECTION = 20000;  //20 seconds
    //endregion

    //region Properties
    public String
            NAMESPACE = "";
    /**
     * Base URL of the SOAP service; UploadData_SOAP joins it directly with the service file name,
     * so it needs a trailing separator.
     */
    public String
            WSURL = "";
    public int
            APPLICATIONID = 0;
    /**
     * Base REST URL for the overloads that take no URL argument; it is joined as-is with
     * controller and method name, so a base ending in /api/ with MobileSync and Authenticate
     * yields .../api/MobileSync/Authenticate.
     */
    public String
            RESTURL = "";
    //endregion

    //region MobileSync
    public MobileSync() throws InstantiationException, IllegalAccessException {
        ICoreAppInfo coreAppInfo;
        // The checked exceptions this constructor declares can only come from these registry
        // calls; the module under APPLICATION_INFO_CLASS must implement ICoreAppInfo or the cast
        // below throws ClassCastException.
        Registry r = Registry.GetInstance();
        coreAppInfo = (ICoreAppInfo) r.GetModule(Registry.APPLICATION_INFO_CLASS);
        this.NAMESPACE = coreAppInfo.GetNamespace();
        this.WSURL = coreAppInfo.GetWSUrl();
        this.RESTURL = coreAppInfo.GetRestUrl();
        this.APPLICATIONID = coreAppInfo.GetApplicationID();
    }
    //endregion

    //region GET
    public beRestCallResult RestCall(String controller, String methodName, ArrayList<beRestParam> params) {
        // GET against the configured RESTURL; note that the callee appends to the caller's list.
        return (this.RestCall(this.RESTURL, controller, methodName, params));
    }

    /**
     * Sends every parameter in the query string of a GET and returns the unwrapped body as a
     * success result, or an error result with a code; I/O and network failures come back as
     * results, not exceptions.
     */
    public beRestCallResult RestCall(String restURL, String controller, String methodName, ArrayList<beRestParam> params) {
        String
                requestURL;
        HttpURLConnection conn = null;
        Registry r = Registry.GetInstance();
        beRestCallResult
                result;

        try {
            // Plain concatenation, so restURL must end with a slash; controller and methodName are
            // inserted without encoding.
            requestURL = restURL + controller + "/" + methodName;
            Uri.Builder builder = new Uri.Builder();
            // The tstmp entry is added to the caller's own list, so reusing one list for two calls
            // sends two tstmp values; the current millisecond value also makes each request URL
            // differ.
            beRestParam tstamp = new beRestParam("tstmp", String.valueOf(System.currentTimeMillis()));
            params.add(tstamp);
            for (beRestParam param : params)
                builder.appendQueryParameter(param.Name, param.Value);
            // Uri.Builder percent-encodes names and values; because tstmp is always present, the
            // query is never empty and the '?' always has something after it.
            String query = builder.build().getEncodedQuery();
            URL url = new URL(requestURL + "?" + query);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(TIMEOUT_READ); //15 seconds
            conn.setConnectTimeout(TIMEOUT_CONNECTION); //20 seconds
            // The timer starts after setup, and getResponseCode is what connects and sends, so the
            // measured time covers the round trip plus the body read below.
            long
                    downloadTimeStart = System.currentTimeMillis(),
                    downloadTimeEnd;
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String messageFromServer = Utilities.convertInputStreamToString(conn.getInputStream());
                downloadTimeEnd = System.currentTimeMillis();
                // getContentLength is -1 when the response has no Content-Length header, as with
                // chunked bodies, and that -1 is passed on unchanged.
                Registry.GetInstance().calculateInfoNetwork(downloadTimeEnd - downloadTimeStart, conn.getContentLength(), true);
                // These replacements unwrap a JSON payload the server sends as an escaped string,
                // and their order matters: the specific patterns run before the general \" to "
                // one. Example: the body "{\"id\":1}" becomes "{\"id\":1} once }" is replaced,
                // "{"id":1} after the general one, and {"id":1} after the leading quote is stripped.
                messageFromServer = messageFromServer.replace("\\\"[{", "[{");
                messageFromServer = messageFromServer.replace("\\\"{", "{");
                messageFromServer = messageFromServer.replace("}]\\\"", "}]");
                messageFromServer = messageFromServer.replace("}\\\"", "}");
                messageFromServer = messageFromServer.replace(":\\", ":");
                messageFromServer = messageFromServer.replace("\\,", ",");
                messageFromServer = messageFromServer.replace("}\"", "}");
                messageFromServer = messageFromServer.replace("\\\"", "\"");
                messageFromServer = messageFromServer.replace("\\\\\"", "\\\"");
                // Only one leading and one trailing quote are removed; a body that did not start
                // or end with a quote passes through unchanged.
                if (messageFromServer.startsWith("\""))
                    messageFromServer = messageFromServer.substring(1);
                if (messageFromServer.endsWith("\""))
                    messageFromServer = messageFromServer.substring(0, messageFromServer.length() - 1);
                // The one-argument constructor is the success form; callers parse its Result as
                // JSON after checking ErrorCode.
                result = new beRestCallResult(messageFromServer);
            } else
                result = new beRestCallResult(beRestCallResult.enumErrorCode.RESPONSE_INVALID, "");
        }
        catch (SocketTimeoutException te) {
            // Timeouts, refused connections, unknown hosts and other socket errors all map to
            // CONNECTION_ERROR with the localized network_error text.
            result = new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_ERROR, r.getString(R.string.network_error));
        }
        catch (ConnectException ce) {
            // ConnectException is a subclass of SocketException, so this catch must stay above the
            // SocketException one or the code will not compile.
            result = new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_ERROR, r.getString(R.string.network_error));
        }
        catch (UnknownHostException uhe) {
            result = new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_ERROR, r.getString(R.string.network_error));
        }
        catch (SocketException se) {
            result = new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_ERROR, r.getString(R.string.network_error));
        }
        catch (Exception exc) {
            // Any other failure, such as a malformed URL, is still reported as CONNECTION_ERROR
            // but carries the exception's own message, which can be null.
            result = new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_ERROR, exc.getMessage());
        }
        finally {
            // Runs on every path; errors from disconnect are swallowed so they cannot replace the
            // result already chosen.
            if (conn != null) {
                try {
                    conn.disconnect();
                }
                catch(Exception exc) {
                }
            }
        }
        return (result);
    }
    //endregion

    //region POST
    public beRestCallResult RestCall_POST(String controller, String methodName, ArrayList<beRestParam> params) {
        // Default read timeout of 15 seconds against the configured RESTURL.
        return (this.RestCall_POST(this.RESTURL, controller, methodName, params, MobileSync.TIMEOUT_READ));
    }

    /**
     * Same request with a caller-chosen read timeout in milliseconds.
     */
    public beRestCallResult RestCall_POST(String controller, String methodName, ArrayList<beRestParam> params, int timeout_read) {
        return (this.RestCall_POST(this.RESTURL, controller, methodName, params, timeout_read));
    }

    /**
     * POSTs the parameters form-encoded in the request body, with no query on the URL, and strips
     * one pair of surrounding quotes from the reply; unlike the GET, none of the escape
     * replacements are applied, and every failure reports the localized network_error text.
     */
    public beRestCallResult RestCall_POST(String restURL, String controller, String methodName, ArrayList<beRestParam> params, int timeout_read) {
        String
                requestURL,
                messageFromServer;
        boolean
                disconnect = false;
        beRestCallResult
                result;
        HttpURLConnection conn = null;
        Registry r = Registry.GetInstance();

        //region Wrapper
        try {
            // With no connectivity reported by SyncAgent, no request is made, the caller's list is
            // left untouched and CONNECTION_DISABLED is returned.
            if (SyncAgent.GetInstance().isConnected == false) {
                disconnect = true; //Must disconnect...
                result = new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_DISABLED, "Internet connectivity");
            }
            else {
                requestURL = restURL + controller + "/" + methodName;
                Uri.Builder builder = new Uri.Builder();
                beRestParam tstamp = new beRestParam("tstmp", String.valueOf(System.currentTimeMillis()));
                // As in the GET, tstmp is added to the caller's own list before encoding.
                params.add(tstamp);
                for (beRestParam param : params) {
                    builder.appendQueryParameter(param.Name, param.Value);
                }
                // The encoded query, for example msgID=7&ackType=1&tstmp=123, becomes the request
                // body below.
                String query = builder.build().getEncodedQuery();
                URL url = new URL(requestURL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(timeout_read);
                conn.setConnectTimeout(TIMEOUT_CONNECTION);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The writer must be flushed and closed before getResponseCode so the whole body
                // is sent before the response is read.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // The timer starts after the body is written, so upload time is not counted in the
                // network figures.
                long
                        downloadTimeStart = System.currentTimeMillis(),
                        downloadTimeEnd;
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    messageFromServer = Utilities.convertInputStreamToString(conn.getInputStream());
                    downloadTimeEnd = System.currentTimeMillis();
                    Registry.GetInstance().calculateInfoNetwork(downloadTimeEnd - downloadTimeStart, conn.getContentLength(), true);
                    // Escaped characters inside the body are left exactly as the server sent them;
                    // only the outer quotes go.
                    if (messageFromServer.startsWith("\""))
                        messageFromServer = messageFromServer.substring(1);
                    if (messageFromServer.endsWith("\""))
                        messageFromServer = messageFromServer.substring(0, messageFromServer.length() - 1);
                    result = new beRestCallResult(messageFromServer);
                }
                else
                    result = new beRestCallResult(beRestCallResult.enumErrorCode.RESPONSE_INVALID, "");
            }
        }
        catch (SocketTimeoutException te) {
            result = new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_ERROR, r.getString(R.string.network_error));
        }
        catch (UnknownHostException uhe) {
            result = new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_ERROR, r.getString(R.string.network_error));
        }
        catch (ConnectException ce) {
            result = new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_ERROR, r.getString(R.string.network_error));
        }
        catch (SocketException se) {
            result = new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_ERROR, r.getString(R.string.network_error));
        }
        catch (Exception exc) {
            // Unlike the GET, an unexpected exception here also gets the network_error text
            // instead of its own message.
            result = new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_ERROR, r.getString(R.string.network_error));
        }
        finally {
            // Released on every path, with errors from disconnect ignored.
            if (conn != null) {
                try {
                    conn.disconnect();
                }
                catch(Exception exc) {
                }
            }
        }
        //endregion

        //region Check disconnect
        if (disconnect == true) {
            if (conn != null) {
                try {
                    conn.disconnect();
                }
                catch (Exception exc) {
                }
            }
        }
        //endregion

        return (result);
    }


    /**
     * The read timeout used here is the 20 second connection timeout rather than the 15 second
     * read default.
     */
    public beRestCallResult RestCall_POST(String restURL, String controller, String methodName, Map<String, Object> params) {
        return (this.RestCall_POST(restURL, controller, methodName, params, TIMEOUT_CONNECTION));
    }

    /**
     * Sends params as a JSON object body with a bearer token and JSON headers, and returns the raw
     * response text without the quote stripping done by the form-encoded variant.
     */
    public beRestCallResult RestCall_POST(String restURL, String controller, String methodName, Map<String, Object> params, int timeout) {
        String
                requestURL,
                messageFromServer;
        long
                downloadTimeStart,
                downloadTimeEnd;
        // Every exception below is only printed; any failure then ends as CONNECTION_ERROR with the
        // network_error text, as in the GET variant.
        beRestCallResult result = null;
        HttpURLConnection conn = null;

        try {
            requestURL = restURL + controller + "/" + methodName;
            Registry r = Registry.GetInstance();
            // Each map entry becomes a member of the JSON object that forms the body.
            JSONObject jobject = new JSONObject(params);
            String sBody = jobject.toString();
            URL url = new URL(requestURL);
            conn = (HttpURLConnection) url.openConnection();
            // The token is read from the Registry attribute Token on every call, so a token stored
            // later is picked up by the next request.
            String Token = "Bearer " + r.GetAttributeAsString("Token");
            conn.setRequestProperty("Authorization", Token);
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(TIMEOUT_CONNECTION);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // The fixed length must equal the bytes written below. Both come from getBytes() in
            // the platform default charset, so they agree; changing the encoding in only one place
            // breaks the request.
            conn.setFixedLengthStreamingMode(sBody.getBytes().length);
            // The header declares UTF-8 while the body bytes use the platform default charset,
            // which is UTF-8 on Android.
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            OutputStream os =
                    new BufferedOutputStream(conn.getOutputStream());

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
            // The body goes straight to the buffered stream, not through the writer; flushing and
            // closing the writer also flushes and closes os.
            os.write(sBody.getBytes());

            writer.flush();

            writer.close();
            os.close();
            // Timing starts only after the body has been sent, matching the form-encoded POST.
            downloadTimeStart = System.currentTimeMillis();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                messageFromServer = Utilities.convertInputStreamToString(conn.getInputStream());
                // The result is set before the metrics call, which has its own catch, so a metrics
                // failure cannot turn a good response into CONNECTION_ERROR.
                result = new beRestCallResult(messageFromServer);
                try {
                    downloadTimeEnd = System.currentTimeMillis();
                    Registry.GetInstance().calculateInfoNetwork(downloadTimeEnd - downloadTimeStart, conn.getContentLength(), true);
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            else
                result = new beRestCallResult(beRestCallResult.enumErrorCode.RESPONSE_INVALID, "");
        }
        catch (SocketTimeoutException te) {
            te.printStackTrace();
        }
        catch (UnknownHostException uhe) {
            uhe.printStackTrace();
        }
        catch (ConnectException ce) {
            ce.printStackTrace();
        }
        catch (SocketException se) {
            se.printStackTrace();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
        finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                }
                catch(Exception exc) {
                }
            }
        }
        if (result == null)
            result = new beRestCallResult(beRestCallResult.enumErrorCode.CONNECTION_ERROR, Registry.GetInstance().getString(R.string.network_error));
        return (result);
    }

    /**
     * Authenticates via MobileSync/Authenticate with credentials, device ids and device info; on
     * success it reads the server-assigned DeviceID and UnitID from the XML in data, stores them
     * in Registry and hands data to DataProcessor. Exceptions thrown before that stage are only
     * published, so Result may be left as the beSyncResult default.
     */
    public beSyncResult AuthenticateRemotely(String login, String pwd, Boolean bFirstSync) {
        beSyncResult result = null;
        String
                deviceID;
        Registry r = Registry.GetInstance();

        result = new beSyncResult();
        try {
            deviceID = r.GetDeviceID();
            Utilities util = new Utilities();
            JSONObject jsonDevInfo = util.GetDeviceInfo();

            // Only versionCode is used; a lookup failure here falls to the outer catch.
            PackageInfo pInfo = r.getPackageManager().getPackageInfo(r.getPackageName(), 0);

            ArrayList<beRestParam> params = new ArrayList();
            params.add(new beRestParam("login", login));
            params.add(new beRestParam("pwd", pwd));
            params.add(new beRestParam("deviceID", deviceID));
            params.add(new beRestParam("uniqueDID", r.GetUniqueDID()));
            params.add(new beRestParam("platform", "1"));
            params.add(new beRestParam("jsonDevInfo", jsonDevInfo.toString()));
            // Boolean.toString yields true or false; a null bFirstSync throws here and ends in the
            // outer catch.
            params.add(new beRestParam("firstSync", bFirstSync.toString()));
            params.add(new beRestParam("applicationID", Registry.GetInstance().GetAttributeAsString("ApplicationID")));
            params.add(new beRestParam("appVersion", String.valueOf(pInfo.versionCode)));
            params.add(new beRestParam("lan", r.getApplicationContext().getString(R.string.language)));

            // Sent with the default read timeout; the list built above gains a tstmp entry inside
            // this call.
            beRestCallResult res = this.RestCall_POST("MobileSync", "Authenticate", params);
            if (res.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                // The reply must be a JSON object with data, message and code; a missing key
                // throws JSONException, which is published by the outer catch without Result being
                // set here.
                JSONObject json = new JSONObject(res.Result);
                result.Data = json.getString("data");
                result.ServerMessage = json.getString("message");
                int resCode = json.getInt("code");
                // Code 1 is success; any other code gives SVRMESSAGE when message has text and
                // FAILED when it is empty, so code 0 with message Bad user yields SVRMESSAGE.
                if (resCode == 1) {
                    result.Result = beSyncResult.enumSyncResult.OK;
                }
                else if (!result.ServerMessage.equals("")) {
                    result.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
                } else {
                    result.Result = beSyncResult.enumSyncResult.FAILED;
                }
            }
            else {
                // Every other error code, for example RESPONSE_INVALID or CONNECTION_DISABLED, is
                // reported as INVALIDCREDENTIALS with the transport text as message.
                if (res.ErrorCode == beRestCallResult.enumErrorCode.SERVERMESSAGE) {
                    result.Result = beSyncResult.enumSyncResult.SVRMESSAGE;
                    result.ServerMessage = res.Result;
                }
                else if (res.ErrorCode == beRestCallResult.enumErrorCode.CONNECTION_ERROR) {
                    result.Result = beSyncResult.enumSyncResult.CONNECTIONERROR;
                    result.ServerMessage = res.Result;
                }
                else {
                    result.Result = beSyncResult.enumSyncResult.INVALIDCREDENTIALS;
                    result.ServerMessage = res.Result;
                }
            }

            // The XML and data processing steps run only for a successful authentication.
            if (result.Result == enumSyncResult.OK)
            {
                try {
                    // The returned data carries the DeviceID and UnitID assigned by the server
                    try {
                        String
                                data = result.Data,
                                unitIDServer;

                        // An empty Data skips the XML step, but DataProcessor below still runs
                        // with it.
                        if (!data.equals("")) {
                            // DOCTYPE declarations are rejected where the parser supports that
                            // feature; where it does not, entity reference expansion is turned off
                            // instead.
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            try {
                                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            }
                            catch (ParserConfigurationException pce) {
                                dbf.setExpandEntityReferences(false);
                            }
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            // The bytes come from the platform default charset, UTF-8 on Android.
                            InputStream is = new ByteArrayInputStream(data.getBytes());
                            Document dom = db.parse(is);
                            Element doc = dom.getDocumentElement();
                            NodeList items;
                            // Only the first DeviceID and UnitID elements are read; a missing
                            // element gives a null node, which TextFromNode turns into an empty
                            // string, and that is what gets stored as the device id.
                            items = doc.getElementsByTagName("DeviceID");
                            Node dato = items.item(0);
                            deviceID = TextFromNode(dato);
                            r.SetDeviceID(deviceID);
                            items = doc.getElementsByTagName("UnitID");
                            dato = items.item(0);
                            unitIDServer = TextFromNode(dato);
                            // An empty UnitID leaves the unit id already in Registry unchanged.
                            if (!unitIDServer.equals(""))
                                r.SetUnitID(unitIDServer);

                        }
                    }
                    catch (Exception exc) {
                        // XML errors are published but processing continues; deviceID then keeps
                        // the registry value read at the start unless the DeviceID element had
                        // already been read.
                        ExceptionManager.Publish(exc, getClass().getName(), "Processing DeviceID");
                    }

                    // The processor gets the device id resolved above, the fixed value -1 and the
                    // whole data text.
                    DataProcessor obProcessor = new DataProcessor(deviceID, -1, result.Data);

                    // The returned boolean chooses between OK and FAILEDPROCESSINGDATA, and any
                    // exception from the processor also gives FAILEDPROCESSINGDATA.
                    boolean bResult = obProcessor.ProcessData();
                    if (bResult)
                    {
                        result.Result = enumSyncResult.OK;
                    }
                    else
                    {
                        result.Result = enumSyncResult.FAILEDPROCESSINGDATA;
                    }
                }
                catch (Exception pexc) {
                    result.Result = enumSyncResult.FAILEDPROCESSINGDATA;
                }
            }
        }
        catch (Exception exc) {
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "AuthenticateRemotely");
        }
        return (result);
    }


    /**
     * Registers the push token with the server; on code 1 the returned data becomes the stored
     * device id, so the server's reply can replace the one sent in the request.
     */
    public beSyncResult RegisterToPushNotification(String gcmRegID) {
        beSyncResult result = null;

        result = new beSyncResult();
        try {
            Registry r = Registry.GetInstance();
            String deviceID = r.GetDeviceID();

            Utilities util = new Utilities();
            JSONObject jsonDevInfo = util.GetDeviceInfo();

            ArrayList<beRestParam> params = new ArrayList();
            params.add(new beRestParam("applicationID", Registry.GetInstance().GetAttributeAsString("ApplicationID")));
            params.add(new beRestParam("deviceID", deviceID));
            params.add(new beRestParam("uniqueDID", r.GetUniqueDID()));
            params.add(new beRestParam("platform", "1"));
            params.add(new beRestParam("deviceInfo", jsonDevInfo.toString()));
            params.add(new beRestParam("pnToken", gcmRegID));

            beRestCallResult res = this.RestCall_POST("MobileSync", "RegisterToPushNotification", params);
            if (res.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                JSONObject json = new JSONObject(res.Result);
                result.Data = json.getString("data");
                int resCode = json.getInt("code");
                // Code 1 means OK; any other code means FAILED, and message is read either way.
                result.Result = (resCode == 1 ? enumSyncResult.OK : enumSyncResult.FAILED);
                result.ServerMessage = json.getString("message");
                if (result.Result == enumSyncResult.OK) {
                    // Registry is updated only on success, so a failed registration keeps the
                    // previous device id.
                    r.SetDeviceID(result.Data);
                }
            }
            else {
                // Every transport error code maps to CONNECTIONERROR, with the code's string form
                // appended to HttpException in the message.
                result.Result = enumSyncResult.CONNECTIONERROR;
                result.ServerMessage = "HttpException " + res.ErrorCode.toString();
            }
        }
        catch (Exception exc) {
            // Parse and other failures give FAILED, which keeps them apart from the
            // CONNECTIONERROR used for transport problems.
            result.Result = enumSyncResult.FAILED;
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "RegisterToPushNotification");
        }
        return (result);
    }

    /**
     * Asks the server for pending data for an application, device and user, and sorts the reply
     * into NODATA, a server message, or OK or FAILED by code.
     */
    public beSyncResult GetNewData(int appID, String deviceID, int userID) {
        beSyncResult result = null;

        result = new beSyncResult();
        try {
            ArrayList<beRestParam> params = new ArrayList();
            params.add(new beRestParam("appID", String.valueOf(appID)));
            params.add(new beRestParam("deviceID", deviceID));
            params.add(new beRestParam("userID", String.valueOf(userID)));

            beRestCallResult res = this.RestCall_POST("MobileSync", "GetNewData", params);
            if (res.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                JSONObject json = new JSONObject(res.Result);
                result.Data = json.getString("data");
                // An empty data field means NODATA whatever the code, and code is not read on this
                // branch or the next.
                if (result.Data.equals("")) {
                    result.Result = enumSyncResult.NODATA;
                }
                else if (result.Data.startsWith("SVREXCEPTION:")) {
                    // replace removes every occurrence of the marker, not only the leading one;
                    // data SVREXCEPTION:Timeout gives SVRMESSAGE with message Timeout and empty
                    // Data.
                    result.Result = enumSyncResult.SVRMESSAGE;
                    result.ServerMessage = result.Data.replace("SVREXCEPTION:", "");
                    result.Data = "";
                }
                else {
                    // Only data that is neither empty nor marked reaches the code check.
                    int resCode = json.getInt("code");
                    result.Result = (resCode == 1 ? enumSyncResult.OK : enumSyncResult.FAILED);
                }
            }
            else {
                result.Result = enumSyncResult.CONNECTIONERROR;
                result.ServerMessage = "HttpException " + res.ErrorCode.toString();
            }
        }
        catch (Exception exc) {
            result.Result = enumSyncResult.FAILED;
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "GetNewData");
        }
        return (result);
    }

    /**
     * Acknowledges a server message; ackType is sent as its numeric getValue, not its name.
     */
    public beSyncResult SendTxACK(int msgID, beSyncInfo.enumACK ackType) {
        beSyncResult result = null;

        result = new beSyncResult();
        try {
            ArrayList<beRestParam> params = new ArrayList();
            params.add(new beRestParam("msgID", String.valueOf(msgID)));
            params.add(new beRestParam("ackType", String.valueOf(ackType.getValue())));

            beRestCallResult res = this.RestCall_POST("MobileSync", "SendTxACK", params);
            if (res.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                JSONObject json = new JSONObject(res.Result);
                result.Data = json.getString("data");
                int resCode = json.getInt("code");
                result.Result = (resCode == 1 ? enumSyncResult.OK : enumSyncResult.FAILED);
                result.ServerMessage = json.getString("message");
            }
            else {
                result.Result = enumSyncResult.CONNECTIONERROR;
                result.ServerMessage = "HttpException " + res.ErrorCode.toString();
            }
        }
        catch (Exception exc) {
            result.Result = enumSyncResult.FAILED;
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "SendTxACK");
        }
        return (result);
    }

    /**
     * The data string goes as the xmlData form field, so it is URL-encoded into the body along
     * with the other fields.
     */
    public beSyncResult UploadData(int applicationID, String deviceID, int userID, String data) {
        beSyncResult result = null;

        result = new beSyncResult();
        try {
            ArrayList<beRestParam> params = new ArrayList();
            params.add(new beRestParam("applicationID", String.valueOf(applicationID)));
            params.add(new beRestParam("deviceID", deviceID));
            params.add(new beRestParam("userID", String.valueOf(userID)));
            params.add(new beRestParam("xmlData", data));

            beRestCallResult res = this.RestCall_POST("MobileSync", "UploadData", params);
            if (res.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                JSONObject json = new JSONObject(res.Result);
                result.Data = json.getString("data");
                int resCode = json.getInt("code");
                result.Result = (resCode == 1 ? enumSyncResult.OK : enumSyncResult.FAILED);
                result.ServerMessage = json.getString("message");
            }
            else {
                result.Result = enumSyncResult.CONNECTIONERROR;
                result.ServerMessage = "HttpException " + res.ErrorCode.toString();
            }
        }
        catch (Exception exc) {
            result.Result = enumSyncResult.FAILED;
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "UploadData");
        }
        return (result);
    }
    //endregion

    public beSyncResult UploadData_SOAP(int nApplicationID, String nDeviceID, int nUserID, String nData) {
        beSyncResult result = null;
        result = new beSyncResult();

        try {

            // permitAll lifts StrictMode checks on the calling thread, including
            // network-on-main-thread detection, and the policy stays in force for that thread
            // after this method returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // The first argument is the SOAP namespace, the second the operation name.
            SoapObject request = new SoapObject("MobileSync", "UploadData");

            request.addProperty("applicationID", nApplicationID);
            request.addProperty("deviceID", nDeviceID);
            request.addProperty("userID", nUserID);
            request.addProperty("xmlData", nData);

            // SOAP 1.1 envelope with ksoap2's .NET-compatible serialization turned on.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE androidHttpTransport = new HttpTransportSE(this.WSURL + "MobileSync.asmx");

            androidHttpTransport.call("MobileSync/SendData", envelope);
            // The response must be a primitive holding JSON with a boolean result member; any
            // other response shape fails the cast and ends as FAILED.
            Object resultado = envelope.getResponse();
            if (resultado != null) {
                result.Data = ((SoapPrimitive)resultado).toString();
                JSONObject jobject = new JSONObject(result.Data);
                result.Result = (jobject.getBoolean("result") ? enumSyncResult.OK : enumSyncResult.FAILED);
            } else
                result.Result = enumSyncResult.FAILED;
        }
        catch (SoapFault | SocketTimeoutException | ConnectException | UnknownHostException sf) {
            // SOAP faults are grouped with network failures as CONNECTIONERROR; everything else,
            // including JSON errors, gives FAILED, and ServerMessage is not set on any path here.
            result.Result = enumSyncResult.CONNECTIONERROR;
        }
        catch (Exception exc) {
            result.Result = enumSyncResult.FAILED;
        }
        return (result);
    }

    /**
     * Reports new application or device info to the server; the jsonAppInfo argument is sent under
     * the field name jsonDevInfo.
     */
    public beSyncResult UpdateVersion(int applicationID, String deviceID, String jsonAppInfo) {
        beSyncResult result = null;

        result = new beSyncResult();
        try {
            ArrayList<beRestParam> params = new ArrayList();
            params.add(new beRestParam("applicationID", String.valueOf(applicationID)));
            params.add(new beRestParam("deviceID", deviceID));
            params.add(new beRestParam("jsonDevInfo", jsonAppInfo));

            beRestCallResult res = this.RestCall_POST("MobileSync", "UpdateVersion", params);
            if (res.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                JSONObject json = new JSONObject(res.Result);
                result.Data = json.getString("data");
                int resCode = json.getInt("code");
                result.Result = (resCode == 1 ? enumSyncResult.OK : enumSyncResult.FAILED);
                result.ServerMessage = json.getString("message");
            }
            else {
                result.Result = enumSyncResult.CONNECTIONERROR;
                result.ServerMessage = "HttpException " + res.ErrorCode.toString();
            }
        }
        catch (Exception exc) {
            result.Result = enumSyncResult.FAILED;
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "UploadData");
        }
        return (result);
    }

    /**
     * Requests server-side processing of one named entity; this is the only operation here that
     * passes its own read timeout, in milliseconds, through to RestCall_POST.
     */
    public beSyncResult ProcessRawDataRequest(int applicationID, String deviceID, int userID, String entityName, int timeout) {
        beSyncResult result = null;

        result = new beSyncResult();
        try {
            ArrayList<beRestParam> params = new ArrayList();
            params.add(new beRestParam("applicationID", String.valueOf(applicationID)));
            params.add(new beRestParam("deviceID", deviceID));
            params.add(new beRestParam("userID", String.valueOf(userID)));
            params.add(new beRestParam("entityName", entityName));

            beRestCallResult res = this.RestCall_POST("MobileSync", "ProcessRawDataRequest", params, timeout);
            // Same reply mapping as the other operations: code 1 means OK, other codes FAILED,
            // transport errors CONNECTIONERROR.
            if (res.ErrorCode == beRestCallResult.enumErrorCode.OK) {
                JSONObject json = new JSONObject(res.Result);
                result.Data = json.getString("data");
                int resCode = json.getInt("code");
                result.Result = (resCode == 1 ? enumSyncResult.OK : enumSyncResult.FAILED);
                result.ServerMessage = json.getString("message");
            }
            else {
                result.Result = enumSyncResult.CONNECTIONERROR;
                result.ServerMessage = "HttpException " + res.ErrorCode.toString();
            }
        }
        catch (Exception exc) {
            result.Result = enumSyncResult.FAILED;
            ExceptionManager.Publish(exc, getClass().getSimpleName(), "ProcessRawDataRequest");
        }
        return (result);
    }

    //region Internal workers
    private String TextFromNode(Node dato) {
        // Concatenates the values of the node's direct children; text and CDATA children give
        // their text, while an element child gives a null value that StringBuilder appends as
        // null. A null node gives an empty string, and an error gives whatever was built before
        // it.
        StringBuilder texto = new StringBuilder();
        NodeList fragmentos;
        int k;

        if (dato != null)
        {
            try {
                fragmentos = dato.getChildNodes();
                for (k = 0; k < fragmentos.getLength(); k++)
                {
                    texto.append(fragmentos.item(k).getNodeValue());
                }
            }
            catch (Exception exc) {
                ExceptionManager.Publish(exc, getClass().getSimpleName(), "TextFromNode");
            }
        }
        return (texto.toString());
    }
    //endregion
}
