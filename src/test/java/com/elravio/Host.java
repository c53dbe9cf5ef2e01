package com.elravio;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: what a Cordova app hands the plugin and no more. An AppCompatActivity over the
 * application, CordovaInterfaceImpl over it, a web view that prints each callback result, and
 * Cordova's own PluginManager with the entry that plugin.xml registers.
 */
class Host {
    private final Map<String, PluginResult> results = new HashMap<>();
    private final PluginManager pluginManager;
    private int calls;

    Host() {
        AppCompatActivity activity = new AppCompatActivity();
        // A bare new AppCompatActivity has no base context; pointing it at the application lets
        // the plugin's context calls resolve instead of failing on a null base.
        ReflectionHelpers.setField(ContextWrapper.class, activity, "mBase", RuntimeEnvironment.getApplication());
        // No engine is given, so this web view is never initialised; preferences are supplied here
        // as a fresh, empty set on each call.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override
            public CordovaPreferences getPreferences() {
                return new CordovaPreferences();
            }

            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                System.out.println(callbackId + " " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
                // Keyed by callback id, so a later result for the same call replaces the earlier
                // one.
                results.put(callbackId, result);
            }
        };
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity),
                Collections.singletonList(new PluginEntry("AndroidRadio", "com.elravio.AndroidRadio", false)));
        pluginManager.init();
    }

    /** Sends an action as cordova.js does, with its arguments as a JSON array; returns the callback's result, if any. */
    PluginResult exec(String action, String jsonArgs) {
        // Pre-increment makes ids start at AndroidRadio1. Ids are unique per Host, so results
        // never overwrite each other.
        String callbackId = "AndroidRadio" + ++calls;
        pluginManager.exec("AndroidRadio", action, callbackId, jsonArgs);
        // Results posted to the main thread arrive only once the looper idles. Null is returned if
        // the plugin had not answered by then.
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(callbackId);
    }
}
