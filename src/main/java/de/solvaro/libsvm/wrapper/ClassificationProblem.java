package de.solvaro.libsvm.wrapper;

import de.solvaro.Utils;
import de.solvaro.svm.model.Song;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import libsvm.svm_problem;

/**
 * A libsvm problem built from a LibSVM text file or from songs, which also keeps the largest
 * feature index next to l, y and x.
 */
public class ClassificationProblem extends svm_problem {

	/** Maximum feature index in this problem */
	private int maxFeatureIndex = 0;

	/**
	 * Used by clone to pass on the known max index instead of scanning the features again.
	 */
	private ClassificationProblem(double[] classLabels, Feature[][] features, int maxFeatureIndex) {
		this.y = classLabels;
		this.x = features;
		this.l = classLabels.length;
		this.maxFeatureIndex = maxFeatureIndex;
	}

	/**
	 * Basic constructor
	 */
	private ClassificationProblem() {
	}
	
	/**
	 * Constructor
	 * @param classLabels Class labels, one for each data entry (corresponding to the features)
	 * @param features The feature values for each data entry and each feature-index. Filled from top to bottom. See {@link #importFromLibSvmFile(Path)}.
	 */
	public ClassificationProblem(double[] classLabels, Feature[][] features) {
		this.y = classLabels;
		this.x = features;
		this.l = classLabels.length;

		// determineMaxFeatureIndex reads x, so x has to be assigned before this call.
		maxFeatureIndex = determineMaxFeatureIndex();
	}

	/**
	 * Scans every entry and skips null cells, but every row must be non-null. Because the scan
	 * starts at 1, the result is at least 1, even for an empty problem.
	 */
	private int determineMaxFeatureIndex() {
		if (x == null) {
			throw new AssertionError("No features set for determining max feature index.");
		}

		int dataEntries = x.length;
		int maxFeatureIndex = 1;

		for (int i = 0; i < dataEntries; ++i) {
			int numOfFeatures = x[i].length; // Must not be null not empty
			for (int j = 0; j < numOfFeatures; ++j) {
				if (x[i][j] != null) {
					if (x[i][j].index > maxFeatureIndex) {
						maxFeatureIndex = x[i][j].index;
					}
				}
			}
		}

		return maxFeatureIndex;
	}

	/**
	 * Joins the rows in order, e.g. {{1,2},{3}} gives {1,2,3}. Null input gives an empty array,
	 * but a null row would throw.
	 */
	private static double[] flattenArray(double[][] arrayToFlat) {
		if (arrayToFlat == null) {
			return new double[0];
		}

		int orgSize = arrayToFlat.length;
		int newSize = 0;
		for (int i = 0; i < orgSize; ++i) {
			newSize += arrayToFlat[i].length;
		}

		double[] result = new double[newSize];
		int index = 0;
		for (int i = 0; i < orgSize; ++i) {
			for (int j = 0; j < arrayToFlat[i].length; ++j) {
				result[index] = arrayToFlat[i][j];
				++index;
			}
		}
		return result;
	}

	/**
	 * Skips whole rows (feature groups) whose outer index is in the set, not single values. For
	 * example, {{1,2},{3},{4}} with {1} gives {1,2,4}.
	 */
	private static double[] flattenArrayAndFilter(double[][] arrayToFlat, Set<Integer> indicesToFilter) {
		if (arrayToFlat == null) {
			return new double[0];
		}

		int orgSize = arrayToFlat.length;
		int newSize = 0;
		for (int i = 0; i < orgSize; ++i) {
			if (indicesToFilter.contains(i)) {
				continue;
			}
			newSize += arrayToFlat[i].length;
		}

		double[] result = new double[newSize];
		int index = 0;
		for (int i = 0; i < orgSize; ++i) {
			if (indicesToFilter.contains(i)) {
				continue;
			}
			for (int j = 0; j < arrayToFlat[i].length; ++j) {
				result[index] = arrayToFlat[i][j];
				++index;
			}
		}
		return result;
	}

