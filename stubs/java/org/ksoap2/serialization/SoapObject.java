/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject (ksoap2-android is not served
 * by Maven Central): the request element of a SOAP call, with its named parameters in order.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    final String namespace;
    final String name;
    final List<String> propertyNames = new ArrayList<String>();
    final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /**
     * Add a parameter; it is sent as an element holding the value's text (String.valueOf).
     */
    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }
}
