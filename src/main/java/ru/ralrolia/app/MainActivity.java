/*
 * Hosts the web portal in a full-screen WebView and supplies the native services the pages call
 * through JavaScript bridges: speech, notifications, an offline queue, offline catalog and content
 * stores, managed downloads and barcode scanning. Page lifecycle callbacks keep shared flags
 * current: whether the current URL is internal, whether downloads are allowed, and which user,
 * session and download scope the page reported. The bridge methods check those flags before
 * touching files or system services. Generation counters and session snapshots let late callbacks
 * and bridge calls see that the page moved on and drop their work. Activity results and permission
 * results resume the file chooser, camera, speech and notification flows those callbacks parked in
 * fields.
 */
package ru.ralrolia.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import windowcompat.Api29Window;

/**
 * Plain Activity that builds its view in code and owns every callback, bridge object and stored
 * field below; the bridges are inner classes so they can read the activity's state directly.
 */
public class MainActivity extends Activity {
    private static final String NOTIFICATION_CHANNEL_ID = "zip_sklad_general";
    static final String EXTRA_NOTIFICATION_URL = "notification_url";
    /**
     * Request codes used to route activity and permission results; each flow checks its own code
     * in onActivityResult or onRequestPermissionsResult.
     */
    private static final int FILE_CHOOSER_REQUEST = 1001;
    private static final int WEB_PERMISSION_REQUEST = 1002;
    private static final int CAMERA_FOR_CHOOSER_REQUEST = 1003;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1004;
    private static final int SEARCH_SPEECH_REQUEST = 1008;
    /**
     * Decoded size limit for data URLs: 50 * 1024 * 1024 = 52428800 bytes; saveDataUrl also
     * rejects the encoded string before decoding if it is longer than this times 4/3 plus 1024.
     */
    private static final int MAX_INLINE_DOWNLOAD_BYTES = 50 * 1024 * 1024;
    /**
     * After 12 seconds without the load finishing, committing or failing, the slow-load message
     * and home button are shown.
     */
    private static final long PAGE_LOAD_HINT_MS = 12000L;
    /**
     * Camera captures in the cache folder older than 24 hours are deleted on each activity start.
     */
    private static final long CAPTURE_RETENTION_MS = 24L * 60L * 60L * 1000L;
    /**
     * Update checks run at most once every 12 hours; a version the user postponed is not offered
     * again for 24 hours.
     */
    private static final long UPDATE_CHECK_INTERVAL_MS = 12L * 60L * 60L * 1000L;
    private static final long UPDATE_SNOOZE_MS = 24L * 60L * 60L * 1000L;

    private WebView webView;
    private ProgressBar progress;
    private TextView errorText;
    private Button retryButton;
    private FrameLayout container;

    /**
     * Pending file-chooser answer; it must be answered exactly once, with null on cancel or
     * failure, and is cleared after answering.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * File and content URI the camera was told to write to; onActivityResult uses the file's size
     * to tell whether the camera was actually used.
     */
    private File pendingCaptureFile;
    private Uri pendingCaptureUri;
    /**
     * Chooser parameters kept so launchFileChooser can run again after the camera permission
     * dialog returns.
     */
    private WebChromeClient.FileChooserParams pendingChooserParams;
    /**
     * Web media request waiting for the runtime camera permission; granted or denied in
     * onRequestPermissionsResult.
     */
    private PermissionRequest pendingPermissionRequest;
    /**
     * Notification parked while POST_NOTIFICATIONS is being requested; shown once the permission
     * is granted, dropped otherwise.
     */
    private String pendingNotificationTitle;
    private String pendingNotificationBody;
    private String pendingNotificationUrl;
    /**
     * Set once the user refuses the camera for the chooser, so later choosers open without asking
     * again for the life of this activity.
     */
    private boolean cameraPermissionDeclined;
    private TextToSpeech textToSpeech;
    /**
     * True only after the engine reported success and the Russian locale is usable; until then
     * speech is held in pendingSpeech.
     */
    private boolean textToSpeechReady;
    /**
     * Only the most recent text is kept while the engine starts; each new request overwrites it.
     */
    private String pendingSpeech;
    /**
     * Main-thread handler shared by the foreground heartbeat and the slow-load hint.
     */
    private final Handler foregroundHandler = new Handler(Looper.getMainLooper());
    /**
     * While resumed, this re-posts itself every 10 seconds and pushes the foreground marker 30
     * seconds ahead, so the marker stays in the future while the app is visible and runs out
     * within 30 seconds if the heartbeat stops without onPause.
     */
    private final Runnable foregroundHeartbeat = new Runnable() {
        @Override public void run() {
            AppState.setForegroundUntil(MainActivity.this, System.currentTimeMillis() + 30_000L);
            foregroundHandler.postDelayed(this, 10_000L);
        }
    };
    /**
     * Whether the current main-frame URL is internal; volatile because bridge methods read it on
     * the WebView's JavaScript thread while page callbacks write it on the main thread.
     */
    private volatile boolean bridgeAllowed = true;
    /**
     * Scope and session the current page reported through its meta tags; reset to empty on every
     * page start and logout, and compared by validDownloadScope and by the download callbacks to
     * detect a session change.
     */
    private volatile String downloadScope = "";
    private volatile String downloadSession = "";
    /**
     * Whether DownloadLibrary accepts the current page for managed downloads; updated on page
     * start and history updates.
     */
    private volatile boolean downloadPageTrusted;
    /**
     * Guards the prepared download triple below, written on the bridge thread and consumed on the
     * main thread in onDownloadStart.
     */
    private final Object downloadMetadataLock = new Object();
    /**
     * Metadata handed over by prepareManagedDownload, used only by the next download of the same
     * URL and scope, then cleared.
     */
    private String preparedDownloadUrl = "";
    private String preparedDownloadScope = "";
    private JSONObject preparedDownloadMetadata;
    /**
     * Tracks the current main-frame load; start returns a generation number, and the other calls
     * return true only when the event belongs to the load being tracked.
     */
    private final PageLoadState pageLoad = new PageLoadState();
    private Runnable pageLoadHint;
    /**
     * Bumped on every page start and identity read; async page results carry the value they
     * started with and are dropped if it has changed since.
     */
    private int loginStateGeneration;

