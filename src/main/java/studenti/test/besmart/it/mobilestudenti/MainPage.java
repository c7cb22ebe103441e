/*
 * Hosts a campus web portal in a full-screen WebView and connects it to native features through a
 * JavaScript bridge named smart_edu_mobile. onCreate picks the base URL from saved preferences or
 * a default, loads it, and keeps navigation on that URL prefix or on campus hosts. After each page
 * load, the page's HTML is sent back to processHTML. processHTML drives a small display state
 * machine for offline error pages and replays a push-notification action passed in the launch
 * extras. Page calls into LoadListener handle logon data, site choice, camera and file uploads.
 * Their results come back through onActivityResult and onRequestPermissionsResult, which answer
 * the pending file-chooser callback or start an upload and then call page JavaScript.
 */
package studenti.test.besmart.it.mobilestudenti;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

import studenti.test.besmart.it.mobilestudenti.utils.DetectConnection;
import studenti.test.besmart.it.mobilestudenti.utils.FileDownloader;
import studenti.test.besmart.it.mobilestudenti.utils.mobileUploader;

public class MainPage extends AppCompatActivity {
    /**
     * REQUEST_IMAGE_CAPTURE and FILECHOOSER_RESULTCODE both equal 1, and the camera intent is also
     * started with FILECHOOSER_RESULTCODE. onActivityResult therefore tells camera results from
     * file results by whether the result Intent has extras, not by request code.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * MY_CAMERA_REQUEST_CODE is used for both the camera request and the write-storage request in
     * checkDownloadPermission. onRequestPermissionsResult acts on it only when the first
     * permission is CAMERA.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    private static final int STORAGE_PERMISSION_CODE = 123;
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * X coordinate of the last ACTION_DOWN; the touch listener pins later moves to it so the page
     * only scrolls vertically.
     */
    private float m_downX;
    /**
     * Pending file-chooser callback from onShowFileChooser. Every path that answers it sets it
     * back to null, so each callback is answered once.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    private ProgressBar progressBar;
    private displayStatusEnum displayStatus;
    private enum pushMessageActionEnum  {
        deleteMessage,addMessage,readMessage
    }
    /**
     * Set by cameraOrLibrary and used as the upload target once the camera photo returns to
     * onActivityResult.
     */
    public String uploadImageUrl = "";
    Button testButton;
    WebView myWebView;
    SharedPreferences settings;
    /**
     * Replaced in onCreate by the launch extras, which may be null. processHTML reads
     * pushActionValue and pushActionId from it and resets it to an empty Bundle after use.
     */
    public Bundle globalBundle = new Bundle();

