/*
 * Builds JavaFX alerts for an exception, an error or an information message. Every public method
 * ends in showAndWait, so it must run on the JavaFX application thread and returns only after the
 * user closes the alert.
 */
package controller;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * Modal dialogs shared by the controllers. Each one waits until the user closes it.
 */
public class Dialogs {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Dialogs() {
    }

    /**
     * Shows the exception's message and its stack trace.
     */
    public static void showExceptionDialog(Throwable e) {
        StringWriter stackTrace = new StringWriter();
        // The stack trace is printed into a string buffer so the alert can show it as text.
        e.printStackTrace(new PrintWriter(stackTrace));

        TextArea textArea = new TextArea(stackTrace.toString());
        textArea.setEditable(false);

        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setHeaderText(e.getMessage());
        // The trace sits in the collapsed expandable area, and the header shows only the message,
        // which can be null.
        alert.getDialogPane().setExpandableContent(textArea);
        alert.showAndWait();
    }

    public static void showErrorDialog(String message) {
        showDialog(Alert.AlertType.ERROR, "Error", message);
    }

    public static void showInfoDialog(String message) {
        showDialog(Alert.AlertType.INFORMATION, "Information", message);
    }

    private static void showDialog(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(message);
        alert.showAndWait();
    }
}
