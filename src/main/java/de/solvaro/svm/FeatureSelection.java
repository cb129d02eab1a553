package de.solvaro.svm;

import de.solvaro.libsvm.wrapper.ClassificationProblem;
import de.solvaro.libsvm.wrapper.Svm;
import de.solvaro.libsvm.wrapper.SvmConfiguration;
import de.solvaro.libsvm.wrapper.TrainedModel;
import de.solvaro.svm.model.ClassificationDataSet;
import de.solvaro.svm.model.Song;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Greedy backward elimination over feature groups (the outer indices of the scaled features). Each
 * candidate is scored by cross-validated grid-search accuracy.
 */
public class FeatureSelection {
	
	private static final boolean DEBUG = true;

	private volatile int numOfCvFolds = 5;
	
	private volatile int kernelType;

	public FeatureSelection(int kernelType, int numOfCvFolds) {
		if (numOfCvFolds < 2) {
			throw new IllegalArgumentException("Num of CV folds must be at least 2.");
		}
		
		this.numOfCvFolds = numOfCvFolds;
		this.kernelType = kernelType;
	}

	/**
	 * Normalizes the data set in place if needed. Each round removes at most one new group, so
	 * there are at most numOfFeatures rounds.
	 */
	public Set<Integer> performBackwardSelection(ClassificationDataSet dataSet) {
		if (dataSet == null) {
			throw new IllegalArgumentException("Classification problem must not be null");
		}
		if (!dataSet.isNormalized()) {
			System.out.println("Normalizing features.");
			dataSet.normalizeFeatures();
		}

		Set<Integer> removedFeaturesFinal = new HashSet<Integer>();
		
		List<Song> trainingSongs = dataSet.getTrainingSongs();
		// All songs have the same number of features
		int numOfFeatures = trainingSongs.get(0).getScaledFeatures().length;

		ClassificationProblem trainingData = dataSet.getTrainingSet();
		ClassificationProblem testData = dataSet.getTestSet();
		
		// Immediately stop if no features were removed.
		// This is handled via the comparison of the accuracies of the whole dataset (nothing removed) vs. removed features
		double accuracyThreshold = trainSvm(trainingData);
		if (DEBUG) {
			System.out.println("Base accuracy training set: " + accuracyThreshold);
			System.out.println("Base accuracy test set: " + trainAndTestSvm(trainingData, testData));
		}

		double bestAccuracy = accuracyThreshold;
	
		
		for (;;) {
			int featureToRemove = -1;

			// Train SVM for each feature. Remove one feature at a time (exclude features removed in previous runs).
			for (int i = 0; i < numOfFeatures; ++i) {
				// Create set copy for each iteration, clear set, add previously removed features
				Set<Integer> removedFeaturesTemp = new HashSet<Integer>(removedFeaturesFinal);

				// Exclude features that caused a small increase in the accuracy in a previous run
				if (removedFeaturesTemp.contains(i)) {
					continue;
				}

				// Add one feature to remove
				removedFeaturesTemp.add(i);
				// Create a training-problem from the songs with filtered features
				trainingData = ClassificationProblem.convertAndFilter(trainingSongs, removedFeaturesTemp);

				double accuracy = trainSvm(trainingData);
				if (DEBUG) {
					System.out.println("Removed feature " + i + ", accuracy: " + accuracy);
				}

				// Ties count, so a group is also removed when accuracy stays equal, and the last
				// equal index wins. bestAccuracy carries over, so each round must match or beat
				// the previous best.
				if (accuracy >= bestAccuracy) {
					bestAccuracy = accuracy;
					featureToRemove = i;
				}
			}

			if (featureToRemove == -1) {
				System.out.println("No feature found that improves the accuracy any further.");
				break;
			}

			removedFeaturesFinal.add(featureToRemove);
			if (DEBUG) {
				System.out.println(removedFeaturesFinal);
			}
		}

		if (DEBUG) {
			System.out.println("Features to remove: " + removedFeaturesFinal);
		}
		
		return removedFeaturesFinal;
	}

	/**
	 * @return Achieved accuracy in percent
	 */
	private double trainSvm(ClassificationProblem trainingData) {
		// Each call runs a full grid search with cross-validation, so one round costs one search
		// per remaining group.
		ParameterSearch paramSearch = new ParameterSearch(trainingData, kernelType);
		paramSearch.startGridSearch(numOfCvFolds);
		
		return paramSearch.getResult().bestAccuracy;
	}

	private double trainAndTestSvm(ClassificationProblem trainingData, ClassificationProblem testData) {
		ParameterSearch paramSearch = new ParameterSearch(trainingData, kernelType);
		SvmConfiguration svmConfig = paramSearch.startGridSearch(numOfCvFolds);

		TrainedModel model = Svm.train(trainingData, svmConfig);
		Svm.PredictionResult prediction = Svm.predict(model, testData);
		
		return prediction.getAccuracy();
	}
}
