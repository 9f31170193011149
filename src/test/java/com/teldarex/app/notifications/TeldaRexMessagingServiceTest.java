/*
 * Calls onMessageReceived and onNewToken directly on a Robolectric-built messaging service. It
 * then inspects the posted notifications, dynamic shortcuts and the shared-preferences event log.
 * Through WebLayer it also checks what the PushNotifications plugin forwards to the web layer.
 * Setup serves a 200x120 PNG for every /img/ path from a loopback HTTP server, so image downloads
 * succeed without a network. Any other path has no handler, so the JDK server answers 404.
 */
package com.teldarex.app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.app.NotificationCompat.MessagingStyle;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.teldarex.app.MainActivity;
import com.teldarex.app.R;
import com.teldarex.app.WebLayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class TeldaRexMessagingServiceTest {

    private HttpServer images;
    private TeldaRexMessagingService service;
    private NotificationManager notifications;

    /** A push as the host builds it from FCM's intent extras. */
    static RemoteMessage push(String... keysAndValues) {
        Bundle extras = new Bundle();
        // Arguments must come in key/value pairs. An odd count makes keysAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(extras);
    }

    @Before
    public void serveImagesAndStartTheService() throws Exception {
        // Both static fields are cleared so that each test starts with no bridge attached and no
        // stored message.
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
        BufferedImage logo = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(logo, "png", png);
        // Port 0 lets the system choose a free port, which url reads back from the bound address.
        images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/img/", exchange -> {
            // The declared length is exactly the PNG's byte count, so the client reads the whole
            // image and then sees the end of the body.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                png.writeTo(body);
            }
        });
        images.start();
        service = Robolectric.buildService(TeldaRexMessagingService.class).create().get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stopImages() {
        images.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + images.getAddress().getPort() + path;
    }

    private RemoteMessage sale(String image) {
        // This is a data-only push, with no gcm.n keys, carrying every field the service uses to
        // build a notification. Only the image URL varies between tests.
        return push("title", "Nueva venta", "body", "Factura 001-001-42 por $25", "channel_id", "sales",
            "color", "#ff5555", "tenant_name", "Bella Cosmética", "deep_link", "/ventas/42",
            "large_icon", url("/img/logo.png"), "image", image);
    }

    @Test
    public void aDataOnlyPushPostsAMessagingStyleNotification() {
        service.onMessageReceived(sale(url("/img/foto.png")));

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("sales", notification.getChannelId());
        assertEquals("Ventas", notifications.getNotificationChannel("sales").getName());
        assertEquals(Color.parseColor("#ff5555"), notification.color);
        assertEquals(R.drawable.ic_stat_notif, notification.getSmallIcon().getResId());

        MessagingStyle style = MessagingStyle.extractMessagingStyleFromNotification(notification);
        MessagingStyle.Message message = style.getMessages().get(0);
        assertEquals("Bella Cosmética", message.getPerson().getName().toString());
        assertEquals("Nueva venta\nFactura 001-001-42 por $25", message.getText().toString());
        Drawable avatar = message.getPerson().getIcon().loadDrawable(service);
        // The 200x120 logo is expected back as a 120 by 120 avatar.
        assertEquals(120, avatar.getIntrinsicWidth());
        assertEquals(120, avatar.getIntrinsicHeight());
        // The served PNG is expected to be attached as JPEG through the app's FileProvider under
        // notif_images.
        assertEquals("image/jpeg", message.getDataMimeType());
        assertTrue(message.getDataUri().toString(),
            message.getDataUri().toString().startsWith("content://com.teldarex.app.fileprovider/notif_images/notif_"));

        List<ShortcutInfo> shortcuts = service.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // The notification is tied to the dynamic shortcut the service published.
        assertEquals(notification.getShortcutId(), shortcuts.get(0).getId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/ventas/42", tap.getStringExtra("deep_link"));
    }

    @Test
    public void pushesWithANotificationBlockOrWithoutTextDrawNothingOfTheirOwn() {
        // The first push carries a notification block (gcm.n.e), which is left for the system to
        // draw. The second has a channel and tenant but no title or body. Neither may post
        // anything of its own.
        service.onMessageReceived(push("gcm.n.e", "1", "gcm.n.title", "Stock bajo", "title", "Stock bajo"));
        service.onMessageReceived(push("channel_id", "stock", "tenant_name", "BGyE"));

        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void anImageThatFailsIsLoggedAndTheNotificationStillPosts() {
        // /no-existe.png matches no server context and gets a 404, so the image download yields
        // null.
        service.onMessageReceived(sale(url("/no-existe.png")));

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Without an image the message has no data URI, but the notification still posts.
        assertNull(MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages().get(0).getDataUri());
        String log = service.getSharedPreferences("teldarex_fcm_events", Context.MODE_PRIVATE).getString("events_json", "");
        assertTrue(log, log.contains("downloadBitmap(image) devolvió null"));
    }

    @Test
    public void pushesAndTokensReachTheWebLayersListeners() throws Exception {
        WebLayer web = new WebLayer();
        // listen returns the callback id under which the bridge later delivers that event.
        String received = web.listen("PushNotifications", "pushNotificationReceived");
        String registration = web.listen("PushNotifications", "registration");

        service.onMessageReceived(push("google.message_id", "0:42", "title", "Caja cerrada", "body", "Total $310"));
        // Delivery passes through the bridge's plugin thread and then the main looper, so settle
        // must run before reading the answer.
        web.settle();
        JSONObject event = web.lastAnswer();
        assertEquals(received, event.getString("callbackId"));
        // The push's own data appears nested under data.data in the forwarded event.
        assertEquals("Caja cerrada", event.getJSONObject("data").getJSONObject("data").getString("title"));

        service.onNewToken("fcm-token-1");
        web.settle();
        event = web.lastAnswer();
        assertEquals(registration, event.getString("callbackId"));
        assertEquals("fcm-token-1", event.getJSONObject("data").getString("value"));
    }
}
