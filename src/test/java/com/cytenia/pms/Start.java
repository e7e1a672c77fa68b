/*
 * Runs itself as one Robolectric JUnit test from main, then acts as the app's host over standard
 * input and output. The test launches whatever activity the package's launcher intent names. It
 * reads one JSON object per line: a download, a bridge message, an activity result or a destroy.
 * After each line it prints, as prefixed lines, the download requests, started screens and toast
 * that line caused, using counters and a reply target kept across lines.
 */
package com.cytenia.pms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Pair;
import android.webkit.CookieManager;

import com.getcapacitor.BridgeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/** The start (see README): runs the launcher activity in Robolectric and plays the rest of the host. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * runClasses honours the RunWith annotation, so the test still runs under Robolectric; the
     * exit status is 0 only when it passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cytenia.pms");
        // The class comes from the launcher intent and is started with it; the cast below requires
        // it to be a BridgeActivity.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        BridgeActivity activity = (BridgeActivity) controller.get();
        ShadowActivity screens = shadowOf(activity);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE));
        // Counts already printed, so each line reports only what it newly caused.
        int downloadsShown = 0, toastsShown = 0;
        // The latest screen started with a non-negative request code; every result line is
        // delivered to it.
        Intent lastForResult = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            JSONObject input = new JSONObject(line);
            if (input.has("download")) {
                String url = input.getString("download");
                if (input.has("cookie")) CookieManager.getInstance().setCookie(url, input.getString("cookie"));
                // An absent userAgent or contentDisposition becomes "", an absent mimeType null
                // and an absent contentLength 0; the cookie is stored first so the listener can
                // read it.
                shadowOf(activity.getBridge().getWebView()).getDownloadListener().onDownloadStart(url, input.optString("userAgent"),
                    input.optString("contentDisposition"), input.optString("mimeType", null), input.optLong("contentLength"));
            } else if (input.has("callbackId")) {
                // Answers may print later, for example when a result line completes a waiting
                // call.
                activity.getBridge().postMessage(line, answer -> System.out.println("response " + answer));
            } else if (input.has("resultCode")) {
                // A matches array replaces any data URI: {"resultCode":-1,"matches":["hi"]}
                // delivers RESULT_OK with EXTRA_RESULTS ["hi"].
                Intent data = input.has("data") ? new Intent().setData(Uri.parse(input.getString("data"))) : null;
                JSONArray matches = input.optJSONArray("matches");
                if (matches != null) {
                    ArrayList<String> texts = new ArrayList<>();
                    for (int i = 0; i < matches.length(); i++) texts.add(matches.getString(i));
                    data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, texts);
                }
                screens.receiveResult(lastForResult, input.getInt("resultCode"), data);
            } else if (input.optBoolean("destroy")) {
                controller.pause().stop().destroy();
            }
            for (; downloadsShown < downloads.getRequestCount(); downloadsShown++) {
                ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(downloadsShown));
                JSONObject headers = new JSONObject();
                // A repeated header name keeps only its last value in this object.
                for (Pair<String, String> header : request.getRequestHeaders()) headers.put(header.first, header.second);
                System.out.println("download " + new JSONObject().put("uri", request.getUri()).put("headers", headers)
                    .put("mimeType", request.getMimeType()).put("title", request.getTitle()).put("destination", request.getDestination()));
            }
            for (ShadowActivity.IntentForResult opened; (opened = screens.getNextStartedActivityForResult()) != null; ) {
                // A start with a negative request code is printed but never becomes the reply
                // target.
                if (opened.requestCode >= 0) lastForResult = opened.intent;
                JSONObject extras = new JSONObject();
                Bundle bundle = opened.intent.getExtras();
                if (bundle != null) for (String key : bundle.keySet()) extras.put(key, JSONObject.wrap(bundle.get(key)));
                System.out.println("opened " + new JSONObject().put("action", opened.intent.getAction())
                    .put("data", opened.intent.getDataString()).put("type", opened.intent.getType()).put("extras", extras));
            }
            // Several toasts after one line still print only the latest text; the count then
            // catches up.
            if (ShadowToast.shownToastCount() > toastsShown) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            toastsShown = ShadowToast.shownToastCount();
        }
    }
}
