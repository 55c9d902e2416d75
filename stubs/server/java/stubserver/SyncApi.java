/*
 * Replacement fleet server: the device sync service (see FleetServer). The MobileSync form-POST
 * endpoints at the REST host (device authentication, GetNewData pages acknowledged with SendTxACK,
 * UploadData, UpdateVersion, ProcessRawDataRequest), the SOAP MobileSync.asmx at the web service
 * host, and the S3 endpoint that keeps the binaries the app uploads.
 * Devices are known by the DeviceID that Authenticate gives them; the data a device gets is the
 * SyncObjects definitions (seed "syncObjects"), its company's users (seed "users") and POIs (seed
 * "syncPOIs"). A row is sent again until the device acknowledges it unchanged.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SyncApi {

    /** Rows in one GetNewData page */
    static final int PAGE_SIZE = 8;
    static final String S3_HOST = "s3.fleet-api.example";

    /** Objects uploaded to S3, by "bucket/key" */
    public static final Map<String, byte[]> s3Objects = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Per device: "Table:ID" -> the row as last acknowledged */
    static final Map<String, Map<String, String>> delivered = new HashMap<>();
    /** Pages sent and not acknowledged yet: MsgID -> [deviceID, "Table:ID", row, ...] */
    static final Map<Integer, List<String>> unacknowledged = new HashMap<>();
    static int lastMsgID = 0;
    static final long STARTED = System.currentTimeMillis();

    static void register(Map<String, FleetServer.Handler> routes) {
        routes.put("MobileSync/Authenticate", SyncApi::authenticate);
        routes.put("MobileSync/GetNewData", SyncApi::getNewData);
        routes.put("MobileSync/SendTxACK", SyncApi::sendTxAck);
        routes.put("MobileSync/UploadData", c -> reply(upload(c, c.p("deviceID"), c.p("xmlData"), "REST"), ""));
        routes.put("MobileSync/UpdateVersion", SyncApi::updateVersion);
        routes.put("MobileSync/ProcessRawDataRequest", SyncApi::rawDataRequest);
        routes.put("MobileSync.asmx", SyncApi::soap);
        routes.put(S3_HOST, SyncApi::s3);
        routes.put("fleet-binaries." + S3_HOST, SyncApi::s3);
    }

    /** The MobileSync reply: {code, data, message}, data as a string */
    static JSONObject reply(Object data, String message) throws Exception {
        boolean ok = data != null;
        return new JSONObject().put("code", ok ? 1 : 0).put("data", ok ? String.valueOf(data) : "").put("message", message);
    }

    static JSONObject device(FleetServer.Call c, String deviceID) throws Exception {
        JSONArray devices = c.table("devices");
        for (int i = 0; i < devices.length(); i++)
            if (devices.getJSONObject(i).getString("DeviceID").equals(deviceID)) return devices.getJSONObject(i);
        return null;
    }

    /** Checks the credentials and gives the device (by uniqueDID) its DeviceID; data is XML */
    static Object authenticate(FleetServer.Call c) throws Exception {
        synchronized (c.server.data) {
            JSONObject user = null;
            JSONArray users = c.table("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.getString("login").equalsIgnoreCase(c.p("login")) && u.getString("password").equals(c.p("pwd"))) user = u;
            }
            if (user == null) return reply(null, "The user name or password is incorrect.");

            JSONArray devices = c.table("devices");
            JSONObject device = null;
            for (int i = 0; i < devices.length(); i++)
                if (devices.getJSONObject(i).getString("UniqueDID").equals(c.p("uniqueDID"))) device = devices.getJSONObject(i);
            if (device == null) {
                device = new JSONObject().put("DeviceID", "DEV" + (1000 + devices.length())).put("UniqueDID", c.p("uniqueDID"));
                devices.put(device);
            }
            // A first sync (a new install) gets all the data again
            if ("true".equals(c.p("firstSync"))) delivered.remove(device.getString("DeviceID"));
            device.put("UserID", user.getInt("userId")).put("CompanyID", user.getInt("companyId"))
                    .put("ApplicationID", c.p("applicationID")).put("AppVersion", c.p("appVersion"));

            StringBuilder xml = new StringBuilder("<NewDataSet>");
            xml.append("<DeviceID>").append(device.getString("DeviceID")).append("</DeviceID><UnitID></UnitID><Users>");
            for (Map.Entry<String, Object> e : userRow(user).entrySet())
                xml.append('<').append(e.getKey()).append('>').append(escape(String.valueOf(e.getValue()))).append("</").append(e.getKey()).append('>');
            xml.append("</Users></NewDataSet>");
            return reply(xml, "");
        }
    }

    /** A user as a row of the app's Users table */
    static Map<String, Object> userRow(JSONObject u) throws Exception {
        Map<String, Object> row = new LinkedHashMap<>();
        String[] name = u.getString("FullName").split(" ", 2);
        row.put("ID", u.getInt("userId"));
        row.put("CompanyID", u.getInt("companyId"));
        row.put("FirstName", name[0]);
        row.put("LastName", name.length > 1 ? name[1] : "");
        row.put("Login", u.getString("login"));
        row.put("TimeZone", "UTC");
        row.put("DistanceUnit", u.getString("mileskms"));
        row.put("UpdatedOn", UnitsApi.utc(STARTED));
        return row;
    }

    /** The rows a device gets, by table, in download order */
    static Map<String, List<JSONObject>> deviceData(FleetServer.Call c, JSONObject device) throws Exception {
        Map<String, List<JSONObject>> data = new LinkedHashMap<>();
        int company = device.getInt("CompanyID");
        List<JSONObject> rows = new ArrayList<>();
        JSONArray defs = c.table("syncObjects");
        for (int i = 0; i < defs.length(); i++) rows.add(defs.getJSONObject(i));
        data.put("SyncObjects", rows);
        rows = new ArrayList<>();
        JSONArray users = c.table("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getInt("companyId") == company) rows.add(new JSONObject(userRow(users.getJSONObject(i))));
        data.put("Users", rows);
        rows = new ArrayList<>();
        JSONArray pois = c.table("syncPOIs");
        for (int i = 0; i < pois.length(); i++)
            if (pois.getJSONObject(i).getInt("CompanyID") == company) rows.add(pois.getJSONObject(i));
        data.put("POIs", rows);
        return data;
    }

    /**
     * The next page of rows the device has not acknowledged as they are now: blocks
     * {MsgID, TableName, Rows, Remaining (rows of the table left after this page)}; "" when none
     */
    static Object getNewData(FleetServer.Call c) throws Exception {
        synchronized (c.server.data) {
            String deviceID = c.p("deviceID");
            JSONObject device = device(c, deviceID);
            if (device == null) return reply("SVREXCEPTION:Unknown device " + deviceID, "");
            Map<String, String> done = delivered.computeIfAbsent(deviceID, k -> new HashMap<>());

            JSONArray page = new JSONArray();
            List<String> sent = new ArrayList<>();
            int msgID = lastMsgID + 1;
            for (Map.Entry<String, List<JSONObject>> table : deviceData(c, device).entrySet()) {
                JSONArray rows = new JSONArray();
                int remaining = 0;
                for (JSONObject row : table.getValue()) {
                    String key = table.getKey() + ":" + row.get("ID");
                    String text = row.toString();
                    if (text.equals(done.get(key))) continue;
                    if (sent.size() / 2 < PAGE_SIZE) {
                        JSONObject out = new JSONObject(text);
                        if ("SyncObjects".equals(table.getKey()) || "POIs".equals(table.getKey()))
                            out.put("UpdatedOn", UnitsApi.utc(System.currentTimeMillis()));
                        rows.put(out);
                        sent.add(key);
                        sent.add(text);
                    } else {
                        remaining++;
                    }
                }
                if (rows.length() > 0 || remaining > 0)
                    page.put(new JSONObject().put("MsgID", msgID).put("TableName", table.getKey()).put("Rows", rows).put("Remaining", remaining));
            }
            if (page.length() == 0) return reply("", "");
            lastMsgID = msgID;
            sent.add(0, deviceID);
            unacknowledged.put(msgID, sent);
            return reply(page, "");
        }
    }

    /** ackType 2 (ACK): the page's rows are delivered; any other answer: they are sent again */
    static Object sendTxAck(FleetServer.Call c) throws Exception {
        synchronized (c.server.data) {
            List<String> sent = unacknowledged.remove(Integer.parseInt(c.p("msgID")));
            if (sent == null) return reply(null, "Unknown message " + c.p("msgID"));
            if ("2".equals(c.p("ackType"))) {
                Map<String, String> done = delivered.computeIfAbsent(sent.get(0), k -> new HashMap<>());
                for (int i = 1; i < sent.size(); i += 2) done.put(sent.get(i), sent.get(i + 1));
            }
            return reply("", "");
        }
    }

    /** The device asks for a table again: its rows count as not delivered */
    static Object rawDataRequest(FleetServer.Call c) throws Exception {
        synchronized (c.server.data) {
            if (device(c, c.p("deviceID")) == null) return reply(null, "Unknown device");
            Map<String, String> done = delivered.computeIfAbsent(c.p("deviceID"), k -> new HashMap<>());
            done.keySet().removeIf(k -> k.startsWith(c.p("entityName") + ":"));
            return reply("", "");
        }
    }

    static Object updateVersion(FleetServer.Call c) throws Exception {
        synchronized (c.server.data) {
            JSONObject device = device(c, c.p("deviceID"));
            if (device == null) return reply(null, "Unknown device");
            device.put("AppVersion", new JSONObject(c.p("jsonDevInfo")).optString("AppVersionName"));
            return reply("", "");
        }
    }

    /**
     * Keeps the rows of an upload (xmlData: NewDataSet, one element per row named after its table)
     * in "syncUploads" as {DeviceID, Table, Via, Row}
     *
     * @return the number of rows kept, null for an unknown device
     */
    static Object upload(FleetServer.Call c, String deviceID, String xmlData, String via) throws Exception {
        synchronized (c.server.data) {
            if (device(c, deviceID) == null) return null;
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xmlData.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            int count = 0;
            for (Node row = root.getFirstChild(); row != null; row = row.getNextSibling()) {
                if (row.getNodeType() != Node.ELEMENT_NODE) continue;
                JSONObject values = new JSONObject();
                for (Node col = row.getFirstChild(); col != null; col = col.getNextSibling())
                    if (col.getNodeType() == Node.ELEMENT_NODE) values.put(col.getNodeName(), col.getTextContent());
                c.table("syncUploads").put(new JSONObject().put("DeviceID", deviceID).put("Table", row.getNodeName())
                        .put("Via", via).put("Row", values));
                count++;
            }
            return count;
        }
    }

    /** The ASMX service: UploadData (SOAPAction MobileSync/SendData) answers {"result": bool} */
    static Object soap(FleetServer.Call c) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element envelope = f.newDocumentBuilder().parse(new ByteArrayInputStream(c.body)).getDocumentElement();
        Element request = (Element) envelope.getElementsByTagNameNS("*", "UploadData").item(0);
        if (request == null) throw new FleetServer.Status(500, "unknown SOAP request");
        Map<String, String> p = new HashMap<>();
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE) p.put(n.getLocalName(), n.getTextContent());
        Object kept = upload(c, p.get("deviceID"), p.get("xmlData"), "SOAP");
        String result = new JSONObject().put("result", kept != null).toString();
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><UploadDataResponse xmlns=\"MobileSync\"><UploadDataResult>" + escape(result)
                + "</UploadDataResult></UploadDataResponse></soap:Body></soap:Envelope>";
    }

    /** S3 (path or virtual-host style): PUT keeps the object and answers its MD5 as ETag; GET reads it */
    static Object s3(FleetServer.Call c) throws Exception {
        String bucket = c.host.equals(S3_HOST) ? "" : c.host.substring(0, c.host.length() - S3_HOST.length() - 1) + "/";
        String key = bucket + c.route;
        if ("PUT".equals(c.method)) {
            byte[] content = c.body;
            // A signed streaming upload sends the data in signed chunks
            if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(c.headers.getFirst("X-amz-content-sha256"))) content = unchunk(content);
            s3Objects.put(key, content);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) md5.append(String.format("%02x", b));
            c.replyHeaders.put("ETag", "\"" + md5 + "\"");
            return new byte[0];
        }
        byte[] content = s3Objects.get(key);
        if (content == null) throw new FleetServer.Status(404, "NoSuchKey");
        return content;
    }

    /** The data of an aws-chunked body: "size-hex;chunk-signature=...\r\n" data "\r\n", to a 0 chunk */
    static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < body.length) {
            int eol = i;
            while (body[eol] != '\r') eol++;
            String header = new String(body, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) break;
            out.write(body, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
