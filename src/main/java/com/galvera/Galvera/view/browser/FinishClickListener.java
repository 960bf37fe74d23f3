package com.galvera.Galvera.view.browser;

import android.os.Bundle;
import android.view.View;

/**
 * Handles the close button. It finishes the browser with result code 50005, the intent's id (0
 * when absent) and the web view's current URL as end_url, which is the same data finish()
 * publishes.
 */
final class FinishClickListener implements View.OnClickListener {
	FinishClickListener(GalveraBrowserActivity browserActivity){
		this.activity = browserActivity;
	}
	
	@Override
	public void onClick(View view) {
		Bundle publishData = new Bundle();
        publishData.putInt("id", activity.getIntent().getIntExtra("id", 0));
        publishData.putString("end_url", activity.browserView.webView.getUrl());
		
		activity.finishWithResult(50005, publishData);
	}
	
	final GalveraBrowserActivity activity;
}
