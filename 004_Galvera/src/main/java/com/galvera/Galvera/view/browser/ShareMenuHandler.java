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

    ShareMenuHandler(GalveraBrowserActivity everyplaybrowseractivity, GalveraBaseActivity everyplaybaseactivity)
    {
        browser = everyplaybrowseractivity;
        hostActivity = everyplaybaseactivity;
    }

    public final void onIndexClicked(int i)
    {
        switch (i)
        {
        default:
            return;

        case 0:
        {
            android.content.ClipboardManager clipboardmanager = (android.content.ClipboardManager)browser.getSystemService("clipboard");
            String s = browser.browserView.webView.getUrl();
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                clipboardmanager.setText(s);
                return;
            }
            clipboardmanager.setPrimaryClip(android.content.ClipData.newPlainText("text", s));
            return;
        }

        case 1:
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(browser.browserView.webView.getUrl()));
            List list = ActivityHelper.queryActivities(intent);
            if (list != null && list.size() > 0 && hostActivity != null)
            {
                hostActivity.startActivity(intent);
                return;
            }
            break;
        }
    }

    public final void onButtonClicked(ActionList actionlist)

    {
    }
}
