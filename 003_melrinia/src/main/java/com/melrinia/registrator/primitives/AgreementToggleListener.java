/*
 * Mouse listener that, on each mouse-button release, flips the owning panel's accept checkbox. It
 * then has the registry reached through that panel's agreement refresh its buttons.
 */
package com.melrinia.registrator.primitives;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class AgreementToggleListener extends MouseAdapter {
    final PersDataAgreement agreement;
    final AgreementPanel owner;

    AgreementToggleListener(AgreementPanel agreementPanel, PersDataAgreement dataAgreement) {
        this.owner = agreementPanel;
        this.agreement = dataAgreement;
    }

    @Override
    public void mouseReleased(MouseEvent evt){
        owner.acceptBox.setSelected(!owner.acceptBox.isSelected());
        owner.agreement.getRegistry().updateButtons();
    }
}
