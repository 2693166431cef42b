/*
 * Gives every screen a fixed lifecycle skeleton: onCreate calls the subclass's layout hook before
 * any toolbar lookup, and onPostCreate reports the theme colour after the subclass has built its
 * views. onResume posts one delayed callback, and onDestroy withdraws it. The toolbar, the Up
 * arrow and the parent names stay off or empty unless a screen overrides their hooks. The nested
 * checker tests those names against the activities the package declares.
 */
package com.cytetix.bestinstrumental;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of every playlist screen. onCreate sets the screen's content view through the no-arg
 * setContentView() hook, so a screen can look up its views right after super.onCreate, and installs
 * the layout's toolbar as the action bar when the screen enables it. Once the screen's onCreate has
 * returned, the toolbar colour is handed to onToolbarSwatchReady; once the screen has first
 * resumed, onDelayedAdLoad follows after a short delay.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** How long after the first resume onDelayedAdLoad is called. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * A Handler made with no arguments binds to the looper of the thread that constructs the
     * activity, so delayedAdLoad runs on that thread.
     */
    private final Handler adLoadHandler = new Handler();
    /**
     * Set on the first resume and never cleared, so later resumes of the same instance post
     * nothing; a recreated activity is a new instance and posts again.
     */
    private boolean adLoadPosted;

    /**
     * One Runnable is kept in a field so onDestroy can withdraw exactly this callback with
     * removeCallbacks.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a parent screen in this app to go up to: one of the names in the
     * activity's getParentClassNamesArray() must be an activity the package declares. The style
     * name the screens pass ("material") does not change the answer.
     */
    public static class ParentClassNameChecker {

        public ParentClassNameChecker() {
        }

        /**
         * The first parent name that resolves ends the loop with true; a plain Activity, an empty
         * array or names that all fail give false.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity))
                return false;
            final PackageManager packageManager = activity.getPackageManager();
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    packageManager.getActivityInfo(new ComponentName(activity.getPackageName(), className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this package: try the next name.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before the toolbar lookup below, or findViewById would return
        // null.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar installs no action bar here, so getSupportActionBar
            // may stay null; setToolbarTitle and onPostCreate both allow for that.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The action bar was just installed, so this call does not see null;
                // isParentReachable is false unless a screen overrides it.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Runs after the screen's onCreate (and onStart) have returned, so the views the screen sets up
     * there exist when onToolbarSwatchReady sees them. The colour is the toolbar's background, the
     * theme's colorPrimary, or -1 without a toolbar; the foreground is left to the toolbar theme (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The test is on the installed action bar, not on the toolbar view, and the colour is read
        // from the theme attribute: a screen with an action bar gets its colorPrimary, one without
        // gets -1.
        final int toolbarColor = getSupportActionBar() != null ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1;
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // With AD_LOAD_DELAY_MILLIS at 1000, onDelayedAdLoad runs about one second after the
            // first onResume, on the handler's thread.
            adLoadHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the callback before super.onDestroy means a screen closed within that second
        // never gets onDelayedAdLoad.
        adLoadHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Sets the title shown in the toolbar (or the window title without one) from a string resource. */
    protected void setToolbarTitle(int titleResId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleResId);
        else
            setTitle(titleResId);
    }

    /**
     * Called with the toolbar's background colour (-1 for none) and its foreground colour (-1 to
     * take it from the toolbar theme), after the screen's onCreate.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
    }

    /** Called once, a moment after the screen first resumes; screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a screen's options menu after it inflated its items. The base adds no items of its
     * own, so the flag (every screen passes false) changes nothing. Returns true, so the menu is
     * shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** When true, onCreate installs the layout's R.id.toolbar as the action bar. */
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** When true, the toolbar shows the Up arrow. */
    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the screens this one can go up to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text null rather than throwing.
        return String.valueOf(getTitle());
    }
}
