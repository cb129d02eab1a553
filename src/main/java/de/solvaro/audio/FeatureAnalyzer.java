package de.solvaro.audio;

import de.solvaro.svm.model.Song;

import jAudioFeatureExtractor.ACE.DataTypes.FeatureDefinition;
import jAudioFeatureExtractor.Aggregators.Aggregator;
import jAudioFeatureExtractor.Aggregators.Mean;
import jAudioFeatureExtractor.DataModel;
import jAudioFeatureExtractor.DataTypes.RecordingInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

public class FeatureAnalyzer {
    /**
     * Path to a file with the feature settings for jAudio. If <code>null</code>, all features will automatically be
     * extracted.
     */
    private final Path featureFile;
    private String[] featureKey = null;
    /**
     * The pool has one thread per available core, and analyzeBatch submits exactly that many
     * workers.
     */
    private static final int MAX_NUM_THREADS = Runtime.getRuntime().availableProcessors();
    private final ExecutorService threadPool;
    private List<Future<?>> futures;

    /**
     * Calculate mean only or +standard deviation.
     */
    private static final boolean PER_WINDOW_STATS = false;
    private static final boolean OVERALL_STATS = true;
    private static final int OUTPUT_TYPE = 2;

    private static final boolean DEBUG = true;

    private Config config;

    public FeatureAnalyzer(final Path featureFile, final Config config) {
        // The file must exist and be readable when the analyzer is built.
        if(featureFile == null || !featureFile.toFile().canRead()) {
            throw new IllegalArgumentException("The specified feature file can not be read or is null.");
        }

        if(config == null) {
            throw new IllegalArgumentException("Config must not be null.");
        }

        this.featureFile = featureFile;
        threadPool = Executors.newFixedThreadPool(MAX_NUM_THREADS);
        this.config = config;
    }

    /**
     * Constructs a new incstance of the FeatureAnalyzer without a feature file specifying which features should
     * be analyzed. In this case, all features will be analyzed.
     * @param config Parameters for feature analysis.
     */
    public FeatureAnalyzer(final Config config) {

        if(config == null) {
            throw new IllegalArgumentException("Config must not be null.");
        }

        this.featureFile = null;
        threadPool = Executors.newFixedThreadPool(MAX_NUM_THREADS);
        this.config = config;
    }

    /**
     * Analyzes the specified list for audio features. Analyzes as much simultaneously as cores are available. This is
     * a blocking operation.
     * @param songs List of Song objects to be analyzed.
     */
    public Result analyzeBatch(final List<Song> songs) {

        if(songs == null || songs.isEmpty()) {
            throw new IllegalArgumentException("Passed song list must not be empty or null.");
        }

        // Workers drain a shared copy, so the caller's list is not consumed. Its Song objects
        // receive their features in place.
        final ConcurrentLinkedQueue<Song> queue = new ConcurrentLinkedQueue<>(songs);
        // starts with negative permits so that acquire() only returns after every runnable has released once
        final Semaphore indebtedSemaphore = new Semaphore(1- MAX_NUM_THREADS);

        boolean extractFeatureKey = true;
        futures = new ArrayList<>(MAX_NUM_THREADS);

        System.out.println("Starting " + MAX_NUM_THREADS + " threads for feature analysis");

        for (int i = 0; i < MAX_NUM_THREADS; i++) {

            try {
                Future<?> future = threadPool.submit(new AnalyzerRunnable(queue, indebtedSemaphore, extractFeatureKey));

                futures.add(future);

                // Cleared only after a successful submit, so exactly one accepted worker builds
                // the feature key.
                extractFeatureKey = false;
            }
            catch (RejectedExecutionException e) {
                // A rejected worker never releases the semaphore, so the wait below would never end.
                throw e;
            }

        }

        System.out.println("Threads and futures created");

        try {
            // With 4 cores the semaphore starts at -3. The fourth release brings it to 1, and only
            // then does this return. The release/acquire pair also makes featureKey, written by a
            // worker, visible here.
            indebtedSemaphore.acquire();
        } catch (InterruptedException e) {

        }

        // No further tasks can run on this pool, so each instance can analyze only one batch.
        threadPool.shutdown();

        return new Result(songs, featureKey);
    }

