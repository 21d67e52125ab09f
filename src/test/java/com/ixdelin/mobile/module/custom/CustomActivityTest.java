package com.ixdelin.mobile.module.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest {

    private ActivityController<CustomActivity> controller;

    private ShadowWebView launch(Intent intent) {
        controller = Robolectric.buildActivity(CustomActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return web();
    }

    private ShadowWebView web() {
        ViewGroup container = controller.get().findViewById(R.id.webview_container);
        return shadowOf((WebView) container.getChildAt(0));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void webPageShowsTitleAndLoadsBuiltUrl() {
        ShadowWebView web = launch(new Intent().putExtra("content", "example.com/page").putExtra("title", "Title")
                .putExtra("need_identify", true).putExtra("need_data", "a=1"));
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        assertEquals("Title", toolbar.getTitle());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("http://example.com/page?maxleap_appid=custom&&platform=Android&a=1", web.getLastLoadedUrl());
    }

    @Test
    public void bareLaunchShowsEmptyPageAndHiddenBar() {
        ShadowWebView web = launch(new Intent().putExtra("is_hide_bar", true));
        assertEquals(View.GONE, controller.get().findViewById(R.id.toolbar).getVisibility());
        assertEquals(controller.get().getString(R.string.empty), web.getLastLoadDataWithBaseURL().data);
        assertNull(web.getLastLoadedUrl());
    }
}
