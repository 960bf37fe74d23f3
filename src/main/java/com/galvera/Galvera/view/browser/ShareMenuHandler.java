package com.galvera.Galvera.view.browser;

import android.content.Intent;
import android.net.Uri;

import com.galvera.Galvera.data.ActionList;
import com.galvera.Galvera.view.ActionSelectListener;
import com.galvera.Galvera.view.ActivityHelper;
import com.galvera.Galvera.view.GalveraBaseActivity;

import java.util.List;

final class ShareMenuHandler
    implements ActionSelectListener
{
    final GalveraBrowserActivity browser;
    final GalveraBaseActivity hostActivity;

    ShareMenuHandler(GalveraBrowserActivity browser, GalveraBaseActivity hostActivity)
    {
        this.browser = browser;
        this.hostActivity = hostActivity;
    }

    public final void onIndexClicked(int index)
    {
        switch (index)
        {
        default:
            return;

        case 0:
        {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)browser.getSystemService("clipboard");
            String url = browser.browserView.webView.getUrl();
            // Below API 11 only the older text-only clipboard call exists.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                clipboard.setText(url);
                return;
            }
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("text", url));
            return;
        }

        case 1:
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(browser.browserView.webView.getUrl()));
            List activities = ActivityHelper.queryActivities(intent);
            // Starts the intent only when some activity can handle it and a host activity was
            // given; otherwise nothing happens.
            if (activities != null && activities.size() > 0 && hostActivity != null)
            {
                hostActivity.startActivity(intent);
                return;
            }
            break;
        }
    }

    /**
     * List actions from the dialog are ignored.
     */
    public final void onButtonClicked(ActionList actionList)

    {
    }
}
