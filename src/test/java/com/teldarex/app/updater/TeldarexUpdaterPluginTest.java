/*
 * Exercises the updater plugin through WebLayer: starting an APK download, progress, completion
 * and failure events, the install-permission gate, and cancellation. Completion is simulated by
 * setting a status on the shadow request and broadcasting ACTION_DOWNLOAD_COMPLETE with its id.
 * The main looper is then idled so the plugin's receiver runs before the assertions. Install
 * permission is granted in startApp, and one test revokes it.
 */
package com.teldarex.app.updater;

import static android.os.Environment.DIRECTORY_DOWNLOADS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.teldarex.app.WebLayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TeldarexUpdaterPluginTest {

    private static final String PLUGIN = "TeldarexUpdater";
    private static final String URL = "{\"url\":\"https://updates.teldarex.test/TeldaRex-2.4.apk\"}";
    private WebLayer web;
    private ShadowDownloadManager downloads;

    @Before
    public void startApp() {
        web = new WebLayer();
        downloads = shadowOf((DownloadManager) web.activity.getSystemService(Context.DOWNLOAD_SERVICE));
        shadowOf(web.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private long startUpdate() throws Exception {
        JSONObject started = web.resolve(PLUGIN, "startUpdate", URL);
        assertEquals("downloading", started.getString("status"));
        // download_id is the DownloadManager id, used below to find and drive the shadow request.
        return started.getLong("download_id");
    }

    private void finish(long id, int status) {
        // The status must be set before the broadcast, since the receiver reads it when the
        // broadcast arrives.
        shadowOf(downloads.getRequest(id)).setStatus(status);
        broadcastComplete(id);
    }

    private void broadcastComplete(long id) {
        web.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject event(String callbackId) throws Exception {
        JSONObject answer = web.lastAnswer();
        assertEquals(callbackId, answer.getString("callbackId"));
        return answer.getJSONObject("data");
    }

    @Test
    public void updateDownloadsReportsProgressAndOpensTheInstaller() throws Exception {
        // A leftover TeldaRex.apk is planted in public Downloads, and startUpdate is expected to
        // delete it before enqueuing.
        File stale = new File(Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS), "TeldaRex.apk");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[] {1});
        String progress = web.listen(PLUGIN, "updateProgress");
        String complete = web.listen(PLUGIN, "updateComplete");

        long id = startUpdate();
        assertFalse(stale.exists());
        DownloadManager.Request request = downloads.getRequest(id);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/TeldaRex.apk"));
        // The download provider is another app: a non-exported receiver never hears it finish.
        ShadowApplication.Wrapper receiver = shadowOf(web.activity.getApplication()).getRegisteredReceivers().stream()
            .filter(w -> w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).findFirst().get();
        // Masking with RECEIVER_EXPORTED isolates the exported bit from any other registration
        // flags.
        assertEquals(Context.RECEIVER_EXPORTED, receiver.flags & Context.RECEIVER_EXPORTED);

        shadowOf(request).setTotalSize(4000);
        shadowOf(request).setBytesSoFar(1000);
        // Idling one second lets the periodic progress check run. With 1000 of 4000 bytes it
        // reports 1000 * 100 / 4000 = 25 percent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        JSONObject tick = event(progress);
        assertEquals(1000, tick.getLong("downloaded"));
        assertEquals(4000, tick.getLong("total"));
        assertEquals(25, tick.getInt("percent"));

        finish(id, DownloadManager.STATUS_SUCCESSFUL);
        event(complete);
        Intent install = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is opened on a URI ending in the download id, with the APK MIME type.
        assertTrue(install.getDataString().endsWith("/" + id));
    }

    @Test
    public void aFailedDownloadEmitsUpdateFailedWithItsReason() throws Exception {
        String failed = web.listen(PLUGIN, "updateFailed");
        long id = startUpdate();

        finish(id, DownloadManager.STATUS_FAILED);
        // 16 is the value of STATUS_FAILED, and the shadow request sets no reason code, giving 0.
        assertEquals("download_failed_status_16_reason_0", event(failed).getString("reason"));
        assertNull(shadowOf(web.activity).getNextStartedActivity());
    }

    @Test
    public void withoutInstallPermissionTheSettingsOpenAndNothingDownloads() throws Exception {
        shadowOf(web.activity.getPackageManager()).setCanRequestPackageInstalls(false);

        // A missing install permission still resolves successfully, with a status value rather
        // than an error.
        assertEquals("permission_required", web.resolve(PLUGIN, "startUpdate", URL).getString("status"));
        Intent settings = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.teldarex.app", settings.getDataString());
        // No request may be enqueued while the permission is missing.
        assertEquals(0, downloads.getRequestCount());

        // A missing url is a rejected call, unlike the permission case above.
        JSONObject noUrl = web.call(PLUGIN, "startUpdate", "{}");
        assertFalse(noUrl.getBoolean("success"));
        assertEquals("missing_url", noUrl.getJSONObject("error").getString("message"));
    }

    @Test
    public void cancelAndDestroyRemoveTheDownloadAndStopItsEvents() throws Exception {
        web.listen(PLUGIN, "updateProgress");
        web.listen(PLUGIN, "updateComplete");
        long id = startUpdate();

        // post is used because cancelUpdate's answer is checked afterwards through lastAnswer.
        String cancel = web.post(PLUGIN, "cancelUpdate", "{}");
        assertEquals(0, downloads.getRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        broadcastComplete(id);
        // Three idle seconds and a late completion broadcast must add nothing, so the last message
        // is still the cancel reply.
        assertEquals(cancel, web.lastAnswer().getString("callbackId"));

        startUpdate();
        // Destroying the activity must also remove an in-progress download.
        web.controller.pause().stop().destroy();
        assertEquals(0, downloads.getRequestCount());
    }
}
