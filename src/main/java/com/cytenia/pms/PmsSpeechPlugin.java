/*
 * Runs the system speech recognizer for the web page and answers with a status of "ok",
 * "cancelled" or "unavailable", plus text on success. recognize checks the session id, then on the
 * UI thread records the call and session and opens the recognizer. speechResult, cancel or
 * handleOnDestroy settles that call and clears them. activityOpen tracks the recognizer window
 * apart from pendingCall, so a new request stays BUSY until the window returns, even after a
 * cancel.
 */
package com.cytenia.pms;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.text.Normalizer;
import java.util.ArrayList;

@CapacitorPlugin(name = "PmsSpeech")
public class PmsSpeechPlugin extends Plugin {
    private PluginCall pendingCall;
    private String pendingSession;
    private boolean activityOpen;

    /**
     * The text key is left out when text is null, as with cancelled or unavailable results.
     */
    private JSObject result(String status, String text) {
        JSObject value = new JSObject();
        value.put("status", status);
        if (text != null) value.put("text", text);
        return value;
    }

    @PluginMethod
    public void recognize(PluginCall call) {
        String session = call.getString("sessionId", "");
        // Ids of 1 to 80 letters, digits or hyphens pass; an empty or missing id is rejected.
        if (!session.matches("[A-Za-z0-9-]{1,80}")) {
            call.reject("Invalid voice session.", "INVALID_SESSION");
            return;
        }
        // Any language other than exactly "hi-IN" falls back to "en-IN".
        String language = "hi-IN".equals(call.getString("language")) ? "hi-IN" : "en-IN";
        getActivity().runOnUiThread(() -> {
            if (activityOpen || pendingCall != null) {
                call.reject("A voice window is already open.", "BUSY");
                return;
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "hi-IN".equals(language) ? "\u0905\u092a\u0928\u0940 \u092c\u0941\u0915\u093f\u0902\u0917 \u092c\u094b\u0932\u0947\u0902" : "Speak your reservation");
            // Recorded before launching so speechResult and cancel can match against them; each
            // catch below undoes this.
            pendingCall = call;
            pendingSession = session;
            activityOpen = true;
            try {
                startActivityForResult(call, intent, "speechResult");
            } catch (ActivityNotFoundException error) {
                clearPending();
                activityOpen = false;
                // A device with no recognizer resolves with "unavailable" instead of rejecting, so
                // the page handles it as a normal outcome.
                call.resolve(result("unavailable", null));
            } catch (SecurityException error) {
                clearPending();
                activityOpen = false;
                call.reject("Speech recognition permission is unavailable.", "PERMISSION_DENIED");
            } catch (RuntimeException error) {
                clearPending();
                activityOpen = false;
                call.reject("Speech recognition could not start.", "NATIVE_SPEECH_FAILED");
            }
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        String session = call.getString("sessionId", "");
        getActivity().runOnUiThread(() -> {
            // Only the matching session is cancelled; the cancel call itself resolves even when
            // nothing matched.
            if (pendingCall != null && session.equals(pendingSession)) {
                PluginCall active = pendingCall;
                clearPending();
                active.resolve(result("cancelled", null));
            }
            call.resolve();
        });
    }

    @ActivityCallback
    private void speechResult(PluginCall call, ActivityResult result) {
        activityOpen = false;
        // A result for a call already cancelled or replaced is dropped; the callback id ties the
        // result to the call that opened the window.
        if (call == null || pendingCall == null || !call.getCallbackId().equals(pendingCall.getCallbackId())) return;
        clearPending();
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            call.resolve(result("cancelled", null));
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK) {
            call.reject("Speech recognition did not complete.", "NATIVE_SPEECH_FAILED");
            return;
        }
        Intent data = result.getData();
        ArrayList<String> matches = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        String text = "";
        if (matches != null) {
            // The first non-blank of up to three alternatives wins; whitespace runs collapse and
            // text is capped at 800 characters, so "  check   in " becomes "check in". If none
            // qualifies, the status is "ok" with empty text.
            for (int i = 0; i < Math.min(matches.size(), 3); i++) {
                if (matches.get(i) != null && !matches.get(i).trim().isEmpty()) {
                    text = Normalizer.normalize(matches.get(i), Normalizer.Form.NFC).replaceAll("\\s+", " ").trim();
                    if (text.length() > 800) text = text.substring(0, 800);
                    break;
                }
            }
        }
        call.resolve(result("ok", text));
    }

    private void clearPending() {
        pendingCall = null;
        pendingSession = null;
    }

    @Override
    protected void handleOnDestroy() {
        if (pendingCall != null) pendingCall.resolve(result("cancelled", null));
        clearPending();
        activityOpen = false;
    }
}