    /**
     * Order matters: the WebView is created in buildView, configured with its clients and bridges,
     * and only then loaded, so the first page already sees the bridges. A launch URL from a
     * notification or a deep link replaces the home page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 30) {
            // On API 30 and above the layout draws behind the system bars, and
            // applySystemBarInsets adds the padding itself.
            WindowInsetsHelper.disableFitsSystemWindows(getWindow());
        }
        getWindow().setStatusBarColor(Color.rgb(17, 24, 39));
        getWindow().setNavigationBarColor(Color.rgb(17, 24, 39));
        if (Build.VERSION.SDK_INT >= 29) {
            Api29Window.configureStatusBar(getWindow());
            Api29Window.configureNavigationBar(getWindow());
        }
        RemovedFeaturesCleanup.run(this);
        buildView();
        configureWebView();
        initializeTextToSpeech();
        prepareAppDirectories();
        // Old camera captures are deleted off the main thread because it walks the cache folder.
        new Thread(() -> cleanupOldCaptures(), "zip-sklad-clean-captures").start();
        scheduleOfflineSyncAsync();
        requestNotificationPermissionIfNeeded();
        String launchUrl = resolveLaunchUrl(getIntent());
        if (launchUrl != null) webView.loadUrl(launchUrl);
        else webView.loadUrl(AppState.HOME_URL);
    }

    /**
     * Stacks the WebView, a centered spinner, an error message and a home button in one
     * FrameLayout; the three overlays are switched by visibility rather than swapping views. Sizes
     * and margins are raw pixels.
     */
    private void buildView() {
        container = new FrameLayout(this);
        container.setBackgroundColor(Color.rgb(17, 24, 39));
        // The insets listener pads the whole container, so the WebView and the overlays all move
        // together when the bars or keyboard change.
        container.setOnApplyWindowInsetsListener(MainActivity::applySystemBarInsets);
        webView = new WebView(this);
        container.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                64,
                64,
                Gravity.CENTER);
        container.addView(progress, progressParams);
        errorText = new TextView(this);
        errorText.setText("Не удалось подключиться к ZIP Склад");
        errorText.setTextColor(Color.rgb(229, 231, 235));
        errorText.setBackgroundColor(Color.rgb(17, 24, 39));
        errorText.setPadding(16, 16, 16, 16);
        errorText.setTextSize(16);
        errorText.setGravity(Gravity.CENTER);
        errorText.setVisibility(View.GONE);
        FrameLayout.LayoutParams errorParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        errorParams.leftMargin = 32;
        errorParams.rightMargin = 32;
        container.addView(errorText, errorParams);
        retryButton = new Button(this);
        retryButton.setText("Открыть главную");
        retryButton.setTextColor(Color.WHITE);
        retryButton.setTextSize(14);
        retryButton.setAllCaps(false);
        retryButton.setBackgroundColor(Color.rgb(79, 70, 229));
        retryButton.setVisibility(View.GONE);
        // Clears the error overlay first; onPageStarted clears it again and shows the spinner for
        // the new load.
        retryButton.setOnClickListener(v -> {
            hideError();
            webView.loadUrl(AppState.HOME_URL);
        });
        FrameLayout.LayoutParams retryParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // With centered gravity, the top margin pushes the button below the centered error text
        // instead of over it.
        retryParams.topMargin = 100;
        container.addView(retryButton, retryParams);
        setContentView(container);
    }

    // Pads the content below the system bars and above the keyboard.
    private static WindowInsets applySystemBarInsets(View view, WindowInsets insets) {
        // Below API 30 only the system-window insets are used, which usually already include the
        // keyboard.
        int top;
        int bottom;
        if (Build.VERSION.SDK_INT >= 30) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsets.Type.ime());
            top = bars.top;
            // Uses the larger of the navigation bar and the keyboard, so an open keyboard lifts
            // the content instead of covering it; with a 48 px bar and a 700 px keyboard the
            // bottom padding is 700.
            bottom = Math.max(bars.bottom, ime.bottom);
        } else {
            top = insets.getSystemWindowInsetTop();
            bottom = insets.getSystemWindowInsetBottom();
        }
        view.setPadding(0, top, 0, bottom);
        // The insets are returned, not consumed, so child views still receive them.
        return insets;
    }

    /**
     * Hides the spinner so only one state is visible at a time; the error text itself is set by
     * the caller.
     */
    private void showError() {
        progress.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    /**
     * File URLs are off, while content URLs and DOM storage stay on for the portal's own storage
     * and picked files. Mixed content is never allowed, third-party cookies are refused and the
     * user agent gets an app token appended so the server can tell the app apart from a browser.
     */
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUserAgentString(WebSettings.getDefaultUserAgent(this) + " " + AppState.appUserAgentToken(this));
        // Every bridge object is reachable by name from any page's JavaScript; each checks
        // bridgeAllowed or a scope itself rather than relying on the page.
        webView.addJavascriptInterface(new AndroidSpeechBridge(), "AndroidSpeech");
        webView.addJavascriptInterface(new AndroidNotificationsBridge(), "AndroidNotifications");
        webView.addJavascriptInterface(new AndroidOfflineQueueBridge(), "AndroidOfflineQueue");
        webView.addJavascriptInterface(new AndroidSessionStateBridge(), "AndroidSessionState");
        webView.addJavascriptInterface(new AndroidOfflineCatalogBridge(), "AndroidOfflineCatalog");
        webView.addJavascriptInterface(new AndroidOfflineContentBridge(), "AndroidOfflineContent");
        webView.addJavascriptInterface(new AndroidDownloadsBridge(), "AndroidDownloads");
        webView.addJavascriptInterface(new AndroidBarcodeScannerBridge(this, webView), "AndroidBarcodeScanner");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, false);
        webView.setWebViewClient(new WarehouseWebViewClient());
        webView.setWebChromeClient(new WarehouseChromeClient());
        // WebView downloads, including blob and data URLs, are routed into onDownloadStart.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength));
    }

    /**
     * Keeps the bridge flags, the download flags and the page-load tracker in step with main-frame
     * navigation, and decides which links stay in the WebView.
     */
    public final class WarehouseWebViewClient extends WebViewClient {
        private WarehouseWebViewClient() {
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            bridgeAllowed = AppState.isInternalUrl(url);
            downloadPageTrusted = DownloadLibrary.trustedPage(url);
            if (url != null && url.equals(view.getUrl())) pageLoad.follow(url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            if (url != null && url.equals(view.getUrl())) pageLoad.follow(url);
            // Once the first frame of the tracked load is visible the spinner and any slow-load
            // hint are removed, even before onPageFinished.
            if (!pageLoad.commit(url)) return;
            cancelPageLoadHint();
            progress.setVisibility(View.GONE);
            hideError();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Invalidates any login-state or identity callback from the previous page.
            loginStateGeneration++;
            bridgeAllowed = AppState.isInternalUrl(url);
            downloadPageTrusted = DownloadLibrary.trustedPage(url);
            // The new page has not reported its identity yet, so managed downloads are disabled
            // until readPageIdentity sets these again.
            downloadScope = downloadSession = "";
            hideError();
            view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            progress.setVisibility(View.VISIBLE);
            // The generation returned by start is captured by the hint runnable, so a hint
            // scheduled for an earlier load does nothing.
            schedulePageLoadHint(pageLoad.start(url));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (url != null && url.equals(view.getUrl())) pageLoad.follow(url);
            // Finish events for loads that are no longer tracked, such as a redirect's
            // intermediate page, are ignored.
            if (!pageLoad.finish(url)) return;
            cancelPageLoadHint();
            progress.setVisibility(View.GONE);
            hideError();
            view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Cookies are flushed and copied into app storage after each finished load so
            // background work sees the latest session.
            CookieManager.getInstance().flush();
            persistSessionCookie(url);
            readPageIdentity(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Subresource errors are ignored; only a main-frame failure, or a callback with no
            // request at all, replaces the page with the error overlay.
            if (request == null || request.isForMainFrame()) {
                String failedUrl = request == null || request.getUrl() == null
                        ? view.getUrl() : request.getUrl().toString();
                if (failedUrl != null && failedUrl.equals(view.getUrl())) pageLoad.follow(failedUrl);
                handleMainFrameError(failedUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads share handleUrl; the string form is still called on older WebView
            // versions.
            return handleUrl(request == null ? null : request.getUrl());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url == null ? null : Uri.parse(url));
        }
    }

    /**
     * Returning false lets the WebView load the URL itself; true means the app handled it. Blob
     * and data URLs and internal http or https links stay in the WebView, and every other link,
     * including external web pages, goes to the system with ACTION_VIEW.
     */
    private boolean handleUrl(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ("blob".equals(scheme) || "data".equals(scheme)) {
            return false;
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (AppState.isInternalUrl(uri)) return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            Toast.makeText(this, "Ссылка не поддерживается на устройстве", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * A failure that does not belong to the tracked load is ignored. The message depends on
     * whether any network with internet capability is active: with one it blames the server,
     * without one it asks to enable the network.
     */
    private void handleMainFrameError(String failedUrl) {
        if (!pageLoad.fail(failedUrl)) return;
        cancelPageLoadHint();
        errorText.setText(isNetworkAvailable()
                ? "Сервер пока недоступен\nОткройте главную страницу или проверьте подключение"
                : "Нет подключения к интернету\nОткройте сохранённую главную страницу или включите сеть");
        showError();
    }

    /**
     * Only one hint is pending at a time. When it fires it checks the load is still waiting for
     * the same generation and that the activity still has its WebView, so a late hint after
     * success or destroy shows nothing.
     */
    private void schedulePageLoadHint(int generation) {
        cancelPageLoadHint();
        pageLoadHint = () -> {
            if (webView == null || !pageLoad.isWaiting(generation)) return;
            errorText.setText("Страница загружается дольше обычного\n"
                    + "Можно подождать или открыть главную страницу");
            showError();
        };
        foregroundHandler.postDelayed(pageLoadHint, PAGE_LOAD_HINT_MS);
    }

    private void cancelPageLoadHint() {
        if (pageLoadHint != null) foregroundHandler.removeCallbacks(pageLoadHint);
        pageLoadHint = null;
    }

    /**
     * Replaces the browser's JavaScript dialogs with native ones, answers media permission
     * requests and opens the file picker.
     */
    public final class WarehouseChromeClient extends WebChromeClient {
        private WarehouseChromeClient() {
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Permission requests may arrive off the main thread, while requestPermissions and
            // dialogs need it.
            runOnUiThread(() -> handlePermission(request));
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Each dialog path must settle the JsResult exactly once; when the activity is going
            // away there is no window for a dialog, so the call is cancelled at once and true
            // stops the WebView showing its own.
            if (isFinishing() || isDestroyed()) {
                result.cancel();
                return true;
            }
            try {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Склад")
                        .setMessage(message == null ? "" : message)
                        .setPositiveButton("Понятно", (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
            } catch (RuntimeException ignored) {
                result.cancel();
            }
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (isFinishing() || isDestroyed()) {
                result.cancel();
                return true;
            }
            try {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Склад")
                        .setMessage(message == null ? "" : message)
                        .setPositiveButton("Подтвердить", (dialog, which) -> result.confirm())
                        .setNegativeButton("Отмена", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
            } catch (RuntimeException ignored) {
                result.cancel();
            }
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (isFinishing() || isDestroyed()) {
                result.cancel();
                return true;
            }
            // The field starts with the page's default text and the cursor at its end; confirm
            // returns the edited text and cancel returns null to the page.
            final EditText input = new EditText(MainActivity.this);
            input.setSingleLine(false);
            input.setText(defaultValue == null ? "" : defaultValue);
            input.setSelection(input.length());
            input.setPadding(48, 0, 48, 0);
            try {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Склад")
                        .setMessage(message == null ? "" : message)
                        .setView(input)
                        .setPositiveButton("Подтвердить",
                                (dialog, which) -> result.confirm(input.getText().toString()))
                        .setNegativeButton("Отмена", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
            } catch (RuntimeException ignored) {
                result.cancel();
            }
            return true;
        }

        /**
         * Called on the main thread by onPermissionRequest.
         */
        private void handlePermission(PermissionRequest request) {
            handleWebPermission(request);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // Only one chooser can be pending; an earlier callback still waiting is answered with
            // null before the new one is stored.
            if (filePathCallback != null) filePathCallback.onReceiveValue(null);
            filePathCallback = callback;
            pendingChooserParams = params;
            boolean needsCamera = acceptsImages(params);
            // When images are accepted and the camera is not yet allowed, the chooser waits for
            // the permission result, which calls launchFileChooser; returning true tells the
            // WebView an answer will follow.
            if (needsCamera && !hasPermission(Manifest.permission.CAMERA) && !cameraPermissionDeclined) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_FOR_CHOOSER_REQUEST);
                return true;
            }
            return launchFileChooser(needsCamera && hasPermission(Manifest.permission.CAMERA));
        }
    }

    /**
     * Grants only camera capture and only to internal origins. The whole request is denied as soon
     * as any other resource appears: a request for video and audio adds the camera to the needed
     * list on the first pass, then is denied on the audio entry. If the camera is already allowed
     * the resources are granted at once, otherwise the request waits for the runtime dialog.
     */
    private void handleWebPermission(PermissionRequest request) {
        if (request == null) return;
        if (!AppState.isInternalUrl(request.getOrigin())) {
            request.deny();
            return;
        }
        ArrayList<String> needed = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && !hasPermission(Manifest.permission.CAMERA)) {
                needed.add(Manifest.permission.CAMERA);
            }
            if (!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                request.deny();
                return;
            }
        }
        if (needed.isEmpty()) {
            request.grant(request.getResources());
            return;
        }
        pendingPermissionRequest = request;
        requestPermissions(needed.toArray(new String[0]), WEB_PERMISSION_REQUEST);
    }

    /**
     * When the page asks for direct capture and a camera intent exists, the camera opens alone.
     * Otherwise the page's own intent, or a generic any-type picker if it cannot be built, is
     * wrapped in a chooser that lists the camera as an extra option. Any failure answers the
     * callback with null and deletes the unused capture target, so the page is never left waiting.
     */
    private boolean launchFileChooser(boolean includeCamera) {
        WebChromeClient.FileChooserParams params = pendingChooserParams;
        Intent cameraIntent = includeCamera ? createCameraIntent() : null;
        try {
            if (params != null && params.isCaptureEnabled() && cameraIntent != null) {
                startActivityForResult(cameraIntent, FILE_CHOOSER_REQUEST);
                return true;
            }

            Intent contentIntent = null;
            if (params != null) {
                try {
                    contentIntent = params.createIntent();
                } catch (Exception ignored) {
                    contentIntent = null;
                }
            }
            if (contentIntent == null) {
                contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentIntent.setType("*/*");
            }
            // Openable restricts the picker to content the app can stream, and multiple selection
            // is passed through when the page's input allows it.
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            if (params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            Intent chooser = Intent.createChooser(contentIntent, "Выберите файл");
            if (cameraIntent != null) {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }
            startActivityForResult(chooser, FILE_CHOOSER_REQUEST);
            return true;
        } catch (Exception ignored) {
            deletePendingCapture();
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            Toast.makeText(this, "Не удалось открыть выбор файла", Toast.LENGTH_SHORT).show();
            // The callback is already answered, so true keeps the WebView from answering it again.
            return true;
        }
    }

    /**
     * Capture mode always counts as images. Accept types are trimmed and lowercased before
     * matching, so " .PNG" becomes ".png" and matches, while "application/pdf" does not.
     */
    private static boolean acceptsImages(WebChromeClient.FileChooserParams params) {
        if (params == null) return false;
        if (params.isCaptureEnabled()) return true;
        String[] types = params.getAcceptTypes();
        if (types == null) return false;
        for (String raw : types) {
            String type = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            if (type.startsWith("image/") || type.equals(".jpg")
                    || type.equals(".jpeg") || type.equals(".png")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares an empty target file in the cache camera folder and exposes it through the app's
     * FileProvider authority. The URI goes into ClipData as well as the extra because the grant
     * flags cover an intent's data and ClipData, not its extras. The chosen file and URI are
     * stored for onActivityResult; any failure clears them and returns null, so the chooser simply
     * has no camera entry.
     */
    private Intent createCameraIntent() {
        try {
            File camera = new File(getCacheDir(), "camera");
            if (!camera.exists() && !camera.mkdirs()) return null;
            File file = new File(camera, "act_" + System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("output", uri));
            pendingCaptureFile = file;
            pendingCaptureUri = uri;
            return intent;
        } catch (Exception ignored) {
            pendingCaptureFile = null;
            pendingCaptureUri = null;
            return null;
        }
    }

    /**
     * Removes the capture target if the camera never wrote it or its result was not used, and
     * forgets both references.
     */
    private void deletePendingCapture() {
        if (pendingCaptureFile != null && pendingCaptureFile.exists()) pendingCaptureFile.delete();
        pendingCaptureFile = null;
        pendingCaptureUri = null;
    }

    private boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Speech results are delivered only if the WebView still shows an internal page; a cancelled
     * or empty recognition sends an empty string so the page can leave its listening state.
     * JSONObject.quote turns the text into a valid JavaScript string literal.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SEARCH_SPEECH_REQUEST) {
            if (bridgeAllowed && webView != null && AppState.isInternalUrl(webView.getUrl())) {
                ArrayList<String> matches = data == null
                        ? null
                        : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String text = resultCode != RESULT_OK || matches == null || matches.isEmpty()
                        ? ""
                        : matches.get(0);
                webView.evaluateJavascript(
                        "window.onAndroidSearchRecognized && window.onAndroidSearchRecognized("
                                + JSONObject.quote(text) + ");", null);
            }
            return;
        }
        // Any other result is ignored unless the file chooser is still waiting.
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) return;

        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            // A LinkedHashSet keeps the picker's order and drops the duplicate when the same URI
            // is in both ClipData and getData.
            Set<Uri> values = new LinkedHashSet<>();
            if (data != null) {
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int index = 0; index < clip.getItemCount(); index++) {
                        Uri uri = clip.getItemAt(index).getUri();
                        if (uri != null) values.add(uri);
                    }
                }
                if (data.getData() != null) values.add(data.getData());
            }
            // The target file is created empty, so a non-zero length is the only sign the camera
            // actually took a picture.
            boolean fileExists = pendingCaptureFile != null && pendingCaptureFile.length() > 0L;
            // If the camera was not used its URI is removed from the results; if nothing else was
            // returned but a picture exists, the picture is the result. Camera only: no data, file
            // has bytes, results are the capture URI. Gallery pick: the file is empty, results are
            // the picked URI and the empty target is deleted.
            if (pendingCaptureUri != null && !fileExists) values.remove(pendingCaptureUri);
            if (values.isEmpty() && fileExists) values.add(pendingCaptureUri);
            if (!values.isEmpty()) results = values.toArray(new Uri[0]);
            if (!fileExists || (results != null && !values.contains(pendingCaptureUri))) deletePendingCapture();
        } else {
            deletePendingCapture();
        }
        // A null result tells the page the choice was cancelled; all pending chooser state is then
        // cleared for the next chooser.
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
        pendingChooserParams = null;
        pendingCaptureFile = null;
        pendingCaptureUri = null;
    }

    /**
     * Dispatches by URL scheme. Blob URLs only exist inside the page, so a script reads the blob
     * and sends it back as a data URL through AndroidDownloads.saveDataUrl, or reports saveFailed.
     * Data URLs are decoded on a worker thread. Http and https URLs go to the system
     * DownloadManager; other schemes fail with a toast.
     */
    private void onDownloadStart(String url, String userAgent, String contentDisposition,
                                 String mimeType, long contentLength) {
        if (url == null) return;
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        final String fileName = DownloadNames.fromDisposition(contentDisposition, url, mimeType);

        if (lowerUrl.startsWith("blob:")) {
            String script = "(function(u,n,m){fetch(u).then(function(r){return r.blob();})"
                    + ".then(function(b){var fr=new FileReader();"
                    + "fr.onloadend=function(){try{window.AndroidDownloads.saveDataUrl(fr.result,n,m||b.type||'');}catch(e){}};"
                    + "fr.readAsDataURL(b);}).catch(function(){try{window.AndroidDownloads.saveFailed(n);}catch(e){}});})("
                    + JSONObject.quote(url) + "," + JSONObject.quote(fileName) + ","
                    + JSONObject.quote(mimeType == null ? "" : mimeType) + ");";
            webView.evaluateJavascript(script, null);
            return;
        }

        if (lowerUrl.startsWith("data:")) {
            new Thread(
                    () -> saveDataUrl(url, fileName, mimeType),
                    "zip-sklad-download").start();
            return;
        }

        if (!lowerUrl.startsWith("https://") && !lowerUrl.startsWith("http://")) {
            Toast.makeText(this, "Не удалось скачать файл", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);
            request.setDescription("ZIP Склад");
            if (mimeType != null && !mimeType.isEmpty()) request.setMimeType(mimeType);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Session cookies are attached only for internal URLs, because DownloadManager does
            // not share the WebView's cookie store.
            if (AppState.isInternalUrl(url)) {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(url);
                if (cookie != null) request.addRequestHeader("Cookie", cookie);
            }
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            // From API 29 the file goes to the shared Downloads folder, before that into the app's
            // own external files folder.
            if (Build.VERSION.SDK_INT >= 29) {
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, "ZIP-Sklad/" + fileName);
            } else {
                request.setDestinationInExternalFilesDir(
                        this, Environment.DIRECTORY_DOWNLOADS, "ZIP-Sklad/" + fileName);
            }
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) throw new IllegalStateException("no DownloadManager");
            // Scope and session are read before enqueueing so the record can be tied to the
            // session that started the download; if either changes in between, nothing is
            // recorded.
            String scope = downloadScope;
            String session = downloadSession;
            long id = manager.enqueue(request);
            if (validDownloadScope(scope) && session.equals(downloadSession)
                    && DownloadLibrary.managedFileId(url) > 0L) {
                JSONObject metadata;
                // Prepared metadata is consumed at most once and only by a download of exactly the
                // same URL and scope; the slot is emptied either way so stale metadata cannot
                // attach to a later file.
                synchronized (downloadMetadataLock) {
                    metadata = url.equals(preparedDownloadUrl)
                            && scope.equals(preparedDownloadScope)
                            ? preparedDownloadMetadata : null;
                    preparedDownloadUrl = preparedDownloadScope = "";
                    preparedDownloadMetadata = null;
                }
                new DownloadLibrary(getFilesDir()).record(
                        id, url, fileName, mimeType, scope, session, metadata);
            }
            Toast.makeText(this, "Загрузка началась: " + fileName, Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception secondaryFailure) {
                Toast.makeText(this, "Не удалось скачать файл", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs off the main thread and reports through a toast. The encoded string is rejected before
     * decoding if it is longer than 69906090 characters (50 MiB times 4/3 plus 1024). A data URL
     * without a MIME type argument takes the one in its header, so "data:text/csv;base64,..."
     * gives text/csv. Base64 payloads are decoded, anything else is percent-decoded as UTF-8 text.
     */
    private void saveDataUrl(String url, String fileName, String mimeType) {
        String savedLocation = null;
        try {
            if (url == null || !url.startsWith("data:")
                    || url.length() > MAX_INLINE_DOWNLOAD_BYTES * 4L / 3L + 1024) {
                throw new IllegalArgumentException("bad data url");
            }
            int comma = url.indexOf(',');
            if (comma < 0) throw new IllegalArgumentException("bad data url");
            // Skips the five characters of "data:", leaving the header between the prefix and the
            // first comma.
            String metadata = url.substring(5, comma);
            String payload = url.substring(comma + 1);
            String[] metadataParts = metadata.split(";");
            if ((mimeType == null || mimeType.isEmpty()) && metadataParts.length > 0
                    && metadataParts[0].contains("/")) {
                mimeType = metadataParts[0];
            }
            byte[] data;
            if (metadata.contains(";base64")) {
                data = Base64.decode(payload, Base64.DEFAULT);
            } else {
                String text = java.net.URLDecoder.decode(payload, "UTF-8");
                data = text.getBytes(StandardCharsets.UTF_8);
            }
            // The decoded size is checked as well, since percent-decoded text can differ from the
            // encoded length.
            if (data.length > MAX_INLINE_DOWNLOAD_BYTES) throw new IllegalArgumentException("too large");
            String safeName = DownloadNames.sanitize(
                    fileName == null || fileName.isEmpty() ? "zip_sklad_file" : fileName, mimeType);
            savedLocation = writeDownload(safeName, mimeType == null || mimeType.isEmpty()
                    ? "application/octet-stream" : mimeType, data);
        } catch (Exception ignored) {
            savedLocation = null;
        }
        final String message = savedLocation == null
                ? "Не удалось сохранить файл"
                : "Файл сохранён: " + savedLocation;
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /**
     * On API 29 and above the file is inserted into MediaStore Downloads as pending, written, then
     * marked not pending so other apps only see it complete; a failed write deletes the row and
     * rethrows. Older devices write into the app's external files folder under a unique name. The
     * returned string is a display path for the toast, not a real path.
     */
    private String writeDownload(String fileName, String mimeType, byte[] data) throws IOException {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            values.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/ZIP-Sklad");
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (item == null) throw new IllegalStateException("insert failed");
            try (OutputStream output = resolver.openOutputStream(item)) {
                if (output == null) throw new IllegalStateException("no stream");
                output.write(data);
            } catch (Exception failure) {
                resolver.delete(item, null, null);
                throw failure;
            }
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            resolver.update(item, values, null, null);
            return "Загрузки/ZIP-Sklad/" + fileName;
        }

        File directory = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ZIP-Sklad");
        if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("no directory");
        File target = uniqueFile(directory, fileName);
        try (FileOutputStream output = new FileOutputStream(target)) {
            output.write(data);
        }
        return "Android/data/" + getPackageName() + "/files/Download/ZIP-Sklad/" + target.getName();
    }

    /**
     * Returns the name itself if free, otherwise numbers it before the extension: "report.pdf"
     * becomes "report (1).pdf", then "report (2).pdf". A dot at position 0 is not treated as an
     * extension, so ".config" becomes ".config (1)". After 999 taken numbers a timestamp suffix is
     * used.
     */
    private static File uniqueFile(File directory, String fileName) {
        File candidate = new File(directory, fileName);
        if (!candidate.exists()) return candidate;
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        for (int index = 1; index < 1000; index++) {
            candidate = new File(directory, base + " (" + index + ")" + extension);
            if (!candidate.exists()) return candidate;
        }
        return new File(directory, base + "_" + System.currentTimeMillis() + extension);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which happens when the dialog is interrupted, counts as refused;
        // otherwise every requested permission must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        if (requestCode == CAMERA_FOR_CHOOSER_REQUEST) {
            if (!granted) cameraPermissionDeclined = true;
            // The chooser opens either way, with the camera only if it was granted, because the
            // pending callback must still be answered.
            if (filePathCallback != null) launchFileChooser(granted);
        } else if (requestCode == WEB_PERMISSION_REQUEST && pendingPermissionRequest != null) {
            PermissionRequest request = pendingPermissionRequest;
            pendingPermissionRequest = null;
            if (granted) request.grant(request.getResources());
            else request.deny();
        } else if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // A refused or interrupted notification permission drops the parked notification; it
            // is not retried.
            if (!granted || pendingNotificationTitle == null) {
                pendingNotificationTitle = pendingNotificationBody = pendingNotificationUrl = null;
                return;
            }
            String title = pendingNotificationTitle;
            String body = pendingNotificationBody;
            String url = pendingNotificationUrl;
            pendingNotificationTitle = pendingNotificationBody = pendingNotificationUrl = null;
            showNativeNotification(title, body, url);
        }
    }

    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= 33 && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
        }
    }

    /**
     * Without the notification permission on API 33 and above, the notification is parked and the
     * permission requested; the result handler shows it later. On API 26 and above the channel is
     * created before posting, which is harmless to repeat.
     */
    private void showNativeNotification(String title, String body, String url) {
        String safeTitle = title == null || title.trim().isEmpty() ? "ZIP Склад" : title;
        String safeBody = body == null ? "" : body;
        if (Build.VERSION.SDK_INT >= 33 && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            pendingNotificationTitle = safeTitle;
            pendingNotificationBody = safeBody;
            pendingNotificationUrl = url;
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = Api26Notifications.createChannel();
            Api26Notifications.applyChannel(channel);
            manager.createNotificationChannel(channel);
        }

        Intent openIntent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only an internal URL is attached to the tap intent, and resolveLaunchUrl checks it again
        // when the activity is reopened.
        if (AppState.isInternalUrl(url)) openIntent.putExtra(EXTRA_NOTIFICATION_URL, AppState.normalizeInternalUrl(url));
        // The lower 31 bits of the clock give a non-negative int that serves as both the
        // PendingIntent request code and the notification id, so each notification is separate and
        // keeps its own URL instead of replacing the previous one.
        int requestCode = (int) (System.currentTimeMillis() & 0x7fffffff);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, requestCode, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? Api26Notifications.createBuilder(this)
                : new Notification.Builder(this);
        builder.setSmallIcon(AppResources.drawable.ic_notification_box)
                .setColor(Color.rgb(79, 70, 229))
                .setContentTitle(safeTitle)
                .setContentText(safeBody)
                .setStyle(new Notification.BigTextStyle().bigText(safeBody))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_EVENT);
        manager.notify(requestCode, builder.build());
    }

    /**
     * The engine starts asynchronously; its callback selects Russian, and if that locale works,
     * speaks whatever text arrived in the meantime.
     */
    private void initializeTextToSpeech() {
        textToSpeech = new TextToSpeech(this, status -> {
            if (status != TextToSpeech.SUCCESS || textToSpeech == null) return;
            int result = textToSpeech.setLanguage(new Locale("ru", "RU"));
            textToSpeechReady = result != TextToSpeech.LANG_MISSING_DATA
                    && result != TextToSpeech.LANG_NOT_SUPPORTED;
            if (textToSpeechReady && pendingSpeech != null) {
                String text = pendingSpeech;
                pendingSpeech = null;
                speakNative(text);
            }
        });
    }

    /**
     * Blank text is ignored. QUEUE_FLUSH stops any current utterance, so the newest request always
     * wins.
     */
    private void speakNative(String text) {
        if (text == null || text.trim().isEmpty()) return;
        if (textToSpeechReady && textToSpeech != null) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "zip-sklad-speech");
        } else {
            pendingSpeech = text;
        }
    }

    /**
     * Scheduling runs on a worker thread with the application context, so the thread does not hold
     * the activity.
     */
    private void scheduleOfflineSyncAsync() {
        Context appContext = getApplicationContext();
        new Thread(() -> scheduleNotificationPoll(appContext), "zip-sklad-schedule").start();
    }

    private static void scheduleNotificationPoll(Context context) {
        NotificationPollReceiver.schedule(context);
    }

    /**
     * One catalog file is shared by every user; the scope stored inside it decides who may read it
     * back.
     */
    private File offlineCatalogFile() {
        return new File(new File(getFilesDir(), "offline"), OFFLINE_CATALOG_FILE);
    }

    private static final String OFFLINE_CONTENT_CHAT = "chat";
    private static final String OFFLINE_CONTENT_KNOWLEDGE = "knowledge";
    private static final String OFFLINE_CATALOG_FILE = "warehouse_catalog.json";

    private File offlineContentRoot() {
        return new File(new File(getFilesDir(), "offline"), OFFLINE_CONTENT_DIRECTORY);
    }

    /**
     * Each scope gets its own folder, as offline/content/<scope>/<kind>.json.
     */
    private File offlineContentFile(String scope, String kind) {
        return new File(new File(offlineContentRoot(), scope), kind + ".json");
    }

    private static boolean isOfflineContentKind(String kind) {
        return OFFLINE_CONTENT_CHAT.equals(kind) || OFFLINE_CONTENT_KNOWLEDGE.equals(kind);
    }

    /**
     * Chat content may take 1 MiB, anything else, meaning knowledge, 4 MiB.
     */
    private static int offlineContentMaxBytes(String kind) {
        return OFFLINE_CONTENT_CHAT.equals(kind)
                ? OFFLINE_CHAT_MAX_BYTES : OFFLINE_KNOWLEDGE_MAX_BYTES;
    }

    /**
     * The offline scope is the stored user id, accepted only when it is 1 to 40 letters, digits,
     * underscores or hyphens; anything else, including no user, gives an empty scope that the
     * store methods treat as no session.
     */
    private String offlineScope() {
        String userId = AppState.userId(this);
        return userId.matches("[0-9A-Za-z_-]{1,40}") ? userId : "";
    }

    private static final int OFFLINE_CATALOG_MAX_BYTES = 4 * 1024 * 1024;
    private static final String OFFLINE_CONTENT_DIRECTORY = "content";

    private static final int OFFLINE_CHAT_MAX_ITEMS = 240;
    private static final int OFFLINE_KNOWLEDGE_MAX_ITEMS = 400;

    private static final int OFFLINE_CHAT_MAX_BYTES = 1024 * 1024;
    private static final int OFFLINE_KNOWLEDGE_MAX_BYTES = 4 * 1024 * 1024;

    private static final int OFFLINE_CATALOG_MAX_ITEMS = 10000;

    /**
     * Copies one field into a sanitized item. Missing and JSON null values are skipped, numbers
     * and booleans are copied unchanged, and anything else becomes trimmed text cut to maxLength
     * characters: a 400-character name with a limit of 320 keeps its first 320. Blank text is
     * dropped.
     */
    private static void copyValue(JSONObject target, JSONObject source, String key,
                                  int maxLength) throws org.json.JSONException {
        Object value = source.opt(key);
        if (value == null || JSONObject.NULL.equals(value)) return;
        if (value instanceof Number || value instanceof Boolean) {
            target.put(key, value);
            return;
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) return;
        target.put(key, text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    /**
     * Keeps the field only when it is a real boolean, so a string "true" is dropped.
     */
    private static void copyBoolean(JSONObject target, JSONObject source, String key)
            throws org.json.JSONException {
        Object value = source.opt(key);
        if (value instanceof Boolean) target.put(key, value);
    }

    /**
     * Refuses data over maxBytes in UTF-8 or a folder that cannot be created. The data goes to a
     * sibling ".tmp" file, is synced to disk and is then handed to AtomicFiles.replace; if any
     * step fails the temporary file is removed and false is returned.
     */
    private static boolean writeAtomic(File target, String data, int maxBytes) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        File parent = target.getParentFile();
        if (bytes.length > maxBytes || parent == null
                || (!parent.exists() && !parent.mkdirs())) return false;
        File temporary = new File(parent, target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary, false)) {
            output.write(bytes);
            output.getFD().sync();
        } catch (Exception ignored) {
            temporary.delete();
            return false;
        }
        if (AtomicFiles.replace(temporary, target)) return true;
        temporary.delete();
        return false;
    }

    /**
     * Reads until end of file, but stops early once more than maxBytes have been read; the
     * returned array is then longer than maxBytes by up to one buffer.
     */
    private static byte[] readLimited(File file, int maxBytes) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                if (output.size() > maxBytes) return output.toByteArray();
            }
            return output.toByteArray();
        }
    }

    /**
     * Missing, empty or oversized files read as an empty JSON object, so callers always get
     * parseable text.
     */
    private static String readLimitedText(File file, int maxBytes) throws IOException {
        if (!file.isFile() || file.length() <= 0L || file.length() > maxBytes) return "{}";
        return new String(readLimited(file, maxBytes), StandardCharsets.UTF_8);
    }

    /**
     * Returns the stored catalog only to the scope that saved it. A wrong scope, missing items,
     * more than 10000 items or any parse error all give "{}".
     */
    private String getCatalogData(String scope) {
        if (!bridgeAllowed || scope.isEmpty()) return "{}";
        try {
            JSONObject root = new JSONObject(
                    readLimitedText(offlineCatalogFile(), OFFLINE_CATALOG_MAX_BYTES));
            JSONArray storedItems = root.optJSONArray("items");
            if (!scope.equals(root.optString("scope")) || storedItems == null
                    || storedItems.length() > OFFLINE_CATALOG_MAX_ITEMS) return "{}";
            return root.toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    /**
     * Keeps only objects from the array, reduces each to the catalog fields, drops items that end
     * up empty and wraps the result with scope and save time. The result reports saved with a
     * count, or a reason code the page can branch on: no_session, too_many_items,
     * catalog_too_large, write_failed or invalid_catalog.
     */
    private String saveCatalogData(String itemsJson, String scope) {
        if (!bridgeAllowed || scope.isEmpty()) {
            return "{\"saved\":false,\"reason\":\"no_session\"}";
        }
        try {
            JSONArray items = new JSONArray(itemsJson == null ? "[]" : itemsJson);
            if (items.length() > OFFLINE_CATALOG_MAX_ITEMS) {
                return "{\"saved\":false,\"reason\":\"too_many_items\"}";
            }
            JSONArray compact = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject source = items.optJSONObject(i);
                if (source == null) continue;
                JSONObject item = sanitizeCatalogItem(source);
                if (item.length() > 0) compact.put(item);
            }
            JSONObject entry = new JSONObject();
            entry.put("scope", scope);
            entry.put("savedAt", System.currentTimeMillis());
            entry.put("items", compact);
            String serialized = entry.toString();
            // The size check here gives its own reason code, separate from a write failure.
            if (serialized.getBytes(StandardCharsets.UTF_8).length > OFFLINE_CATALOG_MAX_BYTES) {
                return "{\"saved\":false,\"reason\":\"catalog_too_large\"}";
            }
            return writeAtomic(offlineCatalogFile(), serialized, OFFLINE_CATALOG_MAX_BYTES)
                    ? "{\"saved\":true,\"count\":" + compact.length() + "}"
                    : "{\"saved\":false,\"reason\":\"write_failed\"}";
        } catch (Exception ignored) {
            return "{\"saved\":false,\"reason\":\"invalid_catalog\"}";
        }
    }

    /**
     * Only these fields are kept, each with its own length limit; unique is copied only as a
     * boolean.
     */
    private JSONObject sanitizeCatalogItem(JSONObject source) throws org.json.JSONException {
        JSONObject item = new JSONObject();
        copyValue(item, source, "id", 40);
        copyValue(item, source, "name", 320);
        copyValue(item, source, "pn", 160);
        copyValue(item, source, "barcode", 160);
        copyValue(item, source, "project", 160);
        copyValue(item, source, "item_type", 80);
        copyValue(item, source, "quantity", 40);
        copyValue(item, source, "shortage", 40);
        copyValue(item, source, "on_hand_total", 40);
        copyValue(item, source, "user_qty", 40);
        copyValue(item, source, "sub_wh_id", 40);
        copyValue(item, source, "region_id", 40);
        copyValue(item, source, "region_name", 160);
        copyValue(item, source, "warehouse_name", 160);
        Object unique = source.opt("unique");
        if (unique instanceof Boolean) item.put("unique", unique);
        return item;
    }

    /**
     * Like getCatalogData, but per kind: the stored file must carry the same scope and kind and no
     * more items than the kind allows.
     */
    private String getOfflineContentData(String kind, String scope) {
        if (!bridgeAllowed || !isOfflineContentKind(kind) || scope.isEmpty()) return "{}";
        try {
            JSONObject root = new JSONObject(readLimitedText(
                    offlineContentFile(scope, kind), offlineContentMaxBytes(kind)));
            JSONArray items = root.optJSONArray("items");
            if (!scope.equals(root.optString("scope")) || !kind.equals(root.optString("kind"))
                    || items == null || items.length() > offlineContentMaxItems(kind)) return "{}";
            return root.toString();
        } catch (Exception unavailable) {
            return "{}";
        }
    }

    /**
     * The item limit and byte budget cut the list instead of failing: items are taken in order
     * until either runs out, and truncated tells the page that some were left out. The early size
     * check counts characters of the incoming JSON, not bytes.
     */
    private String saveOfflineContentData(String kind, String itemsJson, String scope) {
        if (!bridgeAllowed || !isOfflineContentKind(kind)) {
            return "{\"saved\":false,\"reason\":\"unsupported_kind\"}";
        }
        if (scope.isEmpty()) return "{\"saved\":false,\"reason\":\"no_session\"}";
        String payload = itemsJson == null ? "[]" : itemsJson;
        int maxBytes = offlineContentMaxBytes(kind);
        if (payload.length() > maxBytes) {
            return "{\"saved\":false,\"reason\":\"content_too_large\"}";
        }
        try {
            JSONArray source = new JSONArray(payload);
            JSONArray compact = new JSONArray();
            int maxItems = offlineContentMaxItems(kind);
            // The budget starts at 160 and each kept item adds its UTF-8 length plus 1. With chat
            // items of 1000 bytes the total after 240 items is 160 + 240 * 1001 = 240400, far
            // below 1048576, so the 240-item limit stops first.
            int contentBytes = 160;
            // More incoming items than the limit also counts as truncated, even if the loop never
            // hits the budget.
            boolean truncated = source.length() > maxItems;
            for (int index = 0; index < source.length() && compact.length() < maxItems; index++) {
                JSONObject original = source.optJSONObject(index);
                if (original == null) continue;
                JSONObject item = sanitizeOfflineContentItem(kind, original);
                if (item.length() == 0) continue;
                int serializedLength = item.toString().getBytes(StandardCharsets.UTF_8).length;
                contentBytes += serializedLength + 1;
                if (contentBytes > maxBytes) {
                    truncated = true;
                    break;
                }
                compact.put(item);
            }
            JSONObject entry = new JSONObject();
            entry.put("kind", kind);
            entry.put("scope", scope);
            entry.put("savedAt", System.currentTimeMillis());
            entry.put("truncated", truncated);
            entry.put("items", compact);
            if (!writeAtomic(offlineContentFile(scope, kind), entry.toString(), maxBytes)) {
                return "{\"saved\":false,\"reason\":\"write_failed\"}";
            }
            return "{\"saved\":true,\"count\":" + compact.length()
                    + ",\"truncated\":" + truncated + "}";
        } catch (Exception ignored) {
            return "{\"saved\":false,\"reason\":\"invalid_content\"}";
        }
    }

    /**
     * Chat messages keep author, text, time and three boolean flags; everything else is treated as
     * a knowledge article with topic, title, summary, content and up to 30 non-blank tags of at
     * most 80 characters.
     */
    private JSONObject sanitizeOfflineContentItem(String kind, JSONObject source)
            throws org.json.JSONException {
        JSONObject item = new JSONObject();
        if (OFFLINE_CONTENT_CHAT.equals(kind)) {
            copyValue(item, source, "id", 48);
            copyValue(item, source, "user_id", 48);
            copyValue(item, source, "author_name", 180);
            copyValue(item, source, "text", 8192);
            copyValue(item, source, "date", 120);
            copyValue(item, source, "timestamp", 80);
            copyBoolean(item, source, "is_voice");
            copyBoolean(item, source, "offline_pending");
            copyBoolean(item, source, "is_mine");
            return item;
        }
        copyValue(item, source, "id", 48);
        copyValue(item, source, "topic_id", 48);
        copyValue(item, source, "topic_title", 240);
        copyValue(item, source, "title", 360);
        copyValue(item, source, "summary", 4096);
        copyValue(item, source, "content", 49152);
        copyValue(item, source, "updated_at", 80);
        JSONArray tags = source.optJSONArray("tags");
        if (tags != null) {
            JSONArray outputTags = new JSONArray();
            for (int index = 0; index < tags.length() && outputTags.length() < 30; index++) {
                String tag = tags.optString(index, "").trim();
                if (tag.isEmpty()) continue;
                outputTags.put(tag.length() > 80 ? tag.substring(0, 80) : tag);
            }
            if (outputTags.length() > 0) item.put("tags", outputTags);
        }
        return item;
    }

    private static int offlineContentMaxItems(String kind) {
        return OFFLINE_CONTENT_CHAT.equals(kind)
                ? OFFLINE_CHAT_MAX_ITEMS : OFFLINE_KNOWLEDGE_MAX_ITEMS;
    }

    /**
     * Deletes children before the folder, because a folder is only removed when empty; a missing
     * path does nothing.
     */
    private static void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    /**
     * Catalog access for pages. The plain methods use the user-id scope, while the scoped ones
     * take a scope from the page and accept it only when it belongs to the stored user.
     */
    public final class AndroidOfflineCatalogBridge {
        private AndroidOfflineCatalogBridge() {
        }

        @JavascriptInterface public String getCatalog() {
            return getCatalogData(offlineScope());
        }

        @JavascriptInterface public String saveCatalog(String itemsJson) {
            return saveCatalogData(itemsJson, offlineScope());
        }

        @JavascriptInterface public String getCatalogScoped(String scope) {
            return allowedScope(scope) ? getCatalogData(scope) : "{}";
        }

        @JavascriptInterface public String saveCatalogScoped(String itemsJson, String scope) {
            return allowedScope(scope) ? saveCatalogData(itemsJson, scope)
                    : "{\"saved\":false,\"reason\":\"no_session\"}";
        }

        @JavascriptInterface public void clearCatalog() {
            if (bridgeAllowed) clearOfflineCatalog();
        }

        /**
         * The scope must start with the user id and a colon and pass OfflineScope.isValid; with
         * user "42", "42:main" passes the prefix check and "420:main" does not.
         */
        private boolean allowedScope(String scope) {
            String userId = AppState.userId(MainActivity.this);
            return bridgeAllowed && !userId.isEmpty() && scope != null
                    && scope.startsWith(userId + ":")
                    && OfflineScope.isValid(scope);
        }
    }

    /**
     * Per-user chat and knowledge caches, plus a paged archive kept by OfflineArchiveStore.
     */
    public final class AndroidOfflineContentBridge {
        /**
         * Scope accepted by the last beginArchive; later page writes and finish, which pass only
         * the archive's version, are checked against and stored under this scope. A single bridge
         * instance is registered, so the last begin applies to every archive.
         */
        private String archiveScope = "";

        private AndroidOfflineContentBridge() {
        }

        @JavascriptInterface public String get(String kind) {
            return getOfflineContentData(kind, offlineScope());
        }

        /**
         * Removes both the file and any leftover temporary file from an interrupted write.
         */
        @JavascriptInterface public void clear(String kind) {
            String scope = offlineScope();
            if (bridgeAllowed && isOfflineContentKind(kind) && !scope.isEmpty()) {
                File file = offlineContentFile(scope, kind);
                file.delete();
                new File(file.getParentFile(), file.getName() + ".tmp").delete();
            }
        }

        @JavascriptInterface public String save(String kind, String itemsJson) {
            return saveOfflineContentData(kind, itemsJson, offlineScope());
        }

        @JavascriptInterface public String beginArchive(String archiveId, String label,
                String scope, int totalPages) {
            if (!allowedArchiveScope(scope)) {
                return "{\"saved\":false,\"reason\":\"no_session\"}";
            }
            // Stored only after the check, so a rejected begin leaves the previous archive scope
            // in place.
            archiveScope = scope;
            return archives().begin(archiveId, label, scope, totalPages).toString();
        }

        @JavascriptInterface public String putArchivePage(String archiveId, String version,
                int pageIndex, String pageJson) {
            if (!allowedArchiveScope(archiveScope)) {
                return "{\"saved\":false,\"reason\":\"no_session\"}";
            }
            return archives().put(archiveId, version, archiveScope, pageIndex, pageJson)
                    .toString();
        }

        @JavascriptInterface public String getArchiveMeta(String archiveId, String scope) {
            return allowedArchiveScope(scope) ? archives().meta(archiveId, scope).toString() : "{}";
        }

        @JavascriptInterface public String getArchivePage(String archiveId, String scope,
                int pageIndex) {
            return allowedArchiveScope(scope)
                    ? archives().page(archiveId, scope, pageIndex) : "[]";
        }

        @JavascriptInterface public String finishArchive(String archiveId, String version,
                int totalPages) {
            if (!allowedArchiveScope(archiveScope)) {
                return "{\"saved\":false,\"reason\":\"no_session\"}";
            }
            return archives().finish(archiveId, version, archiveScope, totalPages).toString();
        }

        private boolean allowedArchiveScope(String scope) {
            String userId = AppState.userId(MainActivity.this);
            return bridgeAllowed && !userId.isEmpty() && scope != null
                    && scope.startsWith(userId + ":")
                    && OfflineScope.isValid(scope);
        }

        /**
         * A new store is created on every call over the same files folder; it holds no state of
         * its own between calls here.
         */
        private OfflineArchiveStore archives() {
            return new OfflineArchiveStore(getFilesDir());
        }
    }

    /**
     * Removes every user's cached content and every archive, used when the server reports the user
     * signed out.
     */
    private void clearAllOfflineContent() {
        deleteTree(offlineContentRoot());
        new OfflineArchiveStore(getFilesDir()).clearAll();
    }

    private void clearOfflineCatalog() {
        File file = offlineCatalogFile();
        file.delete();
        // The ".tmp" name matches the one writeAtomic uses for this file.
        new File(file.getParentFile(), OFFLINE_CATALOG_FILE + ".tmp").delete();
    }

    /**
     * Keeps only the active user's content folder and archives; the folder name is compared with
     * the user id, which is how offlineScope names folders.
     */
    private void cleanupOfflineContentScopes(String activeScope) {
        new OfflineArchiveStore(getFilesDir()).retainUser(activeScope);
        File[] scopes = offlineContentRoot().listFiles();
        if (scopes == null) return;
        for (File scope : scopes) {
            if (!scope.getName().equals(activeScope)) deleteTree(scope);
        }
    }

    /**
     * Offline action queue shared with background sync. Each save fills in the current user id on
     * items that lack one, stores the queue through OfflineQueueStore and, on success, resets the
     * poll backoff and reschedules polling so the queue is sent soon.
     */
    public final class AndroidOfflineQueueBridge {
        private AndroidOfflineQueueBridge() {
        }

        @JavascriptInterface
        public String getState() {
            // Fallback state tells the page that nothing was loaded rather than that the queue is
            // empty.
            if (!bridgeAllowed) return "{\"queue\":[],\"revision\":0,\"initialized\":false}";
            try {
                return OfflineQueueStore.snapshot(MainActivity.this).toString();
            } catch (Exception ignored) {
                return "{\"queue\":[],\"revision\":0,\"initialized\":false}";
            }
        }

        @JavascriptInterface
        public String saveOfflineQueue(String queueJson) {
            if (!bridgeAllowed) return "error";
            try {
                JSONArray queue = new JSONArray(queueJson == null ? "[]" : queueJson);
                String userId = AppState.userId(MainActivity.this);
                for (int index = 0; index < queue.length(); index++) {
                    JSONObject item = queue.optJSONObject(index);
                    if (item != null && item.optString("userId", "").isEmpty()
                            && !userId.isEmpty()) item.put("userId", userId);
                }
                long revision = OfflineQueueStore.mergeLegacy(
                        MainActivity.this, queue, userId);
                // A non-positive revision from the store means the write did not happen.
                if (revision <= 0L) return "error";
                NotificationPollReceiver.resetBackoff(MainActivity.this);
                scheduleNotificationPoll(MainActivity.this);
                return Long.toString(revision);
            } catch (Exception ignored) {
                return "error";
            }
        }

        /**
         * Optimistic write: the store writes only if its revision still equals expectedRaw. A
         * return of -2 becomes "conflict" so the page can reload and retry; a non-numeric expected
         * revision or an empty user gives "error".
         */
        @JavascriptInterface
        public String saveOfflineQueueIfRevision(String queueJson, String expectedRaw) {
            if (!bridgeAllowed) return "error";
            try {
                String userId = AppState.userId(MainActivity.this);
                if (userId.isEmpty()) return "error";
                JSONArray queue = new JSONArray(queueJson);
                for (int index = 0; index < queue.length(); index++) {
                    JSONObject item = queue.optJSONObject(index);
                    if (item != null && item.optString("userId").isEmpty()) item.put("userId", userId);
                }
                long revision = OfflineQueueStore.compareAndWrite(
                        MainActivity.this, queue, Long.parseLong(expectedRaw), userId);
                if (revision == -2L) return "conflict";
                if (revision <= 0L) return "error";
                NotificationPollReceiver.resetBackoff(MainActivity.this);
                scheduleNotificationPoll(MainActivity.this);
                return Long.toString(revision);
            } catch (Exception ignored) {
                return "error";
            }
        }
    }

    /**
     * Lets the login page report the server's session status, so the app can skip or clear a stale
     * login.
     */
    public final class AndroidSessionStateBridge {
        private AndroidSessionStateBridge() {
        }

        @JavascriptInterface
        public void confirmLoginState(int generation, String payload) {
            // Payloads over 1024 characters are ignored before any parsing.
            if (!bridgeAllowed || payload == null || payload.length() > 1024) return;
            runOnUiThread(() -> {
                // The answer counts only if no page started since the check and the WebView still
                // shows the internal login page.
                if (generation != loginStateGeneration || webView == null
                        || !AppState.isInternalUrl(webView.getUrl())) return;
                String path = Uri.parse(webView.getUrl()).getPath();
                if (!"/login".equals(path) && !"/login/".equals(path)) return;
                try {
                    JSONObject state = new JSONObject(payload);
                    // A confirmed session skips the login page and opens home. An explicit false
                    // clears the stored identity, download scope and every offline cache, then
                    // reschedules background work; anything else changes nothing.
                    if (Boolean.TRUE.equals(state.opt("authenticated"))) {
                        webView.loadUrl(AppState.HOME_URL);
                    } else if (Boolean.FALSE.equals(state.opt("authenticated"))) {
                        AppState.updateIdentity(MainActivity.this, "", "");
                        downloadScope = downloadSession = "";
                        clearOfflineCatalog();
                        clearAllOfflineContent();
                        scheduleOfflineSyncAsync();
                    }
                } catch (Exception ignored) {
                }
            });
        }
    }

    /**
     * Page-triggered local notifications; the work moves to the main thread because it may show
     * the permission dialog.
     */
    public final class AndroidNotificationsBridge {
        private AndroidNotificationsBridge() {
        }

        @JavascriptInterface
        public void show(final String title, final String body, final String url) {
            if (!bridgeAllowed) return;
            runOnUiThread(() -> showNow(title, body, url));
        }

        private void showNow(String title, String body, String url) {
            showNativeNotification(title, body, url);
        }
    }

    /**
     * Text-to-speech and voice search for pages. stop works on any page, while speak and search
     * need an internal page.
     */
    public final class AndroidSpeechBridge {
        private AndroidSpeechBridge() {
        }

        @JavascriptInterface public void speak(final String text) {
            if (!bridgeAllowed) return;
            runOnUiThread(() -> runSpeak(text));
        }

        private void runSpeak(String text) {
            speakNative(text);
        }

        @JavascriptInterface public void stop() {
            MainActivity.this.runOnUiThread(() -> runStop());
        }

        private void runStop() {
            if (textToSpeech != null) textToSpeech.stop();
            pendingSpeech = null;
        }

        /**
         * True only means the request was posted; the recognized text arrives later through
         * window.onAndroidSearchRecognized.
         */
        @JavascriptInterface
        public boolean recognizeSearch() {
            if (!bridgeAllowed) return false;
            runOnUiThread(() -> runRecognizeSearch());
            return true;
        }

        private void runRecognizeSearch() {
            // The page may have changed between the call and this run, so the check is repeated.
            if (!bridgeAllowed || webView == null || !AppState.isInternalUrl(webView.getUrl())) return;
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                    .putExtra(RecognizerIntent.EXTRA_PROMPT, "Назовите то, что нужно найти");
            try {
                startActivityForResult(intent, SEARCH_SPEECH_REQUEST);
            } catch (RuntimeException ignored) {
                Toast.makeText(MainActivity.this, "На телефоне нет системного голосового поиска",
                        Toast.LENGTH_LONG).show();
                webView.evaluateJavascript(
                        "window.onAndroidSearchRecognized && window.onAndroidSearchRecognized('');",
                        null);
            }
        }
    }

    /**
     * Managed downloads tied to the current user's scope and session, plus the blob fallback used
     * by onDownloadStart.
     */
    public final class AndroidDownloadsBridge {
        private AndroidDownloadsBridge() {
        }

        /**
         * Stores metadata for the next download of this URL. Needs a valid scope, a URL that
         * DownloadLibrary maps to a managed file id and metadata of at most 4096 characters that
         * parses as JSON. The scope is checked again after parsing in case the page changed
         * meanwhile.
         */
        @JavascriptInterface
        public boolean prepareManagedDownload(
                String url, String metadataJson, String scope) {
            if (!validDownloadScope(scope)
                    || DownloadLibrary.managedFileId(url) < 1L
                    || metadataJson == null || metadataJson.length() > 4096) {
                return false;
            }
            try {
                JSONObject metadata = new JSONObject(metadataJson);
                if (!validDownloadScope(scope)) return false;
                synchronized (downloadMetadataLock) {
                    preparedDownloadUrl = url;
                    preparedDownloadScope = scope;
                    preparedDownloadMetadata = metadata;
                }
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        @JavascriptInterface
        public boolean downloadManagedFile(String url, String metadataJson, String scope) {
            // The session is captured now, so a login change before the main thread runs cancels
            // the download.
            if (!prepareManagedDownload(url, metadataJson, scope)) return false;
            String session = downloadSession;
            runOnUiThread(() -> runManagedDownload(scope, session, metadataJson, url));
            return true;
        }

        private void runManagedDownload(
                String scope, String session, String metadataJson, String url) {
            if (!validDownloadScope(scope)
                    || !session.equals(downloadSession) || webView == null) return;
            try {
                JSONObject metadata = new JSONObject(metadataJson);
                // The file name comes from the metadata, defaulting to "file"; quotes are stripped
                // so it fits the synthetic Content-Disposition header built for onDownloadStart.
                String fileName = DownloadNames.sanitize(
                        metadata.optString("filename", "file"),
                        metadata.optString("mime"));
                MainActivity.this.onDownloadStart(url, webView.getSettings().getUserAgentString(),
                        "attachment; filename=\"" + fileName.replace("\"", "") + "\"",
                        metadata.optString("mime"), 0L);
            } catch (Exception ignored) {
                Toast.makeText(MainActivity.this,
                        "Не удалось начать загрузку файла", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Called by the script from onDownloadStart with the blob contents; it runs the whole
         * decode and write on the bridge thread.
         */
        @JavascriptInterface
        public void saveDataUrl(String dataUrl, String fileName, String mimeType) {
            if (!bridgeAllowed) return;
            MainActivity.this.saveDataUrl(dataUrl, fileName, mimeType);
        }

        @JavascriptInterface
        public void saveFailed(String fileName) {
            runOnUiThread(() -> showSaveFailedToast());
        }

        private void showSaveFailedToast() {
            Toast.makeText(MainActivity.this, "Не удалось сохранить файл", Toast.LENGTH_SHORT).show();
        }

        /**
         * Lists the scope's recorded downloads that DownloadManager reports as successful and
         * whose file can still be opened, copying only whitelisted record fields. Records are
         * mapped by download id so one cursor query covers all of them. If the scope or session
         * changed during the query the result is not ready rather than stale.
         */
        @JavascriptInterface
        public String getManagedDownloads(String scope) {
            if (!validDownloadScope(scope)) return "{\"ready\":false}";
            String session = downloadSession;
            try {
                java.util.List<JSONObject> records =
                        new DownloadLibrary(getFilesDir()).entries(scope);
                JSONArray files = new JSONArray();
                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (manager == null) return "{\"ready\":false}";
                HashMap<Long, JSONObject> recordsById = new HashMap<>();
                long[] ids = new long[records.size()];
                for (int index = 0; index < records.size(); index++) {
                    ids[index] = records.get(index).optLong("download_id");
                    recordsById.put(ids[index], records.get(index));
                }
                if (ids.length > 0) {
                    try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(ids))) {
                        if (cursor != null) while (cursor.moveToNext()) {
                            long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                            JSONObject record = recordsById.get(id);
                            if (record == null || cursor.getInt(cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) continue;
                            Uri localUri = manager.getUriForDownloadedFile(id);
                            if (!readableDownload(localUri)) continue;
                            JSONObject item = new JSONObject();
                            for (String field : new String[]{"download_id", "file_id", "version_id",
                                    "filename", "title", "category", "category_id", "mime", "created_at"}) {
                                if (record.has(field)) item.put(field, record.opt(field));
                            }
                            files.put(item);
                        }
                    }
                }
                return validDownloadScope(scope) && session.equals(downloadSession)
                        ? new JSONObject().put("ready", true).put("files", files).toString()
                        : "{\"ready\":false}";
            } catch (Exception unavailable) {
                return "{\"ready\":false}";
            }
        }

        /**
         * Returns false at once for an invalid scope, a bad id or an id this scope never recorded;
         * otherwise the open runs on the main thread with the current session captured.
         */
        @JavascriptInterface
        public boolean openManagedDownload(String downloadIdText, String scope) {
            if (!validDownloadScope(scope)) return false;
            long downloadId;
            try { downloadId = Long.parseLong(downloadIdText); } catch (Exception ignored) { return false; }
            if (new DownloadLibrary(getFilesDir()).entry(scope, downloadId) == null) return false;
            String session = downloadSession;
            runOnUiThread(() -> runOpenManagedDownload(scope, session, downloadId));
            return true;
        }

        /**
         * Opens only a successful download whose content URI can be read, re-checking scope and
         * session just before starting the viewer; the viewer gets a temporary read grant. Every
         * failure ends in the same toast.
         */
        private void runOpenManagedDownload(
                String scope, String session, long downloadId) {
            if (!validDownloadScope(scope) || !session.equals(downloadSession)) return;
            try {
                DownloadManager manager =
                        (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (manager == null) throw new IllegalStateException();
                try (Cursor cursor = manager.query(
                        new DownloadManager.Query().setFilterById(downloadId))) {
                    if (cursor == null || !cursor.moveToFirst() || cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                            != DownloadManager.STATUS_SUCCESSFUL) {
                        throw new IllegalStateException();
                    }
                }
                Uri uri = manager.getUriForDownloadedFile(downloadId);
                if (!readableDownload(uri) || !validDownloadScope(scope)
                        || !session.equals(downloadSession)) throw new IllegalStateException();
                String type = manager.getMimeTypeForDownloadedFile(downloadId);
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, type == null || type.isEmpty()
                                ? "application/octet-stream" : type)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } catch (Exception ignored) {
                Toast.makeText(MainActivity.this,
                        "Не удалось открыть файл. Проверьте, что он сохранён "
                                + "и есть подходящее приложение.",
                        Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Marks the app as in the foreground and restarts the heartbeat; removing first prevents two
     * heartbeats running after repeated resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppState.setForegroundUntil(this, System.currentTimeMillis() + 30_000L);
        foregroundHandler.removeCallbacks(foregroundHeartbeat);
        foregroundHandler.post(foregroundHeartbeat);
        checkForAppUpdate();
    }

    /**
     * For a signed-in user, going back to a login page would show the login form again, so the
     * task is sent to the background instead. Without history the default back behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            WebBackForwardList history = webView.copyBackForwardList();
            int previousIndex = history.getCurrentIndex() - 1;
            if (previousIndex >= 0 && !AppState.userId(this).isEmpty()) {
                String previous = history.getItemAtIndex(previousIndex).getUrl();
                String previousPath = previous == null ? "" : Uri.parse(previous).getPath();
                if ("/login".equals(previousPath) || "/login/".equals(previousPath)
                        || "/login/2fa".equals(previousPath)) {
                    moveTaskToBack(true);
                    return;
                }
            }
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Saves the session cookie and clears the foreground marker, so background work treats the app
     * as not visible from now on.
     */
    @Override
    public void onPause() {
        persistSessionCookie(webView == null ? AppState.HOME_URL : webView.getUrl());
        foregroundHandler.removeCallbacks(foregroundHeartbeat);
        AppState.setForegroundUntil(this, 0L);
        super.onPause();
    }

    /**
     * Cookies are flushed when the activity is no longer visible so they survive if the process is
     * killed.
     */
    @Override
    public void onStop() {
        persistSessionCookie(webView == null ? AppState.HOME_URL : webView.getUrl());
        CookieManager.getInstance().flush();
        super.onStop();
    }

    /**
     * The hint and heartbeat are removed first so they cannot run against a destroyed WebView; the
     * clients are detached before destroy so no late callback reaches the activity, and the speech
     * engine is shut down to free its service.
     */
    @Override
    public void onDestroy() {
        cancelPageLoadHint();
        foregroundHandler.removeCallbacks(foregroundHeartbeat);
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        super.onDestroy();
    }

    /**
     * A notification tap or link while the activity is running loads its URL in the existing
     * WebView; setIntent keeps getIntent current.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String launchUrl = resolveLaunchUrl(intent);
        if (launchUrl != null && webView != null) webView.loadUrl(launchUrl);
    }

    private String resolveLaunchUrl(Intent intent) {
        if (intent == null) return null;
        String notificationUrl = intent.getStringExtra(EXTRA_NOTIFICATION_URL);
        String launchUrl = null;
        if (AppState.isInternalUrl(notificationUrl)) {
            launchUrl = AppState.normalizeInternalUrl(notificationUrl);
        } else if (intent.getData() != null && AppState.isInternalUrl(intent.getData())) {
            launchUrl = intent.getData().toString();
        }
        if (launchUrl == null) return null;
        Uri launchUri = Uri.parse(launchUrl);
        String path = launchUri.getPath() == null ? "/" : launchUri.getPath();
        if (path.equals("/logout") || path.startsWith("/logout/")
                || path.startsWith("/api/") || path.startsWith("/login/qr/image")) {
            return AppState.HOME_URL;
        }
        if (!"https".equalsIgnoreCase(launchUri.getScheme())) {
            return "https" + launchUrl.substring(launchUrl.indexOf(':'));
        }
        return launchUrl;
    }

    /**
     * Looks for an active network with internet capability. If the system refuses the query, the
     * device is assumed online, so the error text blames the server.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        try {
            android.net.Network network = manager.getActiveNetwork();
            android.net.NetworkCapabilities capabilities = network == null
                    ? null : manager.getNetworkCapabilities(network);
            return capabilities != null
                    && capabilities.hasCapability(
                    android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (SecurityException ignored) {
            return true;
        }
    }

    /**
     * Only internal pages trigger a save, and the cookie saved is always the one for the portal's
     * home URL.
     */
    private void persistSessionCookie(String url) {
        if (url != null && AppState.isInternalUrl(url)) {
            AppState.saveSessionCookie(this,
                    CookieManager.getInstance().getCookie(AppState.HOME_URL));
        }
    }

    /**
     * Creates the app's download and offline folders up front; failures are ignored because each
     * writer creates its folders again.
     */
    private void prepareAppDirectories() {
        File externalFiles = getExternalFilesDir(null);
        if (externalFiles != null) new File(externalFiles, "ZIP-Sklad/Downloads").mkdirs();
        new File(getFilesDir(), "offline").mkdirs();
    }

    /**
     * On login pages the script asks the server for the session status and reports back through
     * confirmLoginState. On other internal pages it reads the identity meta tags. Both carry a
     * fresh generation, so a result from an earlier page is discarded.
     */
    private void readPageIdentity(WebView view, String url) {
        if (view == null || !AppState.isInternalUrl(url)) return;
        Uri uri = Uri.parse(url);
        String path = uri.getPath() == null ? "" : uri.getPath();
        if ("/login".equals(path) || "/login/".equals(path)) {
            int generation = ++loginStateGeneration;
            view.evaluateJavascript("(function(){"
                    + "fetch('/api/auth/session-status',{credentials:'same-origin',"
                    + "cache:'no-store',redirect:'error'})"
                    + ".then(function(r){if(!r.ok||!(r.headers.get('Content-Type')||'')"
                    + ".includes('application/json'))throw Error('unknown');return r.json();})"
                    + ".then(function(s){if(window.AndroidSessionState)"
                    + "AndroidSessionState.confirmLoginState(" + generation + ",JSON.stringify(s));})"
                    + ".catch(function(){});})();", null);
            return;
        }
        int generation = ++loginStateGeneration;
        view.evaluateJavascript("(function(){function m(n){var e=document.querySelector("
                + "'meta[name=\"'+n+'\"]');return e?(e.getAttribute('content')||''):null;}"
                + "return JSON.stringify({csrf:m('csrf-token'),uid:m('zip-user-id'),"
                + "sid:m('zip-session-id'),role:m('zip-user-role'),"
                + "scope:m('zip-offline-scope')});})()", json -> {
            // The page must be the same WebView, URL and generation as when the script started;
            // otherwise the identity belongs to another page.
            if (generation != loginStateGeneration || view != webView || !url.equals(view.getUrl())) {
                return;
            }
            String csrfToken = "";
            try {
                // evaluateJavascript returns the script's value as JSON, so the stringified object
                // arrives as a quoted string; wrapping it in an array and reading element 0
                // removes the quoting before the object is parsed.
                JSONObject identity = new JSONObject(new JSONArray("[" + json + "]").optString(0, "{}"));
                csrfToken = identity.isNull("csrf") ? "" : identity.optString("csrf", "");
                if (!identity.isNull("uid")) {
                    String userId = identity.optString("uid", "");
                    String sessionId = identity.isNull("sid")
                            ? "" : identity.optString("sid", "");
                    String oldUserId = AppState.userId(this);
                    String oldSessionId = AppState.sessionId(this);
                    // A user id without a session id, or the reverse, leaves the stored identity
                    // unchanged and skips the rest of the callback.
                    if (userId.isEmpty() || sessionId.isEmpty()) return;
                    AppState.updateIdentity(this, userId, sessionId);
                    String scope = identity.optString("scope", "");
                    // The download scope is accepted only if it is valid and belongs to the
                    // reported user; the event then tells the page that managed downloads are
                    // usable.
                    downloadScope = OfflineScope.isValid(scope) && scope.startsWith(userId + ":")
                            ? scope : "";
                    downloadSession = sessionId;
                    view.evaluateJavascript("document.dispatchEvent("
                            + "new CustomEvent('zip-downloads-ready'));", null);
                    // After a change of user or session, back navigation must not return to the
                    // other account's pages.
                    if (!userId.equals(oldUserId) || !sessionId.equals(oldSessionId)) {
                        view.clearHistory();
                    }
                    if (!userId.isEmpty() && !userId.equals(oldUserId)) {
                        cleanupOfflineContentScopes(userId);
                    }
                }
            } catch (Exception ignored) {
                // A malformed identity snapshot is ignored.
            }
            // The CSRF token is passed on even when no user is signed in, in which case it may be
            // empty.
            FcmRegistration.updateCsrfAndSync(MainActivity.this, csrfToken);
            try {
                FirebaseMessaging.getInstance().getToken()
                        .addOnSuccessListener(token -> FcmRegistration.saveToken(MainActivity.this, token));
            } catch (Exception ignored) {
            }
            scheduleOfflineSyncAsync();
            syncNativeInventoryCatalog(view, url);
        });
    }

    /**
     * Runs only on the home path. The script saves the page's window.allItems to the native
     * catalog when it holds items, retrying up to 4 times 250 ms apart while it is undefined.
     * Right after the first attempt, if the list is missing or empty, it loads the stored catalog
     * into window.allItems, passes it to saveWarehouseItemsOffline when defined and dispatches
     * zip-sklad-native-catalog-ready with the count.
     */
    private void syncNativeInventoryCatalog(WebView view, String url) {
        if (view == null || !AppState.isInternalUrl(url)) return;
        Uri uri = Uri.parse(url);
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (!"/".equals(path) && !path.isEmpty()) return;
        view.evaluateJavascript("(function(){"
                + "try{"
                + "var bridge=window.AndroidOfflineCatalog;if(!bridge)return;"
                + "var scopeTag=document.querySelector('meta[name=\"zip-offline-scope\"]');"
                + "var scope=scopeTag?scopeTag.content:'';if(!scope)return;"
                + "var retries=0;"
                + "function syncCatalog(){"
                + "if(typeof window.allItems==='undefined'){if(retries++<4)setTimeout(syncCatalog,250);return;}"
                + "if(Array.isArray(window.allItems)&&window.allItems.length){"
                + "bridge.saveCatalogScoped(JSON.stringify(window.allItems),scope);return;}"
                + "}"
                + "syncCatalog();"
                + "if(!Array.isArray(window.allItems)||!window.allItems.length){"
                + "var stored=JSON.parse(bridge.getCatalogScoped(scope)||'{}');"
                + "if(stored&&Array.isArray(stored.items)&&stored.items.length){"
                + "window.allItems=stored.items;"
                + "try{if(typeof window.saveWarehouseItemsOffline==='function'){"
                + "var saved=window.saveWarehouseItemsOffline(stored.items);"
                + "if(saved&&saved.catch)saved.catch(function(){});}}catch(e){}"
                + "try{window.dispatchEvent(new CustomEvent('zip-sklad-native-catalog-ready',"
                + "{detail:{count:stored.items.length,savedAt:stored.savedAt||0}}));}catch(e){}"
                + "}"
                + "}"
                + "}catch(e){}"
                + "})();", null);
    }

    /**
     * Deletes files in the camera cache last modified more than 24 hours ago; a missing folder
     * does nothing.
     */
    private void cleanupOldCaptures() {
        File[] files = new File(getCacheDir(), "camera").listFiles();
        if (files == null) return;
        long cutoff = System.currentTimeMillis() - CAPTURE_RETENTION_MS;
        for (File file : files) {
            if (file.lastModified() < cutoff) file.delete();
        }
    }

    /**
     * The check time is stored before the request, so a failed or slow check is not repeated until
     * 12 hours later. The server must report a higher version code and an internal URL ending in
     * .apk. A version the user postponed stays hidden for 24 hours: postponed at hour 0, it may
     * appear again from hour 24 on.
     */
    private void checkForAppUpdate() {
        SharedPreferences preferences = AppState.runtime(this);
        long now = System.currentTimeMillis();
        if (now - preferences.getLong("update_checked_at", 0L) < UPDATE_CHECK_INTERVAL_MS
                || !isNetworkAvailable()) return;
        preferences.edit().putLong("update_checked_at", now).apply();
        long installedVersion = AppState.versionCode(this);
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(
                        AppState.ORIGIN + "/api/mobile/app-version").openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("User-Agent",
                        AppState.appUserAgentToken(this) + " update-check");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                JSONObject response = new JSONObject(readStream(connection.getInputStream()));
                long latestVersion = response.optLong("latest_version_code", 0L);
                String versionName = response.optString("latest_version", "");
                String apkUrl = response.optString("url", "");
                if (latestVersion <= installedVersion || !AppState.isInternalUrl(apkUrl)
                        || !apkUrl.toLowerCase(Locale.ROOT).endsWith(".apk")) return;
                if (preferences.getLong("update_snoozed_code", 0L) == latestVersion
                        && System.currentTimeMillis()
                        - preferences.getLong("update_snoozed_at", 0L) < UPDATE_SNOOZE_MS) return;
                runOnUiThread(() -> showUpdateDialog(
                        versionName, AppState.normalizeInternalUrl(apkUrl), latestVersion));
            } catch (Exception ignored) {
                // Update check failures are ignored.
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "zip-sklad-update-check").start();
    }

    /**
     * Does nothing if the activity is closing, since the answer may arrive late. Download opens
     * the APK URL in another app; Later records the version code and time for the snooze check.
     */
    private void showUpdateDialog(String versionName, String apkUrl, long versionCode) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle("Доступно обновление")
                .setMessage("Вышла версия " + versionName + " приложения ZIP Склад. "
                        + "Её можно установить поверх текущей — вход и данные сохранятся.")
                .setPositiveButton("Скачать", (dialog, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                    } catch (Exception ignored) {
                        Toast.makeText(this, "Не удалось открыть загрузку. Попробуйте позже.",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Позже", (dialog, which) -> {
                    AppState.runtime(this).edit()
                            .putLong("update_snoozed_code", versionCode)
                            .putLong("update_snoozed_at", System.currentTimeMillis())
                            .apply();
                })
                .show();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    private static String readStream(InputStream input) throws IOException {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = source.read(buffer)) != -1) output.write(buffer, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Lets other app code read whether the current page is internal.
     */
    public boolean isBridgeAllowed() {
        return bridgeAllowed;
    }

    /**
     * Every condition must hold at once: bridge allowed, page accepted by DownloadLibrary, a
     * stored user and session, the session the page reported, the exact scope the page reported, a
     * valid scope and a prefix of the user id and a colon.
     */
    private boolean validDownloadScope(String scope) {
        String userId = AppState.userId(this);
        String sessionId = AppState.sessionId(this);
        return bridgeAllowed && downloadPageTrusted && !userId.isEmpty() && !sessionId.isEmpty()
                && sessionId.equals(downloadSession)
                && scope != null && scope.equals(downloadScope)
                && OfflineScope.isValid(scope) && scope.startsWith(userId + ":");
    }

    /**
     * Only content URIs count, and the file must actually open for reading; a file deleted after
     * download therefore drops out of lists and cannot be opened.
     */
    private boolean readableDownload(Uri uri) {
        if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) return false;
        try (android.content.res.AssetFileDescriptor descriptor =
                getContentResolver().openAssetFileDescriptor(uri, "r")) {
            return descriptor != null;
        } catch (Exception ignored) {
            return false;
        }
    }

}
