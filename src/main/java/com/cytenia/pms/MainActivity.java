/*
 * Hosts the Capacitor web view, registers the two native plugins and routes each download the page
 * triggers. HTTPS downloads from the app's own two hosts on Android 10 or later go to the system
 * download manager with the web view's cookies and user agent, so the server sees the same
 * session. Other HTTPS links are handed to an external app, and non-HTTPS links are dropped.
 */
package com.cytenia.pms;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that getBridge
        // relies on below.
        registerPlugin(PmsFilesPlugin.class);
        registerPlugin(PmsSpeechPlugin.class);
        super.onCreate(savedInstanceState);
        WebView.setWebContentsDebuggingEnabled(false);
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Uri uri = Uri.parse(url);
            // Non-HTTPS URLs, such as data or blob links, return here with no feedback.
            if (!"https".equalsIgnoreCase(uri.getScheme())) return;
            try {
                // Session cookies are only attached for the app's own hosts; everything else opens externally.
                if (("app.lodging-host.example".equalsIgnoreCase(uri.getHost()) || "lodging-host.example".equalsIgnoreCase(uri.getHost()))
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    if (cookies != null) request.addRequestHeader("Cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    if (mimeType != null) request.setMimeType(mimeType);
                    // The name comes from Content-Disposition when present, otherwise from the URL
                    // and MIME type.
                    String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    request.setTitle(name);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                    ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                    Toast.makeText(this, "Saving to Downloads", Toast.LENGTH_SHORT).show();
                    return;
                }

                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception ignored) {
                // Reached when, for example, no installed app handles the view intent or the
                // download manager rejects the request.
                Toast.makeText(this, "Download could not start. Please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
