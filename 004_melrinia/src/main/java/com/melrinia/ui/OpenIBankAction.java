package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Any action opens the page named "ibank2" through the shared page handler.
 */
class OpenIBankAction implements ActionListener
{
    final ClientTickerDialog owner;

    OpenIBankAction(ClientTickerDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        BasePageHandler.getInstance().showPage("ibank2");
    }
}
