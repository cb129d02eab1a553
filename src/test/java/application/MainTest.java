/*
 * Drives the real main window through TestFX: each test gets a fresh stage started by Main and
 * clicks through the screens by node id or by text. Files arrive through a synthetic drop event
 * instead of a mouse drag. Long jobs are awaited by polling the progress overlay until it hides,
 * and each modal alert is found by its text and closed with OK so that later clicks reach the
 * window. Results are read straight from table columns, so the assertions depend on column order:
 * the label or file name first, then the features.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.io.File;
import java.nio.file.Files;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

import de.solvaro.audio.FeatureAnalyzer;
import de.solvaro.svm.model.Song;
import de.solvaro.svm.model.Songs;

/**
 * Runs the window as application.Main starts it: each screen is reached from the main menu and
 * files are dropped on the scene or on a class box as a drop from the desktop arrives.
 */
@ExtendWith(ApplicationExtension.class)
class MainTest {
    private Stage stage;

    @Start
    void start(Stage stage) {
        // Kept so the tests can read the title and icons and fire drops at this stage's scene.
        this.stage = stage;
        new Main().start(stage);
    }

    /**
     * Resolves a file under the test resources' audio folder; getResource returns null for an
     * unknown name, so a wrong name fails here.
     */
    static Path audio(String name) throws URISyntaxException {
        return Paths.get(MainTest.class.getResource("/audio/" + name).toURI());
    }

    private static void drop(FxRobot robot, EventTarget target, Path... files) {
        // Runs on the JavaFX thread, where events must be fired and nodes changed.
        robot.interact(() -> {
            // Dragboard has no public constructor, so one is built from the toolkit's internal
            // helpers over a local clipboard.
            Dragboard dragboard = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            ClipboardContent content = new ClipboardContent();
            content.putFiles(Arrays.stream(files).map(Path::toFile).collect(Collectors.toList()));
            dragboard.setContent(content);
            // Only DRAG_DROPPED is fired, with no gesture source, so the handlers see a COPY drop
            // from outside the application with no drag-over before it.
            Event.fireEvent(target, new DragEvent(DragEvent.DRAG_DROPPED, dragboard, 0, 0, 0, 0, TransferMode.COPY,
                    null, null, null));
        });
    }

    private static void waitForOverlayToHide(FxRobot robot) throws Exception {
        Node overlay = robot.lookup("#progressOverlay").query();
        // Fails with a timeout after 60 seconds. The following waitForFxEvents lets updates queued
        // by the finished task reach the table before the caller asserts.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> !overlay.isVisible());
        WaitForAsyncUtils.waitForFxEvents();
    }

    private static void confirmDialog(FxRobot robot, String message) {
        // The message doubles as the lookup query, so the alert text must match it. Clicking OK
        // closes the modal alert, which would otherwise block further clicks.
        assertTrue(robot.lookup(message).tryQuery().isPresent(), message);
        robot.clickOn("OK");
    }

    @Test
    void startsOnTheMainMenuAndOpensEachScreen(FxRobot robot) {
        assertEquals("Mick Tagger", stage.getTitle());
        assertFalse(stage.getIcons().isEmpty());

        robot.clickOn("#btnCreateClassifier");
        // A new classifier starts with two classes under default names, and Add class appends the
        // next number.
        assertEquals(List.of("Class 1", "Class 2"), robot.lookup(".text-field").queryAllAs(TextField.class)
                .stream().map(TextField::getText).collect(Collectors.toList()));
        robot.clickOn("#btnAddClass");
        assertTrue(robot.lookup(".text-field").queryAllAs(TextField.class).stream()
                .anyMatch(field -> field.getText().equals("Class 3")));
        robot.clickOn("#btnHome");

        robot.clickOn("#btnSemanticSort");
        robot.clickOn("#btnAnalysis");
        // Analysing with an empty table only shows an alert.
        confirmDialog(robot, "No songs to analyze.");
        robot.clickOn("#btnHome");

        robot.clickOn("#btnClassify");
        // The classifier choice lists four entries, and Cancel returns to the main menu, which the
        // Semantic sort button being present confirms.
        assertEquals(4, robot.lookup(".list-view").queryAs(ListView.class).getItems().size());
        robot.clickOn("Cancel");
        assertTrue(robot.lookup("#btnSemanticSort").tryQuery().isPresent());
    }

    @Test
    void classifiesDroppedSongsWithAShippedClassifier(FxRobot robot) throws Exception {
        robot.clickOn("#btnClassify");
        // Okay accepts the choice and opens the classify screen, whose own Classify button then
        // warns that the table is empty.
        robot.clickOn("Okay");
        robot.clickOn("#btnClassify");
        confirmDialog(robot, "No songs to classify.");

        // notes.txt is not an audio file, so only the two clips become rows.
        drop(robot, stage.getScene(), audio("tone.mp3"), audio("noise.mp3"), new File("notes.txt").toPath());
        TableView<?> table = robot.lookup("#tableSongs").queryTableView();
        assertEquals(2, table.getItems().size());

        robot.clickOn("#btnClassify");
        waitForOverlayToHide(robot);

        TableColumn<?, ?> labelColumn = table.getColumns().get(0);
        // Column 0 holds the class label, with rows in drop order; Export is enabled once labels
        // exist.
        assertEquals("sine tone", labelColumn.getCellData(0));
        assertEquals("white noise", labelColumn.getCellData(1));
        assertFalse(robot.lookup("#btnExport").queryButton().isDisabled());
    }

