/*
 * Client reference for type payment_delivery_order under TUS_IGNORE; its values live in the
 * inherited content array and pass through DocumentTypes under that type name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "payment_delivery_order", scheme = RefUpdateScheme.TUS_IGNORE)
public class PaymentDeliveryOrderInfo extends ClientRef {
    public PaymentDeliveryOrderInfo() {
    }

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("payment_delivery_order", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        // Flattens the content, then adds the external id as a string under key ID, e.g. 15
        // becomes "15".
        DefaultContent dc = DocumentTypes.createDocumentData("payment_delivery_order", this.content).toFlatContent();
        dc.set("ID", String.valueOf(getExternalId()));
        return dc;
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Replaces the whole content array with the values extracted from dc.
        this.content = DocumentTypes.toContentArray("payment_delivery_order", dc);
    }
}
