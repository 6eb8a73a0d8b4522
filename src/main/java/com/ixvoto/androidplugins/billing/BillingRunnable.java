/*
 * Runnable carrying a request slot and product index for deferred billing actions.
 */
package com.ixvoto.androidplugins.billing;

public class BillingRunnable implements Runnable
{
    public int rid;
    public int skuId;

    BillingRunnable(int id)
    {
        rid = id;
        skuId = -1;
    }

    @Override
    public void run() {}
}
