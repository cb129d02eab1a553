/*
 * Scales song features into [-1, 1] separately for each feature slot. getFeatureRange scans the
 * raw features of a song list into a Range holding the per-slot maximum and minimum. normalize
 * then maps each song's raw values through that Range and stores the result with
 * setScaledFeatures, leaving the raw features unchanged. The Range is passed in separately, so a
 * range gathered from one list can be applied to another.
 */
package de.solvaro.svm;

import de.solvaro.svm.model.Song;

import java.util.Arrays;
import java.util.List;

public class FeatureNormalizer {

	/* Range for normalized features */
	private static final double RANGE_MIN = -1.0;
	private static final double RANGE_MAX = 1.0;
	
	private FeatureNormalizer() {
	}
	
	/**
	 * The array shapes come from the first song, which must have non-null features. Every later
	 * song must have no more features and no longer slots, or the index goes out of bounds. Songs
	 * with null features are skipped.
	 */
	public static Range getFeatureRange(List<Song> analyzedSongs) {
		if (analyzedSongs == null || analyzedSongs.isEmpty()) {
			throw new IllegalArgumentException("No songs to get the feature range from.");
		}

		// First dimension: amount of features, second dimension: values of the features
		// e.g. featureMin[0] = { 0.001, 0.002, 0.003, 0.004, ... }
		// aka first feature has 4 values
		
		Song song = analyzedSongs.get(0);
		double[][] features = song.getFeatures();
		int numOfFeatures = features.length;
		
		double[][] featureMax = new double[numOfFeatures][];
		double[][] featureMin = new double[numOfFeatures][];
		for (int i = 0; i < numOfFeatures; ++i) {
			int length = features[i].length;
			
			featureMax[i] = new double[length];
			featureMin[i] = new double[length];
			
			// These sentinels are replaced by the first real value; a slot that no song fills
			// keeps them.
			Arrays.fill(featureMax[i], -Double.MAX_VALUE);
			Arrays.fill(featureMin[i], Double.MAX_VALUE);
		}
		
		for (Song s : analyzedSongs) {
			features = s.getFeatures();
			if (features == null) {
				continue;
			}
			
			// Process features
			for (int i = 0; i < features.length; ++i) {
				double[] featureValues = features[i];
				if (featureValues.length == 1) {
					featureMax[i][0] = Math.max(featureMax[i][0], featureValues[0]);
					featureMin[i][0] = Math.min(featureMin[i][0], featureValues[0]);
				} else {
					for (int j = 0; j < featureValues.length; ++j) {
						featureMax[i][j] = Math.max(featureMax[i][j], featureValues[j]);
						featureMin[i][j] = Math.min(featureMin[i][j], featureValues[j]);
					}
				}
			}
		}

		return new Range(featureMax, featureMin);
	}

	/**
	 * featureRange must cover the shape of every song's features. Songs with null features get no
	 * scaled features.
	 */
	public static void normalize(List<Song> songsToScale, Range featureRange) {
		if (songsToScale == null || songsToScale.isEmpty()) {
			throw new IllegalArgumentException("No songs to normalize.");
		}
		if (featureRange == null) {
			throw new IllegalArgumentException("Feature range must not be null");
		}
		
		double[][] featureMax = featureRange.getFeatureMax();
		double[][] featureMin = featureRange.getFeatureMin();

		for (Song s : songsToScale) {
			double[][] features = s.getFeatures();

			if (features == null) {
				continue;
			}
			
			// New arrays are built so that the raw features stay unchanged.
			double[][] featuresScaled = new double[features.length][];

			for (int i = 0; i < features.length; ++i) {
				double[] featureValues = features[i];
				featuresScaled[i] = new double[featureValues.length];

				for (int j = 0; j < featureValues.length; ++j) {
					featuresScaled[i][j] = scaleFeature(featureValues[j], featureMax[i][j], featureMin[i][j]);
				}
			}
			
			s.setScaledFeatures(featuresScaled);
		}
	}
	
	/**
	 * Maps value linearly from [featureMin, featureMax] to [-1, 1]. For example, with min 2 and
	 * max 6, the value 5 gives -1 + 2*3/4 = 0.5. Values outside the range fall outside [-1, 1], so
	 * 8 gives 2.0.
	 */
	private static double scaleFeature(double value, double featureMax, double featureMin) {
		// For a constant slot the raw value is returned, not a value in range: if every song has
		// 3.0, the scaled value is 3.0.
		if (featureMax == featureMin) {
			// Cannot divide through zero, abort, take max value
			return featureMax;
		}
		
		// The exact endpoints are set directly to the range bounds without any arithmetic.
		if (value == featureMin) {
			value = RANGE_MIN;
		} else if (value == featureMax) {
			value = RANGE_MAX;
		} else {
			value = RANGE_MIN + (RANGE_MAX - RANGE_MIN) * (value - featureMin) / (featureMax - featureMin);
		}
		
		return value;
	}	

	/**
	 * Represents the range of values of each feature while analyzing songs.<br>
	 * <br>
	 * <table summary="Data structure">
	 * <tr><b>Features</b></tr>
	 * <tr><b>Data-Objects</b></tr>
	 * <tr><td>x[0][0]</td><td>x[0][1]</td><td>x[0][2]</td><td>...</td></tr>
	 * <tr><td>x[1][0]</td><td>x[1][1]</td><td>x[1][2]</td><td>...</td></tr>
	 * <tr><td>x[2][0]</td><td>x[2][1]</td><td>x[2][2]</td><td>...</td></tr>
	 * <tr><td>...</td><td>...</td><td>...</td><td>...</td></tr>
	 * </table>
	 */
	public static class Range {
		/* second dimension: values of the features */
		private double[][] featureMax;
		private double[][] featureMin;
		
		/**
		 * The arrays are kept by reference, and the argument order is max first, then min.
		 */
		public Range(double[][] featureMax, double[][] featureMin) {
			this.featureMax = featureMax;
			this.featureMin = featureMin;
		}

		public double[][] getFeatureMax() {
			return featureMax;
		}
		
		public double[][] getFeatureMin() {
			return featureMin;
		}
	}
}
