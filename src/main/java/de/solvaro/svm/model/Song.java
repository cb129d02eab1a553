package de.solvaro.svm.model;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Represents a single audio file/song.
 */
public class Song {
    /**
     * Same value as the first class index assigned by Songs.importFromFolderStructure, so unknown
     * songs share index 1 with that class.
     */
    public static final int     UNKNOWN_CLASS = 1;
    public static final String  UNKNOWN_CLASS_LABEL = "na";
    
    /** The class index according to the file system structure that contains the songs */
    private int    classIndex;
    /** The class name according to the file system structure that contains the songs */
    private String classLabel;
    /** The file this song uses as physical source. */
    private URI    uri;
    /** The extracted audio features for this song. */
    private double[][] features;
    /** The normalized version of {@link #features} */
    private transient double[][] featuresScaled;

    /**
     * filePath must be non-null. It is stored as a URI so that Gson can serialize it.
     */
    public Song(final int classIndex, final String className, final Path filePath) {
        this.classIndex = classIndex;
        this.classLabel = className;
        this.uri = filePath.toUri();
    }

    public int getClassIndex() {
        return classIndex;
    }

    public void setClassIndex(int classIndex) {
        this.classIndex = classIndex;
    }

    public String getClassLabel() {
        return classLabel;
    }

    public void setClassLabel(String classLabel) {
        this.classLabel = classLabel;
    }

    public URI getUri() {
        return uri;
    }

    /**
     * Paths.get(URI) works because toUri always produced a URI of the default file system.
     */
    public Path getFilePath() {
        return Paths.get(uri);
    }

    public void setFilePath(final Path filePath) {
        this.uri = filePath.toUri();
    }

    public double[][] getFeatures() {
        return features;
    }

    public void setFeatures(final double[][] features) {
        this.features = features;
    }

    /**
     * Null until normalized. The field is transient, so it is also null after every JSON import.
     */
    public double[][] getScaledFeatures() {
        return featuresScaled;
    }

    public void setScaledFeatures(double[][] featuresScaled) {
        this.featuresScaled = featuresScaled;
    }

    /**
     * One line per song: the class index, then an "index:value" entry for each feature value.
     * The values of all rows are numbered on from 1, as ClassificationProblem.convert numbers them.
     */
    public String toLibSvmDataString() {
        final StringBuilder b = new StringBuilder();
        b.append(this.classIndex);
        b.append(" ");

        int index = 1;
        for(int i = 0; i < this.features.length; i++) {
            for(final double value : this.features[i]) {
                b.append(index++); b.append(":"); b.append(value); b.append(" ");
            }
        }

        b.append("\n");

        return b.toString();
    }

    /**
     * Needs normalized features first. With featuresScaled null, reading its length throws
     * NullPointerException.
     */
    public String toLibSvmDataStringScaled() {
        final StringBuilder b = new StringBuilder();
        b.append(this.classIndex);
        b.append(" ");

        int index = 1;
        for(int i = 0; i < featuresScaled.length; i++) {
            for(final double value : featuresScaled[i]) {
                b.append(index++); b.append(":"); b.append(value); b.append(" ");
            }
        }

        b.append("\n");

        return b.toString();
    }
}
