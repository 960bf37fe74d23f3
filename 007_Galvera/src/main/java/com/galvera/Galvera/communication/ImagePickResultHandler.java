/*
 * Turns the result of an image-pick activity into encoded bytes. On success it loads the picked
 * image as a bitmap through the content resolver, then passes it to ImagePicker.encodeBitmap along
 * with the URI's last path segment and the output target, and hands the bytes to the callback.
 * Every other outcome ends in onBytesFailed.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.galvera.Galvera.core.OutputTarget;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Image pick result handler
 *
 */
final class ImagePickResultHandler implements ActivityResultListener {
    final OutputTarget outputTarget;
    final ByteArrayCallback callback;

    ImagePickResultHandler(OutputTarget outputTarget, ByteArrayCallback callback) {
        this.outputTarget = outputTarget;
        this.callback = callback;
    }

    public final void onActivityResult(int resultCode, Intent data, Bundle extras) {
        // -1 is Activity.RESULT_OK, so a cancel or any other code fails at once.
        if (resultCode != -1) {
            this.callback.onBytesFailed();
            return;
        }
        // With no returned Intent, selected stays null, and the NullPointerException it leads to
        // below is caught and reported as a failure.
        Uri selected = data != null ? data.getData() : null;
        try {
            byte[] result = ImagePicker.encodeBitmap(MediaStore.Images.Media.getBitmap(ContextHolder.getContext().getContentResolver(), selected), selected.getLastPathSegment(), this.outputTarget);
            this.callback.onBytesReady(result);
        } catch (NullPointerException e) {
            this.callback.onBytesFailed();
        } catch (FileNotFoundException e2) {
            this.callback.onBytesFailed();
        } catch (IOException e3) {
            this.callback.onBytesFailed();
        }
    }
}