    @Test
    void analysesDroppedSongsIntoTheFeatureTable(FxRobot robot) throws Exception {
        robot.clickOn("#btnSemanticSort");
        drop(robot, stage.getScene(), audio("tone.mp3"), audio("noise.mp3"), new File("notes.txt").toPath());
        TableView<?> table = robot.lookup("#tableSongs").queryTableView();
        assertEquals(2, table.getItems().size());

        robot.clickOn("#btnAnalysis");
        waitForOverlayToHide(robot);

        // Sorted by RMS: the noise is quieter than the tone once both are scaled to a peak of 1.
        assertEquals("noise.mp3", table.getColumns().get(0).getCellData(0));
        // A second analysis with a fresh default analyzer gives the expected values, listed in the
        // table's sorted order: noise, then tone.
        List<Song> songs = Songs.fromFilePaths(List.of(audio("noise.mp3"), audio("tone.mp3")));
        new FeatureAnalyzer(new FeatureAnalyzer.Config()).analyzeBatch(songs);
        for (int row = 0; row < 2; row++) {
            double[] expected = Arrays.stream(songs.get(row).getFeatures()).flatMapToDouble(Arrays::stream).toArray();
            // One column for each flattened feature value, plus the file name column in front.
            assertEquals(expected.length + 1, table.getColumns().size());
            for (int column = 1; column < table.getColumns().size(); column++) {
                assertEquals(expected[column - 1], table.getColumns().get(column).getCellData(row));
            }
        }
        assertFalse(robot.lookup("#btnExport").queryButton().isDisabled());

        robot.clickOn("#btnClear");
        assertTrue(table.getItems().isEmpty());
    }

    @Test
    void aFileThatIsNoAudioBlocksNoScreen(FxRobot robot, @TempDir Path dir) throws Exception {
        // Ten files with an audio extension but text content pass the extension check and fail
        // only when decoded.
        Path[] files = new Path[10];
        for (int i = 0; i < files.length; i++) {
            files[i] = Files.writeString(dir.resolve("text" + i + ".mp3"), "no audio");
        }

        robot.clickOn("#btnSemanticSort");
        drop(robot, stage.getScene(), files[0], audio("tone.mp3"));
        robot.clickOn("#btnAnalysis");
        waitForOverlayToHide(robot);
        TableColumn<?, ?> rmsColumn = robot.lookup("#tableSongs").queryTableView().getColumns().get(1);
        // Sorted by RMS, the unreadable file comes first with an RMS of 0.0, while the tone keeps
        // a positive RMS.
        assertEquals(0.0, rmsColumn.getCellData(0));
        assertTrue((Double) rmsColumn.getCellData(1) > 0);
        robot.clickOn("#btnHome");

        robot.clickOn("#btnClassify");
        robot.clickOn("Okay");
        drop(robot, stage.getScene(), files[0]);
        robot.clickOn("#btnClassify");
        waitForOverlayToHide(robot);
        // With only an unreadable song, the overlay still hides and an alert reports the missing
        // features.
        confirmDialog(robot, "No scaled features available");
        robot.clickOn("#btnHome");

        robot.clickOn("#btnCreateClassifier");
        HBox classes = robot.lookup("#hBoxClasses").query();
        // Each class box gets the same ten files, which satisfies the count and balance rules, so
        // training starts; it ends in an alert rather than leaving the overlay up.
        drop(robot, classes.getChildren().get(0), files);
        drop(robot, classes.getChildren().get(1), files);
        robot.clickOn("#btnStartTraining");
        waitForOverlayToHide(robot);
        assertTrue(robot.lookup(".dialog-pane").tryQuery().isPresent());
        robot.clickOn("OK");
    }

    @Test
    void startTrainingNeedsTenSongsInEachOfBalancedClasses(FxRobot robot) {
        robot.clickOn("#btnCreateClassifier");
        HBox classes = robot.lookup("#hBoxClasses").query();
        Node firstClass = classes.getChildren().get(0);
        Node secondClass = classes.getChildren().get(1);
        Label status = robot.lookup("#labelStatus").query();
        Button start = robot.lookup("#btnStartTraining").queryButton();

        // These are bare names in the working directory that the test never creates, yet the class
        // boxes count them.
        Path[] songs = new Path[10];
        for (int i = 0; i < songs.length; i++) {
            songs[i] = Paths.get("song" + i + ".mp3");
        }
        drop(robot, firstClass, Arrays.copyOf(songs, 9));
        // The list stays at nine: neither the repeated song0.mp3 nor the .wav file is added.
        drop(robot, firstClass, songs[0], Paths.get("song.wav"));
        assertEquals("Please add at least 10 songs per class", status.getText());
        assertEquals(9, robot.from(firstClass).lookup(".list-view").queryAs(ListView.class).getItems().size());

        drop(robot, firstClass, songs[9]);
        // Ten songs in the first class and none in the second meet the count but fail the balance
        // rule, so Start training stays disabled.
        assertEquals("Please balance the classes", status.getText());
        assertTrue(start.isDisabled());

        drop(robot, secondClass, songs);
        assertEquals("", status.getText());
        assertFalse(start.isDisabled());

        // Eleven against ten is unbalanced again, so even one extra song breaks the balance.
        drop(robot, firstClass, Paths.get("song10.mp3"));
        assertEquals("Please balance the classes", status.getText());
        assertTrue(start.isDisabled());
    }
}
