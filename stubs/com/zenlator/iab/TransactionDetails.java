// Stand-in for Play in-app billing (a billing service that needs the Play Store): the details
// of a purchase that the billing processor reports.
package com.zenlator.iab;

public class TransactionDetails {

    public final String productId;

    public TransactionDetails(String productId) {
        this.productId = productId;
    }
}
