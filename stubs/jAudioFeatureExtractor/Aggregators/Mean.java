/*
 * Stand-in for the audio feature library's mean aggregator (jAudioFeatureExtractor), which no
 * registry serves: the mean over the analysis windows of each per-window value.
 */
package jAudioFeatureExtractor.Aggregators;

public class Mean extends Aggregator {

    @Override
    public double[] aggregate(double[][] windowValues) {
        double[] mean = new double[windowValues[0].length];
        for (double[] values : windowValues) {
            for (int i = 0; i < mean.length; i++) {
                mean[i] += values[i] / windowValues.length;
            }
        }
        return mean;
    }
}
