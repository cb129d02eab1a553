/*
 * Trains a classifier on four clips per class without the window, as the Create Classifier screen
 * does. It then writes the classifier to a file, reads it back and classifies two more clips with
 * the copy. The tasks run on the test thread, so their results are ready when get is called.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import application.ClassifierTask;
import application.TrainingTask;

import de.solvaro.audio.FeatureAnalyzer;
import de.solvaro.svm.model.ClassificationDataSet;
import de.solvaro.svm.model.Classifier;
import de.solvaro.svm.model.Song;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.framework.junit5.ApplicationExtension;

/**
 * Trains as the Create Classifier screen does once Start training is pressed, saves the classifier
 * and classifies with the file read back, as Classify -> Open file does.
 */
@ExtendWith(ApplicationExtension.class)
class CreateClassifierControllerTest {

    private static Path audio(String name) throws Exception {
        return Paths.get(CreateClassifierControllerTest.class.getResource("/audio/" + name).toURI());
    }

    @Test
    void trainsSavesAndReloadsAClassifier(@TempDir Path dir) throws Exception {
        List<List<Song>> allSongs = new ArrayList<>();
        String[] classNames = { "tone", "noise" };
        // Class indices start at 1 and follow classNames, with clips tone1 to tone4 and noise1 to
        // noise4.
        for (int c = 0; c < classNames.length; c++) {
            List<Song> songs = new ArrayList<>();
            for (int i = 1; i <= 4; i++) {
                songs.add(new Song(c + 1, classNames[c], audio(classNames[c] + i + ".mp3")));
            }
            allSongs.add(songs);
        }
        // The split method is private, so the test reaches it through reflection.
        Method split = CreateClassifierController.class.getDeclaredMethod("splitAndCreateDataSet", List.class,
                double.class);
        split.setAccessible(true);
        ClassificationDataSet dataSet = (ClassificationDataSet) split.invoke(new CreateClassifierController(),
                allSongs, 0.75);
        // A share of 0.75 of four songs per class puts three in training and one in test, which
        // gives 6 and 2 in all.
        assertEquals(6, dataSet.getTrainingSongs().size());
        assertEquals(2, dataSet.getTestSongs().size());

        TrainingTask training = new TrainingTask(dataSet, new FeatureAnalyzer.Config(1024, 0.5, 22050, true, 20000));
        // run executes the task on this thread, so get below returns at once.
        training.run();
        TrainingTask.Result result = training.get();
        assertEquals(100.0, result.getAccuracy());

        Path file = dir.resolve("classifier.mtagger");
        result.getClassifier().exportToJsonFile(file);
        Classifier classifier = Classifier.importFromJsonFile(file);
        // songs to classify are analyzed as the training songs were
        assertEquals(20000, classifier.getAnalyzerConfig().getSnippetLengthMillis());

        // Results come back in input order, noise then tone, and each class index maps back to its
        // class name through the imported class mapping.
        ClassifierTask classify = new ClassifierTask(List.of(audio("noise.mp3"), audio("tone.mp3")), classifier);
        classify.run();
        List<Song> songs = classify.get();
        assertEquals("noise", classifier.getClassMapping().get(songs.get(0).getClassIndex()));
        assertEquals("tone", classifier.getClassMapping().get(songs.get(1).getClassIndex()));
    }
}
