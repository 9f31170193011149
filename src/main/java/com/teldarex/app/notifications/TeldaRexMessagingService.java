package com.teldarex.app.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.teldarex.app.MainActivity;
import com.teldarex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Override de FirebaseMessagingService que construye una notificación propia
 * (MessagingStyle) a partir de los datos custom del push:
 *
 *   - large_icon (avatar circular del tenant)
 *   - image (imagen adjunta al mensaje)
 *   - color (acento del small icon)
 *
 * Cuando el push trae `notification` block, Android la muestra por sí mismo,
 * así que NO llamamos buildAndShow() y solo delegamos a PushNotificationsPlugin.
 * Para data-only pushes (sin notification block) llamamos buildAndShow().
 */
public class TeldaRexMessagingService extends FirebaseMessagingService {

    private static final String TAG = "TeldarexMsgSvc";
    private static final String EVENTS_PREFS = "teldarex_fcm_events";
    private static final String EVENTS_KEY   = "events_json";
    private static final int    EVENTS_MAX   = 40;

    /**
     * Anota un evento diagnóstico en SharedPreferences.
     * Se mantienen los últimos EVENTS_MAX entries (el más nuevo primero).
     */
    private void logEvent(String level, String msg) {
        // Siempre loguea también a logcat
        Log.i(TAG, "[" + level + "] " + msg);
        // Any failure while storing the event is swallowed, so diagnostics never break push
        // handling.
        try {
            SharedPreferences p = getApplicationContext().getSharedPreferences(EVENTS_PREFS, Context.MODE_PRIVATE);
            String json = p.getString(EVENTS_KEY, "[]");
            long ts = System.currentTimeMillis();
            // build append manual para no depender de org.json
            String newEntry = "{\"ts\":" + ts + ",\"level\":\"" + level + "\",\"msg\":\"" + msg.replace("\\","\\\\").replace("\"","\\\"") + "\"}";
            String merged;
            // "[]" and anything not starting with "[" fall through to a fresh one-entry array.
            // substring(1) drops only the leading "[", so the old entries and their closing "]"
            // are kept.
            if (json.startsWith("[") && json.length() > 2) {
                // ya hay entries — coloca la nueva al principio
                merged = "[" + newEntry + "," + json.substring(1);
            } else {
                merged = "[" + newEntry + "]";
            }
            // Limita a EVENTS_MAX entries contando separadores "},{"
            int count = 1; int from = 0;
            while ((from = merged.indexOf("},{", from + 1)) != -1) count++;
            // The count is separators plus one, so 41 entries give 40 "},{" and trigger the trim.
            // Entries are newest first, so the cut drops the oldest ones at the end.
            if (count > EVENTS_MAX) {
                // conservar las EVENTS_MAX entries más recientes
                int idx = 0; int found = 0;
                // busca el separador "},{" número EVENTS_MAX desde el inicio del array
                for (int i = 0; i < merged.length() - 2; i++) {
                    if (merged.charAt(i) == '}' && merged.charAt(i+1) == ',' && merged.charAt(i+2) == '{') {
                        found++;
                        // The EVENTS_MAX-th separator follows entry number EVENTS_MAX. idx = i + 1
                        // keeps its closing brace, and "]" closes the array. With 41 entries the
                        // cut falls after entry 40.
                        if (found == EVENTS_MAX) { idx = i + 1; break; }
                    }
                }
                if (idx > 0) merged = merged.substring(0, idx) + "]";
            }
            // apply() writes asynchronously, so logging does not block message handling.
            p.edit().putString(EVENTS_KEY, merged).apply();
        } catch (Throwable ignore) {}
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        boolean hasSysNotif = message.getNotification() != null;
        logEvent("info", "FCM push recibida — hasSystemNotif=" + hasSysNotif + " dataKeys=" + (data != null ? new ArrayList<>(data.keySet()).toString() : "null"));

        // Decidir si Nosotros construimos la notif o dejamos que Android la maneje.
        //   - Si trae `notification` block: Android ya la muestra. NO se
        //     llama buildAndShow para evitar duplicados.
        //   - Si solo trae `data` block (data-only push): la construimos
        //     nosotros con MessagingStyle (imagen + avatar circular).
        try {
            // Only data-only pushes are built here. When a notification block is present the
            // system already shows it, and building another would duplicate it.
            if (!hasSysNotif) {
                buildAndShow(data);
            } else {
                logEvent("info", "Push trae notification payload — Android la muestra automática, skip buildAndShow");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error mostrando noti custom", t);
            logEvent("error", "buildAndShow throw: " + t.getMessage());
        }

        // Delegar al plugin SI está disponible (frontend listen). Tolerante a ausencia.
        try {
            // Sending the message to the plugin runs for every push, whether or not a notification
            // was built here.
            PushNotificationsPlugin.sendRemoteMessage(message);
        } catch (Throwable t) {
            Log.w(TAG, "PushNotificationsPlugin no disponible", t);
            logEvent("warn", "PushNotificationsPlugin.sendRemoteMessage fail: " + t.getMessage());
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        try {
            PushNotificationsPlugin.onNewToken(token);
        } catch (Throwable t) {
            Log.w(TAG, "onNewToken delegación falló", t);
        }
    }

    // ─── Builder de notificación con estilo MessagingStyle ──
    //
    // Datos leídos del push:
    //   - title, body           → texto del mensaje
    //   - color                 → acento del small icon
    //   - large_icon            → URL HTTP del logo del tenant (avatar circular)
    //   - image                 → URL HTTP de una imagen adjunta al mensaje
    //   - tenant_name           → nombre del tenant para conversationTitle
    //   - deep_link             → deep link interno
    //   - channel_id            → canal Android
    //
    // El estilo MessagingStyle requiere un Person como SENDER. Lo construimos
    // con icon = logo recortado en círculo y name = nombre del tenant.
    private void buildAndShow(@Nullable Map<String, String> data) {
        // A null or empty data map shows nothing.
        if (data == null || data.isEmpty()) return;

        String title = nz(data.get("title"));
        String body  = nz(data.get("body"));
        String channelId = nzOr(data.get("channel_id"), "default");
        String colorHex  = nzOr(data.get("color"), "#bd93f9");
        String largeIconUrl = nz(data.get("large_icon"));
        String imageUrl     = nz(data.get("image"));
        String deepLink     = nz(data.get("deep_link"));
        String tenantName   = nzOr(data.get("tenant_name"), "TeldaRex");
        // With neither title nor body there is nothing to show, so no notification is posted.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) return;

        Context ctx = getApplicationContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        ensureChannel(nm, channelId);

        int accent;
        // An invalid colour string falls back to the default accent instead of aborting.
        try { accent = Color.parseColor(colorHex); }
        catch (Throwable t) { accent = Color.parseColor("#bd93f9"); }

        Intent launchIntent = new Intent(ctx, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(deepLink)) launchIntent.putExtra("deep_link", deepLink);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The request code changes on every push. Intents that differ only in extras count as the
        // same PendingIntent, so a shared code would let FLAG_UPDATE_CURRENT overwrite the
        // deep_link of earlier notifications.
        PendingIntent pi = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), launchIntent, piFlags);

        // ── Base builder ──
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(R.drawable.ic_stat_notif)
                .setColor(accent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(pi);

        // ── Avatar como IconCompat (se usa como Person.icon)
        IconCompat avatarIcon = null;
        if (!TextUtils.isEmpty(largeIconUrl)) {
            logEvent("info", "downloadBitmap(large_icon) URL=" + largeIconUrl);
            Bitmap logo = downloadBitmap(largeIconUrl);
            if (logo != null) {
                Bitmap circular = circleCrop(logo);
                avatarIcon = IconCompat.createWithBitmap(circular);
                logEvent("ok", "Person.icon listo (" + logo.getWidth() + "x" + logo.getHeight() + ")");
            } else {
                logEvent("error", "downloadBitmap(large_icon) devolvió null");
            }
        }

        // ── Person con avatar circular ──
        // shortcutId estable por tenant.
        String shortcutId = "tenant_" + Math.abs(tenantName.hashCode());
        Person senderPerson = new Person.Builder()
                .setName(tenantName)
                .setKey(shortcutId) // identificador único del conversation lane
                .setIcon(avatarIcon)
                .setImportant(true)
                .build();
        // Usuario local del MessagingStyle
        Person me = new Person.Builder().setName("Tú").build();

        // ── Dynamic Shortcut — enlaza la notif con una conversación del tenant ──
        try {
            ShortcutInfoCompat.Builder sb = new ShortcutInfoCompat.Builder(ctx, shortcutId)
                    .setShortLabel(tenantName)
                    .setLongLabel(tenantName)
                    .setPerson(senderPerson)
                    .setLongLived(true) // shortcut de larga duración
                    .setCategories(Collections.singleton("com.teldarex.app.category.TENANT_CHAT"))
                    .setIntent(new Intent(Intent.ACTION_VIEW).setPackage(ctx.getPackageName()));
            // The icon is set only when the logo download succeeded.
            if (avatarIcon != null) sb.setIcon(avatarIcon);
            ShortcutManagerCompat.pushDynamicShortcut(ctx, sb.build());
            logEvent("ok", "ShortcutManager.pushDynamicShortcut(" + shortcutId + ")");
        } catch (Throwable t) {
            logEvent("warn", "pushDynamicShortcut falló: " + t.getMessage());
        }

        // Title and body are joined as "title\nbody", or just the one that is non-empty.
        String displayBody = TextUtils.isEmpty(title) ? body
                : (TextUtils.isEmpty(body) ? title : (title + "\n" + body));

        // notifId EARLY para usar también como key del cache image file
        int notifId = (int) (System.currentTimeMillis() & 0x7FFFFFFFL);

        // ── Message body + imagen adjunta ──
        // Message acepta imagen vía setData(mime, uri). Usamos un URI de
        // FileProvider para que el sistema pueda leer la imagen guardada en cache.
        NotificationCompat.MessagingStyle.Message msg =
                new NotificationCompat.MessagingStyle.Message(displayBody, System.currentTimeMillis(), senderPerson);
        if (!TextUtils.isEmpty(imageUrl)) {
            logEvent("info", "downloadBitmap(image) URL=" + imageUrl);
            Bitmap imgBm = downloadBitmap(imageUrl);
            if (imgBm != null) {
                Uri imageUri = saveBitmapToCacheAndShare(ctx, imgBm, notifId);
                if (imageUri != null) {
                    msg.setData("image/jpeg", imageUri);
                    logEvent("ok", "Message.setData FileProvider URI (" + imgBm.getWidth() + "x" + imgBm.getHeight() + ")");
                } else {
                    logEvent("warn", "saveBitmapToCacheAndShare falló — mensaje sin imagen");
                }
            } else {
                logEvent("error", "downloadBitmap(image) devolvió null");
            }
        }
        NotificationCompat.MessagingStyle msgStyle = new NotificationCompat.MessagingStyle(me)
                .setConversationTitle(tenantName)
                .addMessage(msg);

        builder.setStyle(msgStyle);
        // Categoría de mensaje
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        // ShortcutId asociado a la notif
        builder.setShortcutId(shortcutId);
        // Person registrada — para que el system la trate como conversación
        builder.addPerson(senderPerson);
        builder.setContentTitle(title);
        builder.setContentText(body);

        Notification notif = builder.build();
        // Without a NotificationManager the push is dropped and only logged.
        if (nm != null) {
            nm.notify(notifId, notif);
            logEvent("ok", "nm.notify() MessagingStyle id=" + notifId + " channel=" + channelId + " tenant=" + tenantName);
        } else {
            logEvent("error", "NotificationManager null — push perdida");
        }
        // Purge imagenes cacheadas viejas (>7 días) para no llenar disco
        try { cleanupOldCachedImages(ctx); } catch (Throwable ig) {}
    }

    /**
     * Guarda el bitmap como JPEG en cache del app y genera un content:// URI
     * via FileProvider para exponerlo a otros procesos (system notification manager).
     */
    @Nullable
    private Uri saveBitmapToCacheAndShare(Context ctx, Bitmap bm, int notifId) {
        try {
            File cacheDir = new File(ctx.getCacheDir(), "notif_images");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            File f = new File(cacheDir, "notif_" + notifId + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(f)) {
                // The JPEG is written at quality 85. The MIME type passed to setData must stay
                // "image/jpeg" to match.
                bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            }
            // The authority must match a FileProvider declared by the app, or getUriForFile
            // throws. The throw is caught, and the message is then sent without an image.
            return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
        } catch (Throwable t) {
            Log.w(TAG, "saveBitmapToCacheAndShare fail: " + t.getMessage());
            return null;
        }
    }

    private void cleanupOldCachedImages(Context ctx) {
        File cacheDir = new File(ctx.getCacheDir(), "notif_images");
        if (!cacheDir.exists()) return;
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        // The cutoff is now minus 604,800,000 ms (7 days). Files last modified before it are
        // deleted.
        long oneWeekAgo = System.currentTimeMillis() - (7L * 24 * 60 * 60 * 1000);
        for (File f : files) {
            if (f.lastModified() < oneWeekAgo) f.delete();
        }
    }

    private void ensureChannel(@Nullable NotificationManager nm, @NonNull String channelId) {
        if (nm == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // An existing channel is left as is. Changing the label or importance here does not affect
        // channels already created on a device.
        if (nm.getNotificationChannel(channelId) != null) return;
        NotificationChannel ch = new NotificationChannel(channelId, channelLabelFor(channelId),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);
    }

    @NonNull
    private String channelLabelFor(@NonNull String channelId) {
        // Unknown channel ids still get a channel, labelled "TeldaRex".
        switch (channelId) {
            case "sales":     return "Ventas";
            case "stock":     return "Stock";
            case "customers": return "Clientes";
            case "team":      return "Equipo";
            case "sri":       return "SRI";
            case "cash":      return "Caja";
            case "ai":        return "IA";
            case "system":    return "Sistema";
            default:          return "TeldaRex";
        }
    }

    @Nullable
    private Bitmap downloadBitmap(@NonNull String urlStr) {
        HttpURLConnection conn = null;
        InputStream in = null;
        int status = 0;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Each download is capped at 5 s to connect plus 8 s per read, and up to two run per
            // push.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(8000);
            // HttpURLConnection does not follow a redirect that switches protocol. Such a response
            // is not 200, so null is returned.
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "TeldaRexAndroid/1.0");
            status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "downloadBitmap status=" + status + " url=" + urlStr);
                return null;
            }
            in = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, which the callers treat the
            // same as a failed download.
            return BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            Log.w(TAG, "downloadBitmap error: " + t.getMessage());
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignore) {}
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignore) {}
        }
    }

    @Nullable
    private Bitmap circleCrop(@Nullable Bitmap src) {
        if (src == null) return null;
        // The crop is a centred square of the shorter side. For 200x120, size is 120, x is 40 and
        // y is 0.
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        // SRC_IN keeps the bitmap's pixels only where the white oval was drawn, which gives a
        // circular avatar with transparent corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int x = (src.getWidth() - size) / 2;
        int y = (src.getHeight() - size) / 2;
        Rect srcRect = new Rect(x, y, x + size, y + size);
        Rect dstRect = new Rect(0, 0, size, size);
        canvas.drawBitmap(src, srcRect, dstRect, paint);
        return out;
    }

    @NonNull
    private String nz(@Nullable String s) { return s == null ? "" : s; }
    @NonNull
    private String nzOr(@Nullable String s, @NonNull String fallback) {
        return TextUtils.isEmpty(s) ? fallback : s;
    }
}
