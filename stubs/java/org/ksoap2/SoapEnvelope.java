/*
 * Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (ksoap2-android is not served by Maven
 * Central): the SOAP version constant and the envelope namespace, for MobileSync.UploadData_SOAP.
 */
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.1, the version this stand-in writes and reads */
    public static final int VER11 = 11;

    /** Namespace of the SOAP 1.1 Envelope, Body and Fault elements */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
