/*
 * Checks that the diagnostic plugin returns the messaging service's event log to the web layer as
 * a JSON string, newest entry first, and that clearEvents empties it. The log is written by a
 * separately built service instance and read back through the activity's bridge.
 */
package com.teldarex.app.notifications;

import static com.teldarex.app.notifications.TeldaRexMessagingServiceTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teldarex.app.WebLayer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FcmDiagnosticPluginTest {

    private static final String PLUGIN = "TeldarexFcmDiagnostic";

    @Test
    public void getEventsGivesTheServiceLogNewestFirstAndClearEventsEmptiesIt() throws Exception {
        WebLayer web = new WebLayer();
        assertEquals("[]", web.resolve(PLUGIN, "getEvents", "{}").getString("json"));
        TeldaRexMessagingService service = Robolectric.buildService(TeldaRexMessagingService.class).create().get();

        // Each push with a notification block logs two events: received, then left to the system.
        for (int n = 1; n <= 25; n++) {
            // The extra key "n" + n is a data key, so it shows up in the logged dataKeys and
            // identifies which push an entry belongs to.
            service.onMessageReceived(push("gcm.n.e", "1", "gcm.n.title", "Aviso", "n" + n, "x"));
        }
        JSONArray events = new JSONArray(web.resolve(PLUGIN, "getEvents", "{}").getString("json"));
        // 25 pushes make 50 events, but the test expects only 40 kept, dropping the oldest. Push k
        // fills indexes 2*(25-k) and 2*(25-k)+1, so index 39 is push 6's received event, and
        // pushes 1 to 5 are gone.
        assertEquals(40, events.length());
        assertTrue(events.getJSONObject(0).getString("msg").startsWith("Push trae notification payload"));
        assertTrue(events.getJSONObject(1).getString("msg").endsWith("dataKeys=[n25]"));
        assertTrue(events.getJSONObject(39).getString("msg").endsWith("dataKeys=[n6]"));

        web.resolve(PLUGIN, "clearEvents", "{}");
        assertEquals("[]", web.resolve(PLUGIN, "getEvents", "{}").getString("json"));
    }
}
