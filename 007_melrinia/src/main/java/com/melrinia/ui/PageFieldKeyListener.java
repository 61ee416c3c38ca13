/*
 * Applies a page number typed into the navigator field when Enter (key code 10) is pressed: a
 * valid new page moves the page model and refreshes, while text that is not a number, is outside 1
 * to the page count, or names the current page is replaced by the current page number.
 */
package com.melrinia.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JFormattedTextField;

class PageFieldKeyListener
extends KeyAdapter {
    final JFormattedTextField pageField;
    final DialogController pageNavigator;

    PageFieldKeyListener(DialogController pageNavigator, JFormattedTextField pageField) {
        this.pageNavigator = pageNavigator;
        this.pageField = pageField;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == 10) {
            String stringPage = this.pageField.getText();
            int newPage = 0;
            try {
                newPage = Integer.parseInt(stringPage);
                if (newPage <= 0 || newPage > this.pageNavigator.pageModel.getPageCount() || newPage == this.pageNavigator.pageModel.getCurrentPage()) {
                    this.pageField.setText(String.valueOf(this.pageNavigator.pageModel.getCurrentPage()));
                } else {
                    this.pageNavigator.pageModel.setCurrentPage(newPage);
                    this.pageNavigator.refreshPage();
                }
            }
            catch (NumberFormatException exc) {
                this.pageField.setText(String.valueOf(this.pageNavigator.pageModel.getCurrentPage()));
            }
        }
    }
}
