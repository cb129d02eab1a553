/*
 * Builds a mood-classification data set from training and test song folders, then trains and tests
 * an SVM on it. The constructor runs the whole pipeline: it prepares the output folder, builds the
 * data set, calls trainAndTestSvm and writes the features and the classification as JSON.
 * trainAndTestSvm normalizes the features, grid-searches SVM parameters by cross-validation on the
 * training set, trains the final model, predicts the test set and can write the classifier.
 * performFeatureSelection is a separate step that is not called from the constructor.
 */
package de.solvaro;

import de.solvaro.audio.FeatureAnalyzer;
import de.solvaro.libsvm.wrapper.ClassificationProblem;
import de.solvaro.libsvm.wrapper.Svm;
import de.solvaro.libsvm.wrapper.SvmConfiguration;
import de.solvaro.libsvm.wrapper.TrainedModel;
import de.solvaro.svm.FeatureNormalizer;
import de.solvaro.svm.FeatureSelection;
import de.solvaro.svm.ParameterSearch;
import de.solvaro.svm.model.ClassificationDataSet;
import de.solvaro.svm.model.ClassificationResult;
import de.solvaro.svm.model.Classifier;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import libsvm.svm_parameter;

public class Demo {

    /**
     * Fold count shared by the parameter grid search and backward feature selection.
     */
    private static final int NUM_CV_FOLDS = 5;

    /**
     * The libsvm RBF kernel constant, shared by the parameter search and feature selection.
     */
    private static final int KERNEL_TYPE = svm_parameter.RBF;

    private FeatureAnalyzer.Config analyzerConfig;

    private Path pathSongsTraining;

    private Path pathSongsTest;

    private Path pathOutput;

    public Demo() {

        analyzerConfig = new FeatureAnalyzer.Config();

        pathSongsTraining = Paths.get("H:/Eigene Musik/_Classification/classification data/mood/train");
        pathSongsTest = Paths.get("H:/Eigene Musik/_Classification/classification data/mood/test");
        pathOutput = Paths.get("H:/Eigene Musik/_Classification/classification data/mood/deleteme");

        // mkdir creates only the final folder, so the parent folders must already exist.
        if(!pathOutput.toFile().exists()) {
            pathOutput.toFile().mkdir();
        }

        final boolean exportClassifier = true;

        try {

            // Feature extraction for both folders happens here, using the default analyzerConfig.
            final ClassificationDataSet dataSet = ClassificationDataSet.createNewFromFolders(pathSongsTraining, pathSongsTest, analyzerConfig);

            // pathOutput must already be set here, because trainAndTestSvm uses it to write the
            // classifier when exportClassifier is true.
            final ClassificationResult classification = trainAndTestSvm(dataSet, exportClassifier);

            // EXPORT CLASSIFICATION
            //// TRAINING and TEST SET
            dataSet.exportToJsonFile(Paths.get(pathOutput + "/features.json"));

            // JSON
            classification.exportToJsonFile(Paths.get(pathOutput + "/classification.json"));

        } catch (IOException e) {
            // Any IOException from extraction or export is only printed, so construction still
            // finishes and the later exports are skipped.
            e.printStackTrace();
        }

    }

    public ClassificationResult trainAndTestSvm(final ClassificationDataSet dataSet, final boolean exportClassifier) throws IOException {

        if(dataSet == null) {
            throw new IllegalArgumentException("Classsification data set is null");
        }


        /////// NORMALIZE FEATURES ///////

        final FeatureNormalizer.Range range = dataSet.normalizeFeatures();


        /////// TRAINING ///////

        final ClassificationProblem trainingData = dataSet.getTrainingSet();
        // Only trainingData is used for the parameter search and for training; testData is used
        // only for prediction.
        final ClassificationProblem testData = dataSet.getTestSet();

        System.out.println("TRAINING");

        // The timing covers only the grid search, not the training of the final model.
        long start = System.currentTimeMillis();

        ParameterSearch paramSearch = new ParameterSearch(trainingData, KERNEL_TYPE);

        // The chosen configuration comes from NUM_CV_FOLDS-fold cross-validation on the training
        // set alone.
        SvmConfiguration svmConfig = paramSearch.startGridSearch(NUM_CV_FOLDS);

        System.out.println("Parameter search took: " + (System.currentTimeMillis() - start) + " ms");

        // The final model is trained on the whole training set with the configuration found by the
        // search.
        final TrainedModel model = Svm.train(trainingData, svmConfig);


        /////// TEST ///////
        System.out.println("TEST");

        Svm.PredictionResult predictionResult = Svm.predict(model, testData);

        final double[] predictions = predictionResult.getPredictions();

        // The accuracy is printed as a percentage.
        System.out.println("Accuracy = " + predictionResult.getAccuracy() + "%");

        ClassificationResult result = new ClassificationResult(dataSet, predictions);

        if(exportClassifier) {
            // The classifier stores the model, the feature names and the normalization range, so
            // new inputs can be scaled the same way. It gets a fresh default Config, which matches
            // analyzerConfig only while that keeps its defaults.
            final Classifier classifier = new Classifier(model, dataSet.getFeatureKey(), range, new FeatureAnalyzer.Config(), dataSet.getClassLabelMap());

            classifier.exportToJsonFile(Paths.get(pathOutput + "/classifier.mtagger"));
        }

        return result;
    }

    /**
     * Performs backward feature selection with the specified data and prints the removed features in the console.
     * @param dataSet Training data to be used for CV.
     * @return Indices of the removed features.
     */
    public Set<Integer> performFeatureSelection(final ClassificationDataSet dataSet) {
        // SBS
        long start = System.currentTimeMillis();

        FeatureSelection featureSelection = new FeatureSelection(KERNEL_TYPE, NUM_CV_FOLDS);

        Set<Integer> removedFeatures = featureSelection.performBackwardSelection(dataSet);

        System.out.println("SBS took " + (System.currentTimeMillis() - start) + " ms");

        System.out.println(removedFeatures);

        // Each removed index is used directly as a position in the feature key array.
        for(Integer i : removedFeatures) {
            System.out.println(dataSet.getFeatureKey()[i]);
        }

        return removedFeatures;
    }

}
