/*
 * Runs the browser part of the sign-in. onCreate loads the sign-in URL from the launching intent
 * into a WebView with JavaScript on, and CallbackWebViewClient inspects each URL the page
 * navigates to. Ordinary pages load as usual. When a URL starts with the callback scheme, the
 * client sets the result from that URL and finishes the activity, which hands the result back to
 * the caller. Every URL it logs has its query part cut off first.
 */
package com.lorronex.habit.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorronex.habit.R;

/**
 * Shows the Twitter sign-in page in a WebView. It finishes with RESULT_OK (the callback URL, with
 * its oauth_verifier, as data) or RESULT_CANCELED once the OAuth callback URL is reached.
 */
@SuppressLint("SetJavaScriptEnabled")
public class TwitterActivity extends AnalyticsActivity {

    /**
     * Log tag, taken from the simple class name.
     */
    private static final String TAG = TwitterActivity.class.getSimpleName();

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri uri = getIntent().getData();
        if (uri == null) {
            // There must be a URL to load, otherwise return.
            finish();
            return;
        }
        setContentView(R.layout.activity_twitter);

        setTitle(R.string.title_twitter);
        getSupportActionBar().setTitle(R.string.title_twitter);
        WebView web = (WebView) findViewById(R.id.web);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        // The client is set before loadUrl so that redirects from the first page already pass
        // through shouldOverrideUrlLoading.
        web.setWebViewClient(new CallbackWebViewClient());
        // JavaScript is turned on for the sign-in page; the SuppressLint on the class silences the
        // lint warning for this call.
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(uri.toString());
        web.getSettings().setSavePassword(false);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(
            final Menu menu) {
        getMenuInflater().inflate(R.menu.home_options, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(
            final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up button returns to the declared parent activity; any other item goes to the
            // superclass.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Declared as an inner class so it can call setResult and finish on the enclosing activity.
     */
    private class CallbackWebViewClient extends WebViewClient {
        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
         */
        @Override
        public void onPageFinished(
                final WebView view,
                final String url) {
            Log.d(TAG, "WebView finished URL: " + stripQuery(url));
            super.onPageFinished(view, url);
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String,
         * android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(
                final WebView view,
                final String url,
                final Bitmap favicon) {
            Log.d(TAG, "WebView started URL: " + stripQuery(url));
            super.onPageStarted(view, url, favicon);
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int,
         * java.lang.String, java.lang.String)
         */
        @Override
        public void onReceivedError(
                final WebView view,
                final int errorCode,
                final String description,
                final String failingUrl) {
            // Only delegates, so a load error neither sets a result nor finishes the activity.
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(
                final WebView view,
                final String url) {
            // check if override.
            boolean result = false;
            Log.d(TAG, "Override URL: " + stripQuery(url));
            // Prefix match on the callback scheme and host. A callback URL with "denied" anywhere
            // in it, such as a query of denied=abc, cancels. Any other callback URL, such as one
            // with oauth_token=a&oauth_verifier=b, returns RESULT_OK with the full URL as data.
            if (url.startsWith("x-oauthflow-twitter://callback")) {
                if (url.contains("denied"))
                    setResult(Activity.RESULT_CANCELED);
                else
                    setResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(url)));
                finish();
                // True keeps the WebView from trying to load the custom scheme, while false for
                // every other URL lets the WebView load it itself.
                result = true;
            }
            return result;
        }

        // Keeps OAuth tokens in the query out of the log.
        private String stripQuery(
                final String url) {
            // Cuts at the first '?', so "a/b?x=1" gives "a/b"; a URL without a '?', or null, comes
            // back unchanged.
            final int query = url == null ? -1 : url.indexOf('?');
            return query < 0 ? url : url.substring(0, query);
        }
    }

}
