/*
 * Shows a web page inside the app under a toolbar whose title and address come from the starting
 * intent. onCreate picks the address and falls back to a default when the "itemGeneralData" extra
 * is empty. It loads the page only when a connection is detected and otherwise shows a snackbar.
 * loadWebView covers the screen with a progress dialog the user cannot cancel; its WebViewClient
 * closes the dialog when the page finishes or an error arrives, and its WebChromeClient reports
 * progress in the activity title. The options menu can pass the same address to another app or
 * close the screen.
 */
package com.rb.teke_driver.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rb.teke_driver.R;
import com.rb.teke_driver.communication.libraries.ConnectionDetector;
import com.rb.teke_driver.controllers.libraries.ExceptionHandler;

public class Activity_WebView extends AppCompatActivity {
    private static final String TAG = "Activity_WebView";
    private View snackBarView;
    private WebView myWebView;
    private String destinationURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before the rest of setup so an uncaught exception on any thread without its
        // own handler goes to ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_web_view);
        snackBarView = findViewById(R.id.detailView);

        // Status bar colouring exists only from API 21 (Lollipop), and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.primaryDark));
        }

        myWebView = (WebView) findViewById(R.id.detailView);
        ConnectionDetector netDetector = new ConnectionDetector(this);
        // Kept in a field because the "open in browser" menu item reuses it; a missing extra and
        // an empty one both give the default address.
        destinationURL = !TextUtils.isEmpty(getIntent().getStringExtra("itemGeneralData")) ? getIntent().getStringExtra("itemGeneralData") : "http://cabhub.example/";
        String title = !TextUtils.isEmpty(getIntent().getStringExtra("filter")) ? getIntent().getStringExtra("filter") : "Cab Hub";
        // When offline nothing is loaded, so the page stays blank and only the snackbar reports
        // the problem.
        if (netDetector.isConnectedToInternet()) {
            loadWebView(destinationURL);
        } else {
            Log.e(TAG, getString(R.string.no_internet));
            Snackbar snackbar = Snackbar.make(snackBarView, R.string.no_internet, Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.snackbar));
            snackbar.show();
        }

        // Enable back button on the action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The ic_cancel icon replaces the usual back arrow; tapping it arrives as
        // android.R.id.home and ends the screen through onBackPressed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_cancel);
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.openInBrowser:
                // Hands the stored address to whichever app handles ACTION_VIEW for it, usually a
                // browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destinationURL)));
                return true;

            case android.R.id.home:
                Log.v(TAG, "Calling back press next");
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void loadWebView(String targetUrl) {

        Log.d(TAG, "Web view loaded. To use url: " + targetUrl);

        myWebView.setWebViewClient(new WebViewClient());

        // Shown at once and not dismissable by the user; only onPageFinished or onReceivedError
        // below close it.
        final ProgressDialog mProgress = ProgressDialog.show(this, "", "Loading...");
        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);
        final Activity activity = this;

        myWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            }

            // Loading the URL in this same view and returning true keeps followed links inside the
            // WebView instead of handing them to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Stops loading only while the dialog is still up, so an error reported after the
                // page has finished changes nothing here.
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                    myWebView.stopLoading();

                }
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                activity.setTitle("Loading...");
                // Activity.setProgress takes 0 to 10000 while WebView reports 0 to 100, hence the
                // factor: 50 percent becomes 5000.
                activity.setProgress(progress * 100);
                if (progress == 100) {
                    activity.setTitle("View Page");
                }
            }
        });
        myWebView.loadUrl(targetUrl);
    }

}
