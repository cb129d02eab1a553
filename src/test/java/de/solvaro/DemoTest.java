/*
 * Runs the console program once on eight short clips copied into train and test class folders. It
 * then checks the files left in the output folder: the classification result and its confusion
 * matrix, the saved classifier and model, and the feature data set. That data set also feeds the
 * grid search split, backward selection and the LibSVM file round trip. Every test but the last
 * reads these outputs, while the last imports class folders from a temporary directory.
 */
package de.solvaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solvaro.libsvm.wrapper.ClassificationProblem;
import de.solvaro.libsvm.wrapper.Feature;
import de.solvaro.libsvm.wrapper.Svm;
import de.solvaro.libsvm.wrapper.TrainedModel;
import de.solvaro.svm.FeatureNormalizer;
import de.solvaro.svm.ParameterSearch;
import de.solvaro.svm.model.ClassificationDataSet;
import de.solvaro.svm.model.ClassificationResult;
import de.solvaro.svm.model.Classifier;
import de.solvaro.svm.model.Song;
import de.solvaro.svm.model.Songs;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import libsvm.svm_parameter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the console pipeline in the working directory (target/console), where the class folders lie
 * under the paths Demo names, then uses the library calls on what it wrote.
 */
class DemoTest {
    /**
     * Holds the train and test folders, one subfolder per class, with the output folder inside.
     */
    private static final Path DATA = Paths.get("H:/Eigene Musik/_Classification/classification data/mood");
    private static final Path OUTPUT = DATA.resolve("deleteme");

    /**
     * Kept so the backward selection test can call the same instance again.
     */
    private static Demo demo;

    private static void copy(String clip, String folder) throws Exception {
        // Copies a test resource into a class folder and creates the folders first; Files.copy
        // fails if the target already exists, which the cleanup below prevents.
        Path target = DATA.resolve(folder).resolve(clip);
        Files.createDirectories(target.getParent());
        Files.copy(Paths.get(DemoTest.class.getResource("/audio/" + clip).toURI()), target);
    }

