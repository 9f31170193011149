/*
 * Checks through Robolectric that launching MainActivity starts Capacitor's bridge with the app's
 * plugins and with PushNotifications, and that the WebView download listener routes files
 * correctly. Each test builds a fresh WebLayer. The download tests take the listener that the
 * activity put on the WebView and call it directly. They then read back either the requests queued
 * on the shadow DownloadManager or the intent the activity started.
 */
package com.teldarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeWithTheAppPluginsAndTheDownloadListener() throws Exception {
        WebLayer web = new WebLayer();

        // resolve asserts success, so any of these four calls fails the test if its plugin is not
        // registered or its method answers with an error.
        web.resolve("TeldarexIconSwitcher", "getActive", "{}");
        web.resolve("TeldarexUpdater", "cancelUpdate", "{}");
        web.resolve("TeldarexFcmDiagnostic", "getEvents", "{}");
        web.resolve("PushNotifications", "checkPermissions", "{}");
        // The listener must already be set on the WebView when setup returns.
        assertNotNull(shadowOf(web.webView).getDownloadListener());
    }

    @Test
    public void webViewDownloadsGoToPublicDownloadsUnderTheGuessedName() {
        WebLayer web = new WebLayer();
        DownloadListener listener = shadowOf(web.webView).getDownloadListener();
        // The shadow DownloadManager records each enqueued request so that its destination and
        // MIME type can be read back.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) web.activity.getSystemService(Context.DOWNLOAD_SERVICE));

        // The filename comes from the Content-Disposition header, so this download is expected to
        // be saved as factura-7.pdf with the PDF type.
        listener.onDownloadStart("https://api.teldarex.test/facturas?id=7", "UA", "attachment; filename=\"factura-7.pdf\"", "application/pdf", 2048);
        // With no disposition and no MIME type, the assertions below expect the name TeldaRex.apk
        // and the APK package-archive type.
        listener.onDownloadStart("https://api.teldarex.test/", "UA", null, null, 0);

        assertEquals(2, downloads.getRequestCount());
        List<String> names = new ArrayList<>();
        List<CharSequence> types = new ArrayList<>();
        // This probes ids upward from 0 and skips any id with no request, stopping once two are
        // found. The count check above guarantees that two exist, so the loop ends.
        for (long id = 0; names.size() < 2; id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request == null) continue;
            names.add(shadowOf(request).getDestination().getPath());
            types.add(shadowOf(request).getMimeType());
        }
        assertTrue(names.get(0), names.get(0).endsWith("/Download/factura-7.pdf"));
        assertTrue(names.get(1), names.get(1).endsWith("/Download/TeldaRex.apk"));
        assertEquals(Arrays.asList("application/pdf", "application/vnd.android.package-archive"), types);
        // Both downloads went to DownloadManager, so neither may fall back to starting an
        // ACTION_VIEW activity.
        assertNull(shadowOf(web.activity).getNextStartedActivity());
    }

    @Test
    public void downloadsThatDownloadManagerCannotTakeOpenWithActionView() {
        WebLayer web = new WebLayer();
        DownloadListener listener = shadowOf(web.webView).getDownloadListener();

        // DownloadManager cannot fetch a blob: URL, so the listener is expected to hand the same
        // URL to an ACTION_VIEW intent.
        listener.onDownloadStart("blob:https://localhost/4b1f", "UA", null, "application/pdf", 10);
        Intent view = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("blob:https://localhost/4b1f", view.getDataString());

        ShadowContextImpl context = Shadow.extract(web.activity.getBaseContext());
        // Once the service is removed, getSystemService returns null for it, so even an ordinary
        // https URL must take the ACTION_VIEW path.
        context.removeSystemService(Context.DOWNLOAD_SERVICE);
        listener.onDownloadStart("https://api.teldarex.test/TeldaRex.apk", "UA", null, null, 10);
        assertEquals("https://api.teldarex.test/TeldaRex.apk", shadowOf(web.activity).getNextStartedActivity().getDataString());
    }
}
