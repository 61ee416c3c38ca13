/*
 * Builds the wizard's single window: a fixed 600x400 frame whose content area holds one supplied
 * component above a separator and a row of previous, next and exit buttons. The frame is kept in a
 * static field so the static dialog helpers and the shutdown actions can reach it; those actions
 * dispose it and set it to null. Button clicks go to the listeners added through
 * addButtonListener, and closing the window becomes an exit click. runShutdown hands off to a
 * replaceable static ActionCallback, which is RegistryShutdown unless setShutdownHandler installs
 * another.
 */
package com.melrinia.registrator;

import com.melrinia.ui.IconButton;
import com.melrinia.awtx.MessageDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class WizardFrame implements WindowListener {
    private final JPanel buttonPanel;
    private final IconButton prevButton;
    private final IconButton nextButton;
    private final IconButton exitButton;
    /**
     * The shutdown actions in this package dispose this frame and null the field, after which the
     * static dialog helpers below pass null as their parent.
     */
    static JFrame frame;
    
    /**
     * Run by runShutdown; any ActionCallback, such as LoginStepShutdown or KeysListShutdown, can
     * be installed through setShutdownHandler.
     */
    private static ActionCallback shutdownHandler = new RegistryShutdown();

    public static void setShutdownHandler(ActionCallback shutdownHandler) {
        WizardFrame.shutdownHandler = shutdownHandler;
    }

    public static ActionCallback getShutdownHandler() {
        return shutdownHandler;
    }
    

    /**
     * The frame is shown and stored in the static field before the buttons exist, and it stays
     * empty until setContent is called. The buttons are only added to the panel, which setContent
     * then places in the window.
     */
    public WizardFrame(String windowName, String prevLabel,
            String nextLabel, String exitLabel) {
        final JFrame f = new JFrame();
        f.addWindowListener(this);
        // Closing does nothing by itself; windowClosing forwards it to the exit button, so one
        // listener handles both the button and the close box.
        f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        f.setSize(600, 400);
        f.setResizable(false);
        f.setTitle(windowName);
        final ImageIcon icon = FormBuilder.loadIcon("rc/keyIcon.gif");
        f.setIconImage(icon.getImage());
        f.setLocationRelativeTo(null);
        f.setVisible(true);
        setFrame(f);
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        buttonPanel.setBackground(new Color(237, 237, 237));
        final ImageIcon leftArrowIcon = FormBuilder.loadIcon("rc/left.gif");
        final ImageIcon rightArrowIcon = FormBuilder.loadIcon("rc/right.gif");
        final ImageIcon exitIcon = FormBuilder.loadIcon("rc/exit.gif");
        prevButton = new IconButton(leftArrowIcon);
        prevButton.setText(prevLabel);
        prevButton.setName("PrevButton");
        nextButton = new IconButton(rightArrowIcon);
        nextButton.setText(nextLabel);
        nextButton.setName("NextButton");
        nextButton.setHorizontalTextPosition(SwingConstants.LEFT);
        exitButton = new IconButton(exitIcon);
        exitButton.setText(exitLabel);
        exitButton.setName("ExitButton");
        exitButton.setHorizontalTextPosition(SwingConstants.LEFT);
        final Font f1 = prevButton.getFont();
        prevButton.setFont(f1.deriveFont(Font.PLAIN));
        nextButton.setFont(f1.deriveFont(Font.PLAIN));
        exitButton.setFont(f1.deriveFont(Font.PLAIN));
        // One constraints object is changed between adds; this works because GridBagLayout copies
        // constraints when a component is added. The weights 3 and 2 push the previous button
        // right and the next button left, so they sit together. The exit button gets no extra
        // width and a 10-pixel right inset.
        final GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 3.;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        buttonPanel.add(prevButton, gridBagConstraints);
        gridBagConstraints.weightx = 2.;
        gridBagConstraints.insets = new Insets(0, 20, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        buttonPanel.add(nextButton, gridBagConstraints);
        gridBagConstraints.weightx = 0.;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        buttonPanel.add(exitButton, gridBagConstraints);
    }

    private static void setFrame(JFrame f) {
        WizardFrame.frame = f;
    }

    /**
     * Clears the whole content pane on each call and rebuilds it. The content in row 0 takes all
     * spare space, while the separator in row 1 and the button panel in row 2 stretch only
     * horizontally. The frame must still be open, since the static field is used directly.
     */
    public void setContent(Component content) {
        frame.getContentPane().removeAll();
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        GridBagLayout gbl = new GridBagLayout();
        frame.getContentPane().setLayout(gbl);
        frame.getContentPane().add(content, c);
        GridBagConstraints c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.weightx = 1;
        c1.weighty = 0;
        c1.gridy = 1;
        frame.getContentPane().add(new JSeparator(SwingConstants.HORIZONTAL), c1);
        c1.gridy = 2;
        frame.getContentPane().add(buttonPanel, c1);
        // Needed because components are swapped on a frame that is already visible.
        frame.getContentPane().invalidate();
        frame.getContentPane().validate();
        frame.getContentPane().repaint();
    }

    public static Frame getFrame() {
        return frame;
    }

    public void addButtonListener(ActionListener l) {
        prevButton.addActionListener(l);
        nextButton.addActionListener(l);
        exitButton.addActionListener(l);
    }

    public IconButton getPrevButton() {
        return prevButton;
    }

    public IconButton getNextButton() {
        return nextButton;
    }

    public IconButton getExitButton() {
        return exitButton;
    }

    public static void showWarning(String title, String message) {
        MessageDialog.showConfirmDialog(frame, title, message, JOptionPane.OK_OPTION,
                JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfo(String title, String message) {
        JOptionPane.showMessageDialog(frame, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static int askYesNo(String title, String message) {
        return MessageDialog.showConfirmDialog(frame, title, message, JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE);
    }

    public static int askYesNoCancel(String title, String message) {
        return MessageDialog.showConfirmDialog(frame, title, message, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.INFORMATION_MESSAGE);
    }

    @Override
    public void windowActivated(WindowEvent e) {}

    @Override
    public void windowClosed(WindowEvent e) {}

    @Override
    public void windowClosing(WindowEvent e) {
        // Because of DO_NOTHING_ON_CLOSE, the window stays open unless the exit button's listeners
        // close it.
        exitButton.doClick();
    }

    @Override
    public void windowDeactivated(WindowEvent e) {}

    @Override
    public void windowDeiconified(WindowEvent e) {}

    @Override
    public void windowIconified(WindowEvent e) {}

    @Override
    public void windowOpened(WindowEvent e) {}
    
    /**
     * Runs the installed handler on the caller's thread; the handlers in this package dispose the
     * frame and clear the static field.
     */
    public static void runShutdown(){
        shutdownHandler.execute();
    }
}
