/*
 * Mouse listener that, whenever a mouse button is released over its component, has the registry
 * reached through the owning panel's agreement refresh its buttons.
 */
package com.melrinia.registrator.primitives;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class AgreementReleaseListener extends MouseAdapter {
    final PersDataAgreement agreement;
    final AgreementPanel owner;

    AgreementReleaseListener(AgreementPanel agreementPanel, PersDataAgreement agreement) {
        owner = agreementPanel;
        this.agreement = agreement;
    }

    @Override
    public void mouseReleased(MouseEvent evt){
        owner.agreement.getRegistry().updateButtons();
    }
}
