/*
 * Holds one node of a parsed XML tree: a tag name, a text body, an attribute map and an ordered
 * child list with a back link to the parent. putChild links both directions, and child lookups by
 * name never return null, falling back to the shared empty NULL_TAG or an empty list instead.
 */
package com.draratro.scalar.lib.ddclient.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TagItem {

    protected TagItem mParent;
    protected LinkedList<TagItem> mChildList;

    protected String mTagName;
    protected String mBody;
    protected Map<String, String> mAttributeMap;

    /**
     * One shared empty instance stands for "no tag"; callers compare against it by reference, as
     * XMLParser does.
     */
    public static final TagItem NULL_TAG = new TagItem();

    public TagItem() {
        mParent = null;
        mChildList = new LinkedList<TagItem>();
        mAttributeMap = new HashMap<String, String>();
        // The body starts empty rather than null, so getBody(int) can compare it without a null
        // check.
        mBody = "";
    }

    public void setName(String name) {
        mTagName = name;
    }

    public String getName() {
        return mTagName;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getBody() {
        return mBody;
    }

    /**
     * Returns defaultValue only for an empty body; otherwise parses it as a decimal int, e.g. "42"
     * gives 42, while a non-numeric body or one with surrounding whitespace throws
     * NumberFormatException.
     */
    public int getBody(int defaultValue) {
        if (mBody.equals("")) {
            return defaultValue;
        }
        return Integer.valueOf(mBody).intValue();
    }

    public void putAttribute(String name, String value) {
        mAttributeMap.put(name, value);
    }

    public String getAttribute(String name, String defaultValue) {
        String ret = mAttributeMap.get(name);
        if (ret == null) {
            ret = defaultValue;
        }
        return ret;
    }

    public void putChild(TagItem childItem) {
        mChildList.add(childItem);
        childItem.setParent(this);
    }

    /**
     * Scans the children in insertion order and returns the first whose name matches, or NULL_TAG
     * when none does.
     */
    public TagItem getChild(String name) {
        TagItem retItem = NULL_TAG;
        Iterator<TagItem> itr = mChildList.iterator();
        while (itr.hasNext()) {
            TagItem child = itr.next();
            if (child.getName().equals(name)) {
                retItem = child;
                break;
            }
        }
        return retItem;
    }

    public List<TagItem> getChildList(String name) {
        List<TagItem> tagItemList = new ArrayList<TagItem>();
        Iterator<TagItem> itr = mChildList.iterator();
        while (itr.hasNext()) {
            TagItem child = itr.next();
            if (child.getName().equals(name)) {
                tagItemList.add(child);
            }
        }
        return tagItemList;
    }

    public TagItem getParent() {
        return mParent;
    }

    public void setParent(TagItem parent) {
        mParent = parent;
    }
}
