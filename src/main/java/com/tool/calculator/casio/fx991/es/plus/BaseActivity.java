/*
 * onCreate only builds the BannerAdManager, so adManager is null until super.onCreate has run;
 * subclasses call setupToolbar and setupWindow themselves.
 */
package com.tool.calculator.casio.fx991.es.plus;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import core.ads.BannerAdManager;

/**
 * Base of the calculator's screens: the toolbar as action bar, the window and the banner ads
 */
public abstract class BaseActivity extends Activity {
    protected BannerAdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adManager = new BannerAdManager(this);
    }

    protected void setupToolbar() {
        // findViewById finds nothing before setContentView, so call this after the layout is set.
        setActionBar(findViewById(R.id.toolbar));
    }

    protected void setupWindow() {
        // The screen stays on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