	/**
	 * Reads one data entry per line: a label followed by index:value pairs. An empty line makes
	 * nextToken throw NoSuchElementException.
	 */
	public static ClassificationProblem importFromLibSvmFile(Path filePath) throws IOException {
		long startTime = System.currentTimeMillis();

		ClassificationProblem data = new ClassificationProblem();

		List<String> lines = Files.readAllLines(filePath);
		int numDataEntries = lines.size();

		int maxFeatureIndex = 0;

		// Allocate arrays with the counted length.
		double[] targetClassLabels = new double[numDataEntries];
		Feature[][] features = new Feature[numDataEntries][];

		for (int i = 0; i < numDataEntries; ++i) {
			// The colon is a delimiter, so each index and its value arrive as separate tokens.
			StringTokenizer tokenizer = new StringTokenizer(lines.get(i), " \t\n\r\f:");

			// Read the target class label, not the data label/index.
			targetClassLabels[i] = Utils.parseDouble(tokenizer.nextToken());
			// Divide by two because:
			// Number of tokens == "2 * feature-size"
			int numFeatures = tokenizer.countTokens() / 2;
			// For "1 3:0.5 7:0.2", 4 tokens remain after the label, so there are 2 features. With
			// an odd token count, the last token is never read.
			features[i] = new Feature[numFeatures];
			for (int j = 0; j < numFeatures; ++j) {
				// Read index and value for the current feature
				features[i][j] = new Feature(Integer.parseInt(tokenizer.nextToken()), Utils.parseDouble(tokenizer.nextToken()));
			}
			if (numFeatures > 0) {
				// Only the last pair of each line is checked, so this relies on ascending indices
				// within a line.
				maxFeatureIndex = Math.max(maxFeatureIndex, features[i][numFeatures - 1].index);
			}
		}
		
		System.out.println("Imported " + numDataEntries + " data objects in " + (System.currentTimeMillis() - startTime) + " ms");
		System.out.println("Max feature index: " + maxFeatureIndex);

		data.l = numDataEntries;
		data.y = targetClassLabels;
		data.x = features;
		
		data.maxFeatureIndex = maxFeatureIndex;

		return data;
	}

	public static ClassificationProblem convert(List<Song> songs) {
		if (songs == null || songs.isEmpty()) {
			throw new IllegalArgumentException("No songs to convert");
		}
		
		// Only the first song is checked. For a later song without scaled features, flattenArray
		// yields an empty row.
		if (songs.get(0).getScaledFeatures() == null) {
			throw new IllegalArgumentException("No scaled features available");
		}

		int countSongs = songs.size();
		double[] classLabels = new double[countSongs];
		// Feature-Index of the first feature is '1' (not 0), :
		// This is done according to the requirements of libsvm
		Feature[][] features = new Feature[countSongs][];

		for (int i = 0; i < countSongs; ++i) {
			Song song = songs.get(i);

			classLabels[i] = song.getClassIndex();
			// Get one-dimensional array of all features
			double[] featuresSong = flattenArray(song.getScaledFeatures());
			features[i] = new Feature[featuresSong.length];
			for (int j = 0; j < featuresSong.length; ++j) {
				// Indices are positions in the flattened vector, starting at 1.
				features[i][j] = new Feature(j + 1, featuresSong[j]);
			}
		}

		return new ClassificationProblem(classLabels, features);
	}

	/**
	 * Converts and filters the features. 
	 * Those feature indices contained in <i>featuresToFilter</i> are not converted to the resulting classification problem.
	 */
	public static ClassificationProblem convertAndFilter(List<Song> songs, Set<Integer> featuresToFilter) {
		if (songs == null || songs.isEmpty()) {
			throw new IllegalArgumentException("No songs to convert");
		}

		if (songs.get(0).getScaledFeatures() == null) {
			throw new IllegalArgumentException("No scaled features available");
		}

		int countSongs = songs.size();
		double[] classLabels = new double[countSongs];
		// Feature-Index of the first feature is '1' (not 0), :
		// This is done according to the requirements of libsvm
		Feature[][] features = new Feature[countSongs][];

		for (int i = 0; i < countSongs; ++i) {
			Song song = songs.get(i);

			classLabels[i] = song.getClassIndex();
			// Get one-dimensional array of all features
			// Filter out given indices
			double[] featuresSong = flattenArrayAndFilter(song.getScaledFeatures(), featuresToFilter);
			features[i] = new Feature[featuresSong.length];
			for (int j = 0; j < featuresSong.length; ++j) {
				// Indices are renumbered after filtering. Filtering group 1 of {{a,b},{c},{d}}
				// gives a,b,d the indices 1,2,3.
				features[i][j] = new Feature(j + 1, featuresSong[j]);
			}
		}

		return new ClassificationProblem(classLabels, features);
	}

	public int getSize() {
		return l;
	}

	public double[] getClassLabels() {
		return y;
	}

	public Feature[][] getFeatures() {
		// The cast holds because every assignment to x in this class stores a Feature[][].
		return (Feature[][]) x;
	}

	public int getMaxFeatureIndex() {
		return maxFeatureIndex;
	}

	@Override
	public Object clone() {
		// Deep copy: new rows and new Feature objects, plus a cloned y. Unlike
		// determineMaxFeatureIndex, every cell must be non-null here.
		Feature[][] clonedFeatures = new Feature[x.length][];
		for (int i = 0; i < x.length; ++i) {
			clonedFeatures[i] = new Feature[x[i].length];
			for (int j = 0; j < x[i].length; ++j) {
				clonedFeatures[i][j] = new Feature(x[i][j].index, x[i][j].value);
			}
		}
		return new ClassificationProblem(y.clone(), clonedFeatures, maxFeatureIndex);
	}
}
