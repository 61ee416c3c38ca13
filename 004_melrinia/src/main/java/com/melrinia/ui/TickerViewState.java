package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The incoming letters as the user sees them: refresh() loads the list from the server
 * (LettersLoader) and shows it in the letters window, opening the window when it is closed.
 */
public class TickerViewState {

    private LettersFrame frame;

    public void refresh() {
        XmlElement answer = new LettersLoader().loadLetters();
        List<AbstractAttributes> letters = new ArrayList<AbstractAttributes>();
        if (answer != null) {
            Enumeration items = answer.getChildren();
            while (items.hasMoreElements()) {
                letters.add(new LetterRecord((XmlElement) items.nextElement()));
            }
        }
        if (frame != null && frame.isDisplayable()) {
            frame.setLetters(letters);
        } else {
            frame = new LettersFrame(letters);
            frame.setVisible(true);
        }
    }
}
