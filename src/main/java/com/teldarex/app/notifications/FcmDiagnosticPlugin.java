package com.teldarex.app.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Diagnostic plugin that exposes the FCM event log kept in SharedPreferences
 * to the web layer via Capacitor.
 */
@CapacitorPlugin(name = "TeldarexFcmDiagnostic")
public class FcmDiagnosticPlugin extends Plugin {

    private static final String EVENTS_PREFS = "teldarex_fcm_events";
    private static final String EVENTS_KEY = "events_json";

    /**
     * Returns the stored events as a JSON array string under `json`
     * (`[]` when nothing is stored).
     */
    @PluginMethod
    public void getEvents(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(EVENTS_PREFS, Context.MODE_PRIVATE);
        // The stored string is returned unparsed. "[]" is returned only when the key is absent.
        String json = prefs.getString(EVENTS_KEY, "[]");
        JSObject out = new JSObject();
        out.put("json", json);
        call.resolve(out);
    }

    /**
     * Clears the buffered events.
     */
    @PluginMethod
    public void clearEvents(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(EVENTS_PREFS, Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously. Reads through these preferences see the removal
        // immediately, but the call resolves before the write completes.
        prefs.edit().remove(EVENTS_KEY).apply();
        call.resolve();
    }
}
