/*
 * Builds a user-defined classifier from groups of MP3 files, one group per class, and trains it on
 * a background thread. Each class is a column holding a name field, a file list and a drop zone.
 * It is inserted into hBoxClasses just before that layout's last child, and a matching path set is
 * appended to classFilePaths, so column i and set i describe the same class. Every drop updates
 * the set and re-runs validateClassFiles, which enables training only when all classes hold the
 * same number of songs, at least ten. Training turns the sets into Song lists, splits each class
 * into training and test songs and runs a TrainingTask whose success handler offers to save the
 * classifier.
 */
package controller;

import application.ScreenManager;
import application.TrainingTask;

import de.solvaro.audio.FeatureAnalyzer;
import de.solvaro.svm.model.ClassificationDataSet;
import de.solvaro.svm.model.Song;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * A controller for the user interface where the user creates his own
 * classifier.
 */
public class CreateClassifierController implements ScreenManager.Interface {

    /**
     * Fraction of each class's songs put into the training set, the rest going to testing; with 10
     * songs per class, rounding in splitAndCreateDataSet gives 8 for training and 2 for testing.
     */
    private static final double SHARE_SONGS_TRAINING = 0.75;

    // viewed elements
    @FXML
    private Label labelStatus;
    @FXML
    private Button btnAddClass;
    @FXML
    private Button btnImportFolders;
    @FXML
    private Button btnStartTraining;
    @FXML
    private Button btnHome;
    @FXML
    private Button btnCancel;
    @FXML
    private VBox progressOverlay;
    @FXML
    private HBox hBoxClasses;

    // context data
    private List<Set<Path>> classFilePaths = new LinkedList<Set<Path>>();
    private ScreenManager screenManager;

    // runtime data
    private TrainingTask trainingTask;

    @FXML
    private void initialize() {
        // initially this layout element contains exactly two class elements
        addNewClassToLayout();
        addNewClassToLayout();
    }

    @FXML
    private void onButtonAction(ActionEvent event) {
        Object source = event.getSource();

        if (source == btnHome) {
            screenManager.setScreen(ScreenManager.SCREEN_MAIN_MENU, false);

        } else if (source == btnAddClass) {
            addNewClassToLayout();

        } else if (source == btnStartTraining) {
            startTraining();

        } else if (source == btnCancel) {
            System.out.println("Training cancelled!");
            // cancel(true) interrupts the training thread; the overlay is hidden by the cancel
            // handler set in startTrainingTask.
            trainingTask.cancel(true);

        } else {
            throw new AssertionError("Unknown action source: " + source);
        }
    }

    private void startTraining() {
        // Creating the songs and splitting them run on the JavaFX thread; only the training itself
        // runs in the background.
        List<List<Song>> allSongs = createSongs(classFilePaths);
        ClassificationDataSet dataSet = splitAndCreateDataSet(allSongs, SHARE_SONGS_TRAINING);
        trainingTask = startTrainingTask(dataSet);
    }

