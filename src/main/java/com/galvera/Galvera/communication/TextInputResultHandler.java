/*
 * Sends the outcome of a text input activity back to the web view through a per-request JavaScript
 * callback.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.GalveraTextInputActivity;

/**
 * Text Input result handler
 *
 */
final class TextInputResultHandler implements ActivityResultListener {
    final GalveraWebViewInputExtensions extensions;
    final String defaultText;
    final String callbackId;

    TextInputResultHandler(GalveraWebViewInputExtensions extensions, String defaultText, String callbackId) {
        this.extensions = extensions;
        this.defaultText = defaultText;
        this.callbackId = callbackId;
    }

    public final void onActivityResult(int resultCode, Intent data, Bundle extras) {
        String text = "";
        // Any result except RESULT_CANCELED takes the input extra, or an empty string if it is
        // absent; a cancel returns defaultText instead.
        if (resultCode != GalveraTextInputActivity.RESULT_CANCELED) {
            if (extras.containsKey("input")) {
                text = extras.getString("input");
            }
        } else {
            text = this.defaultText;
        }
        // The text is escaped for the single-quoted JavaScript string, and the raw result code is
        // passed so the page can tell a cancel from a submission.
        this.extensions.webView.evaluateJs(String.format("window.textinput_cb_%s('%s', %d);", this.callbackId, GalveraWebView.escapeJsString(text), resultCode));
    }
}
