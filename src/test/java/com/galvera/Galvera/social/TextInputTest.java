package com.galvera.Galvera.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.view.GalveraTextInputActivity;
import com.galvera.Galvera.view.GalveraWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * A text field of the web app is edited in the native text input screen, and the text goes back
 * to the page's callback.
 */
@RunWith(GalveraTestRunner.class)
public class TextInputTest {

    @Test
    public void typedTextGoesBackToThePageCallback() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GalveraActivityCallbacks.attach(host, null);
        GalveraWebView webView = new GalveraWebView(host);
        host.setContentView(webView);
        GalveraWebViewInputExtensions input = new GalveraWebViewInputExtensions(webView);

        input.textInput("4", "old", "text", "Your name", "Save");
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(GalveraTextInputActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("old", intent.getStringExtra("text"));

        GalveraTextInputActivity screen = Robolectric.buildActivity(GalveraTextInputActivity.class, intent).setup().get();
        assertEquals("Save", ((Button) screen.findViewById(R.id.galveraTextInputDone)).getText().toString());
        ((EditText) screen.findViewById(R.id.galveraTextInputInput)).setText("new name");
        screen.findViewById(R.id.galveraTextInputDone).performClick();
        assertTrue(screen.isFinishing());

        // The host is not a Galvera activity, so the result comes back through the receiver that
        // the launch put into the intent.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("textinput_cb_4('new name', 2)"));
    }
}
