/*
 * Downloads an APK from a URL supplied by JavaScript, using Android's DownloadManager, into the
 * public Downloads folder, then opens the system package installer on it. startUpdate first checks
 * the install permission, clears any earlier download, queues the new one and stores its id in
 * activeDownloadId. The completion receiver and the once-per-second progress poll both read that
 * id to ignore other downloads. When the download finishes, the receiver stops polling and hands
 * off to handleDownloadComplete, which checks the final status, resolves a URI and launches the
 * installer. Results reach JavaScript as updateProgress, updateFailed and updateComplete events,
 * and cancelActiveDownload tears down the id, the receiver and the poller together.
 */
package com.teldarex.app.updater;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Plugin nativo de auto-update para TeldaRex.
 *
 * Flujo:
 *
 *   1. JS llama startUpdate({ url }).
 *   2. Plugin (este archivo):
 *      a. Si Android no permite instalar paquetes, abre Settings
 *         (ACTION_MANAGE_UNKNOWN_APP_SOURCES con package:) y resuelve
 *         permission_required.
 *      b. Cancela la descarga activa previa.
 *      c. Borra el .apk antiguo en DIRECTORY_DOWNLOADS.
 *      d. DM.enqueue src=url dest=<DIRECTORY_DOWNLOADS>/TeldaRex.apk.
 *      e. Registra BroadcastReceiver ACTION_DOWNLOAD_COMPLETE filtrado por id.
 *      f. Polling de progreso cada 1s.
 *      g. Al completar → consulta el status por id → si STATUS_SUCCESSFUL
 *         lanza el installer con ACTION_VIEW; si no, emite updateFailed con
 *         status y razón.
 *   3. JS recibe updateProgress / updateFailed / updateComplete.
 */
@CapacitorPlugin(name = "TeldarexUpdater")
public class TeldarexUpdaterPlugin extends Plugin {

  /**
   * Log tag shared by every log call in the plugin.
   */
  private static final String TAG = "TeldarexUpdater";
  /**
   * A single fixed name, so the stale-file deletion, the download destination and the FileProvider
   * fallback all point at the same path.
   */
  private static final String DOWNLOAD_FILENAME = "TeldaRex.apk";

  /**
   * Id of the download in progress, or -1 when there is none; the receiver and the poller compare
   * against it, and cancellation or a finished install resets it.
   */
  private long activeDownloadId = -1;
  /**
   * Kept so the receiver can be unregistered later; registerCompleteReceiver replaces any previous
   * one through this field.
   */
  private BroadcastReceiver completeReceiver = null;
  /**
   * Null while not polling; the poll loop reschedules itself only while this is non-null.
   */
  private Handler progressHandler = null;
  private Runnable progressRunnable = null;

