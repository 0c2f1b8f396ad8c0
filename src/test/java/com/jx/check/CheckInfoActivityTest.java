/*
 * Opens CheckInfoActivity with a comma-separated "data" extra and checks the labelled views built
 * from it. Going by the two inputs, the fields come in order: name, code, holder name, holder
 * number, count of people, a further field, then the message. An empty holder hides both holder
 * views instead of showing empty labels.
 */
package com.jx.check;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckInfoActivityTest {

    private CheckInfoActivity show(String data) {
        Intent intent = new Intent().putExtra("data", data);
        return Robolectric.buildActivity(CheckInfoActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheTicketFieldsAndHidesAnEmptyHolder() {
        // The third and fourth fields are empty, so this ticket has no holder, and the test
        // expects both holder views to be GONE.
        CheckInfoActivity activity = show("Park,T001,,,2,2026-12-31,OK");
        assertEquals("名称:Park", ((TextView) activity.findViewById(R.id.tv_tiket_name)).getText().toString());
        assertEquals("编码:T001", ((TextView) activity.findViewById(R.id.tv_ticket_code)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_id_name).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_id_number).getVisibility());
        assertEquals("可入人数:2", ((TextView) activity.findViewById(R.id.tv_ticket_incount)).getText().toString());
        assertEquals("OK", ((TextView) activity.findViewById(R.id.tv_ticket_message)).getText().toString());
    }

    @Test
    public void backFinishes() {
        // Here holder Li with number 110 makes the holder name view show. A click on the back area
        // must then finish the activity.
        CheckInfoActivity activity = show("Park,T001,Li,110,1,2026-12-31,OK");
        assertEquals("姓名:Li", ((TextView) activity.findViewById(R.id.tv_id_name)).getText().toString());
        activity.findViewById(R.id.ll_ticket_back).performClick();
        assertEquals(true, activity.isFinishing());
    }
}
