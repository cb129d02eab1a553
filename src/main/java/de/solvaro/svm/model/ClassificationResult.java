package de.solvaro.svm.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * POJO for storing the results of a classification process.
 */
public class ClassificationResult {
    /** The class index to label mapping */
    private Map<Integer, String> classMapping;
    /** The list of predictions */
    private List<Prediction> predictions;

    /**
     * Creates a new instance and create the structured {@link Prediction} list.
     * @param dataSet The data set which the predicted class indices belong.
     * @param predictedClassIndices The predicted class labels.
     */
    public ClassificationResult(final ClassificationDataSet dataSet, final double[] predictedClassIndices) {
        // Entry i of the predictions, row i of the test set and test song i must describe the same
        // song. The test set and song list must be at least as long as the predictions array.
        // Casting to int truncates, e.g. 2.0 becomes 2.
        this.predictions = new ArrayList<>(predictedClassIndices.length);
        // Shares the data set's map reference rather than holding its own.
        this.classMapping = dataSet.getClassLabelMap();

        final double[] actual = dataSet.getTestSet().getClassLabels();
        final List<Song> testSongs = dataSet.getTestSongs();
        for(int i = 0; i < predictedClassIndices.length; i++) {
            this.predictions.add(new Prediction((int)predictedClassIndices[i], (int)actual[i], testSongs.get(i).getUri()));
        }
    }

    public List<Prediction> getPredictions() {
        return predictions;
    }

    public void setPredictions(final List<Prediction> predictions) {
        this.predictions = predictions;
    }

    public Map<Integer, String> getClassMapping() {
        return classMapping;
    }

    public void setClassMapping(Map<Integer, String> classMap) {
        this.classMapping = classMap;
    }

    public void exportConfusionMatrix(final Path filePath) throws IOException {
        if(filePath == null) {
            throw new IllegalArgumentException("Path must not be null");
        }

        // Class indices start at 1, so the largest index equals the matrix size.
        int maxPredictionIndex = 0;
        int maxActualIndex = 0;
        //We need to find the largest class index to create a square matrix.
        for(final Prediction p : predictions) {
            if(p.getActualClassIndex() > maxActualIndex) {
                maxActualIndex = p.getActualClassIndex();
            }

            if(p.getPredictedClassIndex() > maxPredictionIndex) {
                maxPredictionIndex = p.getPredictedClassIndex();
            }
        }

        // A class that is never predicted, or never occurs as actual, makes the two maxima differ,
        // so the larger one sizes the square matrix.
        final int size = Math.max(maxActualIndex, maxPredictionIndex);

        // Rows are actual classes and columns are predicted classes. Indices must be at least 1,
        // e.g. actual 3 / predicted 1 goes to m[2][0].
        int[][] m = new int[size][size];
        for(final Prediction p : predictions) {
            m[p.getActualClassIndex()-1][p.getPredictedClassIndex()-1]++;
        }

        // Semicolon-separated rows, with a semicolon also after the last cell of each row.
        final StringBuilder b = new StringBuilder();
        for(int i = 0; i < m.length; i++) {
            for(int j = 0; j < m[i].length; j++) {
                b.append(m[i][j]);
                b.append(";");
            }
            b.append("\n");
        }

        // filePath is treated as a directory. The file name inside it is always
        // confusionmatrix.csv and is overwritten if present.
        final FileWriter fileWriter = new FileWriter(Paths.get(filePath+"/confusionmatrix.csv").toFile());
        fileWriter.write(b.toString());
        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * Imports a {@link ClassificationResult} from a JSON file.
     * @param filePath The file
     * @return The imported result
     * @throws FileNotFoundException If the path is invalid.
     */
    public static ClassificationResult importFromJsonFile(final Path filePath) throws FileNotFoundException {
        if(filePath == null) {
            throw new IllegalArgumentException("Path must not be null");
        }

        final FileReader fileReader = new FileReader(filePath.toFile());
        final Gson gson = new Gson();

        // Stores the predictions and the class mapping exactly as written by exportToJsonFile.
        // Nothing is recomputed.
        return gson.fromJson(fileReader, ClassificationResult.class);
    }
    
    /**
     * Export the classification result to a JSON formated text file.
     * 
     * @param filePath The file to create.
     * @throws IOException Any error occuring while writing the file.
     */
    public void exportToJsonFile(final Path filePath) throws IOException {
        if(filePath == null) {
            throw new IllegalArgumentException("Path must not be null");
        }

        final Gson gson = new GsonBuilder().setPrettyPrinting().create();
        final String json = gson.toJson(this);

        final FileWriter fileWriter = new FileWriter(filePath.toFile());
        fileWriter.write(json);
        fileWriter.flush();
        fileWriter.close();
    }

    /**
     * POJO to store a single prediction result.
     */
    public static class Prediction {
        /** The actual class index */
        private int actualClassIndex;
        /** The predicted class index */
        private int predictedClassIndex;
        /** The file the prediction belongs to */
        private URI uri;

        /**
         * Creates a new instance
         * @param predictedClassIndex The predicted class index.
         * @param actualClass The actual class index
         * @param uri The file the prediction belongs to
         */
        public Prediction(final int predictedClassIndex, final int actualClass, final URI uri) {
            this.predictedClassIndex = predictedClassIndex;
            this.actualClassIndex = actualClass;
            this.uri = uri;
        }

        public int getPredictedClassIndex() {
            return predictedClassIndex;
        }

        public void setPredictedClassIndex(int predictedClassIndex) {
            this.predictedClassIndex = predictedClassIndex;
        }

        public int getActualClassIndex() {
            return actualClassIndex;
        }

        public void setActualClassIndex(int actualClassIndex) {
            this.actualClassIndex = actualClassIndex;
        }

        public URI getUri() {
            return uri;
        }

        public void setUri(URI uri) {
            this.uri = uri;
        }
    }
}
