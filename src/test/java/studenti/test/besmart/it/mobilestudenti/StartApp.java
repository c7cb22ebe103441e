package studenti.test.besmart.it.mobilestudenti;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starts the app as its users do, on Robolectric: mvn -B -q test -Dtest=StartApp. Not part of the test run. */
public class StartApp extends AppHost {
    @Test
    public void start() throws InterruptedException {
        // An empty bundle means no push extras.
        Intent mainPageIntent = launchSplash(new Bundle());
        MainPage mainPage = Robolectric.buildActivity(MainPage.class, mainPageIntent).setup().get();
        // Prints the first URL so a run shows where the app starts.
        System.out.println("MainPage's WebView loaded: " + shadowOf(mainPage.myWebView).getLastLoadedUrl());
    }
}
