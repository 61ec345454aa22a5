/*
 * Builds a TagItem tree from XML with an XmlPullParser, fed by a string or a compiled XML
 * resource; both of those overloads funnel into the parser-based method. That method walks the
 * pull events while tracking the current node: a start tag creates a node under it, text sets its
 * body, and an end tag climbs to its parent. Any parse or read failure is logged and yields
 * TagItem.NULL_TAG rather than an exception.
 */
package com.draratro.scalar.lib.ddclient.util;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {

    private static final String TAG = XMLParser.class.getSimpleName();

    public static TagItem parseXML(XmlPullParser xmlPullParser) {

        TagItem retTagItem = TagItem.NULL_TAG;

        try {
            TagItem curTag = TagItem.NULL_TAG;
            for (int eventType = xmlPullParser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser
                    .next()) {

                switch (eventType) {
                case XmlPullParser.START_TAG:
                    TagItem childItem = new TagItem();
                    childItem.setName(xmlPullParser.getName());

                    // The first start tag, seen while no node is current, becomes the returned
                    // root; later ones attach under the current node. E.g. <a><b/></a> gives root
                    // a with one child b.
                    if (curTag == TagItem.NULL_TAG) {
                        retTagItem = childItem;
                    } else {
                        curTag.putChild(childItem);
                    }
                    curTag = childItem;

                    for (int i = 0; i < xmlPullParser.getAttributeCount(); ++i) {
                        curTag.putAttribute(xmlPullParser.getAttributeName(i), xmlPullParser
                                .getAttributeValue(i));
                    }
                    break;

                case XmlPullParser.TEXT:
                    // Each text event replaces the body, so only the last text segment seen while
                    // a tag is current is kept.
                    curTag.setBody(xmlPullParser.getText());
                    break;

                case XmlPullParser.END_TAG:
                    curTag = curTag.getParent();
                    break;

                default:
                    break;
                }
            }

        } catch (XmlPullParserException e) {
            DevLog.e(TAG, "xml parser XmlPullParserException occured! ");
            return TagItem.NULL_TAG;
        } catch (IOException e) {
            DevLog.e(TAG, "xml parser IOException occured! ");
            return TagItem.NULL_TAG;
        }

        return retTagItem;
    }

    public static TagItem parseXML(String xml) {
        XmlPullParser xmlPullParser;

        if (xml == null) {
            DevLog.e(TAG, "xml input is null.");
            return TagItem.NULL_TAG;
        }

        // The index only checks that a '<' exists; the whole string, including anything before it,
        // is still handed to the parser.
        int startIndex = xml.indexOf('<');
        if (startIndex < 0) {
            DevLog.e(TAG, "cannnot find start tag.");
            return TagItem.NULL_TAG;
        }

        try {
            xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(new StringReader(xml));
            return parseXML(xmlPullParser);
        } catch (XmlPullParserException e) {
            DevLog.e(TAG, "xml parser XmlPullParserException occured! ");
            return TagItem.NULL_TAG;
        }
    }

    public static TagItem parseXML(Resources resources, int id) {
        XmlResourceParser xmlPullParser = resources.getXml(id);
        try {
            return parseXML(xmlPullParser);
        } finally {
            xmlPullParser.close();
        }
    }
}
