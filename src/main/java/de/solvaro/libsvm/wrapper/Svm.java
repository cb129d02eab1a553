/*
 * Wraps libsvm's static training, cross-validation and prediction calls around the
 * ClassificationProblem, SvmConfiguration and TrainedModel types. train turns off libsvm's console
 * output during svm_train and turns it back on afterwards, and predict scores a trained model
 * against the stored labels of a problem. The print function is static state inside libsvm, so
 * these switches affect every caller in the process.
 */
package de.solvaro.libsvm.wrapper;

import libsvm.svm;
import libsvm.svm_print_interface;

/**
 * Wrapper for libsvm
 */
public class Svm extends svm {

	/**
	 * target needs one slot per data entry, since libsvm writes a prediction for each entry of
	 * trainingData.
	 */
	public static void performCrossValidation(ClassificationProblem trainingData, SvmConfiguration svmConfig, int numCvFolds, double target[]) {
		// Runs a cross validation instead of training the configuration; predictions are written into target.
		svm.svm_cross_validation(trainingData, svmConfig, numCvFolds, target);
	}

	public static TrainedModel train(ClassificationProblem trainingData, SvmConfiguration svmConfig) {
		disableConsoleLogs();

		// The returned svm_model is wrapped by copying its field references into a TrainedModel.
		TrainedModel model = new TrainedModel(svm.svm_train(trainingData, svmConfig));

		// Passing null makes libsvm fall back to its default standard-output printer.
		enableConsoleLogs();

		return model;
	}

	public static PredictionResult predict(TrainedModel model, ClassificationProblem data) {
		int correct = 0;

		int size = data.getSize();
		Feature[][] features = data.getFeatures();
		double[] targets = data.getClassLabels();
		double[] predictions = new double[size];

		for (int i = 0; i < size; i++) {
			predictions[i] = svm.svm_predict(model, features[i]);
			// Labels are compared exactly; a C-SVC prediction is one of the training labels, so
			// matching class indices compare equal.
			if (predictions[i] == targets[i]) {
				++correct;
			}
		}
		// Accuracy is a percentage, e.g. 45 correct of 60 gives 75.0; an empty problem gives 0/0,
		// which is NaN.
		double accuracy = (double) correct / size * 100;

		return new PredictionResult(accuracy, predictions);
	}

	public static void disableConsoleLogs() {
		svm_print_interface printer = new svm_print_interface() {
			@Override
			public void print(String s) {
			}
		};
		svm.svm_set_print_string_function(printer);
	}

	public static void enableConsoleLogs() {
		svm.svm_set_print_string_function(null);
	}
	
	public static class PredictionResult {
		private double accuracy;
		
		private double[] predictions;
		
		public PredictionResult(double accuracy, double[] predictions) {
			this.accuracy = accuracy;
			this.predictions = predictions;
		}

		public double getAccuracy() {
			return accuracy;
		}
		
		public void setAccuracy(double accuracy) {
			this.accuracy = accuracy;
		}
		
		public double[] getPredictions() {
			return predictions;
		}
		
		public void setPredictions(double[] predictions) {
			this.predictions = predictions;
		}
	}
}
