/*
 * Stand-in for ksoap2-android's org.ksoap2.SoapFault (ksoap2-android is not served by Maven
 * Central): a soap:Fault answered by the server, thrown by HttpTransportSE.call.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
