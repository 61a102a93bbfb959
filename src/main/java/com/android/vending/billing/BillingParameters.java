package com.android.vending.billing;

/* What QueryBillingTask asks Play Billing about: an in-app product of this app, through the bound service. */
public class BillingParameters {
    private String sku;
    private String packageName;
    private IInAppBillingService service;

    public BillingParameters(String sku, String packageName, IInAppBillingService service) {
        this.sku = sku;
        this.packageName = packageName;
        this.service = service;
    }

    public String getSku() {
        return sku;
    }

    public String getPackageName() {
        return packageName;
    }

    public IInAppBillingService getService() {
        return service;
    }
}
