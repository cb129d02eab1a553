/*
 * Holds a named feature layout and two song lists, one for testing and one for training, and turns
 * each list into a ClassificationProblem the first time it is requested. The whole set is saved to
 * and loaded from JSON with Gson. The transient fields are not written, so after an import the
 * problems are rebuilt on first access and the label map is rebuilt from the training songs.
 * createNewFromFolders builds a set by importing two folder trees and running feature analysis on
 * each. normalizeFeatures scales both lists with the range measured on the training songs.
 */
package de.solvaro.svm.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.solvaro.audio.FeatureAnalyzer;
import de.solvaro.libsvm.wrapper.ClassificationProblem;
import de.solvaro.svm.FeatureNormalizer;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassificationDataSet {
    private String[] featureKey = null;
    private List<Song> testSongs = null;
    private List<Song> trainingSongs = null;

    /**
     * These are derived data that Gson skips on export and leaves null on import, so every use
     * goes through the lazy getters or the import step.
     */
    private transient ClassificationProblem testProblem = null;
    private transient ClassificationProblem trainingProblem = null;
    private transient Map<Integer,String> classLabelMap = null;

    /**
     * The training list may be null, as the two-argument constructor passes; getTrainingSet then
     * hands null to convert.
     */
    public ClassificationDataSet(final String[] featureKey, final List<Song> testSongs, final List<Song> trainingSongs) {
        this.featureKey = featureKey;
        this.testSongs = testSongs;
        this.trainingSongs = trainingSongs;
    }

    public ClassificationDataSet(final String[] featureKey, final List<Song> testSongs) {
        this(featureKey, testSongs, null);
    }

    /**
     * Conversion runs once and the result is cached; setTrainingSongs does not clear the cache, so
     * songs or their scaling should be final before the first call.
     */
    public ClassificationProblem getTrainingSet() {
        if(this.trainingProblem == null) {
            this.trainingProblem = ClassificationProblem.convert(this.trainingSongs);
        }

        return this.trainingProblem;
    }

    /**
     * Same caching as getTrainingSet; ClassificationResult reads its actual labels from here by
     * the same position as getTestSongs.
     */
    public ClassificationProblem getTestSet() {
        if(this.testProblem == null) {
            this.testProblem = ClassificationProblem.convert(this.testSongs);
        }

        return this.testProblem;
    }

    public void exportToJsonFile(final Path filePath) throws IOException {
        if(filePath == null) {
            throw new IllegalArgumentException("Path must not be null");
        }

        // Only featureKey and the two song lists are written; Song's scaled features are transient
        // too, so an exported set keeps only raw features.
        final Gson gson = new GsonBuilder().setPrettyPrinting().create();
        final String json = gson.toJson(this);

        final FileWriter fileWriter = new FileWriter(filePath.toFile());
        fileWriter.write(json);
        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * FileReader throws FileNotFoundException for a missing file; fields absent from the JSON stay
     * null.
     */
    public static ClassificationDataSet importFromJsonFile(final Path filePath) throws FileNotFoundException {
        if(filePath == null) {
            throw new IllegalArgumentException("Path must not be null");
        }

        final FileReader fileReader = new FileReader(filePath.toFile());
        final Gson gson = new Gson();

        final ClassificationDataSet dataSet = gson.fromJson(fileReader, ClassificationDataSet.class);

        // The map is rebuilt from the training songs. A file without them, such as the features
        // export of the semantic sort screen, gets an empty map. When several songs share an
        // index, the last one read sets the label.
        HashMap<Integer,String> classMap = new HashMap<>();
        for(final Song s : dataSet.getTrainingSongs() != null ? dataSet.getTrainingSongs() : List.<Song>of()) {
            classMap.put(s.getClassIndex(), s.getClassLabel());
        }
        dataSet.setClassLabelMap(classMap);

        return dataSet;
    }

    /**
     * Static helper method to create a new data set from a folder structure and folder structure
     * containing songs to test.
     *
     * @param pathSongsTraining The path containing song files (or folders) for the training dataset.
     * @param pathSongsTest The path containing song files (or folders) for the test dataset.
     * @param analyzerConfig A configuration instance containing the configuration parameters for {@link FeatureAnalyzer}
     * @return A fully or partially (depending on the presents of files in the path) calculated data set.
     */
    public static ClassificationDataSet createNewFromFolders(final Path pathSongsTraining, final Path pathSongsTest,
                                                             final FeatureAnalyzer.Config analyzerConfig) throws IOException {
        if(pathSongsTest == null) {
            throw new IllegalArgumentException("Test data path must not be null");
        }
        if(pathSongsTraining == null) {
            throw new IllegalArgumentException("Training data path must not be null");
        }
        if(analyzerConfig == null) {
            throw new IllegalArgumentException("The analyzer configuration must not be null");
        }

        // The training import is kept whole because its label map, taken from the training folder
        // names, becomes the set's map; the test import's map is dropped.
        final Songs.ImportResult importResult = Songs.importFromFolderStructure(pathSongsTraining);
        final List<Song> songsTraining = importResult.getSongs();
        final List<Song> songsTest = Songs.importFromFolderStructure(pathSongsTest).getSongs();

        FeatureAnalyzer featureAnalyzer = new FeatureAnalyzer(analyzerConfig);
        final FeatureAnalyzer.Result analyzedTrainingSongs = featureAnalyzer.analyzeBatch(songsTraining);

        // Each batch gets its own FeatureAnalyzer built from the same configuration.
        featureAnalyzer = new FeatureAnalyzer(analyzerConfig);
        final FeatureAnalyzer.Result analyzedTestSongs = featureAnalyzer.analyzeBatch(songsTest);

        // The feature key comes from the training analysis only; the test result's key is not
        // read.
        final ClassificationDataSet dataSet = new ClassificationDataSet(analyzedTrainingSongs.getFeatureKey(),
                analyzedTestSongs.getSongs(), analyzedTrainingSongs.getSongs());
        dataSet.setClassLabelMap(importResult.getClassLabelMap());

        return dataSet;
    }

    public boolean isNormalized() {
        // Only the first test song is checked, so a null or empty test list reports false even if
        // training songs were scaled, and a set just read from JSON reports false because scaled
        // features are not stored.
        if(testSongs != null && !testSongs.isEmpty() && testSongs.get(0).getScaledFeatures() != null) {
            return true;
        }
        return false;
    }

    public FeatureNormalizer.Range normalizeFeatures() {
        // The range is measured on training songs alone and the same range is then applied to both
        // lists, so test features are scaled by training minima and maxima; the range is returned
        // so later songs can be scaled the same way.
        final FeatureNormalizer.Range range = FeatureNormalizer.getFeatureRange(getTrainingSongs());
        FeatureNormalizer.normalize(trainingSongs, range);
        FeatureNormalizer.normalize(testSongs, range);

        return range;
    }

    public String[] getFeatureKey() {
        return featureKey;
    }

    public void setFeatureKey(String[] featureKey) {
        this.featureKey = featureKey;
    }

    public List<Song> getTestSongs() {
        return testSongs;
    }

    public void setTestSongs(List<Song> testSongs) {
        this.testSongs = testSongs;
    }

    public List<Song> getTrainingSongs() {
        return trainingSongs;
    }

    public void setTrainingSongs(List<Song> trainingSongs) {
        this.trainingSongs = trainingSongs;
    }


    public Map<Integer, String> getClassLabelMap() {
        return classLabelMap;
    }

    public void setClassLabelMap(Map<Integer, String> classLabelMap) {
        this.classLabelMap = classLabelMap;
    }
}
