/*
 * Trains an SVM classifier from a labeled data set on a background thread. call() extracts
 * features for the training songs, then for the test songs, and returns null if cancelled after
 * either batch. It then normalizes the data set, searches RBF parameters with cross-validation,
 * trains on the training set and predicts the test set. The Result bundles the per-song
 * predictions, the reusable Classifier and the test accuracy.
 */
package application;

import de.solvaro.audio.FeatureAnalyzer;
import de.solvaro.libsvm.wrapper.ClassificationProblem;
import de.solvaro.libsvm.wrapper.Svm;
import de.solvaro.libsvm.wrapper.SvmConfiguration;
import de.solvaro.libsvm.wrapper.TrainedModel;
import de.solvaro.svm.FeatureNormalizer;
import de.solvaro.svm.ParameterSearch;
import de.solvaro.svm.model.ClassificationDataSet;
import de.solvaro.svm.model.ClassificationResult;
import de.solvaro.svm.model.Classifier;

import javafx.concurrent.Task;

import libsvm.svm_parameter;

public class TrainingTask extends Task<TrainingTask.Result>
{
	/**
	 * Number of cross-validation folds the grid search uses to rate each candidate parameter set.
	 */
	private static final int NUM_CV_FOLDS = 5;
	private static final int KERNEL_TYPE = svm_parameter.RBF;

	private ClassificationDataSet dataSet;
	private FeatureAnalyzer featureAnalyzer;
	private FeatureAnalyzer.Config analyzerConfig;

	public TrainingTask(ClassificationDataSet dataSet, FeatureAnalyzer.Config analyzerConfig)
	{
		if (dataSet == null || analyzerConfig == null)
		{
			throw new IllegalArgumentException("Parameters must not be null.");
		}

		this.dataSet = dataSet;
		this.analyzerConfig = analyzerConfig;
	}

	@Override
	protected Result call() throws Exception
	{
		return analyzeSongs();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning)
	{
		// The analyzer only exists once the task has started running
		if (featureAnalyzer != null)
		{
			featureAnalyzer.cancel();
		}

		return super.cancel(mayInterruptIfRunning);
	}

	private Result analyzeSongs()
	{
		featureAnalyzer = new FeatureAnalyzer(analyzerConfig);
		FeatureAnalyzer.Result analyzedTrainingSongs = featureAnalyzer.analyzeBatch(dataSet.getTrainingSongs());

		// Returning null ends the task early. Since cancel has already put the task into the
		// cancelled state, this value is not reported as a successful result.
		if (isCancelled())
		{
			return null;
		}

		// Creates a fresh analyzer for the test batch and assigns it to the field, so cancel() can
		// still stop this second batch. Its returned Result is not used.
		featureAnalyzer = new FeatureAnalyzer(analyzerConfig);
		featureAnalyzer.analyzeBatch(dataSet.getTestSongs());

		if (isCancelled())
		{
			return null;
		}

		System.err.println("Test done");

		// Only the training batch's feature key is stored, and it applies to both sets during
		// normalization.
		dataSet.setFeatureKey(analyzedTrainingSongs.getFeatureKey());
		// The returned range is saved in the Classifier, so that ClassifierTask can later scale
		// new songs the same way.
		FeatureNormalizer.Range range = dataSet.normalizeFeatures();

		ClassificationProblem trainingData = dataSet.getTrainingSet();
		ClassificationProblem testData = dataSet.getTestSet();

		long start = System.currentTimeMillis();
		ParameterSearch paramSearch = new ParameterSearch(trainingData, KERNEL_TYPE);
		SvmConfiguration svmConfig = paramSearch.startGridSearch(NUM_CV_FOLDS);

		System.out.println("Parameter search took: " + (System.currentTimeMillis() - start) + " ms");

		TrainedModel model = Svm.train(trainingData, svmConfig);

		System.out.println("TEST");

		Svm.PredictionResult predictionResult = Svm.predict(model, testData);
		double[] predictions = predictionResult.getPredictions();

		System.out.println("Accuracy = " + predictionResult.getAccuracy() + "%");

		ClassificationResult classificationResult = new ClassificationResult(dataSet, predictions);
		Classifier classifier = new Classifier(model, dataSet.getFeatureKey(), range, analyzerConfig, dataSet.getClassLabelMap());

		return new Result(classificationResult, classifier, predictionResult.getAccuracy());
	}

	/**
	 * A non-static inner class, so each instance belongs to a TrainingTask. It has only getters,
	 * and its accuracy value is the percentage from the prediction result.
	 */
	public class Result
	{
		private ClassificationResult result;
		private Classifier classifier;
		private double accuracy;

		public Result(ClassificationResult result, Classifier classifier, double accuracy)
		{
			this.result = result;
			this.classifier = classifier;
			this.accuracy = accuracy;
		}

		public ClassificationResult getResult()
		{
			return result;
		}

		public Classifier getClassifier()
		{
			return classifier;
		}

		public double getAccuracy()
		{
			return accuracy;
		}
	}
}