    private enum displayStatusEnum {
        normal,
        error,
        afterError,
        needLogon,
        badConnection
    }
    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Prefix that shouldOverrideUrlLoading lets through; it is assigned in onCreate, setSite and
     * doLogout.
     */
    public String baseUrl = "";
    //Add here if you want a default url.
    public String defaultUrl = "https://school.campus.example/PublicFunctions/Mobile/Students/CSelector.aspx";
    public int firstTime = 0;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancel is handled before anything else: the page is told to resume, and any pending
        // chooser callback is answered with null so the WebView's file input is not left waiting.
        if(resultCode==RESULT_CANCELED){
            runOnUiThread(new Runnable() {
                public void run() {
                    myWebView.loadUrl("javascript:resumeFromUpload();");
                }
            });
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // A file picked through ACTION_GET_CONTENT comes back as a Uri with no extras, while the
        // camera thumbnail comes back as a Bitmap in the "data" extra. hasExtras selects between
        // the two branches below.
        boolean hasExtras = false;
        if (data != null && data.getExtras() != null) {
            hasExtras = true;
        }
        if ((requestCode==FILECHOOSER_RESULTCODE) && (hasExtras==false))
        {
            if (null == mUploadMessage) return;
            // A non-OK result or a missing Intent yields a null Uri, which completes the chooser
            // with no file.
            Uri result = data == null || resultCode != RESULT_OK ? null
                    : data.getData();
            if (result == null) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
                return;
            } else {
                mUploadMessage.onReceiveValue(new Uri[] { result });
                mUploadMessage = null;
                return;
            }
        } else if ((requestCode == FILECHOOSER_RESULTCODE) && (resultCode == RESULT_OK) && data != null) {
            // Camera path: the thumbnail is compressed to JPEG at quality 75 and posted to
            // uploadImageUrl as picture.jpg. uploadComplete then calls resumeFromUpload in the
            // page.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            if (photo != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                byte[] byteArray = stream.toByteArray();
                mobileUploader theUploader = new mobileUploader();
                theUploader.setFileName("picture.jpg");
                theUploader.setName("picture");
                theUploader.setUploadData(byteArray);
                theUploader.setUploadUrl(uploadImageUrl);
                theUploader.addListener(new uploadComplete(myWebView,this, settings),"smart_edu_mobile");
                theUploader.execute("");
                return;
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; an empty array, as from an interrupted request, counts
        // as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // A storage grant opens the picker; a denial answers the pending chooser with null.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (granted) {
                openFileExplorer();
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
        } else if (granted && Manifest.permission.CAMERA.equals(permissions[0])) {
            new LoadListener(myWebView, this, settings).dispatchTakePictureIntent();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // normal is the only state in which processHTML may show the error page or run a push
        // action.
        displayStatus = displayStatusEnum.normal;
        checkDownloadPermission();
        // deviceID is String.valueOf the Task returned by addOnCompleteListener, not the token.
        // The token is only available inside onComplete, where it is just logged.
        String deviceID = String.valueOf(FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("MainPage", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        // Log
                        Log.d("MainPage", "FCM Registration Token: " + token);
                    }
                }));

        if (deviceID!=null){Log.i("MainPage.onCreate - DeviceID",deviceID);}
        setContentView(R.layout.activity_main_page);
        myWebView = findViewById(R.id.mainWebView);
        // This local shadows the settings field, and the JavaScript bridge registered below
        // receives this instance.
        SharedPreferences settings =
                getSharedPreferences("smartedu", MODE_PRIVATE);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                invalidateOptionsMenu();
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d("Will load ", url);
                view.setEnabled(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("Finished ", url);
                // Each finished page is wrapped back into html tags and passed to processHTML
                // through the bridge. An empty page arrives as
                // <html><head></head><body></body></html>, which processHTML treats like a failed
                // load.
                view.loadUrl("javascript:window.smart_edu_mobile.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                view.setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(baseUrl)||isCampusHost(url)) {
                    view.loadUrl(url);
                    return true;
                } else {
                    view.loadUrl(baseUrl);
                    return true;
                }
            }
        });

        // Cache and history are cleared at each start, and LOAD_NO_CACHE below keeps pages from
        // being served from the disk cache.
        myWebView.clearCache(true);

        // clear the history
        myWebView.clearHistory();
        myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        myWebView.getSettings().setJavaScriptEnabled(true);

        // The bridge is registered under smart_edu_mobile, the name the injected script in
        // onPageFinished and the page itself call.
        myWebView.addJavascriptInterface(new LoadListener(myWebView, this, settings),"smart_edu_mobile");
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        myWebView.getSettings().setDatabaseEnabled(false);
        myWebView.getSettings().setDomStorageEnabled(true);

        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.setWebChromeClient(new MyWebChromeClient(this));
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        // A saved baseUrl is reused only if it is an http(s) campus host. An empty or missing
        // value parses with no scheme, fails isCampusHost, and falls back to defaultUrl.
        if (isCampusHost(settings.getString("baseUrl",""))) {
            baseUrl = settings.getString("baseUrl", "");
        }
        else {
            baseUrl = defaultUrl;
        }
        // Launch extras, copied over by MainPageSC from its own intent, carry any push action for
        // processHTML.
        globalBundle = this.getIntent().getExtras();
        if (DetectConnection.checkInternetConnection(this)) {
            myWebView.loadUrl(baseUrl);
        } else {
            // When offline at start, a local error page is shown; its hidden markers steer
            // processHTML.
            String errorPage = getErrorPage("<p><strong>Connessione Internet non Disponibile </strong></p>");
            myWebView.loadDataWithBaseURL(null,errorPage, "text/html", "utf-8", null);
            myWebView.scrollTo(0, 0);
        }

        myWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {

                // Each download is handed to the system DownloadManager and saved under public
                // Downloads. Its name is guessed from the URL, Content-Disposition and MIME type,
                // and a notification shows on completion.
                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));

                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                request.setDescription("Downloading file...");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloading...",
                        Toast.LENGTH_SHORT).show();

                IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

                // From API 34 a receiver registered at runtime needs an explicit export flag, so
                // ContextCompat registers it as not exported. The same receiver is registered
                // again on each download.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ContextCompat.registerReceiver(getApplicationContext(), onComplete, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                }else{
                    getApplicationContext().registerReceiver(onComplete, intentFilter);
                }


            }
        });
        myWebView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Gestures with more than one pointer are consumed, so pinch gestures never reach
                // the WebView.
                int pointerCount= event.getPointerCount();
                if (pointerCount > 1) {
                    return true;
                }
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN: m_downX = event.getX(); break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_MOVE:
                    // Move, up and cancel events are rewritten to the X of the down event, so the
                    // WebView sees only vertical motion. Example: a down at x=120 followed by a
                    // move to x=300 is delivered as x=120.
                    case MotionEvent.ACTION_UP: event.setLocation(m_downX, event.getY()); break;
                }
                return false; // the listener has not consumed the event
            }
        });
    }

    private static boolean isCampusHost(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) {
            return false;
        }
        return host.toLowerCase(Locale.ROOT).endsWith(".campus.example");
    }

    //Android Download
    BroadcastReceiver onComplete=new BroadcastReceiver() {
        // Shows a toast for every download-complete broadcast it receives, whichever download
        // finished.
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            Toast.makeText(getApplicationContext(), "Downloading Complete", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * When the system says a rationale should be shown, only a toast is displayed and no request
     * is made; otherwise write-storage access is requested.
     */
    private void checkDownloadPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Write External Storage permission allows us to save files. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_CAMERA_REQUEST_CODE);
        }
    }

    //Download function

    private class DownloadFile extends AsyncTask<String, Void, Void> {
        /**
         * Expects two arguments, URL then file name. It creates a pdf folder under the system data
         * directory, creates the file, and fetches into it with FileDownloader. A failed
         * createNewFile is only logged, and the download is still attempted.
         */
        @Override
        protected Void doInBackground(String... strings) {
            String fileUrl = strings[0];
            String fileName = strings[1];
            String dataDirectory = Environment.getDataDirectory().toString();
            File folder = new File(dataDirectory, "pdf");
            folder.mkdir();
            File pdfFile = new File(folder, fileName);
            try {
                pdfFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileDownloader.downloadFile(fileUrl, pdfFile);
            return null;
        }
    }

    /**
     * The grant or denial arrives in onRequestPermissionsResult under STORAGE_PERMISSION_CODE,
     * which then opens the picker or answers the pending callback.
     */
    private void checkUploadPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openFileExplorer();
        } else {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        }
    }
    private void openFileExplorer(){
        String[] mimeTypes = {"application/msword","application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                "application/vnd.ms-powerpoint","application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                "application/vnd.ms-excel","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
                "text/plain",
                "application/pdf",
                "application/zip"};
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(Intent.createChooser(intent,"File Chooser"),FILECHOOSER_RESULTCODE);
    }

    private class MyWebChromeClient extends WebChromeClient {
        Context context;

        public MyWebChromeClient(Context context) {
            this.context = context;
        }

        /**
         * Stores the WebView's callback and returns true, telling the WebView the app will answer
         * it. The answer comes later from onActivityResult or onRequestPermissionsResult.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg,
                                         FileChooserParams fileChooserParams) {
            mUploadMessage = uploadMsg;
            checkUploadPermission();
            return true;
        }
    }
    /**
     * JSONObject.quote turns the id into a quoted, escaped JavaScript string literal, so quotes in
     * it cannot break the call. With no view given, the call is posted to the UI thread on
     * myWebView.
     */
    public void readMessage(final String messageID, WebView theView) {
        if (theView != null) {
            theView.loadUrl("javascript:readMessageFromPushNotify(" + JSONObject.quote(messageID) + ");");
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    myWebView.loadUrl("javascript:readMessageFromPushNotify(" + JSONObject.quote(messageID) + ");");
                }
            });
        }

    }
    /**
     * Listener handed to mobileUploader. When the uploader reports completion, the page's
     * resumeFromUpload is run on the UI thread, where WebView calls must happen.
     */
    private class uploadComplete implements mobileUploader.uploadCompleteListener {
        private WebView _theView;
        private AppCompatActivity _activity;
        SharedPreferences _theSettings;
        public uploadComplete(WebView theView,final AppCompatActivity theActivity, SharedPreferences theSettings) {
                this._theView = theView;
                this._activity = theActivity;
                this._theSettings = theSettings;
            }

            public void tellMeComplete() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        _theView.loadUrl("javascript:resumeFromUpload();");
                    }
                });
            }
    }
    class LoadListener {
        private WebView _theView;
        private AppCompatActivity _activity;
        SharedPreferences _theSettings;
        public LoadListener(WebView theView,final AppCompatActivity theActivity, SharedPreferences theSettings) {
            this._theView = theView;
            this._activity = theActivity;
            this._theSettings = theSettings;
        }
        /**
         * Without camera permission it only requests it, and the result re-enters here through
         * onRequestPermissionsResult. With permission, capture starts under FILECHOOSER_RESULTCODE
         * so the thumbnail lands in the extras branch of onActivityResult. If no camera app
         * resolves, nothing happens.
         */
        private void dispatchTakePictureIntent() {
            if (ContextCompat.checkSelfPermission(_theView.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
                ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            } else {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(takePictureIntent, FILECHOOSER_RESULTCODE);
                }
            }
        }
        /**
         * Stores the upload target before opening the camera, since onActivityResult reads
         * uploadImageUrl once the photo returns.
         */
        @SuppressLint("HardwareIds")
        @android.webkit.JavascriptInterface
        public void cameraOrLibrary(String theUrl) {
            ((MainPage) _activity).uploadImageUrl = theUrl;
            runOnUiThread(new Runnable() {
                public void run() {
                    dispatchTakePictureIntent();
                }
            });

        }
        /**
         * Fetches the messaging token, keeping an empty string if that fails, then calls the page.
         * If getString for userName does not return the empty default, it calls doLogon with the
         * name, stored token, a fixed client tag, the OS release and the device token. Otherwise
         * it calls setLogon with the tag, release and device token.
         */
        @SuppressLint("HardwareIds")
        @android.webkit.JavascriptInterface
        public void needLogon() {
            runOnUiThread(new Runnable() {
                public void run() {
                    String versionName = Build.VERSION.RELEASE;
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    String deviceID = "";
                                    if (!task.isSuccessful()) {
                                        Log.w("MainPage", "Fetching FCM registration token failed", task.getException());
                                    } else {
                                        deviceID = task.getResult();
                                        Log.d("MainPage", "FCM Registration Token: " + deviceID);
                                    }
                                    if (_theSettings.getString("userName","")!="") {
                                        String data = "javascript:doLogon(" + JSONObject.quote(_theSettings.getString("userName",""))
                                                + "," + JSONObject.quote(_theSettings.getString("userToken",""))
                                                + "," + JSONObject.quote("DROID.1.14")
                                                + "," + JSONObject.quote(versionName)
                                                + "," + JSONObject.quote(deviceID) + ");";
                                        _theView.loadUrl(data);
                                    } else {
                                            String data = "javascript:setLogon(" + JSONObject.quote("DROID.1.14")
                                                    + "," + JSONObject.quote(versionName)
                                                    + "," + JSONObject.quote(deviceID) + ");";
                                            _theView.loadUrl(data);

                                    }
                                }
                            });

                }
            });
        }

        /**
         * Opens theUrl in whatever app handles ACTION_VIEW; when none does, the
         * ActivityNotFoundException is caught and logged.
         */
        @android.webkit.JavascriptInterface
        public void print(String theUrl, String theType) {
           runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(theUrl));
                        startActivity(viewIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        /**
         * Starts the ACTION_VIEW intent directly from the calling bridge thread.
         */
        @android.webkit.JavascriptInterface
        public void openUrl(String theUrl) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(theUrl));
            startActivity(viewIntent);
        }

        /**
         * Drops the stored credentials with a synchronous commit, then asks the page for a fresh
         * logon, passing only the client tag and OS release.
         */
        @android.webkit.JavascriptInterface
        public void wrongLogon() {
            SharedPreferences.Editor editor = _theSettings.edit();
            editor.remove("userName");
            editor.remove("userToken");
            editor.commit();
            String versionName = Build.VERSION.RELEASE;
            String data = "javascript:setLogon(" + JSONObject.quote("DROID.1.14") + "," + JSONObject.quote(versionName) + ");";
            // WebView may only be used on the UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    _theView.loadUrl(data);
                }
            });
        }
        /**
         * Removes the stored site and credentials and returns to defaultUrl. The next start also
         * uses defaultUrl, since the saved baseUrl is gone.
         */
        @android.webkit.JavascriptInterface
        public void doLogout() {
            runOnUiThread(new Runnable() {
                public void run() {
                try
                    {
                        SharedPreferences.Editor editor = _theSettings.edit();
                        editor.remove("baseUrl");
                        editor.remove("userName");
                        editor.remove("userToken");
                        editor.commit();
                        baseUrl = defaultUrl;
                        myWebView.loadUrl(baseUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * A URL outside campus hosts is ignored before anything is stored. An accepted one is
         * saved as baseUrl, so onCreate reloads it on the next start, and is loaded now.
         */
        @android.webkit.JavascriptInterface
        public void setSite(String theUrl) {
            if (!isCampusHost(theUrl)) {
                return;
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        SharedPreferences.Editor editor = _theSettings.edit();
                        editor.putString("baseUrl", theUrl);
                        editor.commit();
                        baseUrl = theUrl;
                        myWebView.loadUrl(baseUrl);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        /**
         * Stores the credentials that needLogon later replays through doLogon; the commit is
         * synchronous on the bridge thread.
         */
        @android.webkit.JavascriptInterface
        public void logonAccepted(String theName, String theToken) {
            SharedPreferences.Editor editor = _theSettings.edit();
            editor.putString("userName", theName);
            editor.putString("userToken", theToken);
            editor.commit();
        }

        @android.webkit.JavascriptInterface
        public void processHTML(final String html)
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    boolean isConnected = DetectConnection.checkInternetConnection(_theView.getContext());
                    // The error page replaces the current page only while the state is normal and
                    // the device is offline, and only for a page carrying the wellDone marker or
                    // an empty document.
                    if ((html.contains("<smartMessage>wellDone</smartMessage>") || html.contains("<html><head></head><body></body></html>")) && displayStatus == displayStatusEnum.normal && !isConnected) {
                        Log.e("Error", "Not well done");
                        displayStatus = displayStatusEnum.error;
                        String connectionIssue = "";

                        if (isConnected == false) {
                            connectionIssue = "<p><strong>Connessione Internet non Disponibile</strong></p>";
                        } else {
                            connectionIssue = "<p><strong>ERRORE DI CONNESSIONE</strong></p>";
                        }
                        String errorPage = getErrorPage(connectionIssue);
                        _theView.loadDataWithBaseURL(null,errorPage, "text/html", "utf-8", null);
                        _theView.scrollTo(0, 0);
                    } else {
                        // Trace: an offline load shows the error page and sets error. That page's
                        // own HTML holds guruMeditation inside a comment, so its report moves the
                        // state to afterError. The next finished page then relaunches MainPage and
                        // finishes the task. needLogon simply returns to normal.
                        switch (displayStatus) {
                            case error:
                                if (html.contains("<smartStatus>guruMeditation</smartStatus>")) {
                                    displayStatus = displayStatusEnum.afterError;
                                }
                                break;
                            case afterError:
                                Intent intent = new Intent(_activity.getBaseContext(), MainPage.class);
                                _activity.startActivity(intent);
                                _activity.finishAffinity();
                                break;
                            case needLogon:
                                displayStatus = displayStatusEnum.normal;
                                break;
                            default:
                                // In the normal state a push action from the launch extras runs
                                // once. For readMessage it waits one second on the UI thread,
                                // calls readMessageFromPushNotify with pushActionId, then empties
                                // globalBundle so later pages skip it.
                                if (globalBundle != null && globalBundle.get("pushActionValue") != null){
                                    switch (globalBundle.getString("pushActionValue").toString()) {
                                        case "readMessage":
                                            _theView.getSettings().setJavaScriptEnabled(true);
                                            SystemClock.sleep(1000);
                                            readMessage(globalBundle.getString("pushActionId").toString(), _theView);
                                            Log.i("Read Message: ",globalBundle.getString("pushActionId").toString());
                                            globalBundle = new Bundle();
                                            break;
                                    }
                                }
                        }
                    }
                }

            });
        }
    }

    /**
     * Builds the offline page around connectionIssue, which is inserted as raw HTML. The wellDone
     * and guruMeditation markers sit inside an HTML comment, so they are not displayed but drive
     * processHTML when this page reports its own HTML.
     */
    private String getErrorPage(String connectionIssue) {
        return "<html>" +
                "   <head>" +
                "       <style>" +
                "           .button " +
                "           {" +
                "               font: bold 16px sans-serif;" +
                "               text-decoration: none;" +
                "               background-color: #666666;" +
                "               color: #FFFFFF;" +
                "               padding: 10px 50px 10px 50px;" +
                "               box-shadow: 0 3px 5px rgba(0,0,0,.2);" +
                "               border-radius: .3125em;" +
                "               border-top: 0px solid #CCCCCC;" +
                "               border-right: 0px solid #333333;" +
                "               border-bottom: 0px solid #333333;" +
                "               border-left: 0px solid #CCCCCC;" +
                "           }" +
                "       </style>" +
                "   </head>" +
                "   <body>" +
                "       <div style=\"text-align: center; margin-top: 150px; font-size: large;\">" +
                "           <img src=\"file:///android_res/drawable/smart_edu.png\" />" +
                "           "+connectionIssue+
                "           <br />" +
                "           <p>" +
                "               <a class=\"button\" href=\"document.reload()\">Ricarica</a>" +
                "           </p>" +
                "           <p>" +
                "               <span style=\"font-size: 10px; font-family: Open Sans\">©2017 www.vendor.example</span>" +
                "           </p>" +
                "       </div>" +
                "       <!--<smartMessage>wellDone</smartMessage>" +
                "       <smartStatus>guruMeditation</smartStatus>-->" +
                "   </body>" +
                "</html>";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView's back/forward list and page state are written into the bundle, so a
        // recreated activity can return to the same page.
        WebView wb = findViewById(R.id.mainWebView);
        wb.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored after the superclass so the WebView from the freshly set layout reloads the
        // saved state.
        WebView wb = findViewById(R.id.mainWebView);
        wb.restoreState(savedInstanceState);
    }

}
