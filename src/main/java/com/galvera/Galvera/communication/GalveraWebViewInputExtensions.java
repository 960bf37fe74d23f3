/*
 * Replaces the web view's own handling of date and text inputs with native Android UI. The
 * JavaScript snippets install capture-phase focus listeners that blur the field, give it a numeric
 * id, call datePicker or textInput on the bridge object, and register a window callback named
 * after that id. The dialog listener and the result handler receive this object and the id. When a
 * window callback runs, it writes the value back into the field and clears the data-focused
 * marker.
 */
package com.galvera.Galvera.communication;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.galvera.Galvera.view.ActivityHelper;
import com.galvera.Galvera.view.Screen;
import com.galvera.Galvera.view.GalveraWebView;

public class GalveraWebViewInputExtensions
{
	/**
	 * Supplies the context that hosts the date dialog.
	 */
	GalveraWebView webView;
	/**
	 * Listener for date inputs. A value with fewer than three dash-separated parts falls back to
	 * today's date. Otherwise the month is shifted to zero-based before the native call, and the
	 * callback adds one back and zero-pads, so month 0 and day 5 are written as 01 and 05.
	 */
	public static String DATE_PICKER_JS_SNIPPET = "document.body.addEventListener('focus', function (e) { if (window.ieDateInputDisabled) { return; } var target = e.target; if (target.tagName.toLowerCase() != 'input' || target.getAttribute('type') !== 'date') { return; } e.preventDefault(); e.stopPropagation(); if (target.getAttribute('data-focused') == '1') { return; } " +
		" target.setAttribute('data-focused', '1'); target.blur(); var value = target.value; var parts = value.split('-'); if (parts.length < 3) { var curdate = new Date(); parts = [curdate.getFullYear(), curdate.getMonth(), curdate.getDate()]; } else { parts[1] = Number(parts[1]) - 1; } var y = Number(parts[0]); var m = Number(parts[1]); var d = Number(parts[2]); window.next_date_picker_id = window.next_date_picker_id || 0; " +
		"id = window.next_date_picker_id++; everyplayinput.datePicker(id, y, m, d); console.log('write opening ' + id); window['datepicker_cb_' + id] = function (year, month, day) { delete window['datepicker_cb_' + id];" +
		" month++; if (month < 10) { month = '0' + month;  } if (day < 10) { day = '0' + day; } target.value = year + '-' + month + '-' + day; target.setAttribute('data-focused', '0');  } }, true);";
	/**
	 * First half of the text-input snippet. It ends inside a quoted JavaScript string, so
	 * textInputJsSnippet must insert the default action label between the two halves.
	 */
	public static String TEXT_INPUT_JS_SNIPPET_1H = "document.body.addEventListener('focus', function (e) { if (window.ieTextInputDisabled) { return; } var target = e.target; if (target.tagName.toLowerCase() != 'input' && target.tagName.toLowerCase() != 'textarea') { return; } if (target.tagName.toLowerCase() == 'input' && ['text', 'password', 'email', 'numer'].indexOf(target.type) == -1) { return; } e.preventDefault(); e.stopPropagation(); if (target.getAttribute('data-focused') == '1' || target.getAttribute('data-disable-ie') == '1') { return; } " +
		" target.setAttribute('data-focused', '1'); target.blur(); var type = 'text'; if (target.tagName.toLowerCase() == 'textarea') { type = 'textarea' } else if (target.type != null) { type = target.type; } var value = target.value; " +
		"window.next_text_input_id = window.next_text_input_id || 0; id = window.next_text_input_id++; everyplayinput.textInput(id, value || '', type, target.getAttribute('placeholder') || '', target.getAttribute('data-action-label') || '";
	/**
	 * Closes that string. The callback stores the result code in data-last-exit-code, sets the
	 * value and dispatches a change event, falling back to createEvent when window.Event is
	 * missing.
	 */
	public static String TEXT_INPUT_JS_SNIPPET_2H = "'); console.log('write opening ' + id); window['textinput_cb_' + id] = function (input, resultCode) { delete window['textinput_cb_' + id]; target.setAttribute('data-last-exit-code', resultCode); target.value = input; target.setAttribute('data-focused', '0'); var evt; if (window.Event) { evt = new Event('change'); } else {evt = document.createEvent('HTMLEvents'); evt.initEvent('change', false, true);} target.dispatchEvent(evt); " +
		" } }, true);";

	public GalveraWebViewInputExtensions(GalveraWebView wv)
	{
		webView = wv;
	}

	/**
	 * webViewLang is inserted as-is into the single-quoted literal and becomes the action label
	 * used when the field has no data-action-label.
	 */
	public static String textInputJsSnippet(String webViewLang)
	{
		return TEXT_INPUT_JS_SNIPPET_1H + webViewLang + TEXT_INPUT_JS_SNIPPET_2H;
	}

	/**
	 * Called from page JavaScript with a zero-based month, which matches what DatePickerDialog
	 * expects.
	 */
	@JavascriptInterface
	public void datePicker(String callbackId, int y, int m, int d)
	{
		new DatePickerDialog(webView.getContext(), new DatePickerListener(this, callbackId), y, m, d).show();

		return;
	}

	/**
	 * Passes the field's value, placeholder, type and button label to the text-input screen as
	 * extras. The original text and the callback id go to the result handler.
	 */
	@JavascriptInterface
	public void textInput(String callbackId, String text, String type, String hint, String buttonText)
	{
		Intent i = ActivityHelper.createIntent(Screen.TEXT_INPUT);

		i.putExtra("text", text);
		i.putExtra("hint", hint);
		i.putExtra("type", type);
		i.putExtra("button", buttonText);

		ActivityHelper.startActivityWithCallback(i, new TextInputResultHandler(this, text, callbackId));

		return;
	}
}