    @BeforeAll
    static void runConsoleProgram() throws Exception {
        if (Files.exists(DATA)) {
            try (Stream<Path> files = Files.walk(DATA)) {
                // Reverse order visits children before their folders, so each folder is already
                // empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        copy("tone1.mp3", "train/tone");
        copy("tone2.mp3", "train/tone");
        // Each class gets three training clips and one test clip, and one training tone is a WAV
        // file.
        copy("tone3.wav", "train/tone");
        copy("noise1.mp3", "train/noise");
        copy("noise2.mp3", "train/noise");
        copy("noise3.mp3", "train/noise");
        copy("tone4.mp3", "test/tone");
        copy("noise4.mp3", "test/noise");

        // The tests expect classification.json, features.json and classifier.mtagger under OUTPUT
        // once this returns.
        demo = new Demo();
    }

    @Test
    void writesAClassifierThatLabelsTheTestSongs() throws Exception {
        ClassificationResult result = ClassificationResult.importFromJsonFile(OUTPUT.resolve("classification.json"));
        assertEquals(2, result.getPredictions().size());
        for (ClassificationResult.Prediction p : result.getPredictions()) {
            // Every test song must be predicted as its actual class.
            assertEquals(p.getActualClassIndex(), p.getPredictedClassIndex());
        }
        result.exportConfusionMatrix(OUTPUT);
        // Two correct predictions in two classes give ones on the diagonal and zeros elsewhere.
        assertEquals("1;0;\n0;1;\n", Files.readString(OUTPUT.resolve("confusionmatrix.csv")));

        Classifier classifier = Classifier.importFromJsonFile(OUTPUT.resolve("classifier.mtagger"));
        List<Song> testSongs = ClassificationDataSet.importFromJsonFile(OUTPUT.resolve("features.json")).getTestSongs();
        // The test songs are scaled with the range stored in the classifier before they are
        // converted and predicted.
        FeatureNormalizer.normalize(testSongs, classifier.getRange());
        ClassificationProblem problem = ClassificationProblem.convert(testSongs);
        assertEquals(100.0, Svm.predict(classifier.getTrainedModel(), problem).getAccuracy());
        for (Song song : testSongs) {
            assertEquals(song.getClassLabel(), classifier.getClassMapping().get(song.getClassIndex()));
        }

        Path modelFile = OUTPUT.resolve("model.txt");
        // The model saved as a LibSVM text file and read back must predict just as well.
        assertTrue(classifier.getTrainedModel().saveToFile(modelFile));
        TrainedModel model = TrainedModel.importFromFile(modelFile.toFile());
        assertEquals(100.0, Svm.predict(model, problem).getAccuracy());
    }

    @Test
    void confusionMatrixKeepsAClassThatIsNeverPredicted() throws Exception {
        ClassificationResult result = ClassificationResult.importFromJsonFile(OUTPUT.resolve("classification.json"));
        // With every prediction set to class 1, each row counts its one song in the first column
        // and the second column stays at zero. Rows are therefore actual classes, columns are
        // predicted classes counted from 1, and a class that is never predicted keeps its column.
        result.getPredictions().forEach(p -> p.setPredictedClassIndex(1));
        result.exportConfusionMatrix(OUTPUT);
        assertEquals("1;0;\n1;0;\n", Files.readString(OUTPUT.resolve("confusionmatrix.csv")));
    }

    @Test
    void gridSearchSplitsItsValuesForAnyNumberOfProcessors() throws Exception {
        ClassificationDataSet dataSet = ClassificationDataSet.importFromJsonFile(OUTPUT.resolve("features.json"));
        dataSet.normalizeFeatures();
        ParameterSearch search = new ParameterSearch(dataSet.getTrainingSet(), svm_parameter.RBF);
        Method split = ParameterSearch.class.getDeclaredMethod("split", int.class, List.class);
        split.setAccessible(true);
        List<Double> values = DoubleStream.iterate(0, v -> v + 1).limit(16).boxed().collect(Collectors.toList());

        // 16 coarse values on 7 processors: five parts of 3 and one of 1
        List<?> parts = (List<?>) split.invoke(search, 7, values);
        // Joining the parts must give back the values in order, so no value is lost, repeated or
        // moved.
        assertEquals(values, parts.stream().flatMap(part -> ((List<?>) part).stream()).collect(Collectors.toList()));
        assertEquals(6, parts.size());
    }

    @Test
    void backwardSelectionRemovesFeatureGroups() throws Exception {
        ClassificationDataSet dataSet = ClassificationDataSet.importFromJsonFile(OUTPUT.resolve("features.json"));
        Set<Integer> removed = demo.performFeatureSelection(dataSet);

        // There are 15 feature groups: selection removes at least one and never all, and each
        // removed index lies between 0 and 14.
        assertTrue(!removed.isEmpty() && removed.size() < 15, removed.toString());
        assertTrue(removed.stream().allMatch(i -> i >= 0 && i < 15), removed.toString());
    }

    @Test
    void libSvmFilesReadBackAsTheSongsAreConverted(@TempDir Path dir) throws Exception {
        ClassificationDataSet dataSet = ClassificationDataSet.importFromJsonFile(OUTPUT.resolve("features.json"));
        List<Song> songs = dataSet.getTrainingSongs();
        File file = dir.resolve("songs.txt").toFile();
        Songs.exportToLibSvmFile(songs, file);
        ClassificationProblem imported = ClassificationProblem.importFromLibSvmFile(file.toPath());

        assertEquals(songs.size(), imported.getSize());
        // The highest index is the number of flattened values: ten single values plus 13 MFCC, 5
        // moments, 1, 1 and 12 chroma make 42.
        assertEquals(42, imported.getMaxFeatureIndex());
        for (int i = 0; i < songs.size(); i++) {
            assertEquals(songs.get(i).getClassIndex(), imported.getClassLabels()[i]);
            double[] values = Arrays.stream(songs.get(i).getFeatures()).flatMapToDouble(Arrays::stream).toArray();
            assertArrayEquals(values, imported.getFeatures()[i]);
        }

        // After normalizing, the scaled strings written to a file must read back as the training
        // set's scaled feature values.
        dataSet.normalizeFeatures();
        StringBuilder scaled = new StringBuilder();
        songs.forEach(song -> scaled.append(song.toLibSvmDataStringScaled()));
        Files.writeString(file.toPath(), scaled);
        imported = ClassificationProblem.importFromLibSvmFile(file.toPath());
        for (int i = 0; i < songs.size(); i++) {
            Feature[] expected = dataSet.getTrainingSet().getFeatures()[i];
            assertArrayEquals(Arrays.stream(expected).mapToDouble(f -> f.value).toArray(), imported.getFeatures()[i]);
        }
    }

    /**
     * Checks that LibSVM features are numbered from 1, in order, and carry the expected values.
     */
    private static void assertArrayEquals(double[] values, Feature[] features) {
        assertEquals(values.length, features.length);
        for (int j = 0; j < values.length; j++) {
            assertEquals(j + 1, features[j].index);
            assertEquals(values[j], features[j].value);
        }
    }

    @Test
    void classFoldersYieldTheirAudioFiles(@TempDir Path dir) throws Exception {
        // Five files in two class folders: the upper-case .WAV counts as audio and notes.txt does
        // not, which leaves four songs.
        for (String file : new String[] { "a/x.mp3", "a/y.WAV", "a/z.au", "a/notes.txt", "b/w.mp3" }) {
            Files.createDirectories(dir.resolve(file).getParent());
            Files.createFile(dir.resolve(file));
        }
        Songs.ImportResult result = Songs.importFromFolderStructure(dir);
        assertEquals(4, result.getSongs().size());
        assertEquals(Set.of("a", "b"), Set.copyOf(result.getClassLabelMap().values()));
        for (Song song : result.getSongs()) {
            Map<Integer, String> labels = result.getClassLabelMap();
            // Each song's class index maps to the name of the folder it came from.
            assertEquals(labels.get(song.getClassIndex()), song.getFilePath().getParent().getFileName().toString());
        }

        // A folder that holds files rather than class folders is rejected.
        assertThrows(IllegalArgumentException.class, () -> Songs.importFromFolderStructure(dir.resolve("a")));
    }
}