  /**
   * startUpdate({ url }) → descarga el APK con DownloadManager y dispara el
   * Package Installer. Resuelve { status: 'downloading' | 'permission_required' }
   * y emite eventos updateProgress / updateComplete / updateFailed.
   */
  @PluginMethod
  public void startUpdate(PluginCall call) {
    // Rejected before any state is touched, so an earlier download keeps running when the URL is
    // missing.
    String url = call.getString("url");
    if (url == null || url.isEmpty()) {
      call.reject("missing_url");
      return;
    }

    Context ctx = getContext();

    // === (0) Pre-check canRequestPackageInstalls ===
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // From Android O onward installing needs the per-app unknown-sources grant; without it
      // nothing is downloaded, and JS must call startUpdate again once the user has granted it.
      if (!ctx.getPackageManager().canRequestPackageInstalls()) {
        Log.i(TAG, "canRequestPackageInstalls=false — abriendo Settings");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.setData(Uri.parse("package:" + ctx.getPackageName()));
        // Needed because the plugin context is not guaranteed to be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          ctx.startActivity(intent);
        } catch (Throwable t) {
          // A failure to open Settings is only logged; the call still resolves
          // permission_required.
          Log.w(TAG, "No se pudo abrir Settings: " + t.getMessage());
        }
        JSObject resp = new JSObject();
        resp.put("status", "permission_required");
        call.resolve(resp);
        return;
      }
    }

    // === (1) Limpiar descarga previa huérfana ===
    cancelActiveDownload();

    // === (2) Borrar .apk antiguo del directorio ===
    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    File staleApk = new File(downloadsDir, DOWNLOAD_FILENAME);
    // Removes a leftover from an earlier run so the fallback path check after download cannot find
    // an old file; the delete result is ignored.
    if (staleApk.exists()) {
      //noinspection ResultOfMethodCallIgnored
      staleApk.delete();
    }

    // === (3) Encolar descarga ===
    DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    // getSystemService may return null; that case rejects the call instead of crashing.
    if (dm == null) {
      call.reject("no_download_manager");
      return;
    }

    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
    req.setTitle("TeldaRex — actualización");
    req.setDescription("Descargando nueva versión");
    req.setMimeType("application/vnd.android.package-archive");
    req.setNotificationVisibility(
      DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
    );
    // Same directory and name as staleApk and as the fallback lookup in handleDownloadComplete.
    req.setDestinationInExternalPublicDir(
      Environment.DIRECTORY_DOWNLOADS,
      DOWNLOAD_FILENAME
    );
    // Redes móviles + roaming permitidos.
    req.setAllowedOverMetered(true);
    req.setAllowedOverRoaming(true);

    long downloadId;
    try {
      // An enqueue error rejects the call; activeDownloadId stays at -1 from the earlier cancel,
      // so nothing is tracked.
      downloadId = dm.enqueue(req);
    } catch (Throwable t) {
      Log.e(TAG, "DownloadManager.enqueue falló", t);
      call.reject("enqueue_failed: " + t.getMessage());
      return;
    }
    // Must be set before the receiver and poller start, since both filter on it.
    activeDownloadId = downloadId;
    Log.i(TAG, "Descarga iniciada id=" + downloadId);

    // === (4) Registrar BroadcastReceiver de fin de descarga ===
    registerCompleteReceiver();

    // === (5) Iniciar polling de progreso ===
    startProgressPolling();

    // Resolves as soon as the download is queued; the outcome arrives later only through events.
    JSObject resp = new JSObject();
    resp.put("status", "downloading");
    resp.put("download_id", downloadId);
    call.resolve(resp);
  }

  /**
   * cancelUpdate() → cancela la descarga activa.
   */
  @PluginMethod
  public void cancelUpdate(PluginCall call) {
    cancelActiveDownload();
    call.resolve();
  }

  // ----- internals -----

  private void cancelActiveDownload() {
    // Removes the queued or running download by id if one is active, then always stops polling and
    // unregisters the receiver. It is shared by startUpdate, cancelUpdate and handleOnDestroy.
    if (activeDownloadId != -1) {
      try {
        Context ctx = getContext();
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm != null) {
          dm.remove(activeDownloadId);
        }
      } catch (Throwable ignored) {
        // descarga ya terminada / id inválido — sin error visible
      }
      activeDownloadId = -1;
    }
    stopProgressPolling();
    unregisterCompleteReceiver();
  }

  /**
   * Replaces any previous receiver with a new one listening for ACTION_DOWNLOAD_COMPLETE
   * broadcasts.
   */
  private void registerCompleteReceiver() {
    unregisterCompleteReceiver();
    completeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        long returnedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Only the broadcast for the current id goes on, so completion of a cancelled earlier
        // download is ignored.
        if (returnedId != activeDownloadId) return;
        Log.i(TAG, "Descarga completa id=" + returnedId);
        stopProgressPolling();
        handleDownloadComplete(returnedId);
      }
    };
    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    // From Android 13 (TIRAMISU) onward, registerReceiver requires an explicit export flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getContext().registerReceiver(completeReceiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      //noinspection deprecation
      getContext().registerReceiver(completeReceiver, filter);
    }
  }

  private void unregisterCompleteReceiver() {
    if (completeReceiver != null) {
      try {
        // Unregistering a receiver that is not registered throws; that is swallowed, and the field
        // is cleared either way.
        getContext().unregisterReceiver(completeReceiver);
      } catch (Throwable ignored) {
        // ya no registrado
      }
      completeReceiver = null;
    }
  }

  /**
   * Runs from the receiver after polling has stopped. It queries the final status for the id, gets
   * a URI for the file and starts the installer; every exit after the query unregisters the
   * receiver.
   */
  private void handleDownloadComplete(long downloadId) {
    Context ctx = getContext();
    DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    if (dm == null) {
      emitFailed("no_download_manager");
      return;
    }

    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
    // These defaults mean an empty cursor or a failed query is reported as a failure with reason
    // 0.
    int status = DownloadManager.STATUS_FAILED;
    int reason = 0;
    try (Cursor cursor = dm.query(query)) {
      if (cursor != null && cursor.moveToFirst()) {
        int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
        // getColumnIndex returns -1 for an unknown column, hence the checks.
        if (statusIdx >= 0) status = cursor.getInt(statusIdx);
        if (reasonIdx >= 0) reason = cursor.getInt(reasonIdx);
      }
    } catch (Throwable t) {
      Log.w(TAG, "Error consultando DM status: " + t.getMessage());
    }

    if (status != DownloadManager.STATUS_SUCCESSFUL) {
      Log.e(TAG, "Descarga falló status=" + status + " reason=" + reason);
      // The reason string embeds both numbers; for example, a query that found no row yields
      // "download_failed_status_" plus STATUS_FAILED's value, followed by "_reason_0".
      emitFailed("download_failed_status_" + status + "_reason_" + reason);
      unregisterCompleteReceiver();
      return;
    }

    // === Lanzar installer ===
    Uri apkUri = dm.getUriForDownloadedFile(downloadId);
    // When DownloadManager returns no URI, a content URI is built for the expected file. The
    // authority is the package name plus ".fileprovider", which has to match a provider the app
    // declares.
    if (apkUri == null) {
      // Fallback: URI content:// del fichero local vía FileProvider.
      File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DOWNLOAD_FILENAME);
      if (!apkFile.exists()) {
        emitFailed("file_not_found_after_download");
        unregisterCompleteReceiver();
        return;
      }
      try {
        apkUri = FileProvider.getUriForFile(
          ctx,
          ctx.getPackageName() + ".fileprovider",
          apkFile
        );
      } catch (Throwable t) {
        emitFailed("fileprovider_failed");
        unregisterCompleteReceiver();
        return;
      }
    }

    Intent install = new Intent(Intent.ACTION_VIEW);
    install.setDataAndType(apkUri, "application/vnd.android.package-archive");
    // Lets the installer activity read the content URI.
    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      ctx.startActivity(install);
      // updateComplete means the installer was launched, not that the new version was installed.
      emitComplete();
    } catch (Throwable t) {
      Log.e(TAG, "startActivity instalador falló", t);
      emitFailed("install_intent_failed");
    } finally {
      // Runs whether the launch succeeded or failed, so no active id or receiver is left behind.
      unregisterCompleteReceiver();
      activeDownloadId = -1;
    }
  }

  /**
   * Schedules a main-thread poll starting one second after this call. Each run queries the active
   * download, emits updateProgress and posts itself again.
   */
  private void startProgressPolling() {
    stopProgressPolling();
    progressHandler = new Handler(Looper.getMainLooper());
    progressRunnable = new Runnable() {
      @Override
      public void run() {
        // Once the id is cleared, the runnable returns without rescheduling, which ends the loop.
        if (activeDownloadId == -1) return;
        try {
          Context ctx = getContext();
          DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
          if (dm == null) return;
          DownloadManager.Query query = new DownloadManager.Query().setFilterById(activeDownloadId);
          try (Cursor cursor = dm.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
              int totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
              int soFarIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
              long total = totalIdx >= 0 ? cursor.getLong(totalIdx) : 0;
              long soFar = soFarIdx >= 0 ? cursor.getLong(soFarIdx) : 0;
              // The multiplication happens in long before dividing: for example, 5,000,000 of
              // 20,000,000 bytes gives 500,000,000 / 20,000,000 = 25. A total of zero or below
              // gives 0.
              int percent = total > 0 ? (int) (soFar * 100 / total) : 0;
              JSObject evt = new JSObject();
              evt.put("downloaded", soFar);
              evt.put("total", total);
              evt.put("percent", percent);
              notifyListeners("updateProgress", evt);
            }
          }
        } catch (Throwable ignored) {
          // error puntual del poll — el siguiente ciclo reintenta.
        }
        // Rescheduling goes through the field, so once stopProgressPolling has nulled it, a run
        // does not post again.
        Handler handler = progressHandler;
        if (handler != null) {
          handler.postDelayed(this, 1000);
        }
      }
    };
    progressHandler.postDelayed(progressRunnable, 1000);
  }

  /**
   * removeCallbacks drops any pending run, and nulling the fields stops a run already under way
   * from rescheduling.
   */
  private void stopProgressPolling() {
    if (progressHandler != null && progressRunnable != null) {
      progressHandler.removeCallbacks(progressRunnable);
    }
    progressHandler = null;
    progressRunnable = null;
  }

  private void emitComplete() {
    JSObject evt = new JSObject();
    notifyListeners("updateComplete", evt);
  }

  /**
   * reason is one of the fixed codes used above or the composed status string.
   */
  private void emitFailed(String reason) {
    JSObject evt = new JSObject();
    evt.put("reason", reason);
    notifyListeners("updateFailed", evt);
  }

  @Override
  protected void handleOnDestroy() {
    // Cancels the download and releases the receiver and the poller when the plugin is destroyed,
    // so the receiver is not left registered.
    cancelActiveDownload();
    super.handleOnDestroy();
  }
}
