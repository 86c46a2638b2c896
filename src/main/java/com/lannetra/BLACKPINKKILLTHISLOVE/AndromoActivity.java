/*
 * Gives every player screen a shared start: the base calls setContentView() and the abstract
 * queries inside super.onCreate, so before the subclass's own onCreate body runs, and their
 * answers must not rely on fields that body sets. It installs the toolbar and queues
 * onDelayedAdLoad on the main looper. onPostCreate reads the toolbar colours from the theme for
 * onToolbarSwatchReady. Up navigation asks ParentChecker for the first parent the manifest
 * declares, starts it and finishes this screen.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate lets the screen set its layout through setContentView(),
 * makes R.id.toolbar the action bar when isToolbarEnabled(), and offers Up navigation when
 * isParentReachable(). After the screen's own onCreate, onToolbarSwatchReady gets the toolbar
 * colours, and onDelayedAdLoad runs once from the main queue.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A message posted here during onCreate runs only after the current main-thread work has
     * returned, never inside onCreate itself.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Full class names of the screens Up may lead to, first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Called once the screen is created, with the toolbar background (the theme's colorPrimary)
     * and the text colour of the toolbar theme; -1 stands for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called once, from the main queue, after the screen is created. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar gets no support action bar and no Up arrow.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Selecting the Up arrow arrives in onOptionsItemSelected as android.R.id.home.
                if (actionBar != null && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped when the screen was finished before the message ran, for example by
                // finish() in the subclass's onCreate.
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Here the screen's onCreate has inflated its controls, so the hook finds them.
        int backgroundColor = -1;
        // -1 stays for both colours without a toolbar, and for the text colour when no
        // toolbar_theme is set (resource id 0).
        int textColor = -1;
        if (isToolbarEnabled()) {
            backgroundColor = ThemeUtils.getColorAttribute(this, R.attr.colorPrimary);
            int toolbarTheme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) textColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
        }
        onToolbarSwatchReady(backgroundColor, textColor);
    }

    protected void setToolbarTitle(int titleRes) {
        // With a toolbar as action bar, the title goes to the toolbar as well.
        setTitle(titleRes);
    }

    /** The screens add their menu first and end with this call; the base adds no entries. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Inflater and addBaseItems are not used, so the result is the framework's answer for the
        // menu alone.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // With no declared parent the item falls through to super.
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // When the parent already sits in the task, the screens above it are removed;
                // finish() also drops this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent to go Up to. */
    public static class ParentChecker {

        /**
         * True when the activity names a parent screen that the manifest declares. The navigation
         * style the screen passes does not change the check.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return findParent(activity) != null;
        }

        static String findParent(Activity activity) {
            // Only screens of this base class can name parents; any other activity has none.
            if (!(activity instanceof AndromoActivity)) return null;
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) return null;
            PackageManager packageManager = activity.getPackageManager();
            for (String name : names) {
                // Example: {"", "a.Missing", "a.Main"} returns "a.Main" when only that class is
                // declared.
                if (name == null || name.length() == 0) continue;
                try {
                    // Throws NameNotFoundException when this package declares no such activity, so
                    // success means the class can be started by name.
                    packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: try the next name
                }
            }
            return null;
        }
    }
}
