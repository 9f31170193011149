/*
 * Hosts the Capacitor bridge and sends downloads started in its WebView to the system download
 * service. onCreate registers three plugins, lets the base class build the bridge, then attaches a
 * download listener to the bridge's WebView. Each download goes through triggerSystemDownload,
 * which picks a file name and queues a request into the public Downloads folder. If that throws,
 * or no download service exists, the URL is handed to an ACTION_VIEW intent instead.
 */
package com.teldarex.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;

import com.getcapacitor.BridgeActivity;
import com.teldarex.app.iconswitcher.IconSwitcherPlugin;
import com.teldarex.app.notifications.FcmDiagnosticPlugin;
import com.teldarex.app.updater.TeldarexUpdaterPlugin;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "TeldaRexMain";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which is where the bridge that uses these
        // plugin classes is built.
        registerPlugin(IconSwitcherPlugin.class);
        registerPlugin(TeldarexUpdaterPlugin.class);
        registerPlugin(FcmDiagnosticPlugin.class);
        super.onCreate(savedInstanceState);

        // Register a DownloadListener so any download the WebView starts gets
        // routed through DownloadManager, which writes the file to the public
        // Downloads directory and shows a system progress notification.
        try {
            // The bridge and its WebView exist only after super.onCreate; if either is null, no
            // download listener is set.
            if (bridge != null && bridge.getWebView() != null) {
                bridge.getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                    try {
                        triggerSystemDownload(url, contentDisposition, mimeType);
                    } catch (Throwable e) {
                        Log.e(TAG, "Error iniciando descarga", e);
                        // Fallback: open the URL in the system browser so the
                        // user at least gets a chance.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Throwable t) {
                            Log.e(TAG, "Fallback browser falló", t);
                        }
                    }
                });
            }
        } catch (Throwable t) {
            Log.w(TAG, "No se pudo registrar DownloadListener", t);
        }
    }

    private void triggerSystemDownload(String url, String contentDisposition, String mimeType) {
        String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        // When no usable name is derived, the file is saved under a fixed APK name, matching the
        // update title and the APK MIME type set below.
        if (filename == null || filename.isEmpty() || filename.equals("downloadfile.bin")) {
            filename = "TeldaRex.apk";
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("TeldaRex — actualización");
        request.setDescription("Descargando " + filename);
        // A null MIME type defaults to the Android package archive type, so the file is labelled
        // as an APK.
        request.setMimeType(mimeType != null ? mimeType : "application/vnd.android.package-archive");
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
        );
        // The file goes to the shared Downloads directory under the chosen name rather than to
        // app-private storage.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.setRequiresCharging(false);
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);

        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Without a download service, the URL opens through ACTION_VIEW, the same route the
        // listener takes when this method throws.
        if (dm == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }
        // enqueue returns an id at once while the system service runs the transfer; here the id is
        // only logged.
        long downloadId = dm.enqueue(request);
        Log.i(TAG, "Descarga iniciada id=" + downloadId + " filename=" + filename);
    }
}
