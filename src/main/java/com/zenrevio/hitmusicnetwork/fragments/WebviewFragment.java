/*
 * Shows one web page inside the app under a title chosen from the type argument; both arguments
 * must be set, since requireArguments throws when there are none.
 */
package com.zenrevio.hitmusicnetwork.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrevio.hitmusicnetwork.R;

/**
 * Shows the page of the "url" argument; the "type" argument (web, facebook or twitter) names it.
 */
public class WebviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        String type = requireArguments().getString("type");
        TextView title = view.findViewById(R.id.webview_title);
        // Any other type, null included, gets the Website title.
        title.setText("facebook".equals(type) ? "Facebook" : "twitter".equals(type) ? "Twitter" : "Website");
        WebView webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links loading in this view instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(requireArguments().getString("url"));
        return view;
    }
}
