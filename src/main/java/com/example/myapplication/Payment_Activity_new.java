/*
 * Shows one fixed page of the site full screen in a WebView with JavaScript on, dropping the title
 * bar and setting the fullscreen flag before the layout is inflated.
 */
package com.example.myapplication;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

// The screen that Payment_Activity's 3x-play.aspx link switches to: that page of the same site.
public class Payment_Activity_new extends AppCompatActivity {

    WebView webview;
    String url = "https://app.lucky-star.example/3x-play.aspx";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView below, which would otherwise make
        // it throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.how_to_play);

        webview = findViewById(R.id.webView);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(url);
    }
}
