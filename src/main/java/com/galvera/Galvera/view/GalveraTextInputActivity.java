/*
 * Full-screen native text entry configured by the intent extras "button", "hint", "text" and
 * "type"; it returns the typed text to the caller under the "input" key. The keyboard Done action,
 * the Done button and a back key caught before the IME all return the text. The system back path
 * returns an empty bundle with RESULT_CANCELED.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvera.Galvera.R;

/**
 * Native text-input screen that returns the entered text through finishWithResult with one of the result
 * codes below.
 */
public class GalveraTextInputActivity extends GalveraBaseActivity implements BrowserActionListener {

	/**
	 * Pre-IME key events from this field come to handleKeyCode.
	 */
	GalveraEditText inputField = null;
	private Button doneButton = null;
	
	/**
	 * RESULT_CANCELED is 0, the same value as Activity.RESULT_CANCELED, and hides that inherited
	 * name here.
	 */
	public static int RESULT_CANCELED = 0;
	public static int RESULT_BACK_KEY = 1;
	public static int RESULT_DONE = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ADJUST_RESIZE shrinks the layout so the Done button stays above the keyboard;
		// ALWAYS_VISIBLE asks for the keyboard when the activity opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.galvera_text_input);
		inputField = (GalveraEditText) findViewById(R.id.galveraTextInputInput);
		doneButton = (Button) findViewById(R.id.galveraTextInputDone);
		
		// Lets this activity see the back key before the input method handles it.
		inputField.setPreImeKeyListener(this);
		
		// Set input field texts/values
		Intent i = getIntent();
		
		doneButton.setText(i.getStringExtra("button"));
		inputField.setHint(i.getStringExtra("hint"));
		inputField.setText(i.getStringExtra("text"));
		
		// The "type" extra must be present, because equalsIgnoreCase is called on it; a null value
		// throws NullPointerException.
		String type = i.getStringExtra("type");
		// Plain single-line text is the default, and any unrecognized type keeps it.
		inputField.setInputType(InputType.TYPE_CLASS_TEXT);
		if(type.equalsIgnoreCase("textarea")){
			inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}else if(type.equalsIgnoreCase("password")){
			inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}else if(type.equalsIgnoreCase("email")){
			inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}else if(type.equalsIgnoreCase("number")){
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		
		// Set cursor to the end of the input text
		inputField.setSelection(inputField.getText().length());
		
        // Change enter to Done
        inputField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so their default handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	finishWithResult(RESULT_DONE);
                    return true;
                }
                return false;
            }
        });
		
		// Show keyboard once the input field has been laid out.
		inputField.post(new Runnable() {
		    @Override
		    public void run() {
		        InputMethodManager keyboard = (InputMethodManager)
		        		getSystemService(Context.INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(inputField, 0);
		    }
		});
	}

    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    final void finishWithResult(int resultCode) {
		Bundle output= new Bundle();
		// Takes a snapshot of the current text under the "input" key.
		output.putString("input", inputField.getText().toString());
		finishWithResult(resultCode, output);
    }
    
	public void doneClicked(View theButton) {
		finishWithResult(RESULT_DONE);
	}
	
	public void onBackPressed() {
		// The bundle has no "input" key, unlike the RESULT_BACK_KEY path from handleKeyCode, which
		// includes the text.
		Bundle output= new Bundle();
		finishWithResult(RESULT_CANCELED, output);
	}

	@Override
	public final boolean handleKeyCode(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
			// Other keys return false and pass through to normal handling.
			finishWithResult(RESULT_BACK_KEY);
			return true;
		}
		return false;
	}
	
}
