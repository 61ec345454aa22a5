/*
 * Checks the client library's XML and logging helpers under Robolectric. XMLParser turns a string,
 * or an Android XML resource, into a TagItem tree. Lookups on that tree fall back to
 * TagItem.NULL_TAG, to caller defaults or to empty lists instead of null. DevLog writes logs and
 * toasts only between enable(true) and enable(false).
 */
package com.draratro.scalar.lib.ddclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

    @Test
    public void stringBecomesATagTree() {
        TagItem root = XMLParser.parseXML("<root a=\"1\"><item>x<b/>7</item><item>y</item><empty/></root>");
        assertEquals("root", root.getName());
        assertEquals("1", root.getAttribute("a", "none"));
        assertEquals("none", root.getAttribute("b", "none"));
        assertEquals(2, root.getChildList("item").size());
        TagItem first = root.getChild("item");
        assertSame(root, first.getParent());
        // The body asserted is only the text after the child <b/>, "7", not "x7".
        assertEquals("7", first.getBody());
        assertEquals(7, first.getBody(0));
        // An empty tag has no body text, so the int getter returns the caller's default, here 3.
        assertEquals(3, root.getChild("empty").getBody(3));
        // A body that is present but not numeric ("y") throws rather than falling back to the
        // default 0.
        assertThrows(NumberFormatException.class, () -> root.getChildList("item").get(1).getBody(0));
        assertSame(TagItem.NULL_TAG, root.getChild("missing"));
        assertTrue(root.getChildList("missing").isEmpty());
    }

    @Test
    public void inputThatIsNotXmlGivesNullTag() {
        assertSame(TagItem.NULL_TAG, XMLParser.parseXML((String) null));
        assertSame(TagItem.NULL_TAG, XMLParser.parseXML("no tags"));
        // Mismatched closing tags count as unparseable, like null input or plain text.
        assertSame(TagItem.NULL_TAG, XMLParser.parseXML("<a><b></a>"));
    }

    @Test
    public void xmlResourceBecomesATagTree() {
        TagItem root = XMLParser.parseXML(RuntimeEnvironment.getApplication().getResources(),
                android.R.layout.simple_list_item_1);
        assertEquals("TextView", root.getName());
    }

    @Test
    public void devLogIsSilentUntilEnabled() {
        Context context = RuntimeEnvironment.getApplication();
        // Before enable(true), log calls and toasts leave no trace.
        DevLog.d("TAG", "hidden");
        DevLog.toast(context, "hidden");
        assertTrue(ShadowLog.getLogsForTag("TAG").isEmpty());
        assertNull(ShadowToast.getLatestToast());

        // DevLog's switch outlives this test, so the finally block turns it off again even if a
        // call throws.
        DevLog.enable(true);
        try {
            DevLog.l("TAG", "onResume");
            DevLog.e("failed");
            DevLog.toast(context, "saved");
            DevLog.toast(context, new TextView(context));
        } finally {
            DevLog.enable(false);
        }
        assertEquals("[DD] [LifeCycle] onResume", ShadowLog.getLogsForTag("TAG").get(0).msg);
        // With no tag argument, e() logs under "DD Client"; every message gets the "[DD] " prefix.
        assertEquals("[DD] failed", ShadowLog.getLogsForTag("DD Client").get(0).msg);
        assertTrue(ShadowToast.showedToast("DD Client: saved"));
        // Two toasts: "saved" and the TextView one; the toast sent before enabling is not counted.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
