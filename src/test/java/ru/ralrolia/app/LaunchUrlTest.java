/*
 * The launch URL: a notification's URL or a deep link into the portal opens that page instead of
 * home, with the pages that must not open directly sent home.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

public class LaunchUrlTest extends AppTestBase {
    private String opened(Intent intent) {
        return web(launch(intent).get()).getLastLoadedUrl();
    }

    private String deepLink(String url) {
        return opened(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Test
    public void notificationAndDeepLinksOpenTheirPortalPage() {
        Intent tapped = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NOTIFICATION_URL, "/chat?room=2");
        assertEquals(AppState.ORIGIN + "/chat?room=2", opened(tapped));
        assertEquals(AppState.ORIGIN + "/items/5", deepLink(AppState.ORIGIN + "/items/5"));
        assertEquals("https://inventory.example/items/6", deepLink("http://inventory.example/items/6"));
    }

    @Test
    public void logoutApiAndQrImageLinksOpenHomeAndOtherHostsAreIgnored() {
        assertEquals(AppState.HOME_URL, deepLink(AppState.ORIGIN + "/logout"));
        assertEquals(AppState.HOME_URL, deepLink(AppState.ORIGIN + "/api/offline/whoami"));
        assertEquals(AppState.HOME_URL, deepLink(AppState.ORIGIN + "/login/qr/image?id=1"));
        assertEquals(AppState.HOME_URL, deepLink("https://example.org/items/5"));
    }
}
