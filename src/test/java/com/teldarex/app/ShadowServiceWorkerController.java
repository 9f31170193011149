/*
 * Gives ServiceWorkerController.getInstance a stub controller that does nothing, so that bridge
 * start-up can run under Robolectric.
 */
package com.teldarex.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host gap: Robolectric has no ServiceWorkerController, which Capacitor's bridge asks for at start. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    /**
     * Each call returns a new stub. Its settings getter returns null, so any caller must tolerate
     * null settings, and its client setter drops its argument.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
