/*
 * Shows a modal, undecorated dialog sized to its LoadingPanel, with a CloseButtonOverlay installed
 * as a glass pane that is visible from construction.
 */
package com.melrinia.ui;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

class BlockingDialog extends JDialog {
    private LoadingPanel loadingPanel;
    private CloseButtonOverlay overlay;

    final GlassPaneHost owner;

    public BlockingDialog(GlassPaneHost in) {
        super();
        owner = in;

        setUndecorated(Boolean.TRUE);
        setModal(Boolean.TRUE);
        loadingPanel = new LoadingPanel(in);
        setSize(loadingPanel.getWidth(), loadingPanel.getHeight());
        getContentPane().add(loadingPanel);

        overlay = new CloseButtonOverlay(in);
        setGlassPane(overlay);
        getGlassPane().setVisible(Boolean.TRUE);
    }// BlockingDialog

    /**
     * Refreshes the panel text and rebuilds the overlay before queuing a ShowWindowTask for this
     * dialog on the event dispatch thread.
     */
    public void dismiss() {
        loadingPanel.updateText();
        overlay.reset();
        SwingUtilities.invokeLater(new ShowWindowTask(this));
    }// dismiss
}
