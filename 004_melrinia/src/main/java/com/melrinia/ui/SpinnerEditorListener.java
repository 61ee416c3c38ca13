package com.melrinia.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSpinner.DefaultEditor;
import javax.swing.JTextField;
import javax.swing.plaf.SpinnerUI;
import javax.swing.plaf.UIResource;

/**
 * Listens for editor, enabled and border changes of spinners
 * handled by <code>MelriniaSpinnerUI</code>
 */
class SpinnerEditorListener implements PropertyChangeListener
{
	public void propertyChange(PropertyChangeEvent event)
	{
		String propName = event.getPropertyName();

		// If we are listening for changes of the spinner itself
		if((event.getSource() instanceof JSpinner))
		{
			JSpinner spinnerSource = (JSpinner) event.getSource();
			SpinnerUI spinnerUI = spinnerSource.getUI();

			if((spinnerUI instanceof MelriniaSpinnerUI))
			{
				MelriniaSpinnerUI melriniaSpinnerUI = (MelriniaSpinnerUI) spinnerUI;

				// Editor was replaced
				if("editor".equals(propName)) {
					JComponent oldEditor = (JComponent) event.getOldValue();
					JComponent newEditor = (JComponent) event.getNewValue();

					// Let the UI take the new editor and refresh its state
					melriniaSpinnerUI.replaceEditor(oldEditor, newEditor);
					melriniaSpinnerUI.refreshState();

					// Reset listener for old editor and set listener to new editor
					if ((oldEditor instanceof DefaultEditor))
					{
						JTextField field = ((DefaultEditor) oldEditor).getTextField();
						if (field != null)
						{
							// Both shared focus listeners are removed from the old field so it no
							// longer repaints the spinner.
							field.removeFocusListener(MelriniaSpinnerUI.focusHandler);
							field.removeFocusListener(MelriniaSpinnerUI.focusRepainter);
						}
					}
					if ((newEditor instanceof DefaultEditor))
					{
						JTextField field = ((DefaultEditor) newEditor).getTextField();
						if (field != null)
						{
							// Only a font coming from the look and feel is replaced; a font set by
							// the application stays.
							if(field.getFont() instanceof UIResource)
								field.setFont(spinnerSource.getFont());
							field.addFocusListener(MelriniaSpinnerUI.focusHandler);
							field.addFocusListener(MelriniaSpinnerUI.focusRepainter);
						}
					}
				} else if("enabled".equals(propName)) {
					// Enabled state changed, refresh the UI state
					melriniaSpinnerUI.refreshState();
				}
			}
		} else if ((event.getSource() instanceof JComponent)) {
			// Border of the editor inside a spinner changed
			JComponent visualEditor = (JComponent) event.getSource();

			// Handles only an editor sitting in a JPanel directly inside a JSpinner; border
			// changes on other components are ignored.
			if((visualEditor.getParent() instanceof JPanel) && 
			   (visualEditor.getParent().getParent() instanceof JSpinner) &&
			   ("border".equals(propName)))
			{
				SpinnerUI spinnerUI = ((JSpinner)visualEditor.getParent().getParent()).getUI();
				if ((spinnerUI instanceof MelriniaSpinnerUI))
					MelriniaSpinnerUI.updateBorder((MelriniaSpinnerUI)spinnerUI, visualEditor);
			}
		}
	}
}
