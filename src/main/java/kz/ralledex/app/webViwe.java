/*
 * Shows a web page as a fragment's whole view. onCreateView builds a WebView in code, turns on
 * JavaScript and loads the URL passed in the "link" argument.
 */
package kz.ralledex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * A web page inside the app: loads the argument "link" (the top-up's payment page).
 */
public class webViwe extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView web = new WebView(getContext());
        web.setBackgroundColor(getResources().getColor(R.color.white));
        web.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links and redirects inside this view instead of
        // handing them to a browser app.
        web.setWebViewClient(new WebViewClient());
        // The fragment must be created with arguments that hold "link".
        web.loadUrl(getArguments().getString("link"));
        return web;
    }
}
