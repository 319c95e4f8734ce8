/*
 * Builds a frame holding a WebView and a hidden error text. It fills the WebView either from
 * inline HTML or by fetching a URL on a background thread and posting the result back to the main
 * looper. onCreateView asks getHtml first and calls getUrl only when getHtml returns null. The two
 * view fields are shared by the main thread and the fetch callback. onDestroyView clears them so
 * that a result arriving late is dropped.
 */
package com.briravo.clarityn.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briravo.clarityn.common.WebService;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A page in a WebView: getHtml() when it gives any, else the page at getUrl(). The page is read
 * off the main thread; if it can't be read, the WebView is hidden and getLoadFailedMessage()
 * shows instead.
 */
public abstract class BaseWebViewFragment extends Fragment {

    private WebView mWebView;
    private TextView mFailedView;

    protected abstract String getHtml();

    protected abstract String getUrl();

    protected abstract String getLoadFailedMessage();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        mWebView = new WebView(getActivity());
        mFailedView = new TextView(getActivity());
        mFailedView.setGravity(Gravity.CENTER);
        // Starts hidden and is shown only after a failed fetch, when the WebView is hidden in its
        // place.
        mFailedView.setVisibility(View.GONE);
        root.addView(mWebView);
        // Added after the WebView, so the FrameLayout draws it on top.
        root.addView(mFailedView);

        String html = getHtml();
        if (html != null) {
            // With a null base URL, relative links in the inline HTML have no site to resolve
            // against.
            mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } else {
            load(getUrl());
        }
        return root;
    }

    private void load(final String url) {
        // Bound to the main looper so that the view updates below run on the UI thread, whichever
        // thread does the fetch.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String page = read(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been destroyed while the fetch ran. onDestroyView
                        // nulls this field, so the page is then discarded.
                        if (mWebView == null) return;
                        if (page != null) {
                            // Passing url as the base lets relative links and resources in the
                            // fetched page resolve against its address.
                            mWebView.loadDataWithBaseURL(url, page, "text/html", "UTF-8", null);
                        } else {
                            mWebView.setVisibility(View.GONE);
                            mFailedView.setText(getLoadFailedMessage());
                            mFailedView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /** The body of url, or null when it can't be read or the server answers with an error. */
    private static String read(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows 30000 ms each for connecting and for reading. A timeout throws and ends as
            // null in the catch below.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            try {
                // Any status but 200, other 2xx codes included, counts as a failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                return WebService.stringFromInputStream(connection.getInputStream());
            } finally {
                // Runs after the body is read and also on the early return, releasing the
                // connection either way.
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onDestroyView() {
        mWebView = null;
        mFailedView = null;
        super.onDestroyView();
    }
}
