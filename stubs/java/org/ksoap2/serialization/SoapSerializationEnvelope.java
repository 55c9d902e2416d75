/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2-android
 * is not served by Maven Central): writes the SOAP 1.1 request of a SoapObject and reads the reply
 * with the platform XML parser, for MobileSync.UploadData_SOAP.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * True for .NET (ASMX) services: the parameters are written in the request element's namespace.
     * False: the request element is prefixed and its parameters have no namespace.
     */
    public boolean dotNet;

    private SoapObject bodyOut;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /**
     * @return The first value in the reply's response element, as a SoapPrimitive; null if the
     * response element is empty
     */
    public Object getResponse() {
        return response;
    }

    /**
     * @return The request as a UTF-8 SOAP 1.1 document
     */
    public byte[] createRequestData() throws IOException {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"").append(ENV).append("\">");
        xml.append("<soap:Body>");

        String method = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
        xml.append('<').append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(bodyOut.namespace)).append("\">");
        for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
            String name = bodyOut.propertyNames.get(i);
            Object value = bodyOut.propertyValues.get(i);
            if (value == null)
                xml.append('<').append(name).append(" xsi:nil=\"true\"/>");
            else
                xml.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
        }
        xml.append("</").append(method).append('>');

        xml.append("</soap:Body></soap:Envelope>");
        return xml.toString().getBytes("UTF-8");
    }

    /**
     * Read the reply document. A soap:Fault in the body is thrown as a SoapFault.
     */
    public void parseResponse(InputStream in) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid SOAP reply: " + e.getMessage(), e);
        }

        NodeList bodies = doc.getElementsByTagNameNS(ENV, "Body");
        Element body = bodies.getLength() > 0 ? (Element) bodies.item(0) : null;
        Element content = firstChildElement(body);
        if (content == null)
            throw new IOException("SOAP reply without a body");

        if (ENV.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
            throw new SoapFault(childText(content, "faultcode"), childText(content, "faultstring"));
        }

        Element value = firstChildElement(content);
        response = (value == null) ? null : new SoapPrimitive(value.getTextContent());
    }

    private static Element firstChildElement(Element parent) {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return (Element) n;
        }
        return null;
    }

    private static String childText(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName()))
                return n.getTextContent();
        }
        return "";
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
