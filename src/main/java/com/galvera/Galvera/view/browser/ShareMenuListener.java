/*
 * Acts on a choice from the browser's share menu by its index. Index 0 copies the current URL to
 * the clipboard, 1 opens it in an outside app, and 2 does nothing. Any other index is ignored.
 */
package com.galvera.Galvera.view.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import com.galvera.Galvera.data.ActionList;
import com.galvera.Galvera.view.ActionSelectListener;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.ActivityHelper;

final class ShareMenuListener implements ActionSelectListener {
	ShareMenuListener(GalveraBrowserActivity browserActivity, GalveraBaseActivity activity){
		this.browserActivity = browserActivity;
		this.activity = activity;
	}
	
	/**
	 * Menu events are ignored; only index clicks act.
	 */
	public void onMenuEvent(ActionList eventData) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onIndexClicked(int ordinal) {
		switch(ordinal) {
		case 0:
			ClipboardManager clipboard = (ClipboardManager)browserActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			String url = browserActivity.browserView.webView.getUrl();
			
			// Before Honeycomb the clipboard only offers setText. Later versions take a plain-text
			// ClipData clip labelled "text".
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				clipboard.setText(url);
			} else {
				ClipData clip = ClipData.newPlainText("text", url);
				clipboard.setPrimaryClip(clip);;
			}
			break;
		case 1:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserActivity.browserView.webView.getUrl()));
			List<ResolveInfo> handlers = ActivityHelper.queryActivities(browserIntent);
			
			// The view intent is started only if at least one activity can handle it and the
			// second activity reference is not null. This avoids an ActivityNotFoundException when
			// no app handles the URL.
			if (handlers != null && handlers.size() > 0) {
				if (activity != null) {
					activity.startActivity(browserIntent);
				}
			}
			break;
		case 2:
			break;
		}
	}
	
	final GalveraBrowserActivity browserActivity;
	final GalveraBaseActivity activity;
}
