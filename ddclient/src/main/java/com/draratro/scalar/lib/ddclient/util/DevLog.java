/*
 * Gates all logcat output and developer toasts behind one static switch that starts off, so every
 * method here does nothing until enable(true) is called. Message methods come in pairs: the
 * one-argument form supplies the fixed default tag and forwards to the two-argument form, which
 * adds the application prefix and writes at the matching Log level. Lifecycle messages go through
 * the debug path, so they carry both prefixes.
 */
package com.draratro.scalar.lib.ddclient.util;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class DevLog {

    private static boolean LOG_ENABLED = false;

    private static final String DEFAULT_TAG = "DD Client";

    private static final String APPLICATION_PREFIX = "[DD] ";
    private static final String LIFE_CYCLE_PREFIX = "[LifeCycle] ";

    public static void enable(boolean en) {
        LOG_ENABLED = en;
    }

    public static void toast(Context context, String message) {
        if (LOG_ENABLED) {
            // Uses LENGTH_LONG and puts the default tag in front, e.g. "hi" shows as "DD Client:
            // hi".
            Toast.makeText(context, DEFAULT_TAG + ": " + message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lays out a fixed "DevToast: " label followed by the caller's view in one LinearLayout row on
     * a dark gray background; the view is added as a child, so it must not already belong to
     * another parent.
     */
    public static void toast(Context context, View view) {
        if (LOG_ENABLED) {
            Toast dev_toast = new Toast(context);
            LinearLayout container = new LinearLayout(context);
            TextView title = new TextView(context);
            title.setText("DevToast: ");
            container.addView(title);
            container.addView(view);
            container.setVerticalGravity(Gravity.CENTER_VERTICAL);
            container.setBackgroundColor(Color.DKGRAY);
            container.setPadding(7, 3, 7, 3);
            dev_toast.setView(container);
            dev_toast.show();
        }
    }

    public static void v(String message) {
        // The flag is checked here and again in the two-argument form; either check alone would
        // suppress the output.
        if (LOG_ENABLED) {
            v(DEFAULT_TAG, message);
        }
    }

    public static void v(String tag, String message) {
        if (LOG_ENABLED) {
            Log.v(tag, APPLICATION_PREFIX + message);
        }
    }

    public static void d(String message) {
        if (LOG_ENABLED) {
            d(DEFAULT_TAG, message);
        }
    }

    public static void d(String tag, String message) {
        if (LOG_ENABLED) {
            Log.d(tag, APPLICATION_PREFIX + message);
        }
    }

    public static void i(String message) {
        if (LOG_ENABLED) {
            i(DEFAULT_TAG, message);
        }
    }

    public static void i(String tag, String message) {
        if (LOG_ENABLED) {
            Log.i(tag, APPLICATION_PREFIX + message);
        }
    }

    public static void w(String message) {
        if (LOG_ENABLED) {
            w(DEFAULT_TAG, message);
        }
    }

    public static void w(String tag, String message) {
        if (LOG_ENABLED) {
            Log.w(tag, APPLICATION_PREFIX + message);
        }
    }

    public static void e(String message) {
        if (LOG_ENABLED) {
            e(DEFAULT_TAG, message);
        }
    }

    public static void e(String tag, String message) {
        if (LOG_ENABLED) {
            Log.e(tag, APPLICATION_PREFIX + message);
        }
    }

    public static void l(String message) {
        if (LOG_ENABLED) {
            l(DEFAULT_TAG, message);
        }
    }

    public static void l(String tag, String message) {
        if (LOG_ENABLED) {
            // Routes through d, so l("start") logs at debug level as "[DD] [LifeCycle] start"
            // under the default tag.
            d(tag, LIFE_CYCLE_PREFIX + message);
        }
    }
}
