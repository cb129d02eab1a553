/*
 * Stand-in for the audio feature library's extractor (jAudioFeatureExtractor), which no registry
 * serves. Written from its callers (FeatureAnalyzer, and TableEntrySongFeatures, which reads the
 * result layout): decodes a recording through Java Sound (MP3 through mp3spi), mixes it to mono,
 * resamples it, cuts it into windows and computes 15 textbook features per window, aggregated over
 * the windows.
 */
package jAudioFeatureExtractor;

import jAudioFeatureExtractor.ACE.DataTypes.FeatureDefinition;
import jAudioFeatureExtractor.Aggregators.Aggregator;
import jAudioFeatureExtractor.Aggregators.Mean;
import jAudioFeatureExtractor.DataTypes.RecordingInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class DataModel {
    /** The features in the order of the results. MFCC has 13 values, moments 5, chroma 12, the others 1. */
    private static final String[] NAMES = { "RMS", "Spectral Flux", "Compactness", "Spectral Variability",
            "Fraction Of Low Energy Windows", "Zero Crossings", "Strongest Beat", "Beat Sum", "Strongest Frequency",
            "Strongest Frequency Variability", "MFCC", "Method Of Moments", "Harmonic Centroid",
            "Spectral Smoothness", "Chroma" };

    private static final int NUM_MEL_FILTERS = 26;
    private static final double EPS = 1e-10;

    public Aggregator[] aggregators = { new Mean() };
    public Container container;

    /** Indices into NAMES of the features to extract. */
    private final int[] selected;

    /**
     * Extracts every feature.
     */
    public DataModel() {
        selected = new int[NAMES.length];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = i;
        }
        container = new Container(selected);
    }

    /**
     * Extracts only the features named in the settings file, one name a line.
     */
    public DataModel(String featureFile, Object listener) {
        List<String> names;
        try {
            names = Files.readAllLines(Paths.get(featureFile));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Integer> chosen = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            for (String name : names) {
                if (name.trim().equalsIgnoreCase(NAMES[i])) {
                    chosen.add(i);
                    break;
                }
            }
        }
        selected = chosen.stream().mapToInt(Integer::intValue).toArray();
        container = new Container(selected);
    }

    /**
     * Analyzes each recording; the results of the last one stay in the container. The statistics
     * flags and the output type concern the library's output files, which this stand-in does not
     * write.
     */
    public void extract(int windowSize, double windowOverlap, double samplingRate, boolean normalise,
            boolean perWindowStats, boolean overallStats, RecordingInfo[] recordings, int outputType,
            int snippetLengthMillis) throws Exception {
        for (RecordingInfo recording : recordings) {
            double[] samples = decode(new File(recording.file_path), samplingRate, snippetLengthMillis);
            if (normalise) {
                double peak = 0;
                for (double s : samples) {
                    peak = Math.max(peak, Math.abs(s));
                }
                for (int i = 0; peak > 0 && i < samples.length; i++) {
                    samples[i] /= peak;
                }
            }
            double[][][] windowValues = computeFeatures(samples, windowSize, windowOverlap, samplingRate);

            double[][] results = new double[selected.length][];
            for (int f = 0; f < selected.length; f++) {
                double[][] featureValues = windowValues[selected[f]];
                results[f] = Arrays.stream(aggregators)
                        .flatMapToDouble(aggregator -> Arrays.stream(aggregator.aggregate(featureValues))).toArray();
            }
            container.results = results;
        }
    }

    /**
     * Decodes the file to 16 bit PCM, as far as the snippet reaches (0: all of it), mixes it to
     * mono, low-pass filters it when the rate drops and resamples the snippet linearly.
     */
    private static double[] decode(File file, double samplingRate, int snippetLengthMillis) throws Exception {
        try (AudioInputStream encoded = AudioSystem.getAudioInputStream(file)) {
            AudioFormat source = encoded.getFormat();
            int channels = source.getChannels();
            AudioFormat pcmFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, source.getSampleRate(), 16,
                    channels, channels * 2, source.getSampleRate(), false);
            byte[] bytes;
            try (AudioInputStream pcm = AudioSystem.getAudioInputStream(pcmFormat, encoded)) {
                bytes = snippetLengthMillis > 0
                        ? pcm.readNBytes(channels * 2 * ((int) (source.getSampleRate() * snippetLengthMillis / 1000) + 1))
                        : pcm.readAllBytes();
            }

            double[] mono = new double[bytes.length / (2 * channels)];
            for (int i = 0; i < mono.length; i++) {
                for (int c = 0; c < channels; c++) {
                    int pos = 2 * (i * channels + c);
                    mono[i] += (short) ((bytes[pos] & 0xff) | (bytes[pos + 1] << 8)) / 32768.0 / channels;
                }
            }

            double step = source.getSampleRate() / samplingRate;
            if (step > 1) {
                mono = lowPass(mono, 0.5 / step);
            }
            int length = (int) (mono.length / step);
            if (snippetLengthMillis > 0) {
                length = (int) Math.min(length, samplingRate * snippetLengthMillis / 1000);
            }
            double[] resampled = new double[length];
            for (int i = 0; i < resampled.length; i++) {
                double pos = i * step;
                int j = (int) pos;
                double next = j + 1 < mono.length ? mono[j + 1] : mono[j];
                resampled[i] = mono[j] + (pos - j) * (next - mono[j]);
            }
            return resampled;
        }
    }

    /**
     * Windowed-sinc (Hamming) low-pass filter, so that no frequency above the new Nyquist frequency
     * folds down into the resampled signal.
     *
     * @param cutoff In cycles per sample.
     */
    private static double[] lowPass(double[] samples, double cutoff) {
        int half = (int) Math.ceil(8 / cutoff);
        double[] kernel = new double[2 * half + 1];
        for (int k = -half; k <= half; k++) {
            double sinc = k == 0 ? 2 * cutoff : Math.sin(2 * Math.PI * cutoff * k) / (Math.PI * k);
            kernel[k + half] = sinc * (0.54 + 0.46 * Math.cos(Math.PI * k / half));
        }
        double[] filtered = new double[samples.length];
        for (int i = 0; i < samples.length; i++) {
            for (int k = Math.max(0, i - half); k <= Math.min(samples.length - 1, i + half); k++) {
                filtered[i] += samples[k] * kernel[i - k + half];
            }
        }
        return filtered;
    }

    /**
     * @return For each feature, one row of values per window.
     */
    private static double[][][] computeFeatures(double[] samples, int windowSize, double windowOverlap,
            double samplingRate) {
        int hop = Math.max(1, (int) Math.round(windowSize * (1 - windowOverlap)));
        int numWindows = samples.length < windowSize ? 1 : (samples.length - windowSize) / hop + 1;
        int fftSize = Integer.highestOneBit(Math.max(1, windowSize - 1)) * 2;
        int numBins = fftSize / 2;
        double binHz = samplingRate / fftSize;
        double[][] melFilters = melFilterBank(numBins, binHz, samplingRate / 2);

        double[][][] values = new double[NAMES.length][numWindows][];
        double[] rms = new double[numWindows];
        double[] strongest = new double[numWindows];
        double[] previous = null;

        for (int w = 0; w < numWindows; w++) {
            double[] x = Arrays.copyOfRange(samples, w * hop, w * hop + windowSize);
            double[] mag = magnitudeSpectrum(x, fftSize);

            double energy = 0;
            int crossings = 0;
            for (int i = 0; i < x.length; i++) {
                energy += x[i] * x[i];
                if (i > 0 && (x[i - 1] >= 0) != (x[i] >= 0)) {
                    crossings++;
                }
            }
            rms[w] = Math.sqrt(energy / x.length);

            double flux = 0, compactness = 0, area = 0, max = 0;
            int maxBin = 0;
            for (int k = 0; k < numBins; k++) {
                if (w > 0) {
                    flux += (mag[k] - previous[k]) * (mag[k] - previous[k]);
                }
                if (k > 0 && k < numBins - 1) {
                    compactness += Math.abs(dB(mag[k]) - dB((mag[k - 1] + mag[k] + mag[k + 1]) / 3));
                }
                area += mag[k];
                if (mag[k] > max) {
                    max = mag[k];
                    maxBin = k;
                }
            }
            double mean = area / numBins;
            double variance = 0;
            for (int k = 0; k < numBins; k++) {
                variance += (mag[k] - mean) * (mag[k] - mean) / numBins;
            }
            previous = mag;
            strongest[w] = maxBin * binHz;

            values[0][w] = new double[] { rms[w] };
            values[1][w] = new double[] { flux };
            values[2][w] = new double[] { compactness };
            values[3][w] = new double[] { Math.sqrt(variance) };
            values[5][w] = new double[] { crossings };
            values[8][w] = new double[] { strongest[w] };
            values[10][w] = mfcc(mag, melFilters);
            values[11][w] = moments(mag, area, binHz);
            double[] harmonic = harmonicFeatures(mag, max, binHz);
            values[12][w] = new double[] { harmonic[0] };
            values[13][w] = new double[] { harmonic[1] };
            values[14][w] = chroma(mag, binHz);
        }

        // Features of the whole recording, the same in every window.
        double meanRms = Arrays.stream(rms).average().orElse(0);
        double meanStrongest = Arrays.stream(strongest).average().orElse(0);
        double strongestVariance = 0;
        for (double f : strongest) {
            strongestVariance += (f - meanStrongest) * (f - meanStrongest) / numWindows;
        }
        double[] beat = beatHistogram(rms, samplingRate / hop);
        for (int w = 0; w < numWindows; w++) {
            values[4][w] = new double[] { rms[w] < meanRms ? 1 : 0 };
            values[6][w] = new double[] { beat[0] };
            values[7][w] = new double[] { beat[1] };
            values[9][w] = new double[] { Math.sqrt(strongestVariance) };
        }
        return values;
    }

    private static double dB(double magnitude) {
        return 20 * Math.log10(magnitude + EPS);
    }

    /**
     * Hann window, zero padding to fftSize and an iterative radix-2 FFT.
     */
    private static double[] magnitudeSpectrum(double[] x, int fftSize) {
        double[] re = new double[fftSize];
        double[] im = new double[fftSize];
        for (int i = 0; i < x.length; i++) {
            re[i] = x[i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / Math.max(1, x.length - 1)));
        }
        for (int i = 1, j = 0; i < fftSize; i++) {
            int bit = fftSize >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= fftSize; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int start = 0; start < fftSize; start += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    int a = start + k, b = a + len / 2;
                    double tr = re[b] * wr - im[b] * wi, ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr; im[b] = im[a] - ti;
                    re[a] += tr; im[a] += ti;
                }
            }
        }
        double[] mag = new double[fftSize / 2];
        for (int k = 0; k < mag.length; k++) {
            mag[k] = Math.hypot(re[k], im[k]);
        }
        return mag;
    }

    /**
     * Triangular filters spaced evenly on the mel scale from 0 Hz to maxHz.
     */
    private static double[][] melFilterBank(int numBins, double binHz, double maxHz) {
        double maxMel = 2595 * Math.log10(1 + maxHz / 700);
        double[] edges = new double[NUM_MEL_FILTERS + 2];
        for (int i = 0; i < edges.length; i++) {
            edges[i] = 700 * (Math.pow(10, maxMel * i / (edges.length - 1) / 2595) - 1);
        }
        double[][] filters = new double[NUM_MEL_FILTERS][numBins];
        for (int m = 0; m < NUM_MEL_FILTERS; m++) {
            for (int k = 0; k < numBins; k++) {
                double f = k * binHz;
                if (f > edges[m] && f < edges[m + 2]) {
                    filters[m][k] = f <= edges[m + 1] ? (f - edges[m]) / (edges[m + 1] - edges[m])
                            : (edges[m + 2] - f) / (edges[m + 2] - edges[m + 1]);
                }
            }
        }
        return filters;
    }

    /**
     * The first 13 coefficients of the DCT-II of the log mel filter bank energies.
     */
    private static double[] mfcc(double[] mag, double[][] melFilters) {
        double[] logEnergy = new double[melFilters.length];
        for (int m = 0; m < melFilters.length; m++) {
            double e = 0;
            for (int k = 0; k < mag.length; k++) {
                e += melFilters[m][k] * mag[k] * mag[k];
            }
            logEnergy[m] = Math.log(e + EPS);
        }
        double[] c = new double[13];
        for (int n = 0; n < c.length; n++) {
            for (int m = 0; m < logEnergy.length; m++) {
                c[n] += logEnergy[m] * Math.cos(Math.PI * n * (m + 0.5) / logEnergy.length);
            }
        }
        return c;
    }

    /**
     * Area, mean (Hz), spread (Hz^2), skewness and kurtosis of the magnitude spectrum.
     */
    private static double[] moments(double[] mag, double area, double binHz) {
        double[] m = new double[5];
        if (area <= 0) {
            return m;
        }
        m[0] = area;
        for (int k = 0; k < mag.length; k++) {
            m[1] += k * binHz * mag[k] / area;
        }
        for (int k = 0; k < mag.length; k++) {
            double d = k * binHz - m[1];
            m[2] += d * d * mag[k] / area;
            m[3] += d * d * d * mag[k] / area;
            m[4] += d * d * d * d * mag[k] / area;
        }
        if (m[2] > 0) {
            m[3] /= Math.pow(m[2], 1.5);
            m[4] /= m[2] * m[2];
        } else {
            m[3] = 0;
            m[4] = 0;
        }
        return m;
    }

    /**
     * Over the spectral peaks of at least a tenth of the maximum: their amplitude weighted mean
     * frequency (harmonic centroid), and the summed distance of each inner peak's level from the
     * mean level of it and its neighbours (spectral smoothness).
     */
    private static double[] harmonicFeatures(double[] mag, double max, double binHz) {
        double weighted = 0, sum = 0, smoothness = 0;
        List<Double> levels = new ArrayList<>();
        for (int k = 1; max > 0 && k < mag.length - 1; k++) {
            if (mag[k] > mag[k - 1] && mag[k] >= mag[k + 1] && mag[k] >= 0.1 * max) {
                weighted += k * binHz * mag[k];
                sum += mag[k];
                levels.add(dB(mag[k]));
            }
        }
        for (int i = 1; i < levels.size() - 1; i++) {
            smoothness += Math.abs(levels.get(i) - (levels.get(i - 1) + levels.get(i) + levels.get(i + 1)) / 3);
        }
        return new double[] { sum > 0 ? weighted / sum : 0, smoothness };
    }

    /**
     * Share of the spectral energy in each pitch class, C first.
     */
    private static double[] chroma(double[] mag, double binHz) {
        double[] c = new double[12];
        double total = 0;
        for (int k = 1; k < mag.length; k++) {
            double f = k * binHz;
            if (f >= 27.5) {
                int pitchClass = Math.floorMod((int) Math.round(12 * Math.log(f / 440) / Math.log(2)) + 9, 12);
                c[pitchClass] += mag[k] * mag[k];
                total += mag[k] * mag[k];
            }
        }
        for (int i = 0; total > 0 && i < c.length; i++) {
            c[i] /= total;
        }
        return c;
    }

    /**
     * Beat histogram: the autocorrelation of the RMS envelope for tempi from 40 to 200 BPM, each
     * lag normalised by the envelope's energy and clipped at 0.
     *
     * @return The BPM of the strongest bin (0 when every bin is 0) and the sum of all bins.
     */
    private static double[] beatHistogram(double[] envelope, double frameRate) {
        double mean = Arrays.stream(envelope).average().orElse(0);
        double energy = 0;
        for (double e : envelope) {
            energy += (e - mean) * (e - mean);
        }
        double bestBpm = 0, best = 0, sum = 0;
        int minLag = Math.max(1, (int) Math.ceil(frameRate * 60 / 200));
        int maxLag = (int) (frameRate * 60 / 40);
        for (int lag = minLag; energy > 0 && lag <= maxLag && lag < envelope.length; lag++) {
            double correlation = 0;
            for (int t = 0; t + lag < envelope.length; t++) {
                correlation += (envelope[t] - mean) * (envelope[t + lag] - mean);
            }
            double bin = Math.max(0, correlation / energy);
            sum += bin;
            if (bin > best) {
                best = bin;
                bestBpm = 60 * frameRate / lag;
            }
        }
        return new double[] { bestBpm, sum };
    }

    /**
     * Holds the definitions of the extracted features and the results of the last recording, one
     * row per feature in the order of the definitions.
     */
    public static class Container {
        private final FeatureDefinition[] definitions;
        private double[][] results;

        private Container(int[] selected) {
            definitions = new FeatureDefinition[selected.length];
            for (int i = 0; i < selected.length; i++) {
                definitions[i] = new FeatureDefinition(NAMES[selected[i]]);
            }
        }

        public FeatureDefinition[] getFeatureDefinitions() {
            return definitions;
        }

        public double[][] getResults() {
            return results;
        }
    }
}
