package com.melrinia.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSpinnerUI;

/**
 * The ticker look and feel's UI of spinners: the spinner draws the frame around its editor, the
 * editor's text is selected when it takes the focus and the spinner is repainted on focus
 * changes.
 */
public class MelriniaSpinnerUI extends BasicSpinnerUI {

    /** Selects the whole text of the editor field that takes the focus. */
    static final FocusListener focusHandler = new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
            final JTextField field = (JTextField) e.getComponent();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    field.selectAll();
                }
            });
        }
    };

    /** Repaints the spinner whose editor field took or lost the focus. */
    static final FocusListener focusRepainter = new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
            repaintSpinner(e.getComponent());
        }

        @Override
        public void focusLost(FocusEvent e) {
            repaintSpinner(e.getComponent());
        }
    };

    /** The size SpinnerLayout gives a missing part. */
    static final Dimension EMPTY_SIZE = new Dimension(0, 0);

    public static ComponentUI createUI(JComponent c) {
        return new MelriniaSpinnerUI();
    }

    private static void repaintSpinner(Component c) {
        Component spinner = SwingUtilities.getAncestorOfClass(JSpinner.class, c);
        if (spinner != null) {
            spinner.repaint();
        }
    }

    @Override
    protected LayoutManager createLayout() {
        return new SpinnerLayout();
    }

    @Override
    protected PropertyChangeListener createPropertyChangeListener() {
        return new SpinnerEditorListener();
    }

    @Override
    public void replaceEditor(JComponent oldEditor, JComponent newEditor) {
        super.replaceEditor(oldEditor, newEditor);
    }

    /** The editor field follows the spinner's enabled state. */
    void refreshState() {
        JComponent editor = spinner.getEditor();
        if (editor instanceof DefaultEditor) {
            ((DefaultEditor) editor).getTextField().setEnabled(spinner.isEnabled());
        }
        spinner.repaint();
    }

    /** The editor inside the spinner draws no frame of its own. */
    static void updateBorder(MelriniaSpinnerUI ui, JComponent editor) {
        if (editor.getBorder() != null) {
            editor.setBorder(null);
        }
        ui.spinner.repaint();
    }
}
