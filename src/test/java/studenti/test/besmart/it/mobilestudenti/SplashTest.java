/*
 * Checks the splash activity MainPageSC. It must wait at least two seconds before starting
 * MainPage, and push extras given to it must reach MainPage so that the pushed message is opened
 * once, on the first page only.
 */
package studenti.test.besmart.it.mobilestudenti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AppHost {
    @Test
    public void splashStartsMainPageAfterItsWait() throws InterruptedException {
        MainPageSC splash = Robolectric.buildActivity(MainPageSC.class).setup().get();
        long shown = System.nanoTime();
        Intent next = nextStartedBy(splash);
        // Dividing the nanoTime difference by 1,000,000 gives milliseconds. nextStartedBy polls
        // every 100 ms, so the measured time can exceed the splash wait by up to one poll.
        assertTrue((System.nanoTime() - shown) / 1_000_000 >= 2000);
        assertEquals(MainPage.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void pushedMessageOpensOnceAfterTheFirstPage() throws InterruptedException {
        Bundle push = new Bundle();
        push.putString("pushActionValue", "readMessage");
        push.putString("pushActionId", "42");
        MainPage page = Robolectric.buildActivity(MainPage.class, launchSplash(push)).setup().get();
        WebView webView = page.myWebView;
        MainPage.LoadListener bridge = (MainPage.LoadListener) shadowOf(webView).getJavascriptInterface("smart_edu_mobile");

        bridge.processHTML("<html><body>portal</body></html>");
        assertEquals("javascript:readMessageFromPushNotify(\"42\");", shadowOf(webView).getLastLoadedUrl());
        // Loading the default URL first means that an unchanged last URL after the second
        // processHTML shows the readMessage call was not repeated.
        webView.loadUrl(page.defaultUrl);
        bridge.processHTML("<html><body>portal</body></html>");
        assertEquals(page.defaultUrl, shadowOf(webView).getLastLoadedUrl());
    }
}
