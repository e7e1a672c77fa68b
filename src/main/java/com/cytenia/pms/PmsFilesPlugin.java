/*
 * Saves a Base64 payload from the web page to a location the user picks in the system document
 * picker. save validates and decodes the input, stores the bytes in pendingBytes and opens the
 * picker. documentCreated takes the bytes back, clears the field and writes them to the chosen
 * URI. pendingBytes is set only while a picker is open, and both methods are synchronized, so a
 * second save is rejected until the first finishes.
 */
package com.cytenia.pms;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

@CapacitorPlugin(name = "PmsFiles")
public class PmsFilesPlugin extends Plugin {
    private byte[] pendingBytes;

    @PluginMethod
    public synchronized void save(PluginCall call) {
        if (pendingBytes != null) {
            call.reject("A file is already being saved.");
            return;
        }
        String base64 = call.getString("base64", "");
        // Path separators, wildcards and control characters become underscores, so "a/b:c.pdf"
        // turns into "a_b_c.pdf".
        String name = call.getString("name", "lodging-download")
            .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
            .trim();
        // Parameters are dropped, so "text/csv; charset=utf-8" becomes "text/csv" before the
        // format check.
        String mimeType = call.getString("mimeType", "application/octet-stream").split(";", 2)[0];
        // The text limit sits above the decoded one: 20 MiB of bytes needs 27,962,028 Base64
        // characters, under the 29,360,128 allowed here.
        if (base64.length() > 28 * 1024 * 1024 || base64.isEmpty() || name.isEmpty()
            || name.length() > 160 || !mimeType.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) {
            call.reject("Invalid file.");
            return;
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            if (bytes.length > 20 * 1024 * 1024) {
                call.reject("File is too large.");
                return;
            }
            pendingBytes = bytes;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_TITLE, name);
            startActivityForResult(call, intent, "documentCreated");
        } catch (Exception error) {
            pendingBytes = null;
            call.reject("This file could not be saved.");
        }
    }

    @ActivityCallback
    private synchronized void documentCreated(PluginCall call, ActivityResult result) {
        // The field is cleared before any early return, so a dismissed or failed picker never
        // blocks the next save.
        byte[] bytes = pendingBytes;
        pendingBytes = null;
        if (call == null) return;
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        if (bytes == null) {
            call.reject("Reopen the file and try saving again.");
            return;
        }
        // Mode "wt" truncates the target, so an existing document the user picks is replaced
        // rather than partly overwritten.
        try (OutputStream stream = getContext().getContentResolver().openOutputStream(uri, "wt")) {
            if (stream == null) throw new IllegalStateException("Missing output stream");
            stream.write(bytes);
            call.resolve(new JSObject().put("saved", true));
        } catch (Exception error) {
            call.reject("This file could not be saved.");
        }
    }
}