    private TrainingTask startTrainingTask(ClassificationDataSet dataSet) {
        progressOverlay.setVisible(true);
        progressOverlay.setDisable(false);

        // start the training task
        final TrainingTask task = new TrainingTask(dataSet, new FeatureAnalyzer.Config());

        // define the task action on successful completion
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

            @Override
            public void handle(WorkerStateEvent event) {
                TrainingTask.Result result = task.getValue();
                progressOverlay.setVisible(false);
                progressOverlay.setDisable(true);
                // showResultDialog blocks in showAndWait, so trainingTask is cleared only after
                // the user has closed the dialog.
                showResultDialog(result);
                trainingTask = null;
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
                Dialogs.showExceptionDialog(task.getException());
            }
        });

        // start the task as a thread
        Thread th = new Thread(task);
        th.start();

        return task;
    }

    private List<List<Song>> createSongs(List<Set<Path>> filePaths) {
        // get class names
        List<String> classNames = new LinkedList<String>();
        ObservableList<Node> nodes = hBoxClasses.getChildren();
        // The last child is skipped because addNewClassToLayout keeps that node at the end; each
        // column's first child is its name TextField.
        for (int i = 0; i < nodes.size() - 1; i++) {
            Node vBox = nodes.get(i);
            if (vBox instanceof VBox) {
                if (((VBox) vBox).getChildren().get(0) instanceof TextField) {
                    classNames.add(((TextField) ((VBox) vBox).getChildren().get(0)).getText());
                }
            }
        }

        // The class count comes from the path sets, and classNames.get(i) relies on columns and
        // sets lining up one to one.
        final int numOfClasses = filePaths.size();
        List<List<Song>> songsOfClasses = new ArrayList<List<Song>>(numOfClasses);
        for (int i = 0; i < numOfClasses; i++) {
            // one list for each class
            final int numOfPaths = filePaths.get(i).size();
            List<Song> songsOfOneClass = new ArrayList<Song>(numOfPaths);

            for (Path p : filePaths.get(i)) {
                // i + 1 because classes start with 1 and not 0
                songsOfOneClass.add(new Song(i + 1, classNames.get(i), p));
            }
            songsOfClasses.add(songsOfOneClass);
        }
        return songsOfClasses;
    }

    /**
     * Each class is split on its own, so every class gives the same share to training and testing;
     * the two lists are filled after they have been passed to the data set constructor.
     */
    private ClassificationDataSet splitAndCreateDataSet(List<List<Song>> allSongs, double shareSongsTraining) {
        // prepare collections
        List<Song> testSongs = new LinkedList<Song>();
        List<Song> trainingSongs = new LinkedList<Song>();

        // create data set instance
        ClassificationDataSet dataSet = new ClassificationDataSet(null, testSongs, trainingSongs);

        // create map for label mapping
        Map<Integer, String> classLabelMap = new HashMap<Integer, String>();

        for (List<Song> songs : allSongs) {
            final int numOfSongs = songs.size();

            // shuffle song list
            Collections.shuffle(songs);

            // define split by index
            int indexSplit = (int) (numOfSongs * shareSongsTraining + 0.5);

            // classify songs to the sub collections of the dataset
            for (int i = 0; i < numOfSongs; i++) {

                // map the class index to its label
                classLabelMap.put(songs.get(i).getClassIndex(), songs.get(i).getClassLabel());

                if (i < indexSplit) {
                    // add to training set
                    trainingSongs.add(songs.get(i));

                } else {
                    // add to test set
                    testSongs.add(songs.get(i));
                }
            }
        }
        // All songs of one class carry the same index and label, so repeated puts rewrite the same
        // entry and the map ends with one entry per class.
        dataSet.setClassLabelMap(classLabelMap);

        return dataSet;
    }

    private void addNewClassToLayout() {
        // disable btnStartTraining until the next check in validateClassFiles
        btnStartTraining.setDisable(true);
        labelStatus.setText("Please add songs");

        // create a list of files for this class
        final Set<Path> filePaths = new HashSet<Path>();
        // Appended before the column is built, so the new list size doubles as the class number in
        // the default name.
        classFilePaths.add(filePaths);

        // create the layout elements
        VBox classBox = new VBox();
        classBox.setSpacing(10.0);
        classBox.setPrefWidth(150);
        classBox.setAlignment(Pos.CENTER);

        // Default names run 'Class 1', 'Class 2' and so on; the user may edit them, and
        // createSongs reads the text only when training starts.
        TextField className = new TextField("Class " + classFilePaths.size());

        ListView<String> filesList = new ListView<String>();
        VBox.setVgrow(filesList, Priority.ALWAYS); // let list grow
        // Shows file names only; the full paths go into filePaths, the same set object held in
        // classFilePaths.
        final ObservableList<String> fileNames = FXCollections.observableArrayList();
        filesList.setItems(fileNames);

        Label dropZone = new Label("Drop MP3 files here");
        dropZone.setId("dropZone");
        dropZone.setPadding(new Insets(5));

        // add elements to class box
        classBox.getChildren().add(className);
        classBox.getChildren().add(filesList);
        classBox.getChildren().add(dropZone);

        // implement the event on file drop
        EventHandler<DragEvent> dragHandler = new EventHandler<DragEvent>() {

            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                boolean success = false;

                if (db.hasFiles()) {
                    // The drop counts as completed whenever files were offered, even if every one
                    // is then rejected as a duplicate or as non-MP3.
                    success = true;
                    for (File file : db.getFiles()) {
                        final Path filePath = file.toPath();

                        // check for duplicates, current allowed formats, and
                        // add to list
                        if (!filePaths.contains(filePath) && (filePath.getFileName().toString().endsWith(".mp3"))) {
                            filePaths.add(filePath);
                            fileNames.add(file.getName());
                        }
                    }
                }
                event.setDropCompleted(success);
                event.consume();

                // Re-checked after every drop, since this class's count may now differ from the
                // others.
                validateClassFiles();
            }
        };
        // The handler is set on the whole column, so files can be dropped anywhere on it, not only
        // on the label.
        classBox.setOnDragDropped(dragHandler);

        // add class-box to the parent layout
        ObservableList<Node> hBoxChilds = hBoxClasses.getChildren();
        // take off the last node and append it again behind the new class box
        Node btn = hBoxChilds.remove(hBoxChilds.size() - 1);
        hBoxChilds.add(classBox);
        hBoxChilds.add(btn);
    }

    private void validateClassFiles() {
        btnStartTraining.setDisable(true);
        // The first class sets the required count and every other class must match it exactly; for
        // example 12, 12 and 11 songs show the balance message.
        final int size = classFilePaths.get(0).size();

        // Only the first class is checked against the minimum; equal sizes then give every class
        // at least ten.
        if (size < 10) {
            labelStatus.setText("Please add at least 10 songs per class");
            return;
        }

        for (Set<Path> s : classFilePaths) {
            if (s.size() != size) {
                labelStatus.setText("Please balance the classes");
                return;
            }
        }

        labelStatus.setText("");
        btnStartTraining.setDisable(false);
    }

    private void showResultDialog(TrainingTask.Result result) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Training done");
        alert.setHeaderText("Accuracy: " + result.getAccuracy());
        alert.setContentText("Do you want to save the classifier?");

        ButtonType buttonSaveClassifier = new ButtonType("Save Classifier", ButtonBar.ButtonData.LEFT);
        ButtonType buttonFinish = new ButtonType("Finish", ButtonBar.ButtonData.OK_DONE);

        alert.getButtonTypes().setAll(buttonSaveClassifier, buttonFinish);

        Optional<ButtonType> r = alert.showAndWait();
        if (r.get() == buttonSaveClassifier) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Classifier");
            fileChooser.setInitialFileName("classifier");
            fileChooser.getExtensionFilters()
                    .add(new FileChooser.ExtensionFilter("Mick Tagger Classifier", "*.mtagger"));
            File file = fileChooser.showSaveDialog(new Stage());

            if (file == null) {
                // aborted by user
                return;
            }

            try {
                // On success the screen returns to the main menu; on a write error the user stays
                // on this screen.
                result.getClassifier().exportToJsonFile(file.toPath());
                screenManager.setScreen(ScreenManager.SCREEN_MAIN_MENU, false);

            } catch (IOException e) {
                Dialogs.showErrorDialog("Could not write Classifier file.");
            }

        } else if (r.get() == buttonFinish) {
            screenManager.setScreen(ScreenManager.SCREEN_MAIN_MENU, false);
        }
    }

    @Override
    public void setScreenManager(ScreenManager screenManager) {
        this.screenManager = screenManager;
    }

    @Override
    public void onFileDragged(Path file) {
        // not used
    }
}
