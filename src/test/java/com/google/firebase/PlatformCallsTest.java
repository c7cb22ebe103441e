/*
 * Checks under Robolectric that each overload of m on Timestamp$$ExternalSyntheticApiModelOutline0
 * returns what the platform or Java call it wraps returns. The calls covered are creating an
 * activity and an application through AppComponentFactory, building a NotificationChannel, setting
 * EditorInfo content MIME types, casting to a PixelCopy listener, building a TouchDelegateInfo,
 * creating a class loader and building an object with a file name.
 */
package com.google.firebase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AppComponentFactory;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Region;
import android.view.PixelCopy;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import studenti.test.besmart.it.mobilestudenti.MainPage;

@RunWith(RobolectricTestRunner.class)
public class PlatformCallsTest {
    @Test
    public void eachMemberReturnsWhatItWraps() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        AppComponentFactory factory = new AppComponentFactory();
        // The four-argument overload takes a null intent here and must still return a MainPage
        // created through the factory with the test's class loader.
        assertTrue(Timestamp$$ExternalSyntheticApiModelOutline0.m(factory, loader, MainPage.class.getName(), null) instanceof MainPage);
        assertEquals(Application.class, Timestamp$$ExternalSyntheticApiModelOutline0.m(factory, loader, Application.class.getName()).getClass());

        NotificationChannel channel = Timestamp$$ExternalSyntheticApiModelOutline0.m("news", "News", NotificationManager.IMPORTANCE_HIGH);
        assertEquals("news", channel.getId());
        assertEquals("News", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        EditorInfo editorInfo = new EditorInfo();
        Timestamp$$ExternalSyntheticApiModelOutline0.m(editorInfo, new String[] {"image/png", "image/gif"});
        assertArrayEquals(new String[] {"image/png", "image/gif"}, editorInfo.contentMimeTypes);

        PixelCopy.OnPixelCopyFinishedListener listener = result -> { };
        // Casting the argument to Object selects the one-argument Object overload. It must return
        // the same listener, and it must throw ClassCastException for anything else.
        assertSame(listener, Timestamp$$ExternalSyntheticApiModelOutline0.m((Object) listener));
        assertThrows(ClassCastException.class, () -> Timestamp$$ExternalSyntheticApiModelOutline0.m((Object) "not a listener"));

        View view = new View(RuntimeEnvironment.getApplication());
        Region region = new Region(0, 0, 10, 10);
        // A map with a single entry must give a TouchDelegateInfo with exactly one region, the
        // same region that was passed in.
        AccessibilityNodeInfo.TouchDelegateInfo touch = Timestamp$$ExternalSyntheticApiModelOutline0.m(Collections.singletonMap(region, view));
        assertEquals(1, touch.getRegionCount());
        assertEquals(region, touch.getRegionAt(0));

        // The String and ClassLoader overload must build a loader whose parent is the loader
        // passed in.
        assertSame(loader, Timestamp$$ExternalSyntheticApiModelOutline0.m("", loader).getParent());
        // The single-String overload must return an object whose getFile gives back the name that
        // was passed in.
        assertEquals("report.pdf", Timestamp$$ExternalSyntheticApiModelOutline0.m("report.pdf").getFile());
    }
}
