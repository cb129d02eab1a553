/*
 * Lets the user collect MP3 paths in a table, runs the classifier held in the shared Context over
 * them on a background thread, writes the predicted labels back into the rows and exports the
 * result as a CSV file. Dropped files arrive through onFileDragged from the screen manager. The
 * Classify button copies the table's paths in row order into a ClassifierTask, and its success
 * handler matches results back to rows by position. The progress overlay is shown while a task
 * runs and hidden again by the task's success, cancel and failure handlers. Export is enabled
 * after a successful run and disabled when the table becomes empty.
 */
package controller;

import application.ClassifierTask;
import application.ScreenManager;

import de.solvaro.svm.model.Classifier;
import de.solvaro.svm.model.Song;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import model.Context;
import model.TableEntrySong;

/**
 * A controller for the user interface where audio files are classified by
 * dragging them onto the screen.
 */
public class ClassifyMusicController implements ScreenManager.Interface {

    // viewed elements
    @FXML
    private Label labelHead;
    @FXML
    private TableView<TableEntrySong> tableSongs;
    @FXML
    private TableColumn<TableEntrySong, String> labelColumn;
    @FXML
    private TableColumn<TableEntrySong, String> fileColumn;
    @FXML
    private Button btnClassify;
    @FXML
    private Button btnExport;
    @FXML
    private Button btnClear;
    @FXML
    private Button btnHome;
    @FXML
    private Button btnCancel;
    @FXML
    private VBox progressOverlay;

    // context data
    private Context context = Context.getInstance();
    /**
     * Read once, when this controller's fields are initialised, so a classifier put into the
     * Context afterwards is not seen by this instance.
     */
    private Classifier classifier = context.getClassifier();
    private ScreenManager screenManager;
    /**
     * Backs tableSongs; its row order is the order in which files are handed to the classifier and
     * in which results are matched back.
     */
    private final ObservableList<TableEntrySong> tableData = FXCollections.observableArrayList();

    // runtime data
    private ClassifierTask classifierTask;

