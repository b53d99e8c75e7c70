package com.EltaLio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

/**
 * Base of every screen: sets the screen's layout and toolbar title, and shows Up to the
 * parent screen when the parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a screen's parent can be reached: it is when one of the parent class
     * names the screen gives is a class of this app.
     */
    public static class ParentReachability {
        /**
         * The key is not used: the answer rests only on whether getParentClass finds a class.
         */
        public boolean isReachable(AndromoActivity activity, String key) {
            return activity.getParentClass() != null;
        }
    }

    /** Sets the screen's own layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** The class names of the screen's possible parents, the first that exists is used. */
    public abstract String[] getParentClassNamesArray();

    /** Called with the toolbar's colour (-1 for the theme's) and its text colour. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Back in a web page screen: goes to the nearest earlier page, stepping over blank error pages
     * and the failed pages they replaced. Returns false when no such page remains.
     */
    protected static boolean goBackOverErrorPages(WebView webView) {
        WebBackForwardList history = webView.copyBackForwardList();
        // Starts one entry before the current page. With history [p0, p1, about:blank, p3] and p3
        // current, index 2 is blank and index 1 is the page the blank replaced, so the loop stops
        // at 0.
        int index = history.getCurrentIndex() - 1;
        // index + 1 is at most the current index, so both reads stay inside the list.
        while (index >= 0 && ("about:blank".equals(history.getItemAtIndex(index).getUrl()) || "about:blank".equals(history.getItemAtIndex(index + 1).getUrl())))
            index--;
        if (index < 0) {
            return false;
        }
        // goBackOrForward takes a relative step. In the example, index 0 from current 3 gives -3.
        webView.goBackOrForward(index - history.getCurrentIndex());
        return true;
    }

    /** Called once the screen is shown, for ads that wait until then. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Up shows only when isParentReachable says so. Without the action bar there is no Up
            // at all.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 for both colours means the theme's own colours.
        onToolbarSwatchReady(-1, -1);
        // Posted, so it runs on the main thread after onPostCreate returns. A screen already
        // finishing by then gets no ad load.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings back an existing parent in the task and drops
                // the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Finishes even when no parent was found, so Up always closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the first name that loads, is an Activity and is not this screen's own class. Names
     * that fail to load are skipped, and a null array or no match gives null.
     */
    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    Class<?> c = Class.forName(name);
                    if (Activity.class.isAssignableFrom(c) && c != getClass()) return c;
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return null;
    }
}