    /**
     * Returns false without touching the file for a null or empty key. Otherwise the target file
     * is overwritten.
     */
    public static boolean exportFeatureKey(final File targetFile, final String[] featureKey) throws IOException {
        if(featureKey == null || featureKey.length == 0) {
            return false;
        }

        final FileWriter fileWriter = new FileWriter(targetFile);
        fileWriter.write(featureKeyToString(featureKey));
        fileWriter.flush();
        fileWriter.close();

        return true;
    }

    public String[] getFeatureKey() {
        return featureKey;
    }

    /**
     * Creates the feature key from the feature definitions of jAudio.
     */
    private String[] createFeatureKey(final double[][] features, final FeatureDefinition[] featureDefinitions) {
        String[] result = new String[featureDefinitions.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = featureDefinitions[i].name;
        }

        return result;
    }

    private static String featureKeyToString(final String[] featureKey) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < featureKey.length; i++) {
            // Numbering is 1-based, so the first line reads "1: " followed by the first feature
            // name.
            b.append(i+1);
            b.append(": ");
            b.append(featureKey[i]);
            b.append("\n");
        }
        return b.toString();
    }

    /**
     * Interrupts the running workers. Each one finishes its current song and stops before polling
     * the next.
     */
    public void cancel() {
        for (Future<?> f : futures) {
            f.cancel(true);
        }
        threadPool.shutdownNow();
    }

    /**
     * Runnable that analyzes songs for audio features.
     */
    private class AnalyzerRunnable implements Runnable {

        /**
         * jAudio takes an array of recordings, so one slot is reused for every song this worker
         * handles.
         */
        private final RecordingInfo[] recordingInfo = new RecordingInfo[1];

        private final DataModel dataModel;
        private final ConcurrentLinkedQueue<Song> queue;
        private final Semaphore indebtedSemaphore;
        private final boolean extractFeatureKey;

        public AnalyzerRunnable(final ConcurrentLinkedQueue<Song> queue, final Semaphore indebtedSemaphore, final boolean extractFeatureKey) {
            this.queue = queue;
            this.indebtedSemaphore = indebtedSemaphore;
            this.extractFeatureKey = extractFeatureKey;

            // create new instance of Data Model separately for each thread to use together with Song class
            if(featureFile == null) {
                dataModel = new DataModel();
            }
            else {
                dataModel = new DataModel(featureFile.toString(), null);
            }

            // Only the mean is aggregated, matching the mean-only statistics flags.
            dataModel.aggregators = new Aggregator[]{new Mean()};
        }

        @Override
        public void run() {
            // Exceptions from jAudio are caught per song, so a failing file does not stop the analysis of the others.
            Song song = queue.poll();

            // Thread.interrupted() clears the flag. Once it is seen, the loop ends and the
            // semaphore is still released.
            while (song != null && !Thread.interrupted()) {

                recordingInfo[0] = new RecordingInfo(song.getFilePath().toString());

                try {
                    System.out.println("Analyzing " + recordingInfo[0].file_path);

                    dataModel.extract(config.windowSize, config.windowOverlap, config.samplingRateHz, config.normalize,
                            PER_WINDOW_STATS, OVERALL_STATS, recordingInfo, OUTPUT_TYPE, config.snippetLengthMillis);

                    // When extraction fails, this is skipped and the song keeps whatever features
                    // it had before.
                    song.setFeatures(dataModel.container.getResults());
                }
                catch (Exception e) {
                    System.err.println("Error during feature analysis for " + song.getFilePath().toString());
                    e.printStackTrace();
                }

                song = queue.poll();
            }

            if(extractFeatureKey) {
                // The names come from this worker's last extraction. They are written to the outer
                // instance and read after the batch finishes.
                featureKey = createFeatureKey(dataModel.container.getResults(),
                        dataModel.container.getFeatureDefinitions());
            }

            // Must run exactly once per worker, or the wait in analyzeBatch never returns.
            indebtedSemaphore.release();
        }

    }

    /**
     * Parameters for audio feature analysis.
     */
    public static class Config {
        protected int windowSize = 1024;

        /**
         * From 0 to 1 (inclusive).
         */
        protected double windowOverlap = 0.5;

        protected double samplingRateHz = 22050;

        protected boolean normalize = true;

        /**
         * Non-negative.
         */
        protected int snippetLengthMillis = 30000;

        public Config() {
            // default parameters
        }

        /**
         * Sets the configuration parameters for feature analysis.
         *
         * @param windowSize         Window size in samples.
         * @param windowOverlap      Amount of window overlap (from 0 to 1). Note that this not defined as percentage.
         * @param samplingRateHz     Sampling rate in Hz.
         * @param normalize          Whether the data should be normalized or not.
         * @param snippetLengthMillis   Length of the audio snippet to be analyzed in milliseconds (at least 1 ms).
         */
        public Config(final int windowSize, final double windowOverlap, final double samplingRateHz, final boolean normalize, final int snippetLengthMillis) {

            // Only the snippet length is checked here. The setters check the other values, and
            // setSnippetLengthMillis also accepts 0.
            if(snippetLengthMillis < 1) {
                throw new IllegalArgumentException("Invalid snippet length (smaller than 1 ms).");
            }

            this.windowSize = windowSize;
            this.windowOverlap = windowOverlap;
            this.samplingRateHz = samplingRateHz;
            this.normalize = normalize;
            this.snippetLengthMillis = snippetLengthMillis;
        }

        /**
         * @return Window size in samples.
         */
        public int getWindowSize() {
            return windowSize;
        }

        /**
         * @return Amount of window overlap (from 0 to 1). Note that this not defined as percentage.
         */
        public double getWindowOverlap() {
            return windowOverlap;
        }

        /**
         * @return samplingRateHz     Sampling rate in Hz.
         */
        public double getSamplingRateHz() {
            return samplingRateHz;
        }

        /**
         * @return Whether the data should be normalized or not.
         */
        public boolean isNormalize() {
            return normalize;
        }

        /**
         * @return Length of the audio snippet to be analyzed in milliseconds.
         */
        public int getSnippetLengthMillis() {
            return snippetLengthMillis;
        }

        public void setWindowSize(final int windowSizeInSamples) {
            if (windowSizeInSamples < 1) {
                throw new IllegalArgumentException("Illegal window size.");
            }
            this.windowSize = windowSizeInSamples;
        }

        public void setWindowOverlap(final double windowOverlap) {
            if (windowOverlap < 0 || windowOverlap > 1) {
                throw new IllegalArgumentException("Illegal window overlap");
            }
            this.windowOverlap = windowOverlap;
        }

        public void setSamplingRateHz(final double samplingRateHz) {
            // Zero is accepted, only negative rates are rejected.
            if (samplingRateHz < 0) {
                throw new IllegalArgumentException("Illegal sampling rate");
            }
            this.samplingRateHz = samplingRateHz;
        }

        public void setNormalize(final boolean normalize) {
            this.normalize = normalize;
        }

        public void setSnippetLengthMillis(final int snippetLengthMillis) {
            if(snippetLengthMillis < 0) {
                throw new IllegalArgumentException("Illegal snippet length");
            }
            this.snippetLengthMillis = snippetLengthMillis;
        }
    }

    /**
     * Contains the songs that have been analyzed and a list of the extracted features.
     */
    public static class Result {
        /**
         * Holds the list passed to analyzeBatch itself, with the features filled in by the
         * workers.
         */
        private List<Song> songs = null;
        private String[] featureKey = null;

        public Result(final List<Song> analyzedSongs, final String[] featureKey) {
            this.songs = analyzedSongs;
            this.featureKey = featureKey;
        }

        public List<Song> getSongs() {
            return songs;
        }

        public String[] getFeatureKey() {
            return featureKey;
        }
    }

}