    @FXML
    private void initialize() {
        // setup the tableview
        labelColumn.setCellValueFactory(new PropertyValueFactory<TableEntrySong, String>("classLabel"));
        fileColumn.setCellValueFactory(new PropertyValueFactory<TableEntrySong, String>("fileName"));
        tableSongs.setItems(tableData);
        // Multiple selection lets the Delete key handler below remove several rows at once.
        tableSongs.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tableSongs.setPlaceholder(new Label("Please add music to classify"));

        // implement delete songs by using the 'del' key
        tableSongs.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent keyEvent) {
                ObservableList<TableEntrySong> selectedItems = tableSongs.getSelectionModel().getSelectedItems();
                if (selectedItems != null && keyEvent.getCode().equals(KeyCode.DELETE)) {
                    // Removing from the backing list is enough; the table view follows it.
                    tableData.removeAll(selectedItems);
                    if (tableData.isEmpty()) {
                        // With no rows left there is nothing to export.
                        btnExport.setDisable(true);
                    }
                }
            }
        });
    }

    @Override
    public void setScreenManager(ScreenManager screenManager) {
        this.screenManager = screenManager;
    }

    @Override
    public void onFileDragged(Path file) {
        // check if file is a supported audio format
        String fileName = file.getFileName().toString();
        // Only the suffix is checked, and case-sensitively: 'song.MP3' is rejected and only
        // reported on the console.
        if (fileName.endsWith(".mp3")) {
            tableData.add(new TableEntrySong(file));
        } else {
            System.out.println("MP3s only");
        }
    }

    @FXML
    private void onButtonAction(ActionEvent event) {
        Object source = event.getSource();

        if (source == btnClassify) {
            if (tableData.isEmpty()) {
                Dialogs.showErrorDialog("No songs to classify.");

            } else {
                // Kept in a field so the Cancel button can reach the running task.
                classifierTask = startClassifierTask();
            }

        } else if (source == btnExport) {
            System.out.println("export");
            exportCsv();

        } else if (source == btnClear) {
            tableSongs.getItems().clear();
            btnExport.setDisable(true);

        } else if (source == btnHome) {
            screenManager.setScreen(ScreenManager.SCREEN_MAIN_MENU, false);

        } else if (source == btnCancel) {
            System.out.println("Classification cancelled!");
            // cancel(true) also interrupts the worker thread; the overlay is then hidden by the
            // cancel handler set in startClassifierTask.
            classifierTask.cancel(true);

        } else {
            throw new AssertionError("Unknown action source: " + source);
        }
    }

    /**
     * Shows and enables the progress overlay for the run. The success, cancel and failure
     * handlers below hide and disable it again.
     */
    private ClassifierTask startClassifierTask() {
        progressOverlay.setVisible(true);
        progressOverlay.setDisable(false);

        // prepare input files
        List<Path> files = new ArrayList<Path>(tableData.size());
        // Paths are collected in table order; the success handler relies on result i belonging to
        // row i.
        for (TableEntrySong entry : tableData) {
            files.add(entry.getFilePath());
        }

        // start asynchronous task
        final ClassifierTask task = new ClassifierTask(files, classifier);

        // define the task action on successful completion
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

            @Override
            public void handle(WorkerStateEvent event) {
                // Task handlers run on the JavaFX application thread, so reading the result and
                // changing tableData and the controls here is allowed.
                List<Song> songs = task.getValue();
                Map<Integer, String> classMap = classifier.getClassMapping();

                // Rows dropped during the run come after the classified ones and keep no label.
                for (int i = 0; i < songs.size(); i++) {
                    // The class index from the result becomes a display label through the
                    // classifier's own mapping; an index missing from the map gives a null label.
                    String classLabel = classMap.get(songs.get(i).getClassIndex());
                    tableData.get(i).setClassLabel(new SimpleStringProperty(classLabel));
                }
                updateTable();
                btnExport.setDisable(false);
                progressOverlay.setVisible(false);
                progressOverlay.setDisable(true);
                // Cleared only on success; the cancel and failure handlers leave the finished task
                // in the field.
                classifierTask = null;
            }
        });

        // define the task action on cancellation
        task.setOnCancelled(new EventHandler<WorkerStateEvent>() {

            @Override
            public void handle(WorkerStateEvent event) {
                progressOverlay.setVisible(false);
                progressOverlay.setDisable(true);
            }
        });

        // define the task action on failure
        task.setOnFailed(new EventHandler<WorkerStateEvent>() {

            @Override
            public void handle(WorkerStateEvent event) {
                progressOverlay.setVisible(false);
                progressOverlay.setDisable(true);
                // getException returns whatever the task's work threw.
                Dialogs.showExceptionDialog(task.getException());
            }
        });

        // start the task as a thread
        Thread th = new Thread(task);
        // A new thread is started for every run.
        th.start();

        return task;
    }

    private void exportCsv() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save classification result");
        fileChooser.setInitialFileName("classification");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV File", "*.csv"));
        // A new Stage is passed as owner, so the dialog is not attached to the main window.
        File file = fileChooser.showSaveDialog(new Stage());

        if (file == null) {
            // aborted by user
            return;
        }

        StringBuilder output = new StringBuilder();
        // Each row becomes 'label; absolute path' on its own line, for example 'rock;
        // /music/a.mp3'; there is no header row and values are written as they are, without
        // quoting.
        for (TableEntrySong song : tableData) {
            output.append(song.getClassLabel());
            output.append("; ");
            output.append(song.getFilePath().toAbsolutePath());
            output.append("\n");
        }

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            fileWriter.write(output.toString());
            fileWriter.flush();

        } catch (IOException e) {
            Dialogs.showErrorDialog("Could not write CSV file.");
            // Returning here skips the success dialog; the finally block still closes the writer.
            return;

        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }

        Dialogs.showInfoDialog("CSV file exported");
    }

    /**
     * Updates the view of the table. Needs to be called after changing the table
     * items programmatically.
     */
    private void updateTable() {
        // Hiding and re-showing the first column makes the table redraw its cells, so label
        // properties replaced on the entries become visible.
        tableSongs.getColumns().get(0).setVisible(false);
        tableSongs.getColumns().get(0).setVisible(true);
    }
}
