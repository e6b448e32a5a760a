// Stand-in for the TapTap SDK's CheckPaymentResult: whether a payment is allowed, and why.
package com.taptap.sdk.compliance.bean;

public class CheckPaymentResult {
    private final boolean status;
    private final String title;
    private final String description;

    public CheckPaymentResult(boolean status, String title, String description) {
        this.status = status;
        this.title = title;
        this.description = description;
    }

    public boolean getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
