/*
 * Hosts a module's web page in a WebView and connects it to the native side through a JavaScript
 * bridge, a chrome client and a location client. The page can be a remote URL, a bundled asset, or
 * a file extracted from "<module>.zip" in assets. Content starting with "/ext/" is first prefixed
 * with a domain fetched from the API, and then the WebView setup runs again. Root views are kept
 * per module name in a static soft-reference cache, so reopening a module can reuse its WebView.
 * onResume watches the login state and reloads the page when it changes, clearing history after
 * that load finishes.
 */
package com.ixdelin.mobile.module.custom.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.api.ApiClient;
import com.ixdelin.mobile.module.common.api.ApiManager;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.bridge.BridgeCallback;
import com.ixdelin.mobile.module.common.bridge.JsBridge;
import com.ixdelin.mobile.module.common.utils.Constants;
import com.ixdelin.mobile.module.common.utils.CustomChromeClient;
import com.ixdelin.mobile.module.common.utils.DomainUtils;
import com.ixdelin.mobile.module.common.utils.LogUtils;
import com.ixdelin.mobile.module.common.utils.ModuleFileUtils;
import com.ixdelin.mobile.module.common.utils.PreferenceUtils;
import com.ixdelin.mobile.module.common.utils.UrlRouter;
import com.ixdelin.mobile.module.common.utils.UrlUtils;
import com.ixdelin.mobile.module.common.utils.UserManager;
import com.ixdelin.mobile.module.common.models.Domain;
import com.ixdelin.mobile.module.custom.R;
import com.permission.request.PermissionRequester;
import io.reactivex.functions.Consumer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CustomFragment extends BaseFragment implements BridgeCallback {

    /**
     * URL or path from the arguments; for "/ext/" values, loadDomain prefixes it with a domain
     * before any page is loaded.
     */
    private String content;
    private String title;
    /**
     * Empty string, never null after onCreateView, when no user is logged in; onResume compares
     * its emptiness with the current login to detect sign-in or sign-out.
     */
    private String userId;
    private String moduleName;
    private boolean hideToolbar;
    private boolean needIdentify;
    private Context context;
    private WebView webView;
    private JsBridge jsBridge;
    private CustomChromeClient chromeClient;
    private String extraData;
    private Handler handler = new Handler();
    /**
     * Shared by all instances and keyed by module name; soft references let the collector reclaim
     * idle views, and onDestroy removes the module's entry.
     */
    private static HashMap<String, SoftReference<View>> fragmentViewCache;
    /**
     * Set by onResume after a login change and consumed in onPageFinished, so the back key cannot
     * return to pages loaded under the previous login state.
     */
    private boolean clearHistoryPending;
    private View rootView;
    /**
     * Set by any resource error; onNetworkChanged uses it to reload once when the network comes
     * back.
     */
    private boolean loadError;

    //for location
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;

    private String buildUrl(String url) {
        String completeUrl = url;
        // The check for an existing app id parameter keeps identity parameters from being added
        // twice when a URL that was already built is built again.
        if (needIdentify && !completeUrl.equals("about:blank") && !completeUrl.contains("maxleap_appid")) {
            completeUrl += completeUrl.contains("?") ? "&" : "?";
            completeUrl += "maxleap_appid=" + context.getString(R.string.app_id);
            if (!TextUtils.isEmpty(userId)) {
                completeUrl += "&maxleap_userid=" + userId;
                completeUrl += "&maxleap_sessiontoken=" + UserManager.getInstance().getSessionToken(context);
            }
            completeUrl += "&";
        }

        completeUrl += completeUrl.contains("?") ? "&" : "?";
        completeUrl += "platform=Android";

        // extraData is appended as-is, so it must already be in "key=value&key2=value2" form.
        if (!TextUtils.isEmpty(extraData) && !completeUrl.equals("about:blank")) {
            completeUrl += "&" + extraData;
        }
        return completeUrl;
    }

    @SuppressWarnings("ConstantConditions")
    private void setupWebView(View rootView) {
        webView = new WebView(context);
        final ProgressBar progressBar;
        if (content.startsWith("/ext/")) {
            // the domain is resolved first, then this method runs again
            loadDomain(context);
            return;
        } else {
            // rootView must be non-null here; onCreateView assigns it before calling this, and
            // loadDomain passes the same field when it calls back.
            FrameLayout frameLayout = rootView.findViewById(R.id.webview_container);
            progressBar = new ProgressBar(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(params);
            // Pages reach the native side through the global name "android_bridge"; the bridge
            // also receives the WebView so it can call back into the page.
            jsBridge = new JsBridge(this, this, webView);
            webView.addJavascriptInterface(jsBridge, "android_bridge");
            webView.getSettings().setLoadWithOverviewMode(true);
            // LOAD_NO_CACHE makes every load go to the network, so updated module pages show
            // without stale copies.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setTextZoom(100);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            webView.getSettings().setAllowFileAccess(true);
            // The app-private "database" directory is used as the geolocation database path set
            // below.
            String dir = context.getApplicationContext().getDir("database",
                    Context.MODE_PRIVATE).getPath();
            webView.getSettings().setDatabaseEnabled(true);
            // 启用地理定位
            webView.getSettings().setGeolocationEnabled(true);
            // 设置定位的数据库路径
            webView.getSettings().setGeolocationDatabasePath(dir);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setBlockNetworkLoads(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }

            frameLayout.addView(webView);
            frameLayout.addView(progressBar);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.GONE);
                    // History is cleared only once the new page has finished loading, because
                    // clearing earlier would leave the previous page in the back list.
                    if (clearHistoryPending) {
                        webView.clearHistory();
                        clearHistoryPending = false;
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    progressBar.setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Only records the failure; the reload happens in onNetworkChanged once
                    // connectivity returns.
                    loadError = true;
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                    // Either button cancels the request, so a page whose certificate fails is not
                    // loaded.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(context.getString(R.string.ssl_error));
                    builder.setPositiveButton(context.getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    builder.create().show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // UrlRouter decides whether the URL is handled natively; returning true stops
                    // the WebView from loading it. The flag is true when the after_login_goto_url
                    // resource is not empty.
                    return UrlRouter.route(context, url,
                            !TextUtils.isEmpty(context.getString(R.string.after_login_goto_url)));
                }
            });
            // Shown before the first load starts; after that onPageStarted and onPageFinished
            // toggle it.
            progressBar.setVisibility(View.VISIBLE);

            // Empty content shows the "empty" string resource as inline HTML instead of a URL.
            if (TextUtils.isEmpty(content)) {
                webView.loadDataWithBaseURL("", context.getResources().getString(
                        R.string.empty), "text/html", "UTF-8", "");
            } else if (content.startsWith("file:///")) {
                // Non-asset file URLs point into the module's extraction directory, which may not
                // exist yet.
                if (!content.startsWith("file:///android_asset/")) {
                    String path = content.replace("file://", "");
                    // data[0] is compared with the module name; data[1] is stored in preferences
                    // under the module name and names the extraction subdirectory.
                    String[] data = ModuleFileUtils.parsePath(content);
                    // A file URL that belongs to another module is not loaded; the empty page is
                    // shown instead.
                    if (!moduleName.equals(data[0])){
                        webView.loadDataWithBaseURL("", context.getResources().getString(
                                R.string.empty), "text/html", "UTF-8", "");
                    } else if (!new File(path).exists() || !PreferenceUtils.getString(context, "", moduleName, "").equals(data[1])) {
                        PreferenceUtils.putString(context, "", moduleName, data[1]);
                        // No load here; unzipModule loads the content on the UI thread after
                        // extraction finishes.
                        unzipModule(ModuleFileUtils.getModuleDir(moduleName).concat("/").concat(data[1]));
                    } else {
                        webView.loadUrl(buildUrl(content));
                    }
                } else {
                    webView.loadUrl(buildUrl(content));
                }
            } else {
                // Remote URLs are normalized after the query parameters are added.
                webView.loadUrl(UrlUtils.normalize(buildUrl(content)));
            }
        }

        // The back key goes back in the WebView history first; returning false when there is no
        // history lets the host handle back as usual.
        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                LogUtils.log("event.getAction() : " + event.getAction());
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK: {
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        // The chrome client is kept in a field so onActivityResult can forward results to it.
        setupChromeClient();
    }

    private void setupChromeClient() {
        chromeClient = new CustomChromeClient(this);
        webView.setWebChromeClient(chromeClient);
    }

    private void setupToolbar(View rootView) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        if (hideToolbar) {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Extracts the assets entry "<module>.zip" into path on a background thread, then loads
     * content on the UI thread. On failure it clears the stored preference and retries after 3
     * seconds, unless the error is a FileNotFoundException or the fragment is detached.
     */
    private void unzipModule(final String path) {
        new Thread() {
            @Override
            public void run() {
                File moduleDir = new File(ModuleFileUtils.getModuleDir(moduleName));
                if (moduleDir.exists()) {
                    moduleDir.delete();
                } else {
                    moduleDir.mkdirs();
                }
                ZipInputStream zin = null;
                FileOutputStream outputStream = null;
                try {
                    zin = new ZipInputStream(new BufferedInputStream(context.getAssets()
                            .open(moduleName.concat(".zip"))));
                    byte[] buffer = new byte[8192];
                    ZipEntry zipEntry;
                    // Each entry is resolved relative to path; directory entries only create
                    // directories, and file entries get their parent directories created first.
                    while ((zipEntry = zin.getNextEntry()) != null) {
                        final File file = new File(path, zipEntry.getName());
                        final File dir = zipEntry.isDirectory() ? file : file.getParentFile();
                        // This FileNotFoundException also ends the retries, because the retry in
                        // the finally block skips that exception type.
                        if (!dir.isDirectory() && !dir.mkdirs())
                            throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                        if (zipEntry.isDirectory())
                            continue;

                        outputStream = new FileOutputStream(file);
                        int count;
                        // read on a ZipInputStream returns -1 at the end of the current entry, so
                        // this loop copies exactly one file.
                        while ((count = zin.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, count);
                        }
                        outputStream.close();
                    }

                    zin.close();

                    // Runs on the UI thread because the WebView may only be used from that thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(buildUrl(content));
                        }
                    });
                } catch (Exception e) {
                    // With the preference removed, the next setupWebView sees a mismatch and
                    // extracts again.
                    PreferenceUtils.remove(context, "", moduleName);
                    try {
                        zin.close();
                        outputStream.close();
                    } catch (Exception e1) {
                        // ignored, the extraction is retried below
                    } finally {
                        // The retry is posted through the fragment's Handler and starts a new
                        // extraction thread for the same path.
                        if (getActivity() != null && !(e instanceof FileNotFoundException))
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    unzipModule(path);
                                }
                            }, 3000);
                    }
                }
            }
        }.start();
    }

    /**
     * Asks for coarse and fine location, then creates the location client once. Each granted call
     * starts a one-shot high-accuracy fix. A fix is stored in CommonModule and reported to the
     * page through the bridge. A failure is logged and shown as a toast with the error code and
     * info.
     */
    @SuppressLint("CheckResult")
    @Override
    public void requestLocation() {
        // 权限检测
        new PermissionRequester(this)
                .request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(new Consumer<Boolean>() {

                    @Override
                    public void accept(Boolean granted) {

                        if (granted) {
                            if (locationClient == null) {
                                locationClient = new AMapLocationClient(context);
                                locationOption = new AMapLocationClientOption();
                                // 设置定位监听
                                locationClient.setLocationListener(new AMapLocationListener() {
                                    @Override
                                    public void onLocationChanged(AMapLocation amapLocation) {
                                        if (amapLocation != null) {
                                            // The code treats error code 0 as success; any other
                                            // code goes to the failure branch.
                                            if (amapLocation.getErrorCode() == 0) {
                                                CommonModule.getInstance().setLocation(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()));
                                                jsBridge.notifyLocation();
                                            } else {
                                                //定位失败
                                                String msg = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                                                LogUtils.log("=====LocationService=====" + msg);
                                                LogUtils.toast(context, msg);
                                            }
                                        }
                                    }
                                });
                                locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                                // Once mode stops the client after a single fix, so each call to
                                // startLocation below gets one new position.
                                locationOption.setOnceLocation(true);
                                locationClient.setLocationOption(locationOption);
                            }
                            locationClient.startLocation();
                        }
                    }
                });
    }

    /**
     * Fetches the domain. A non-empty name is saved and prefixed to content; otherwise the prefix
     * comes from DOMAIN_FORMAT and the app id. onFail calls onSuccess(null) so a failure takes the
     * same fallback. setupWebView then runs again; if the prefix is non-empty, content no longer
     * starts with "/ext/".
     */
    public void loadDomain(final Context context) {
        ApiManager.getInstance().getDomain(new ApiClient.Callback<Domain>() {
            @Override
            public void onSuccess(Domain domain) {
                if (domain != null && !TextUtils.isEmpty(domain.getcName())) {
                    DomainUtils.saveDomain(context, domain.getcName());
                    content = domain.getcName().concat(content);
                } else {
                    content = String.format(Constants.DOMAIN_FORMAT, CustomFragment.this.context.getString(R.string
                            .app_id)).concat(content);
                }
                setupWebView(rootView);
            }

            @Override
            public void onFail(Throwable t) {
                onSuccess(null);
            }
        });
    }

    /**
     * The flag is reset before reloading, so repeated network notifications cause only one reload
     * per failed load.
     */
    @Override
    public void onNetworkChanged(boolean load) {
        if (load && loadError) {
            loadError = false;
            webView.reload();
        }
    }

    /**
     * Results go to both the bridge and the chrome client, so whichever one started the request
     * receives its result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        jsBridge.onActivityResult(requestCode, resultCode, data);
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves the user id once and reads the arguments. It reuses the module's cached view unless
     * a new instance is requested. It detaches the view from any old parent, because a view that
     * still has a parent cannot be added again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        if (userId == null) {
            userId = UserManager.getInstance().getUserId(context);
            if (userId == null) {
                userId = "";
            }
        }
        if (fragmentViewCache == null) {
            fragmentViewCache = new HashMap<>();
        }
        // ADJUST_RESIZE shrinks the window for the soft keyboard, so web inputs stay visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Bundle data = getArguments();
        if (data != null) {
            content = data.getString("content");
            title = data.getString("title");
            moduleName = data.getString("module");
            SoftReference<View> reference = fragmentViewCache.get(moduleName);
            if (reference != null) {
                rootView = reference.get();
            }
            hideToolbar = data.getBoolean("is_hide_bar");
            needIdentify = data.getBoolean("need_identify");
            extraData = data.getString("need_data");
        }
        boolean needNew = data.getBoolean("intent_key_need_is_new");
        if (rootView == null || needNew) {
            // An entry whose soft reference was cleared is stale and is dropped before a new view
            // is built.
            if (rootView == null && fragmentViewCache.containsKey(moduleName)) {
                fragmentViewCache.remove(moduleName);
            }
            rootView = inflater.inflate(R.layout.mcustom_fragment_custom, container, false);
            setupToolbar(rootView);
            setupWebView(rootView);
        }

        ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
        if (parentViewGroup != null) {
            parentViewGroup.removeView(rootView);
        }
        // Views built for a forced new instance are not cached, and an existing entry is never
        // overwritten.
        if (!needNew && !fragmentViewCache.containsKey(moduleName)) {
            fragmentViewCache.put(moduleName, new SoftReference<>(rootView));
        }
        return rootView;
    }

    /**
     * Releases the location client and the WebView, then removes the module's cache entry so the
     * next fragment for this module builds a fresh view.
     */
    @Override
    public void onDestroy() {
        if (locationClient != null) {
            locationClient.onDestroy();
        }
        webView.destroy();
        webView = null;
        super.onDestroy();
        rootView = null;
        fragmentViewCache.remove(moduleName);
    }

    @Override
    public void onPause() {
        // Pauses the WebView together with the fragment; onResume resumes it.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        // Only the change between logged-in and logged-out counts; switching directly between two
        // non-empty user ids does not trigger a reload.
        if (TextUtils.isEmpty(userId) != TextUtils.isEmpty(UserManager.getInstance().getUserId(context))) {
            userId = UserManager.getInstance().getUserId(context);
            clearHistoryPending = true;
            if (TextUtils.isEmpty(content)) {
                try {
                    // With no content, the asset "<module>.html" is loaded if present; otherwise,
                    // or if listing the assets fails, the empty page is shown.
                    if (Arrays.asList(getResources().getAssets().list("")).contains(moduleName + ".html")) {
                        webView.loadUrl(buildUrl("file:///android_asset/" + moduleName + ".html"));
                    } else {
                        webView.loadDataWithBaseURL("", context.getResources().getString(
                                R.string.empty), "text/html", "UTF-8", "");
                    }
                }catch (Exception e){
                    webView.loadDataWithBaseURL("", context.getResources().getString(
                            R.string.empty), "text/html", "UTF-8", "");
                }
            } else {
                webView.loadUrl(UrlUtils.normalize(buildUrl(content)));
            }
        }
    }
}
