/*
 * Re-exports the presenter's owned product ids; both names refer to the same List object.
 */
package com.dordario.eew.view.billing;

import java.util.List;

public class BillingConstants {

    /**
     * The product ids that count as owned; the same list the presenter holds.
     */
    public static final List<String> PRODUCT_IDS = BillingPresenter.PRODUCT_IDS;
}
