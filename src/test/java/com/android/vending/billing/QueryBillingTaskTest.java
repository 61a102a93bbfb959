/*
 * Runs QueryBillingTask for one product and checks the status and details it reports. An unbought
 * product is not purchased and still has its catalogue details, a product becomes purchased once a
 * purchase is recorded, and an unknown product gives an error with no details.
 */
package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorrolor.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Play Billing's stand-in answers from its product catalogue and knows only the purchases a test records. */
@RunWith(RobolectricTestRunner.class)
public class QueryBillingTaskTest {
    /**
     * Stays null until the task's callback runs; query waits on it.
     */
    private Integer status;
    private JSONObject details;

    /**
     * Recorded purchases are shared across tests, so each test has to start with none.
     */
    @After
    public void forgetPurchases() {
        IInAppBillingService.Stub.clearPurchases();
    }

    private void query(String sku) {
        // Cleared first so the wait cannot end on the previous query's result.
        status = null;
        new QueryBillingTask((statusCode, json) -> {
            status = statusCode;
            details = json;
        }).execute(new BillingParameters(sku, "com.lorrolor", IInAppBillingService.Stub.asInterface(null)));
        TestSupport.await(() -> status != null);
    }

    @Test
    public void anUnboughtProductHasItsDetailsAndIsNotPurchased() throws Exception {
        query("liveevent.winterconcert");
        assertEquals(QueryBillingTask.STATUS_NOT_PURCHASED, (int) status);
        assertEquals("Winter Concert Live (Lorrolor)", details.getString("title"));
        assertEquals("$4.99", details.getString("price"));
    }

    @Test
    public void aBoughtProductIsPurchased() throws Exception {
        IInAppBillingService.Stub.recordPurchase("com.lorrolor", "liveevent.winterconcert");
        query("liveevent.winterconcert");
        assertEquals(QueryBillingTask.STATUS_PURCHASED, (int) status);
        assertEquals("The Lorrolor winter concert, streamed live from the studio.", details.getString("description"));
    }

    @Test
    public void anUnknownProductIsAnError() {
        query("liveevent.nosuchevent");
        assertEquals(QueryBillingTask.STATUS_ERROR, (int) status);
        assertNull(details);
    }
}
