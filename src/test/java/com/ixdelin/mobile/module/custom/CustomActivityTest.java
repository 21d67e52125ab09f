/*
 * Robolectric tests that launch CustomActivity with intent extras and then check the WebView
 * inside webview_container through its shadow: which URL or data it loads, how its WebViewClient
 * and WebChromeClient react, and what it sends to the page. The helpers build the intent, launch
 * the activity, run the main looper, and look the WebView up again on each call because the
 * fragment may replace it. Singletons such as CommonModule keep their values between tests, so
 * tests reset what they depend on. tearDown destroys any activity a test left running.
 */
package com.ixdelin.mobile.module.custom;

import static org.junit.Assert.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.location.*;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.webkit.*;

import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.bridge.JsBridge;
import com.ixdelin.mobile.module.common.utils.*;
import com.sun.net.httpserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {

    /**
     * A page for tests that only need some web URL loaded.
     */
    private static final String WEB = "https://example.com";
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<CustomActivity> controller;
    private CustomActivity activity;
    private WebView webView;

    /**
     * Every launch names module sample, the only module the local-module test expects to unpack;
     * content is the page to show.
     */
    private static Intent open(String content) {
        return new Intent().putExtra("content", content).putExtra("module", "sample");
    }

    private ShadowWebView launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible; idling afterwards runs
        // whatever the fragment posted to the main looper.
        controller = Robolectric.buildActivity(CustomActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return web();
    }

    private ShadowWebView web() {
        // Child 0 of the container, or null before the fragment adds one; a later call may return
        // a different WebView.
        webView = (WebView) ((ViewGroup) activity.findViewById(R.id.webview_container)).getChildAt(0);
        return webView == null ? null : shadowOf(webView);
    }

    private static void idle() {
        // Runs the main-looper tasks that are due, such as ApiClient results and JsBridge posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waits for a loaded URL, five seconds at most
    private ShadowWebView waitForLoad() throws InterruptedException {
        // 250 rounds of 20 ms; each round idles the looper so results from background work, such
        // as unpacking or the domain request, are delivered.
        for (int i = 0; i < 250 && (web() == null || web().getLastLoadedUrl() == null); i++) {
            Thread.sleep(20);
            idle();
        }
        return web();
    }

    private void close() {
        // Drives the lifecycle down so the fragment's onDestroy runs and BaseFragment unregisters
        // its receiver.
        controller.pause().stop().destroy();
    }

    @After
    public void tearDown() {
        // Some tests close the activity themselves, and this check stops it from being destroyed
        // twice.
        if (activity != null && !activity.isDestroyed()) {
            close();
        }
    }

    @Test
    public void webPageShowsTitleAndLoadsBuiltUrl() {
        ShadowWebView web = launch(open("example.com/page").putExtra("title", "Title")
                .putExtra("need_identify", true).putExtra("need_data", "a=1"));
        assertEquals("Title", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("http://example.com/page?maxleap_appid=custom&&platform=Android&a=1", web.getLastLoadedUrl());
        // Checks separately that a host:port URL is not mistaken for a URL with a scheme.
        assertEquals("http://localhost:8090/a", UrlUtils.normalize("localhost:8090/a"));
    }

    @Test
    public void bareLaunchShowsEmptyPageAndHidesBar() {
        // With no content extra, the activity's default content makes the fragment show the
        // R.string.empty text through loadDataWithBaseURL instead of loading a URL.
        ShadowWebView web = launch(new Intent().putExtra("is_hide_bar", true));
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(app.getString(R.string.empty), web.getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void sslErrorDialogCancelsEitherWay() {
        ShadowWebView web = launch(open(WEB));
        // Whichever button is pressed, the handler must be cancelled and never told to proceed; a
        // new handler each round keeps the two rounds apart.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
            web.getWebViewClient().onReceivedSslError(webView, handler, null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            idle();
            ShadowSslErrorHandler answered = Shadow.extract(handler);
            assertTrue(answered.wasCancelCalled() && !answered.wasProceedCalled());
        }
    }

    @Test
    public void localModuleUnpacksOnceThenLoadsAtOnceOthersShowEmpty() throws Exception {
        // getModuleDir needs CommonModule's context before any activity sets it.
        CommonModule.getInstance().setContext(app);
        String page = "file://" + ModuleFileUtils.getModuleDir("sample") + "/1/index.html";
        File unpacked = new File(page.substring("file://".length()));
        // First launch: the module's files are unpacked in the background, so the test waits for
        // the load; the unpacked page must mention android_bridge.
        launch(open(page));
        assertEquals(page + "?platform=Android", waitForLoad().getLastLoadedUrl());
        assertTrue(new String(Files.readAllBytes(unpacked.toPath())).contains("android_bridge"));
        close();

        // Second launch: the page is overwritten first, and it still reads kept 300 ms later, so
        // the next launch loads at once without unpacking again.
        Files.write(unpacked.toPath(), "kept".getBytes());
        assertEquals(page + "?platform=Android", launch(open(page)).getLastLoadedUrl());
        Thread.sleep(300);
        idle();
        assertEquals("kept", new String(Files.readAllBytes(unpacked.toPath())));
        close();

        // Module other is never unpacked and shows the empty text; an android_asset page loads
        // directly with only platform appended.
        String other = "file://" + ModuleFileUtils.getModuleDir("other") + "/1/index.html";
        assertEquals(app.getString(R.string.empty), launch(open(other)).getLastLoadDataWithBaseURL().data);
        close();
        String asset = "file:///android_asset/sample.html";
        assertEquals(asset + "?platform=Android", launch(open(asset)).getLastLoadedUrl());
        close();

        // with no archive, unpacking is not retried
        launch(open(other.replace("other", "none")).putExtra("module", "none"));
        Thread.sleep(300);
        // Reads the fragment's private handler by reflection; an empty queue after 300 ms shows
        // that no delayed task is still waiting.
        Object handler = ReflectionHelpers.getField(activity.getSupportFragmentManager().getFragments().get(0), "handler");
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(handler, "hasMessagesOrCallbacks"));
    }

    @Test
    public void linksWithOtherSchemesGoToTheSystem() {
        ShadowWebView web = launch(open(WEB));
        // tel:123 is handed to the system as a VIEW intent, while an https link stays in the
        // WebView.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:123"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:123", started.getDataString());
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, WEB + "/a"));
    }

    @Test
    public void backKeyGoesBackInHistory() {
        ShadowWebView web = launch(open(WEB));
        // Two history entries give the WebView a page to go back to.
        web.pushEntryToHistory(WEB);
        web.pushEntryToHistory(WEB + "/a");
        // a WebView hands the keys that it does not use to its OnKeyListener
        View.OnKeyListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"),
                "mOnKeyListener");
        // The listener must consume the back key and call goBack exactly once.
        assertTrue(listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void networkBackReloadsOnlyAfterLoadError() {
        ShadowWebView web = launch(open(WEB));
        // A connectivity broadcast while the page loaded without error must not reload it.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(0, web.getReloadInvocations());
        // Every method of this proxy request returns false, isForMainFrame included, yet the error
        // must still make the next broadcast reload the page.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{WebResourceRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return false;
                    }
                });
        web.getWebViewClient().onReceivedError(webView, request, null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void signInWhileAwayReloadsWithNewIdentity() {
        ShadowWebView web = launch(open(WEB).putExtra("need_identify", true));
        // Credentials written while the activity is paused must be picked up on resume, which
        // rebuilds the URL with the user id and token.
        controller.pause();
        app.getSharedPreferences("user", 0).edit().putString("user_id", "u1").putString("session_token", "t1").commit();
        controller.resume();
        assertEquals(WEB + "?maxleap_appid=custom&maxleap_userid=u1&maxleap_sessiontoken=t1&&platform=Android",
                web.getLastLoadedUrl());
        // History is cleared only after the reloaded page finishes, so the signed-out page drops
        // out of history.
        assertFalse(web.wasClearHistoryCalled());
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        assertTrue(web.wasClearHistoryCalled());
        close();

        // Second round: empty content and a removed user id; on resume the sample module's asset
        // page is expected to load.
        web = launch(open(""));
        controller.pause();
        app.getSharedPreferences("user", 0).edit().remove("user_id").commit();
        controller.resume();
        assertEquals("file:///android_asset/sample.html?platform=Android", web.getLastLoadedUrl());
    }

    @Test
    public void reopeningReusesTheViewUnlessNew() {
        // With needNew false the WebView survives a detach and attach; with true a new one is
        // created.
        for (boolean needNew : new boolean[]{false, true}) {
            launch(open(WEB).putExtra("intent_key_need_is_new", needNew));
            WebView first = webView;
            FragmentManager manager = activity.getSupportFragmentManager();
            Fragment fragment = manager.getFragments().get(0);
            // commitNow runs each transaction at once, so the fragment's view is destroyed and
            // created again before the next line.
            manager.beginTransaction().detach(fragment).commitNow();
            manager.beginTransaction().attach(fragment).commitNow();
            ShadowWebView web = web();
            assertEquals(needNew, first != webView);
            close();
            // Closing must have resumed, paused and destroyed the WebView together with the
            // fragment.
            assertTrue(web.wasOnResumeCalled() && web.wasOnPauseCalled() && web.wasDestroyCalled());
        }
    }

    @Test
    public void extPageTakesDomainFromApiServerOrTheDefault() throws Exception {
        // The URL expected when the server sends no cName or is down: the domain format filled
        // with custom, plus the path.
        String fallback = "https://custom.ixdelin.com/ext/page?platform=Android";
        final String[] answer = {"{\"cName\": \"http://ext.example\"}", null};
        // Listens on the port of the api_server resource, so ApiManager's request reaches this
        // server; answer[0] is the body to send and answer[1] records the query received.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Uri.parse(app.getString(R.string.api_server)).getPort()), 0);
        server.createContext("/domain", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer[1] = exchange.getRequestURI().getQuery();
                byte[] body = answer[0].getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            // Content starting with a slash is expected to be resolved against the domain the API
            // returns.
            launch(open("/ext/page"));
            assertEquals("http://ext.example/ext/page?platform=Android", waitForLoad().getLastLoadedUrl());
            assertEquals("appId=custom", answer[1]);
            // The returned domain is also saved in the default preferences under "domain".
            assertEquals("http://ext.example", PreferenceManager.getDefaultSharedPreferences(app).getString("domain", null));
            close();
            // {} has no cName, so the Domain's name is null and the default domain is used.
            answer[0] = "{}";
            launch(open("/ext/page"));
            assertEquals(fallback, waitForLoad().getLastLoadedUrl());
            close();
        } finally {
            server.stop(0);
        }
        // With the server stopped the request fails, and the default domain is used again.
        launch(open("/ext/page"));
        assertEquals(fallback, waitForLoad().getLastLoadedUrl());
    }

    @Test
    public void locationFixReachesPageAndFailureShowsToast() {
        // Permissions are granted so the location client gets as far as checking providers; with
        // both providers off it reports code 12.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Reset because CommonModule keeps its value from earlier tests.
        CommonModule.getInstance().setLocation(null);
        ShadowWebView web = launch(open(WEB));
        JsBridge bridge = (JsBridge) web.getJavascriptInterface("android_bridge");
        bridge.requestLocation();
        idle();
        // The toast must show code 12 with its text, and no location may be stored.
        assertEquals("定位失败,12: no location provider is on", ShadowToast.getTextOfLatestToast());
        assertNull(CommonModule.getInstance().getLocation());

        // With GPS on, updates are requested; the fix leaves latitude at 0.0, so the page receives
        // onLocation(0.0,114.25).
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bridge.requestLocation();
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(114.25);
        manager.simulateLocation(fix);
        idle();
        assertEquals(114.25, CommonModule.getInstance().getLocation().longitude, 0);
        assertEquals("onLocation(0.0,114.25)", web.getLastEvaluatedJavascript());
    }

    @Test
    public void deniedPermissionAsksNoLocation() {
        ((JsBridge) launch(open(WEB)).getJavascriptInterface("android_bridge")).requestLocation();
        idle();
        // Nothing was granted in this test, so Android is asked for permission; after both are
        // denied, no location listener may remain registered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        idle();
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void fileChooserResultReachesPage() {
        ShadowWebView web = launch(open(WEB));
        // Collects each value the page's callback receives, in order.
        final List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen.add(value);
            }
        };
        // The client uses only createIntent; the other methods return neutral values.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return null;
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT);
            }
        };
        WebChromeClient client = web.getWebChromeClient();
        ShadowActivity shadow = shadowOf(activity);
        Uri file = Uri.parse("content://files/1");
        // Round one picks a file and round two is cancelled with no data; the chooser intent from
        // round one is reused for the second result.
        assertTrue(client.onShowFileChooser(webView, callback, params));
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        client.onShowFileChooser(webView, callback, params);
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{file}, chosen.get(0));
        assertNull(chosen.get(1));
        // The cancelled result also reaches the page through JsBridge, as request code 1001 and
        // RESULT_CANCELED 0.
        assertEquals("onActivityResult(1001,0)", web.getLastEvaluatedJavascript());

        final boolean[] allowed = {false};
        // Every geolocation prompt must be allowed.
        client.onGeolocationPermissionsShowPrompt(WEB, new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed[0] = allow;
            }
        });
        assertTrue(allowed[0]);
    }
}
