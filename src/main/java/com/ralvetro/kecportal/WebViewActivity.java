/*
 * Shows an HTML fragment passed in the "data" extra in a full-size, zoomable WebView, as
 * ViewThread does for a tapped table. The fragment is URL-decoded, wrapped into a full page by
 * AppUtils.wrapHtml and loaded with the portal server's address as base URL, so relative links and
 * images resolve against that server. Without the extra the screen stays empty. A decoding failure
 * shows an error dialog whose button closes the activity.
 */
package com.ralvetro.kecportal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.ralvetro.kecportal.helper.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_webview);
        this.showContent();
    }

    void showContent() {

        Bundle bundle = getIntent().getExtras();
        if (bundle == null || !bundle.containsKey("data")) {
            return;
        }

        WebView webView = this.findViewById(R.id.webView);
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Pinch zoom stays on while the on-screen zoom buttons are hidden; wide viewport with
        // overview mode opens the page zoomed out to fit its width.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptEnabled(true);
        AppUtils.copyFontToStorage(this);

        String content = "";
        try {
            // URL decoding turns "+" into a space, so a literal plus in the table text shows as a
            // space unless it was encoded as %2B.
            content = URLDecoder.decode(bundle.getString("data"), "UTF-8");
            content = AppUtils.wrapHtml(content);
            System.out.println(content);
            webView.loadDataWithBaseURL("http://www.portal.example:8200", content, "text/html", "UTF-8", null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(WebViewActivity.this.getApplicationContext());
                        builder.content("Something wrong try again.");
                        builder.title("Error!");
                        builder.positiveText("Ok");
                        // The button dismisses the dialog and finishes the activity; the dialog
                        // cannot be cancelled by back or by an outside tap, so this button is the
                        // only way out.
                        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction button) {
                                dialog.dismiss();

                                WebViewActivity.this.finish();

                            }
                        });
                        builder.cancelable(false);
                        builder.canceledOnTouchOutside(false);
                        builder.show();
                    } catch (Exception e) {

                    }

                }
            });
        }
    }
}
