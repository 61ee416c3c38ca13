package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

/**
 * Thesaurus reference of type payment_delivery_order, using the TUS_IGNORE scheme.
 */
@Ref(type = "payment_delivery_order", scheme = RefUpdateScheme.TUS_IGNORE)
public class PaymentDeliveryOrderInfo extends ContentRef {
    public PaymentDeliveryOrderInfo() {
    }
}
