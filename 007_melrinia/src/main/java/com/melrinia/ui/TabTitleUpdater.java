/*
 * A Runnable that sets the title of one tab in a tabbed pane to values fixed at construction, for
 * code that runs it on the Swing event thread.
 */
package com.melrinia.ui;

import javax.swing.JTabbedPane;

final class TabTitleUpdater implements Runnable {
     TabTitleUpdater(JTabbedPane tabbedPane, int tabIndex, String title) {
         tabbedPane_ = tabbedPane;
         tabIndex_ = tabIndex;
         title_ = title;
     }

    public void run() {
         tabbedPane_.setTitleAt(tabIndex_, title_);
     }

    final JTabbedPane tabbedPane_;
    final int tabIndex_;
    final String title_;
}
