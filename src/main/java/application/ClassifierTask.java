/*
 * Classifies audio files with an already trained classifier on a background thread. call() turns
 * the paths into songs and extracts features with the classifier's own analyzer config. It scales
 * those features with the classifier's stored range, predicts with the SVM, and writes each
 * predicted class index back onto the song list it returns. cancel() stops the analyzer once it
 * has been created.
 */
package application;

import de.solvaro.audio.FeatureAnalyzer;
import de.solvaro.libsvm.wrapper.ClassificationProblem;
import de.solvaro.libsvm.wrapper.Svm;
import de.solvaro.svm.FeatureNormalizer;
import de.solvaro.svm.model.Classifier;
import de.solvaro.svm.model.Song;
import de.solvaro.svm.model.Songs;

import java.nio.file.Path;
import java.util.List;

import javafx.concurrent.Task;

public class ClassifierTask extends Task<List<Song>> {
	private List<Path> files;
	private FeatureAnalyzer featureAnalyzer;
	private Classifier classifier;

	public ClassifierTask(List<Path> files, Classifier classifier) {
		if(files == null || classifier == null) {
			throw new IllegalArgumentException("Parameters must not be null.");
		}

		this.files = files;
		this.classifier = classifier;
	}

	@Override
	protected List<Song> call() throws Exception {
		return analyzeSongsAndClassify();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// The analyzer only exists once the task has started running
		if(featureAnalyzer != null) {
			featureAnalyzer.cancel();
		}

		return super.cancel(mayInterruptIfRunning);
	}

	private List<Song> analyzeSongsAndClassify() {
		List<Song> songs = Songs.fromFilePaths(files);

		System.out.println("Starting feature analysis of " + songs.size() + " songs.");

		featureAnalyzer = new FeatureAnalyzer(classifier.getAnalyzerConfig());
		FeatureAnalyzer.Result result = featureAnalyzer.analyzeBatch(songs);
		// Uses the range saved with the classifier, so prediction inputs are scaled the same way
		// as the training inputs were.
		FeatureNormalizer.normalize(result.getSongs(), classifier.getRange());

		Svm.PredictionResult predictionResult = Svm.predict(classifier.getTrainedModel(), ClassificationProblem.convert(result.getSongs()));
		double[] predictions = predictionResult.getPredictions();

		// Predictions are matched to songs by position, so this relies on the analyzed songs
		// keeping the order and count of the input list. The double label is truncated to an int,
		// so 2.0 becomes class index 2.
		for(int i = 0; i < songs.size(); i++) {
			songs.get(i).setClassIndex((int) predictions[i]);
		}
		
		return songs;
	}

}
