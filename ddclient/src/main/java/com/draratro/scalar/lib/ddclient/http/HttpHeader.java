package com.draratro.scalar.lib.ddclient.http;

/**
 * One request field that HttpClient sends with every request.
 */
public class HttpHeader {
    String mName;
    String mValue;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
