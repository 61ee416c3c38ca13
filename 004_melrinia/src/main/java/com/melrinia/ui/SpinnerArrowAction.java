/*
 * Arrow-button action for JSpinner: each firing commits the editor text and steps the value up or
 * down. For date spinners it steps the calendar field under the caret and reselects that field. A
 * left press starts a Timer that fires this same action after 300 ms, then every 60 ms; release or
 * focus loss stops it and clears the stored spinner. The spinner and arrowButton fields are shared
 * by the mouse, focus and action callbacks, which all run on the event thread.
 */
package com.melrinia.ui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.text.InternationalFormatter;

/** The implementation of action chosen by button of formatting field.
 *
 */
class SpinnerArrowAction extends AbstractAction
  implements FocusListener, MouseListener, UIResource
{
  final Timer repeatTimer;
  final boolean increment;
  JSpinner spinner = null;
  JButton arrowButton = null;

  /**
   * increment chooses between getNextValue and getPreviousValue on each step.
   */
  SpinnerArrowAction(String name, boolean increment) {
    super(name);

    this.increment = increment;
    repeatTimer = new Timer(60, this);
    repeatTimer.setInitialDelay(300);
  }

  /** Find the spinner parent of incoming component.
   */
  private JSpinner findSpinner(AWTEvent ev) {

    Object o = ev.getSource();
    // Climbs parents from the event source until it reaches a JSpinner; returns null if there is
    // none.
    while (o instanceof Component && !(o instanceof JSpinner)) {
      o = ((Component) o).getParent();
    }

    return (o instanceof JSpinner) ? (JSpinner) o : null;
  }

  @Override
  public void actionPerformed(ActionEvent ev) {
    JSpinner spinnerLocal = spinner;

    // Direct events find the spinner from their source and remember an arrow button; timer ticks
    // use the spinner saved on mouse press.
    if (!(ev.getSource() instanceof Timer)) {
      spinnerLocal = findSpinner(ev);
      if (ev.getSource() instanceof BasicArrowButton) {
        arrowButton = (JButton) ev.getSource();
      }
    } else {
      // A tick that arrives after the arrow is no longer pressed stops the repeat and skips this
      // step.
      if (arrowButton != null && !arrowButton.getModel().isPressed()
          && repeatTimer.isRunning()) {
        repeatTimer.stop();
        spinnerLocal = null;
      }
    }

    if (spinnerLocal != null) {
    try {
      // Returns -1 when the editor is not a date editor or no date field lies at the selection
      // start; the model's step field is then left unchanged.
      int calendarField = getCalendarFieldAtCaret(spinnerLocal);
      spinnerLocal.commitEdit();

      // The cast requires a SpinnerDateModel whenever a calendar field was found.
      if (calendarField != -1) {
        ((SpinnerDateModel) spinnerLocal.getModel()).setCalendarField(calendarField);
      }

      Object value = (increment) ? spinnerLocal.getNextValue() : spinnerLocal.getPreviousValue();

      //  Incoming and prior values might be valid objects, but we still want to
      //  stop them from being spun past their max/min
      if (value != null) {
        spinnerLocal.setValue(value);
        highlightDateField(spinnerLocal);
      }
    } catch (IllegalArgumentException iae) {
      // Parse failures from commitEdit and values rejected by setValue give the look and feel's
      // error feedback instead of a new value.
      UIManager.getLookAndFeel().provideErrorFeedback(spinnerLocal);
    } catch (ParseException pe) {
      UIManager.getLookAndFeel().provideErrorFeedback(spinnerLocal);
    }
    }
  }

  /**
   * Selects the characters formatted for the model's current calendar field, so the next step
   * applies to the same part of the text.
   */
  private void highlightDateField(JSpinner spinner) {
    JComponent c = spinner.getEditor();

	if (!(c instanceof JSpinner.DateEditor)) {
      return;
    }

    final JSpinner.DateEditor dateEditor = (JSpinner.DateEditor) c;
    JFormattedTextField tf = dateEditor.getTextField();
    Format format = dateEditor.getFormat();
    Object value;

    if (format == null || (value = spinner.getValue()) == null) {
      return;
    }

    final SpinnerDateModel model = dateEditor.getModel();
    DateFormat.Field field = DateFormat.Field.ofCalendarField(model.getCalendarField());
    if (field == null) {
      return;
    }

    try {
      AttributedCharacterIterator iterator = format.formatToCharacterIterator(value);
      // Formats that show hours as 1-12 have no HOUR0 run, so HOUR1 is tried next.
      if (!selectAttribute(tf, iterator, field) && field == DateFormat.Field.HOUR0) {
        selectAttribute(tf, iterator, DateFormat.Field.HOUR1);
      }
    } catch (IllegalArgumentException e) {
    }
  }

  /**
   * Returns true at the first character carrying the attribute, even when the run is out of bounds
   * and nothing is selected; returns false if no character carries it.
   */
  private boolean selectAttribute(JFormattedTextField field, AttributedCharacterIterator iterator,
      DateFormat.Field attribute) {
    Map<AttributedCharacterIterator.Attribute, Object> attrs;
    int max = field.getDocument().getLength();

    iterator.first();
    do {
      if ((attrs = iterator.getAttributes()) != null && attrs.containsKey(attribute)) {
        int start = iterator.getRunStart(attribute);
        int end = iterator.getRunLimit(attribute);
        // Selection happens only when the run lies within the document length.
        if (start != -1 && end != -1 && start <= max && end <= max) {
          field.select(start, end);
        }
        return true;
      }
    } while (iterator.next() != CharacterIterator.DONE);
    return false;
  }

  /**
   * Maps the first date field at the selection start to a Calendar constant.
   */
  private int getCalendarFieldAtCaret(JSpinner spinner) {
    JComponent c = spinner.getEditor();

    if (c instanceof JSpinner.DateEditor) {
      JFormattedTextField tf = ((JSpinner.DateEditor) c).getTextField();
	  int start = tf.getSelectionStart();
	  JFormattedTextField.AbstractFormatter formatter = tf.getFormatter();
	  if (formatter instanceof InternationalFormatter) {
		Format.Field[] fields = ((InternationalFormatter)formatter).
				                      getFields(start);
		for (int counter = 0; counter < fields.length; counter++) {
	        if (fields[counter] instanceof DateFormat.Field) {
			  int field;
	          if (fields[counter] == DateFormat.Field.HOUR1) {
		        // There is no direct mapping from HOUR1 to Calendar, use
		        // HOUR0 instead
				field = Calendar.HOUR;
			  } else {
		        field = ((DateFormat.Field)fields[counter]).
					    getCalendarField();
			  }
			  // Fields that map to -1 are passed over, and the loop tries the next field.
			  if (field != -1) {
			    return field;
			  }
	        }
        }
	  }
    }
    return -1;
  }

  @Override
  public void mousePressed(MouseEvent ev) {
    // Only an enabled component and the left button start repeating. The spinner is saved for
    // timer ticks, and the first tick comes after the 300 ms initial delay.
    if (SwingUtilities.isLeftMouseButton(ev) && ev.getComponent().isEnabled()) {
      spinner = findSpinner(ev);
      repeatTimer.start();
      moveFocusToNext();
    }
  }

  @Override
  public void mouseReleased(MouseEvent ev) {
    repeatTimer.stop();
    spinner = null;
  }

  @Override
  public void mouseClicked(MouseEvent ev) {}

  @Override
  public void mouseEntered(MouseEvent ev) {};

  @Override
  public void mouseExited(MouseEvent ev) {};

  /**
   * Returns early when focus is already inside the spinner or the spinner refuses focus requests.
   */
  private void moveFocusToNext() {
    Component lastFocused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

    if (!spinner.isRequestFocusEnabled() ||
        (lastFocused != null && SwingUtilities.isDescendingFrom(lastFocused, spinner))) {
      return;
    }

    // Focus the component following the spinner in its focus cycle,
    // if that component lies inside the spinner
    Container wrapB = spinner;

    // A spinner that is not a focus cycle root uses the traversal policy of its nearest cycle-root
    // ancestor.
    if (!wrapB.isFocusCycleRoot()) {
      wrapB = wrapB.getFocusCycleRootAncestor();
    }

    if (wrapB != null) {
      Component next = wrapB.getFocusTraversalPolicy().getComponentAfter(wrapB, spinner);
      if (next != null && SwingUtilities.isDescendingFrom(next, spinner)) {
        next.requestFocus();
      }
    }
  }

  @Override
  public void focusGained(FocusEvent ev) {};

  @Override
  public void focusLost(FocusEvent ev) {
    // Focus loss ends the repeat and clears the arrow button's pressed and armed state, so it is
    // not left drawn as pressed.
    if (repeatTimer.isRunning()) {
      repeatTimer.stop();
    }
    spinner = null;
    if (arrowButton != null) {
      ButtonModel bm = arrowButton.getModel();
      bm.setPressed(false);
      bm.setArmed(false);
    }
  }
}
