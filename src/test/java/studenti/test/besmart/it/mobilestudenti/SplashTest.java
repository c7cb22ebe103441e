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
        long start = System.nanoTime();
        Intent next = launchSplash(new Bundle());
        assertEquals(MainPage.class.getName(), next.getComponent().getClassName());
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 2900);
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
        webView.loadUrl(page.defaultUrl);
        bridge.processHTML("<html><body>portal</body></html>");
        assertEquals(page.defaultUrl, shadowOf(webView).getLastLoadedUrl());
    }
}
