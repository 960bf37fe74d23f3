/*
 * Forwards a date chosen in a DatePickerDialog to the web view by calling a per-request JavaScript
 * callback named after callbackId.
 */
package com.galvera.Galvera.communication;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

/**
 * Date picker listener
 *
 */
final class DatePickerListener implements DatePickerDialog.OnDateSetListener {
    final GalveraWebViewInputExtensions extensions;
    final String callbackId;

    DatePickerListener(GalveraWebViewInputExtensions extensions, String callbackId) {
        this.extensions = extensions;
        this.callbackId = callbackId;
    }

    public final void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Year, zero-based month and day are passed unchanged; for example, id 7 calls
        // window.datepicker_cb_7(year,month,day).
        this.extensions.webView.evaluateJs(String.format("window.datepicker_cb_%s(%d,%d,%d);", this.callbackId, year, monthOfYear, dayOfMonth));
    }
}
