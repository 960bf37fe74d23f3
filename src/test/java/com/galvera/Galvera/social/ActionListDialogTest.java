package com.galvera.Galvera.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.R;
import com.galvera.Galvera.data.ActionList;
import com.galvera.Galvera.view.ActionListDialog;
import com.galvera.Galvera.view.ActionSelectListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The rules of the action list that the web app's show_action_list event opens: one button per
 * item in order, and the cancel button as well as back report the cancel index.
 */
@RunWith(GalveraTestRunner.class)
public class ActionListDialogTest {

    private Activity activity;
    private final List<Integer> clicked = new ArrayList<Integer>();
    private ActionListDialog dialog;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionList list = new ActionList(new JSONObject(
                "{\"index\":7,\"title\":\"Share\",\"items\":[\"Copy link\",\"Delete\",\"Cancel\"],"
                + "\"cancel_index\":2,\"destructive_index\":1}"));
        dialog = new ActionListDialog(activity, list);
        dialog.setListener(new ActionSelectListener() {
            @Override
            public void onIndexClicked(int index) {
                clicked.add(index);
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LinearLayout buttons() {
        return (LinearLayout) dialog.findViewById(R.id.actionlistButtonContainer);
    }

    @Test
    public void showsTitleAndOneButtonPerItemInOrder() {
        assertEquals("Share", ((TextView) dialog.findViewById(R.id.actionListTitle)).getText().toString());
        assertEquals(3, buttons().getChildCount());
        assertEquals("Copy link", ((Button) buttons().getChildAt(0)).getText().toString());
        assertEquals("Delete", ((Button) buttons().getChildAt(1)).getText().toString());
        assertEquals("Cancel", ((Button) buttons().getChildAt(2)).getText().toString());
    }

    @Test
    public void theCancelButtonAndBackReportTheCancelIndex() {
        buttons().getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        dialog.show();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, clicked.size());
        assertEquals(Integer.valueOf(2), clicked.get(0));
        assertEquals(Integer.valueOf(2), clicked.get(1));
    }
}
