/*
 * Base activity that hosts an optional web container and reports its outcome to whoever started
 * it. The outcome travels two ways: through setResult for a startActivityForResult caller, and
 * through a ResultReceiver extra that finish sends to. Its own onActivityResult passes each child
 * result to ActivityHelper.deliverResult, which matches the request code to a waiting listener.
 * The web container and its JavaScript bridge are created lazily by showWebView, paused and
 * resumed with the activity, and torn down in onDestroy.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraWebAppBridge;
import com.galvera.Galvera.config.Config;

public class GalveraBaseActivity extends Activity
{
    protected GalveraWebAppBridge appBridge = null;
    /**
     * Kept next to setResult so finish can also send the code and data through the result
     * receiver; they stay 0 and null unless setResultWithData ran.
     */
    protected int resultCode = 0;
    protected Bundle resultData = null;
    protected NativeOverlayView webContainer = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras = null;
        if (data != null)
            extras = data.getBundleExtra("data");
        new StringBuilder("onActivityResult ").append(requestCode).append(" ").append(resultCode).append(" ").append(extras).toString();
        // Unmatched request codes have no effect, because deliverResult just returns false.
        ActivityHelper.deliverResult(requestCode, resultCode, data, extras);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        GalveraActivityCallbacks.register(getApplication());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (this.webContainer != null)
        {
            // appBridge is always created together with webContainer in showWebView, so it is
            // non-null here. The JavaScript interface is removed before the bridge is destroyed
            // and the container released, and both fields are then cleared.
            ViewUtils.removeViewSafely(this.webContainer);
            this.webContainer.controller.webView.removeJavascriptInterface("everyplaynative");
            this.appBridge.destroy();
            this.webContainer.release();
            this.appBridge = null;
            this.webContainer = null;
        }
    }

    @Override
    public void finish()
    {
        // Sends after super.finish. With no receiver extra, as when ActivityHelper launched it
        // from a base activity, only setResult carries the outcome.
        super.finish();
        if (getResultReceiver() != null)
            getResultReceiver().send(this.resultCode, this.resultData);
    }

    /**
     * Used by the open tasks to hand a path, session id or video data to the previous screen, with
     * result codes 50001 to 50004.
     */
    public final void finishWithResult(int resultCode, Bundle resultData)
    {
        setResultWithData(resultCode, resultData);
        finish();
    }

    public final NativeOverlayView getWebContainer()
    {
        return this.webContainer;
    }

    @Override
    protected void onPause()
    {
        // The controller is paused before super.onPause and resumed after super.onResume.
        if ((this.webContainer != null) && (this.webContainer.controller != null))
            this.webContainer.controller.pause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if ((this.webContainer != null) && (this.webContainer.controller != null))
            this.webContainer.controller.resume();
    }

    public final void setResultWithData(int resultCode, Bundle resultData)
    {
        this.resultCode = resultCode;
        this.resultData = resultData;
        Intent intent = new Intent();
        // Stored under data so the receiving onActivityResult can pull it out as a bundle.
        intent.putExtra("data", resultData);
        setResult(resultCode, intent);
    }

    protected final void showWebView()
    {
        // Built once per activity; later calls only load a new URL into the existing container.
        if (this.webContainer == null)
        {
            this.webContainer = new NativeOverlayView(this);
            this.appBridge = new GalveraWebAppBridge(this.webContainer);
            this.webContainer.controller.webView.addJavascriptInterface(this.appBridge, "everyplaynative");
            this.webContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        // The intent's url extra takes precedence; otherwise the base web URL plus the default
        // path is used. getExtras() must be non-null, so the starting intent needs at least one
        // extra.
        this.webContainer.loadUrl(getIntent().getExtras().getString("url", Config.getConfigValue("kGalveraBaseWebUrlKey") + Config.getConfigValue("kGalveraDefaultPathKey")));
    }

    private ResultReceiver getResultReceiver()
    {
        return (ResultReceiver)getIntent().getParcelableExtra("GalveraResultReceiver");
    }
}
