/*
 * Stand-in for the audio feature library's aggregators (jAudioFeatureExtractor), which no registry
 * serves: turns the values a feature has in each analysis window into the values of the recording.
 */
package jAudioFeatureExtractor.Aggregators;

public abstract class Aggregator {

    /**
     * @param windowValues One row per analysis window, each with the feature's values.
     * @return The aggregated values of the whole recording.
     */
    public abstract double[] aggregate(double[][] windowValues);
}
