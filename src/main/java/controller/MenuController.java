/*
 * Runs the main menu: two buttons switch straight to the classifier-creation and semantic-sorting
 * screens, while the classify button first asks for a classifier. The dialog offers either the
 * classifier resources bundled on the classpath or a file chooser for a saved one. Whichever is
 * loaded is stored in the shared Context before switching to the classify screen, whose controller
 * reads it from there.
 */
package controller;

import application.ScreenManager;

import de.solvaro.svm.model.Classifier;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import model.Context;

/**
 * A controller for the main menu
 */
public class MenuController implements ScreenManager.Interface {

    // UI elements
    @FXML
    private Label labelStatus;
    @FXML
    private Button btnClassify;
    @FXML
    private Button btnCreateClassifier;
    @FXML
    private Button btnSemanticSort;

    // classifier resources shipped with the application
    private static final String[] SHIPPED_CLASSIFIERS = new String[] { "genres.mtagger", "mood.mtagger",
            "decades.mtagger", "charts.mtagger" };

    // context data
    private Context context = Context.getInstance();
    private ScreenManager screenManager;

    @FXML
    private void initialize() {
    }

    @Override
    public void setScreenManager(ScreenManager screenManager) {
        this.screenManager = screenManager;
    }

    @Override
    public void onFileDragged(Path file) {
        // not used
    }

    @FXML
    private void onButtonAction(ActionEvent event) {
        Object source = event.getSource();

        if (source == btnClassify) {
            try {
                // Any exception while loading, including one from reading a bundled resource, is
                // shown in an exception dialog and the menu stays open.
                showClassifierSelectionDialog();

            } catch (Exception e) {
                Dialogs.showExceptionDialog(e);
            }

        } else if (source == btnCreateClassifier) {
            screenManager.setScreen(ScreenManager.SCREEN_CREATE_CLASSIFIER, true);

        } else if (source == btnSemanticSort) {
            screenManager.setScreen(ScreenManager.SCREEN_SEMANTIC_SORTING, true);

        } else {
            throw new AssertionError("Unknown action source: " + source);
        }
    }

    private void showClassifierSelectionDialog() {
        ObservableList<String> items = FXCollections.observableArrayList();
        items.addAll(SHIPPED_CLASSIFIERS);

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Classifier Selection");
        alert.setHeaderText("Please select one of the shipped classifiers or open one from disk.");
        alert.setContentText("Choose your option.");

        ButtonType buttonOpenFile = new ButtonType("Open file", ButtonBar.ButtonData.LEFT);
        ButtonType buttonOkay = new ButtonType("Okay", ButtonBar.ButtonData.OK_DONE);
        ButtonType buttonCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(buttonOpenFile, buttonOkay, buttonCancel);

        ListView<String> listView = new ListView<String>();
        listView.setItems(items);
        // Preselecting index 0 means Okay always has an item to load.
        listView.getSelectionModel().select(0);
        listView.getFocusModel().focus(0);
        listView.setPrefHeight(200.0);
        alert.getDialogPane().setContent(listView);

        Optional<ButtonType> result = alert.showAndWait();
        // Cancel, or any result other than the two buttons handled below, leaves the menu as it
        // is.
        if (result.get() == buttonOpenFile) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Open Classifier");
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Classifier", "*.mtagger"));
            File file = fileChooser.showOpenDialog(new Stage());

            if (file == null) {
                // aborted by user
                return;
            }

            try {
                // Any error while reading the chosen file is reduced to a short error message.
                Classifier classifier = Classifier.importFromJsonFile(file.toPath());
                context.setClassifier(classifier);
                screenManager.setScreen(ScreenManager.SCREEN_CLASSIFY, true);

            } catch (Exception e) {
                Dialogs.showErrorDialog("Can not open classifier");
            }

        } else if (result.get() == buttonOkay) {
            int index = listView.getSelectionModel().getSelectedIndex();
            // The leading slash makes the lookup start at the classpath root instead of this
            // class's package.
            InputStream in = getClass().getResourceAsStream("/" + items.get(index));

            // load classifier
            Classifier classifier = Classifier.readFromInputStream(in);
            // Set before switching screens, since ClassifyMusicController reads the classifier
            // from the Context only once, when its fields are initialised.
            context.setClassifier(classifier);

            screenManager.setScreen(ScreenManager.SCREEN_CLASSIFY, true);
        }
    }
}
