/*
 * Builds a dialog with no title bar that shows a title and one full-width button per entry of an
 * ActionList, styling each button as destructive, cancel or plain option. The model constructor
 * runs the base constructor, which inflates the layout and empties the button container, and then
 * adds the buttons in index order. Each button gets an ActionButtonListener holding its index and
 * text, and cancelling the dialog goes to a DialogCancelListener.
 */
package com.galvera.Galvera.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.ActionList;

public final class ActionListDialog extends Dialog {
    ActionList model = null;
    ActionSelectListener listener = null;
    private LinearLayout buttonContainer = null;
    private TextView titleView = null;

    public ActionListDialog(Context context) {
        super(context);

        // Must come before setContentView, because Android throws if a window feature is requested
        // after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Load layout from XML
        this.setContentView(R.layout.galvera_action_list);

        this.buttonContainer = (LinearLayout) this.findViewById(R.id.actionlistButtonContainer);
        // Drops any children the layout defines, so the container holds only the buttons added
        // later.
        this.buttonContainer.removeAllViews();
        this.titleView = (TextView) this.findViewById(R.id.actionListTitle);

        this.setOnCancelListener(new DialogCancelListener(this, this));
    }

    public ActionListDialog(Context context, ActionList model) {
        this(context);

        this.model = model;
        this.setTitle(model.title);
        for (int i = 0; i < model.items.size(); i++) {
            // The cancel and destructive flags come from comparing the index, e.g. a cancelIndex
            // of 2 styles the third button as cancel.
            this.addButton(i, (String) model.items.get(i), (i == model.cancelIndex), (i == model.destructiveIndex));
        }
    }

    public Dialog setListener(ActionSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void addButton(int index, String text, boolean cancel, boolean destructive) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Button button = (Button) inflater.inflate(R.layout.galvera_action_list_button, null);
        button.setText(text);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Destructive wins when both flags are true.
        if (destructive)
            button.setBackgroundResource(R.drawable.galvera_action_list_destructive);
        else if (cancel)
            button.setBackgroundResource(R.drawable.galvera_action_list_cancel);
        else
            button.setBackgroundResource(R.drawable.galvera_action_list_option);

        ((LinearLayout.LayoutParams) button.getLayoutParams()).setMargins(2, 2, 2, 2);

        button.setOnClickListener(new ActionButtonListener(this, cancel, this, index, text));

        // Inserting at index needs 0 <= index <= current child count; the constructor's ascending
        // loop always appends at the end.
        buttonContainer.addView(button, index);
    }
}
