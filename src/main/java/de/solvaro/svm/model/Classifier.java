/*
 * Bundles a trained SVM model with what is needed to prepare new songs the same way as the
 * training data: the feature names, the training value range, the analyzer configuration and the
 * class-index-to-label map. No field is transient, so all five fields, the model included, go into
 * the JSON that exportToJsonFile writes. The object can be read back either from a file path or
 * from any InputStream, both through Gson.
 */
package de.solvaro.svm.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.solvaro.audio.FeatureAnalyzer;
import de.solvaro.libsvm.wrapper.TrainedModel;
import de.solvaro.svm.FeatureNormalizer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Map;

/**
 * POJO holding a trained model together with everything needed to classify new songs.
 */
public class Classifier {
    /** The names of the extracted audio features */
    private String[] featureKey = null;
    /**
     * Contains the value range of each feature from the training data according to
     * {@link FeatureNormalizer#getFeatureRange(java.util.List)}
     */
    private FeatureNormalizer.Range range = null;
    /** Configuration of the feature extractor */
    private FeatureAnalyzer.Config analyzerConfig = null;
    /**
     * Mapping of each class index to the corresponding text label 
     */
    private Map<Integer, String> classMapping = null;
    /**
     * The trained SVM model
     */
    private TrainedModel trainedModel = null;
    
    /**
     * Values are stored as passed, without null checks or copies.
     */
    public Classifier(final TrainedModel trainedModel,
            final String[] featureKey,
            final FeatureNormalizer.Range range, 
            final FeatureAnalyzer.Config analyzerConfig,
            final Map<Integer, String> classMapping) {
        
        this.trainedModel = trainedModel;
        this.featureKey = featureKey;
        this.range = range;
        this.analyzerConfig = analyzerConfig;
        this.classMapping = classMapping;
    }
    
    public void exportToJsonFile(final Path filePath) throws IOException {
        if(filePath == null) {
            throw new IllegalArgumentException("Path must not be null");
        }

        // Pretty printing makes the file larger but readable; Gson walks the model object by
        // reflection along with the other fields.
        final Gson gson = new GsonBuilder().setPrettyPrinting().create();
        final String json = gson.toJson(this);

        final FileWriter fileWriter = new FileWriter(filePath.toFile());
        fileWriter.write(json);
        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * FileNotFoundException comes from FileReader when the file cannot be opened; malformed JSON
     * surfaces as an unchecked Gson exception.
     */
    public static Classifier importFromJsonFile(final Path filePath) throws FileNotFoundException {
        if(filePath == null) {
            throw new IllegalArgumentException("Path must not be null");
        }

        final FileReader fileReader = new FileReader(filePath.toFile());
        final Gson gson = new Gson();

        return gson.fromJson(fileReader, Classifier.class);
    }
    
    public static Classifier readFromInputStream(final InputStream stream) {
        if(stream == null) {
            throw new IllegalArgumentException("The passed input stream must not be null.");
        }
        
        // InputStreamReader without a charset argument decodes with the platform default charset.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        final Gson gson = new Gson();
        return gson.fromJson(reader, Classifier.class);
    }

    public TrainedModel getTrainedModel() {
        return trainedModel;
    }

    public void setTrainedModel(TrainedModel trainedModel) {
        this.trainedModel = trainedModel;
    }

    public String[] getFeatureKey() {
        return featureKey;
    }

    public void setFeatureKey(String[] featureKey) {
        this.featureKey = featureKey;
    }

    /**
     * This is the training range that normalizeFeatures returns, used to scale new songs' features
     * before prediction.
     */
    public FeatureNormalizer.Range getRange() {
        return range;
    }

    public void setRange(FeatureNormalizer.Range range) {
        this.range = range;
    }

    public FeatureAnalyzer.Config getAnalyzerConfig() {
        return analyzerConfig;
    }

    public void setAnalyzerConfig(FeatureAnalyzer.Config analyzerConfig) {
        this.analyzerConfig = analyzerConfig;
    }

    /**
     * Keys are the class indices the model predicts; labels are the folder names they came from.
     */
    public Map<Integer, String> getClassMapping() {
        return classMapping;
    }

    public void setClassMapping(Map<Integer, String> classMapping) {
        this.classMapping = classMapping;
    }
}
