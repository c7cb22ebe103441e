/*
 * Drives MainPage under Robolectric through what the portal wrapper offers: loading the portal,
 * the offline page, link filtering, logon, site switching and logout through the JavaScript bridge
 * named smart_edu_mobile, opening and printing in other apps, photo and file uploads, downloads,
 * touch handling and recreation. Each test starts from a page built in startMainPage, with the
 * storage permission request already answered as granted. Tests act through the bridge, the
 * WebView's clients and listeners, and Robolectric shadows. They read results from the last URL
 * loaded, the smartedu preferences, started intents and toasts.
 */
package studenti.test.besmart.it.mobilestudenti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;



import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Extends AppHost, so the Firebase init provider exists before each page is built and Firebase
 * instances are cleared after each test.
 */
public class MainPageTest extends AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainPage> controller;
    private MainPage page;
    private WebView webView;
    /**
     * The object MainPage registers as the JavaScript interface, so calling its methods directly
     * acts as the page's script calling them.
     */
    private MainPage.LoadListener bridge;

    @Before
    public void startMainPage() {
        // setup runs the activity through create, start, post-create, resume and visible, so tests
        // see the state after a full launch.
        controller = Robolectric.buildActivity(MainPage.class).setup();
        page = controller.get();
        webView = page.myWebView;
        bridge = (MainPage.LoadListener) shadowOf(webView).getJavascriptInterface("smart_edu_mobile");
        // The page asks for storage permission when it starts. Answering here settles that request
        // before each test, and it is re-run whenever a test rebuilds the page.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
    }

    /** Answers the page's last permission request as Android does when the user has chosen. */
    private void answerPermissionRequest(int result) {
        // Uses the last request's names and request code, so the answer matches what was asked and
        // is routed to the right callback.
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        // Activity routes a result to onRequestPermissionsResult only when it carries these two
        // extras and the who prefix @android:requestPermissions:.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Clearing the started intents first means later checks of started activities see only
        // what happens after this answer.
        shadowOf(page).clearNextStartedActivities();
        shadowOf(page).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private SharedPreferences settings() {
        // Mode 0 is MODE_PRIVATE. The name must match the file where MainPage keeps baseUrl,
        // userName and userToken.
        return app.getSharedPreferences("smartedu", 0);
    }

    @Test
    public void opensThePortal() throws InterruptedException {
        assertEquals(R.id.mainWebView, webView.getId());
        assertEquals(page.defaultUrl, loaded());
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(page).getLastRequestedPermission().requestedPermissions);
        // The test expects the FCM token request to fail here and MainPage to log that under its
        // own tag. The callback arrives later, so idleUntil keeps running the main looper until
        // the log line appears.
        assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("MainPage").stream()
                .anyMatch(log -> log.msg.equals("Fetching FCM registration token failed"))));
    }

    @Test
    public void offlineShowsTheErrorPageThenRestarts() {
        // Tears down the page built in setup so that a new one can start with no active network.
        controller.pause().stop().destroy();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what DetectConnection reports as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startMainPage();
        // When offline, the page loads its error HTML through loadDataWithBaseURL instead of a
        // URL, so the check reads that call's data.
        String errorPage = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(errorPage.contains("Connessione Internet non Disponibile"));
        assertTrue(errorPage.contains("file:///android_res/drawable/smart_edu.png"));

        // Handing the error page back to processHTML, even twice, must start nothing. Only
        // different HTML makes the page start a fresh MainPage and finish itself.
        bridge.processHTML(errorPage);
        bridge.processHTML(errorPage);
        assertNull(shadowOf(page).getNextStartedActivity());
        bridge.processHTML("<html><body>next</body></html>");
        assertEquals(MainPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void linksStayOnThePortal() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A link to the campus host is loaded inside the WebView and reported as handled (true),
        // so no other app is asked to open it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://news.campus.example/a.aspx"));
        assertEquals("https://news.campus.example/a.aspx", loaded());
        client.shouldOverrideUrlLoading(webView, page.defaultUrl + "?site=2");
        assertEquals(page.defaultUrl + "?site=2", loaded());
        // A link outside the allowed hosts sends the WebView back to the default URL instead of to
        // the link.
        client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/");
        assertEquals(page.defaultUrl, loaded());
    }

    @Test
    public void logOn() throws InterruptedException {
        bridge.needLogon();
        // needLogon answers through the main looper with setLogon, passing the identifier
        // DROID.1.14 and ending with an empty string argument while no user is stored.
        assertTrue(idleUntil(() -> loaded().startsWith("javascript:setLogon(\"DROID.1.14\",")));
        assertTrue(loaded().endsWith(",\"\");"));
        // Once logonAccepted has stored a name and token, the next needLogon calls doLogon with
        // them instead of setLogon.
        bridge.logonAccepted("name", "token");
        bridge.needLogon();
        assertTrue(idleUntil(() -> loaded().startsWith("javascript:doLogon(\"name\",\"token\",\"DROID.1.14\",")));
        bridge.wrongLogon();
        assertTrue(loaded().startsWith("javascript:setLogon("));
        // After wrongLogon the page is back on setLogon, and the preferences must hold neither
        // userName nor userToken.
        assertFalse(settings().contains("userName") || settings().contains("userToken"));
    }

    @Test
    public void siteAndLogOut() {
        // setSite ignores a URL outside the allowed hosts: it stores nothing and loads the default
        // URL.
        bridge.setSite("https://elsewhere.example/");
        assertFalse(settings().contains("baseUrl"));
        assertEquals(page.defaultUrl, loaded());
        // A URL on an allowed host is stored as baseUrl and loaded at once.
        bridge.setSite("https://other.campus.example/Home.aspx");
        assertEquals("https://other.campus.example/Home.aspx", settings().getString("baseUrl", ""));
        assertEquals("https://other.campus.example/Home.aspx", loaded());
        // A rebuilt page starts from the stored baseUrl rather than the default URL.
        startMainPage();
        assertEquals("https://other.campus.example/Home.aspx", loaded());
        // commit writes synchronously, so the next page reads this value. A stored baseUrl outside
        // the allowed hosts must be ignored on start.
        settings().edit().putString("baseUrl", "https://elsewhere.example/").commit();
        startMainPage();
        assertEquals(page.defaultUrl, loaded());
        bridge.logonAccepted("name", "token");
        // doLogout must empty the whole preferences file, the stored site included, and reload the
        // default URL.
        bridge.doLogout();
        assertTrue(settings().getAll().isEmpty());
        assertEquals(page.defaultUrl, loaded());
    }

    @Test
    public void opensOutside() {
        // openUrl hands the URL to another app with ACTION_VIEW rather than loading it in the
        // WebView.
        bridge.openUrl("https://school.campus.example/doc.pdf");
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://school.campus.example/doc.pdf", view.getDataString());
        bridge.print("https://school.campus.example/print.pdf", "pdf");
        assertEquals("https://school.campus.example/print.pdf", shadowOf(page).getNextStartedActivity().getDataString());
        // With checkActivities on, an intent that no activity resolves is not started. print must
        // then start nothing, and it must not throw.
        shadowOf(app).checkActivities(true);
        bridge.print("https://school.campus.example/print.pdf", "pdf");
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void uploadsAPhoto() throws IOException, InterruptedException {
        // Capacity one holds the single expected request. The handler adds it on the server's
        // thread, and the test thread waits for it with a timeout.
        BlockingQueue<String> uploads = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            // ISO-8859-1 maps each byte to exactly one char, so the binary body survives as a
            // string for the contains checks.
            uploads.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // cameraOrLibrary first asks for camera permission, and the capture is started only
            // once that request is answered.
            bridge.cameraOrLibrary("http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
            assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(page).getLastRequestedPermission().requestedPermissions);
            // The permission is granted to the app and a camera activity is registered for
            // ACTION_IMAGE_CAPTURE before answering, so the page can start the capture when the
            // answer arrives.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "camera.app";
            camera.activityInfo.name = "camera.app.Capture";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
            answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
            ShadowActivity.IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

            // A small bitmap in the data extra is the result the page reads. It must upload it as
            // the field picture with the file name picture.jpg.
            Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
            shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK, photo);
            // The upload runs on mobileUploader's background thread, so the test waits up to ten
            // seconds for the server to record it. poll returns null on timeout.
            String upload = uploads.poll(10, TimeUnit.SECONDS);
            assertTrue(upload.startsWith("multipart/form-data; boundary="));
            assertTrue(upload.contains("name=\"picture\"; filename=\"picture.jpg\""));
            // The upload listener calls resumeFromUpload. The test waits for it by running the
            // main looper, because completion is posted back to the UI thread.
            assertTrue(idleUntil(() -> "javascript:resumeFromUpload();".equals(loaded())));
        } finally {
            server.stop(0);
        }
        // Loading the default URL first makes the next check prove that a cancelled capture itself
        // calls resumeFromUpload, with no upload and no waiting.
        webView.loadUrl(page.defaultUrl);
        shadowOf(page).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        assertEquals("javascript:resumeFromUpload();", loaded());
    }

    @Test
    public void uploadsAFile() {
        // A one-slot array lets the callback lambda store what it receives. It starts non-null, so
        // a later null shows that the callback ran with null.
        Uri[][] chosen = {new Uri[0]};
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(page).getLastRequestedPermission().requestedPermissions[0]);
        // Denying read permission must cancel the chooser by passing null to the callback.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertNull(chosen[0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        // The page starts a chooser whose EXTRA_INTENT is the GET_CONTENT request carrying its
        // list of allowed MIME types.
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertTrue(Arrays.asList(getContent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("application/pdf"));
        Uri document = Uri.parse("content://documents/report.pdf");
        // A picked document comes back as the result's data and is passed to the callback as a
        // one-element array.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[] {document}, chosen[0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null);
        // Read permission is already granted, so the chooser opens with no new request. Cancelling
        // it must yield null.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
        // Resetting to non-null makes the next null come only from the next callback.
        chosen[0] = new Uri[0];

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null);
        // RESULT_OK with no data intent must be treated like a cancel and yield null.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(chosen[0]);
    }

    @Test
    public void downloads() throws InterruptedException {
        // A download started from the WebView must be queued with DownloadManager under the file
        // name report.pdf, targeted at the public Download folder, with a Downloading... toast.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://school.campus.example/files/report.pdf",
                "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("report.pdf", request.getTitle().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        // The completion broadcast is limited to the app's package and reaches the page's
        // receiver. Its toast appears only after the main looper runs.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()));
        assertTrue(idleUntil(() -> "Downloading Complete".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void touchKeepsTheFingersDownX() {
        View.OnTouchListener touch = shadowOf(webView).getOnTouchListener();
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // A move with two pointers is consumed (true), so the WebView never handles two-finger
        // moves.
        assertTrue(touch.onTouch(webView, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0)));

        // A single finger passes through (false), but its moves are rewritten to keep the x where
        // it went down. Here x 50 becomes 10, while y 80 is kept, so horizontal movement is
        // removed before the WebView sees the event.
        assertFalse(touch.onTouch(webView, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 80, 0);
        assertFalse(touch.onTouch(webView, move));
        assertEquals(10, move.getX(), 0);
        assertEquals(80, move.getY(), 0);
    }

    @Test
    public void keepsThePageAcrossRecreation() {
        // recreate goes through saving and restoring state. The new page's WebView must show the
        // URL that was current before, not the default URL.
        shadowOf(webView).pushEntryToHistory("https://school.campus.example/Students/Grades.aspx");
        page = controller.recreate().get();
        assertEquals("https://school.campus.example/Students/Grades.aspx", page.myWebView.getUrl());
    }
}
