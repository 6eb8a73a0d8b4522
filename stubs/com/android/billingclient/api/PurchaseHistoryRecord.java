// Stand-in for Play Billing's PurchaseHistoryRecord: the plug-in reads none of its members.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
}
