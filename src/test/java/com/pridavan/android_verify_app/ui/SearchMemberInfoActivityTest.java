/*
 * Tests the member search screen. The full list loads four members. The guide and customer
 * buttons, and a typed key searched through tv_kucun, each narrow the list to a single row.
 * Clicking a row broadcasts that member to VerifyFragment. open() builds a fresh activity after
 * StandIn.server() for each test, and row and showsOnly read rows built from the adapter. A second
 * test destroys the screen while it loads and expects its progress dialog to be closed.
 */
package com.pridavan.android_verify_app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridavan.android_verify_app.R;
import com.pridavan.android_verify_app.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchMemberInfoActivityTest {

    private SearchMemberInfoActivity activity;
    private ListView list;

    @Before
    public void open() throws Exception {
        StandIn.server();
        activity = Robolectric.buildActivity(SearchMemberInfoActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.lv_member);
    }

    /**
     * The row view is built fresh from the adapter, so it can be read even if the ListView has
     * laid out no children.
     */
    private String row(int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_member_name)).getText().toString();
    }

    private void showsOnly(final String name) throws Exception {
        // Names are matched by prefix because a row may carry a suffix, as in 王芳(金卡).
        StandIn.until(() -> list.getAdapter().getCount() == 1 && row(0).startsWith(name));
    }

    @Test
    public void findsByEachKeyAndSendsThePickedMember() throws Exception {
        // All four members have to arrive before the filters are tried.
        StandIn.until(() -> list.getAdapter().getCount() == 4);
        assertEquals("王芳(金卡)", row(0));

        activity.findViewById(R.id.tv_menber_gui).performClick();
        showsOnly("陈导");
        activity.findViewById(R.id.tv_menber_cus).performClick();
        showsOnly("刘洋");

        ((EditText) activity.findViewById(R.id.et_kucun)).setText("1390");
        activity.findViewById(R.id.tv_kucun).performClick();
        showsOnly("赵强");
        ((EditText) activity.findViewById(R.id.et_kucun)).setText("M0001");
        activity.findViewById(R.id.tv_kucun).performClick();
        showsOnly("王芳");

        // The last broadcast is taken because earlier ones may already be in the application's
        // list.
        shadowOf(list).performItemClick(0);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent picked = sent.get(sent.size() - 1);
        // The action is VerifyFragment's class name. The extras carry the name, the member id
        // M0001 and cid C01.
        assertEquals("com.pridavan.android_verify_app.ui.VerifyFragment", picked.getAction());
        assertEquals("王芳", picked.getStringExtra("name"));
        assertEquals("M0001", picked.getStringExtra("mid"));
        assertEquals("C01", picked.getStringExtra("cid"));
    }

    @Test
    public void closingWhileTheMembersLoadTakesItsProgressDialogAlong() throws Exception {
        // create() without resume is enough to show the loading dialog, and destroy() must close
        // it with the activity.
        Robolectric.buildActivity(SearchMemberInfoActivity.class).create().destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
