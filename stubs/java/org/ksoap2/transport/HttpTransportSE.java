/*
 * Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE (ksoap2-android is not served
 * by Maven Central): posts a SOAP 1.1 request over HttpURLConnection and reads the reply into the
 * envelope, for MobileSync.UploadData_SOAP.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {

    /** Connect and read time out, in milliseconds */
    private static final int TIMEOUT = 20000;

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Post the envelope's request with the given SOAPAction and read the reply into the envelope.
     * A soap:Fault reply is thrown as a SoapFault; another failed reply as an IOException.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        byte[] request = envelope.createRequestData();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            conn.setFixedLengthStreamingMode(request.length);

            OutputStream out = conn.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = conn.getResponseCode();
            // A SOAP 1.1 service answers a fault with an error status and the fault in the body.
            InputStream in = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
            if (in == null)
                throw new IOException("HTTP " + status);
            try {
                envelope.parseResponse(in);
            } catch (SoapFault fault) {
                throw fault;
            } catch (IOException e) {
                throw (status >= 400) ? new IOException("HTTP " + status, e) : e;
            } finally {
                in.close();
            }
            if (status >= 400)
                throw new IOException("HTTP " + status);
        } finally {
            conn.disconnect();
        }
    }
}
