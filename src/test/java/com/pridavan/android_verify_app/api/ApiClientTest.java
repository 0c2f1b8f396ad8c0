/*
 * Calls AppContext's network methods directly against the server from StandIn.server and checks
 * the beans they parse into. It covers reading and consuming e-tickets, a barcode with no goods,
 * and a day's card consumption records. Consumptions change the server's data, and that data lasts
 * for the whole run. A ticket consumed in full here therefore reports "all consumed" on every
 * later read.
 */
package com.pridavan.android_verify_app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pridavan.android_verify_app.AppContext;
import com.pridavan.android_verify_app.StandIn;
import com.pridavan.android_verify_app.bean.GdsConsume;
import com.pridavan.android_verify_app.bean.GdsConsumeResult;
import com.pridavan.android_verify_app.bean.Result;
import com.pridavan.android_verify_app.bean.SpendRecordEntity;
import com.pridavan.android_verify_app.common.CommUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server replies and error paths that ApiClient and the beans parse, through AppContext as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private AppContext app;

    @Before
    public void pointAtServer() throws Exception {
        StandIn.server();
        app = (AppContext) RuntimeEnvironment.getApplication();
    }

    @Test
    public void anETicketWithChildrenIsReadThenConsumedWithinWhatIsLeft() throws Exception {
        GdsConsumeResult result = app.getConsumes("880012345678");
        assertTrue(result.isOk());
        GdsConsume ticket = result.getData().get(0);
        // Ticket 880012345678 has 2 usable units and 1 child unit.
        assertEquals(2, ticket.getValidSize());
        assertEquals(1, ticket.getChildSize());
        assertEquals("oneday", ticket.getCategoryCode());
        assertEquals("880012345678", ticket.getCurrNo());
        assertEquals("1", ticket.getChildTicket().getChildQuantity());

        // Asking for 3 units when 2 remain is refused with the server's "quantity exceeds
        // available" message, and nothing is consumed.
        ticket.setValidSize(3);
        ticket.setChildSize(0);
        Result refused = app.checkConsume(ticket);
        assertFalse(refused.OK());
        assertEquals("消费数量超出可用数量", refused.getErrorMessage());

        // Consuming exactly the 2 units plus the 1 child succeeds and uses the ticket up, so the
        // next read fails.
        ticket.setValidSize(2);
        ticket.setChildSize(1);
        assertTrue(app.checkConsume(ticket).OK());
        GdsConsumeResult after = app.getConsumes("880012345678");
        assertFalse(after.isOk());
        assertEquals("电子票已全部消费", after.getErrorMsg());
    }

    @Test
    public void aSingleCountTicketSendsNoChildren() throws Exception {
        GdsConsume ticket = app.getConsumes("880087654321").getData().get(0);
        assertEquals(2, ticket.getValidSize());
        ticket.setValidSize(1);
        // A child size of -1 is how this test sends a ticket with no children.
        ticket.setChildSize(-1);
        assertTrue(app.checkConsume(ticket).OK());
        // Consuming 1 of the 2 units leaves 1, which the next read shows.
        assertEquals(1, app.getConsumes("880087654321").getData().get(0).getValidSize());
    }

    @Test
    public void anUnknownCodeCarriesTheServersMessage() throws Exception {
        GdsConsumeResult result = app.getConsumes("123");
        assertFalse(result.isOk());
        assertEquals("电子票不存在", result.getErrorMsg());
        // getGoodsFromQRcode returns the raw reply text, so it is parsed here to read errcode and
        // errmsg.
        JSONObject goods = new JSONObject(app.getGoodsFromQRcode("000", 999));
        assertEquals("20001", goods.getString("errcode"));
        assertEquals("条码000没有对应的商品", goods.getString("errmsg"));
    }

    @Test
    public void theDaysCardConsumptionsParseIntoRecords() throws Exception {
        // The query uses the current date from CommUtil, and one record is expected for user 1001.
        SpendRecordEntity records = app.searchSpendRecord("1001", CommUtil.getCurDate());
        assertEquals("00000", records.getErrcode());
        assertEquals(1, records.getData().size());
        assertEquals("35.00", records.getData().get(0).getConsumptionPrices());
        assertEquals("张三", records.getData().get(0).getCashierUserName());
        // User id "9" does not exist on the server, and its message is passed through in errmsg.
        SpendRecordEntity unknown = app.searchSpendRecord("9", CommUtil.getCurDate());
        assertEquals("用户不存在", unknown.getErrmsg());
    }
}
