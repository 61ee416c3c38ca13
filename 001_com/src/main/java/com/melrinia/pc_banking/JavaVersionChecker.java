/*
 * Checks whether the JavaFX web engine's JavaScript can reach a fixed call depth. When it can't,
 * shows a modal warning with download links that lets the user continue or close, and the boolean
 * result tells the caller whether to go on.
 */
package com.melrinia.pc_banking;

import com.melrinia.pc_banking.engine.PreloadScreen;

import java.awt.Desktop;

import javafx.scene.web.WebEngine;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

public class JavaVersionChecker {

    private static final String TEST_STACK_SIZE_SCRIPT = "" +
            "var counter = 0;\n" +
            "var stackSize = function() {\n" +
            "  if (counter++ > 100) {\n" +
            "    return true;\n" +
            "  }\n" +
            "  try {\n" +
            "    var newFn = stackSize.bind();\n" +
            "    return newFn();\n" +
            "  } catch (error) {\n" +
            "    return false;\n" +
            "  }\n" +
            "};\n" +
            "stackSize();";

    /**
     * The script keeps calling bound copies of itself and passes once the 102nd nested call is
     * reached (counter past 100) without a caught error. A result that is not Boolean true shows
     * the warning. Any Throwable from running the script is printed and treated as passing, so a
     * failing check never blocks startup.
     */
    public boolean checkAvailableJsStackSize(WebEngine webEngine) {
        try {
            final Object result = webEngine.executeScript(TEST_STACK_SIZE_SCRIPT);
            if (result instanceof Boolean && (Boolean) result) {
                return true;
            }
            return showUnsupportedJavaVersionWarning();
        } catch (Throwable e) {
            e.printStackTrace();
            return true;
        }
    }

    private boolean showUnsupportedJavaVersionWarning() {
        String message = "<html><body>Версия Java " +
                '(' + System.getProperty("java.version") +
                ' ' + System.getProperty("sun.arch.data.model") +
                "bit), которую Вы используете, не подходит для запуска Офлайн-Банка." +
                "<br>Для корректной работы приложения Вам необходимо загрузить и установить 64-разрядную версию Java:" +
                "<br><a href=\"https://java.com/ru/download/manual.jsp\">https://java.com/ru/download/manual.jsp</a>" +
                "<br>или Java 8 update 221:" +
                "<br><a href=\"https://www.oracle.com/technetwork/java/archive-139210.html\">https://www.oracle.com/technetwork/java/archive-139210.html</a>" +
                "</body></html>";
        JEditorPane editorPane = new JEditorPane("text/html", message);
        editorPane.setBackground(null);
        editorPane.setEditable(false);
        // An activated link opens in the system browser when Desktop supports BROWSE; otherwise
        // the click has no effect.
        editorPane.addHyperlinkListener(e -> {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED) && e.getURL() != null) {
                try {
                    if (Desktop.isDesktopSupported()
                            && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                        Desktop.getDesktop().browse(e.getURL().toURI());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        Object[] options = {"Всё равно продолжить", "Закрыть"};
        // The preload screen is hidden before the modal dialog opens.
        PreloadScreen.hideScreen();
        int choice = JOptionPane.showOptionDialog(null, editorPane,
                "Офлайн-Банк",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1]);
        // Only the first option, continue anyway, returns true; the close option or dismissing the
        // dialog (choice -1) returns false.
        if (choice == 0) {
            return true;
        } else {
            return false;
        }
    }
}
