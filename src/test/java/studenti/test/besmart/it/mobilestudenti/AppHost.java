package studenti.test.besmart.it.mobilestudenti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Android's part in starting the app, which Robolectric leaves out: the manifest's
 * FirebaseInitProvider is created before any activity, and cleared after each run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    @Before
    public void createFirebaseInitProvider() {
        // The provider must exist before any activity asks FirebaseApp for its instance.
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
    }

    @After
    public void clearFirebase() {
        // Clears Firebase instances so the next run can initialise again.
        FirebaseApp.clearInstancesForTest();
    }

    /** Launches MainPageSC as the launcher would and returns the intent that it starts MainPage with. */
    static Intent launchSplash(Bundle extras) throws InterruptedException {
        // setup runs create, start and resume before polling for the next activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras);
        return nextStartedBy(Robolectric.buildActivity(MainPageSC.class, launch).setup().get());
    }

    /** Waits up to ten seconds for the activity to start another one, and returns its intent. */
    static Intent nextStartedBy(Activity activity) throws InterruptedException {
        // 100 polls of 100 ms make the ten seconds; null means nothing was started in that time.
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds. Idling after each sleep runs work posted back
        // to the main thread.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
