/*
 * Robolectric tests that drive MainActivity through its bridge. call posts a JSON plugin message
 * and files the answer under a counted callback id. opened takes the next screen started for a
 * result, reply returns a result to it, and answer reads the outcome, so plugin tests run in that
 * order. Downloads are tested by calling the WebView's download listener directly, then reading
 * the shadow DownloadManager, started screens and toasts. JUnit makes a new instance per test, so
 * each test has its own activity, answers and counter.
 */
package com.cytenia.pms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String APP_URL = "https://app.lodging-host.example/a.pdf";
    private static final String OTHER_URL = "https://other.example/b.pdf";
    /**
     * Set up while the instance is built, so each test starts with a resumed activity and a ready
     * bridge.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * No entry means no answer yet, which the cancel test checks with assertNull; a second answer
     * for one id would replace the first.
     */
    private final Map<String, JSONObject> answers = new HashMap<>();
    private int calls;

    /**
     * Options use unquoted keys and single quotes, which the lenient JSONObject parser accepts. A
     * rejection may answer during the call; other answers arrive later, when reply delivers a
     * result.
     */
    private String call(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++calls);
        activity.getBridge().postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options)).toString(), answer -> answers.put(id, answer));
        return id;
    }

    /** data[key] if resolved, else the error's code or message. */
    private String answer(String id, String key) throws Exception {
        // Throws if the id has no answer yet. For errors the key is ignored, so tests pass "": a
        // code such as "BUSY" wins, else the message, such as "Invalid file.". An absent data key
        // gives "", so "ok" + "" equals "ok".
        JSONObject answer = answers.get(id), error = answer.optJSONObject("error");
        return error == null ? answer.getJSONObject("data").optString(key) : error.optString("code", error.getString("message"));
    }

    private Intent opened() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Robolectric matches the intent to its request code and calls onActivityResult, which answers
     * the waiting plugin call.
     */
    private void reply(Intent opened, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(opened, resultCode, data);
    }

    private static Intent speech(String... matches) {
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(matches)));
    }

    @Test
    public void launcherStartsMainActivityWithBothPluginsOnItsBridge() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.cytenia.pms");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.getBridge().getPlugin("PmsFiles") instanceof PmsFilesPlugin);
        assertTrue(activity.getBridge().getPlugin("PmsSpeech") instanceof PmsSpeechPlugin);
    }

    @Test
    public void downloadsGoToDownloadManagerForAppHostsAndElseToAnotherApp() {
        DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE));
        CookieManager.getInstance().setCookie(APP_URL, "sid=abc");
        listener.onDownloadStart(APP_URL, "UA/1", "", "application/pdf", 1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The cookie stored for the URL must come back as a header; list equality also fixes the
        // order, Cookie before User-Agent.
        assertEquals(Arrays.asList(Pair.create("Cookie", "sid=abc"), Pair.create("User-Agent", "UA/1")), request.getRequestHeaders());
        assertEquals(APP_URL + " application/pdf a.pdf", request.getUri() + " " + request.getMimeType() + " " + request.getTitle());
        assertTrue(request.getDestination().getPath().endsWith("/Download/a.pdf"));
        assertEquals("Saving to Downloads", ShadowToast.getTextOfLatestToast());

        // A foreign host is expected to be handed to another app with ACTION_VIEW rather than to
        // DownloadManager.
        listener.onDownloadStart(OTHER_URL, "UA/1", "", null, 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + OTHER_URL, view.getAction() + " " + view.getDataString());
        // At API level 28 even the app host is expected to take that path; the level goes back to
        // 35 for the steps after.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        listener.onDownloadStart(APP_URL, "UA/1", "", null, 1);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        assertEquals(APP_URL, shadowOf(activity).getNextStartedActivity().getDataString());

        // Plain http is expected to do nothing: no screen, and the request and toast counts still
        // show only the first download.
        listener.onDownloadStart("http://app.lodging-host.example/a.pdf", "UA/1", "", null, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, downloads.getRequestCount());
        assertEquals(1, ShadowToast.shownToastCount());

        // Robolectric now throws ActivityNotFoundException when nothing takes an intent, so the
        // ACTION_VIEW hand-off fails and must be reported by toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        listener.onDownloadStart(OTHER_URL, "UA/1", "", null, 1);
        assertEquals("Download could not start. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesTheChosenDocument() throws Exception {
        // The longer earlier content proves the save replaces the whole file rather than
        // overwriting only its start.
        File file = File.createTempFile("saved", ".csv");
        Files.writeString(file.toPath(), "a longer earlier content");
        // Expected: the name trimmed, with slash and colon made underscores (" a/b:c.csv " to
        // "a_b_c.csv"), and the MIME type cut before its parameters ("text/csv").
        String save = call("PmsFiles", "save", "{base64:'YSxiCg==',name:' a/b:c.csv ',mimeType:'text/csv; charset=utf-8'}");
        Intent picker = opened();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT + " text/csv a_b_c.csv", picker.getAction() + " " + picker.getType() + " " + picker.getStringExtra(Intent.EXTRA_TITLE));
        reply(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("true", answer(save, "saved"));
        assertEquals("a,b\n", Files.readString(file.toPath()));
    }

    @Test
    public void saveRejectsBadInputAndASecondSaveAndAnswersCancelAndFailedWrites() throws Exception {
        // A blank name and a MIME type without a slash are both rejected.
        assertEquals("Invalid file.", answer(call("PmsFiles", "save", "{base64:'YQ==',name:'  '}"), ""));
        assertEquals("Invalid file.", answer(call("PmsFiles", "save", "{base64:'YQ==',mimeType:'csv'}"), ""));
        String tooLarge = Base64.encodeToString(new byte[20 * 1024 * 1024 + 3], Base64.NO_WRAP);
        assertEquals("File is too large.", answer(call("PmsFiles", "save", "{base64:'" + tooLarge + "'}"), ""));

        // This save waits on its picker, so the next save is refused and opened returns this
        // save's picker.
        String save = call("PmsFiles", "save", "{base64:'YQ=='}");
        assertEquals("A file is already being saved.", answer(call("PmsFiles", "save", "{base64:'YQ=='}"), ""));
        reply(opened(), Activity.RESULT_CANCELED, null);
        assertEquals("true", answer(save, "cancelled"));

        save = call("PmsFiles", "save", "{base64:'YQ=='}");
        // No provider is registered for this authority in the test, so the write is expected to
        // fail.
        reply(opened(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/a")));
        assertEquals("This file could not be saved.", answer(save, ""));
    }

    @Test
    public void recognizeResolvesTheFirstNonBlankOfThreeAlternativesNormalised() throws Exception {
        String recognize = call("PmsSpeech", "recognize", "{sessionId:'s-1',language:'hi-IN'}");
        Intent recognizer = opened();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH + " hi-IN 3", recognizer.getAction() + " "
            + recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE) + " " + recognizer.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        // The blank first alternative is skipped. The second is expected NFC-normalised (e plus
        // combining accent to é), with its newline and spaces squeezed to one space, and cut to
        // 800 characters: 5 for "Café " plus 795 x's.
        reply(recognizer, Activity.RESULT_OK, speech(" \n", "Cafe\u0301\n  " + "x".repeat(900)));
        assertEquals("ok", answer(recognize, "status"));
        assertEquals("Caf\u00e9 " + "x".repeat(795), answer(recognize, "text"));

        // Only three alternatives count: all three are blank, so "fourth" is ignored and the text
        // is empty with status ok.
        recognize = call("PmsSpeech", "recognize", "{sessionId:'s-2'}");
        reply(opened(), Activity.RESULT_OK, speech(" ", "", " ", "fourth"));
        assertEquals("ok", answer(recognize, "status") + answer(recognize, "text"));
    }

    @Test
    public void recognizeChecksSessionFallsBackToEnglishAndAnswersEachOutcome() throws Exception {
        assertEquals("INVALID_SESSION", answer(call("PmsSpeech", "recognize", "{sessionId:'a b'}"), ""));

        // While one recognize waits another gets BUSY, and fr-FR is expected to fall back to
        // en-IN.
        String recognize = call("PmsSpeech", "recognize", "{sessionId:'s-1',language:'fr-FR'}");
        assertEquals("BUSY", answer(call("PmsSpeech", "recognize", "{sessionId:'s-2'}"), ""));
        Intent recognizer = opened();
        assertEquals("en-IN", recognizer.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        reply(recognizer, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", answer(recognize, "status"));

        recognize = call("PmsSpeech", "recognize", "{sessionId:'s-3'}");
        // A result code other than OK or cancelled is expected to reject.
        reply(opened(), Activity.RESULT_FIRST_USER, null);
        assertEquals("NATIVE_SPEECH_FAILED", answer(recognize, ""));

        // Without a recognizer activity, recognize resolves as unavailable instead of rejecting.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("unavailable", answer(call("PmsSpeech", "recognize", "{sessionId:'s-4'}"), "status"));
    }

    @Test
    public void cancelResolvesOnlyTheMatchingSessionAndTheLateResultIsIgnored() throws Exception {
        String recognize = call("PmsSpeech", "recognize", "{sessionId:'s-1'}");
        Intent recognizer = opened();
        // Cancel for another session resolves with no status and leaves the waiting recognize
        // unanswered.
        assertEquals("", answer(call("PmsSpeech", "cancel", "{sessionId:'s-2'}"), "status"));
        assertNull(answers.get(recognize));
        assertEquals("", answer(call("PmsSpeech", "cancel", "{sessionId:'s-1'}"), "status"));
        assertEquals("cancelled", answer(recognize, "status"));

        // After cancel, the plugin stays busy until the recognizer's late result arrives. That
        // result must not replace the cancelled answer, and only then is a new session accepted
        // and left waiting.
        assertEquals("BUSY", answer(call("PmsSpeech", "recognize", "{sessionId:'s-3'}"), ""));
        reply(recognizer, Activity.RESULT_OK, speech("late"));
        assertEquals("cancelled", answer(recognize, "status"));
        assertNull(answers.get(call("PmsSpeech", "recognize", "{sessionId:'s-3'}")));
    }

    @Test
    public void closingTheAppResolvesAWaitingRecognizeAsCancelled() throws Exception {
        String recognize = call("PmsSpeech", "recognize", "{sessionId:'s-1'}");
        // Pausing, stopping and destroying in order must answer the waiting call.
        controller.pause().stop().destroy();
        assertEquals("cancelled", answer(recognize, "status"));
    }
}
