/*
 * Extracts audio features for a list of file paths on a JavaFX background thread and returns the
 * analyzer's batch result. The constructor only stores its inputs. call() turns the paths into
 * songs and creates a FeatureAnalyzer from the stored config. cancel() forwards to that analyzer
 * so a running batch can stop.
 */
package application;

import de.solvaro.audio.FeatureAnalyzer;
import de.solvaro.svm.model.Song;
import de.solvaro.svm.model.Songs;

import java.nio.file.Path;
import java.util.List;

import javafx.concurrent.Task;

public class AnalyzerTask extends Task<FeatureAnalyzer.Result> {
	private List<Path> files;
	/**
	 * Created in analyzeSongs on the worker thread. cancel reads it and may run on another thread,
	 * so it stays null until analysis has started.
	 */
	private FeatureAnalyzer featureAnalyzer;
	private FeatureAnalyzer.Config analyzerConfig;
	
	public AnalyzerTask(List<Path> files, FeatureAnalyzer.Config analyzerConfig) {
		if(files == null || analyzerConfig == null) {
			throw new IllegalArgumentException("Parameters must not be null.");
		}

		this.files = files;
		this.analyzerConfig = analyzerConfig;
	}

	@Override
	protected FeatureAnalyzer.Result call() throws Exception {
		return analyzeSongs();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// The analyzer only exists once the task has started running
		if(featureAnalyzer != null) {
			featureAnalyzer.cancel();
		}

		return super.cancel(mayInterruptIfRunning);
	}

	private FeatureAnalyzer.Result analyzeSongs() {
		List<Song> songs = Songs.fromFilePaths(files);

		System.out.println("Starting feature analysis of " + songs.size() + " songs.");

		featureAnalyzer = new FeatureAnalyzer(analyzerConfig);
		return featureAnalyzer.analyzeBatch(songs);
	}

}
