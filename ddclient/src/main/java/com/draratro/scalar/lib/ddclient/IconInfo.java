/*
 * Plain holder for one device icon's URL, MIME type, width, height and depth; strings start empty
 * and numbers start at zero.
 */
package com.draratro.scalar.lib.ddclient;

public class IconInfo {
    String mUrl = "";
    String mMimetype = "";
    /**
     * Setters take int and getters return boxed Integer, so values stored through the setters are
     * never null.
     */
    Integer mWidth = 0;
    Integer mHeight = 0;
    Integer mDepth = 0;

    public void setUrl(String value) {
        mUrl = value;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setMimetype(String value) {
        mMimetype = value;
    }

    public String getMimetype() {
        return mMimetype;
    }

    public void setWidth(int value) {
        mWidth = value;
    }

    public Integer getWidth() {
        return mWidth;
    }

    public void setHeight(int value) {
        mHeight = value;
    }

    public Integer getHeight() {
        return mHeight;
    }

    public void setDepth(int value) {
        mDepth = value;
    }

    public Integer getDepth() {
        return mDepth;
    }
}
