package com.teldarex.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeWithTheAppPluginsAndTheDownloadListener() throws Exception {
        WebLayer web = new WebLayer();

        web.resolve("TeldarexIconSwitcher", "getActive", "{}");
        web.resolve("TeldarexUpdater", "cancelUpdate", "{}");
        web.resolve("TeldarexFcmDiagnostic", "getEvents", "{}");
        web.resolve("PushNotifications", "checkPermissions", "{}");
        assertNotNull(shadowOf(web.webView).getDownloadListener());
    }
}
