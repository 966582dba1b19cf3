/*
 * Routes a PreferenceActivity's content and lifecycle calls through an AppCompatDelegate so that
 * AppCompat theming and views work inside it. The delegate is created on first use. Each lifecycle
 * override forwards to it alongside the framework call. The content-view methods go only to the
 * delegate, so the content sits inside the delegate's decor. setTitle also writes the title into
 * the layout's top-bar TextView when the layout has one.
 */
package com.view.ppcs.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.ppcs.R;

/**
 * A PreferenceActivity that hands its content to an AppCompatDelegate, so that it takes the
 * AppCompat theme, and that draws its title in the screen's own top bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed before super.onCreate, so that the delegate is in
        // place before anything inflates.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Not passed to super. The delegate alone places the content.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    /** The title in the top bar of the layout. */
    public void setTitle(String title) {
        super.setTitle(title);
        // These lookups find nothing until a layout with these ids has been set. The instanceof
        // checks then skip both updates.
        View titleView = findViewById(R.id.title);
        if (titleView instanceof TextView) ((TextView) titleView).setText(title);
        View line = findViewById(R.id.top_bar_line);
        // The line colour is applied only when the top_bar_line view is an ImageView.
        if (line instanceof ImageView) line.setBackgroundColor(getResources().getColor(R.color.line_color));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the delegate's title in step when the title changes through the framework.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate() {
        // Created with a null callback on first use, which is normally the call in onCreate.
        if (mDelegate == null) mDelegate = AppCompatDelegate.create(this, null);
        return mDelegate;
    }
}
