/*
 * Holds one audio file's name, path and a fixed set of scalar features taken from a song's feature
 * matrix. Each feature is a JavaFX property that a plain double getter reads. An entry built from
 * a bare path keeps every feature at 0. An entry built from a Song passes its matrix to
 * setFeatures, which spreads it into the named fields. Setters replace a whole property object and
 * never touch the stored matrix, so after a setter runs the getters and getFeatures can disagree.
 */
package model;

import de.solvaro.svm.model.Song;

import java.nio.file.Path;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;

public class TableEntrySongFeatures {
	/**
	 * The last element of the path, for example song.wav for /music/a/song.wav, kept as a property
	 * that getFileName unwraps with get().
	 */
	private SimpleStringProperty fileName;
	private Path filePath;
	/**
	 * The matrix last given to setFeatures, stored by reference without a copy. It stays null for
	 * an entry built from a path, because that constructor never calls setFeatures.
	 */
	private double[][] features;
	/**
	 * One instance shared by every feature field of every entry until setFeatures replaces it.
	 * Calling set on it in place would change the value of every unset feature in all entries. The
	 * shown code only swaps in new property objects, which keeps it at 0.
	 */
	private final static SimpleDoubleProperty UNKNOWN = new SimpleDoubleProperty(0);
	private SimpleDoubleProperty rms = UNKNOWN;
	private SimpleDoubleProperty flux = UNKNOWN;
	private SimpleDoubleProperty compactness = UNKNOWN;
	private SimpleDoubleProperty spectralVariablity = UNKNOWN;
	private SimpleDoubleProperty lowEnergyWindows = UNKNOWN;
	private SimpleDoubleProperty zeroCrossings = UNKNOWN;
	private SimpleDoubleProperty strongestBeat = UNKNOWN;
	private SimpleDoubleProperty beatSum = UNKNOWN;
	private SimpleDoubleProperty strongestFreq = UNKNOWN;
	private SimpleDoubleProperty strongestFreqVariablity = UNKNOWN;
	private SimpleDoubleProperty mfcc1 = UNKNOWN;
	private SimpleDoubleProperty mfcc2 = UNKNOWN;
	private SimpleDoubleProperty mfcc3 = UNKNOWN;
	private SimpleDoubleProperty mfcc4 = UNKNOWN;
	private SimpleDoubleProperty mfcc5 = UNKNOWN;
	private SimpleDoubleProperty mfcc6 = UNKNOWN;
	private SimpleDoubleProperty mfcc7 = UNKNOWN;
	private SimpleDoubleProperty mfcc8 = UNKNOWN;
	private SimpleDoubleProperty mfcc9 = UNKNOWN;
	private SimpleDoubleProperty mfcc10 = UNKNOWN;
	private SimpleDoubleProperty mfcc11 = UNKNOWN;
	private SimpleDoubleProperty mfcc12 = UNKNOWN;
	private SimpleDoubleProperty mfcc13 = UNKNOWN;
	private SimpleDoubleProperty moments1 = UNKNOWN;
	private SimpleDoubleProperty moments2 = UNKNOWN;
	private SimpleDoubleProperty moments3 = UNKNOWN;
	private SimpleDoubleProperty moments4 = UNKNOWN;
	private SimpleDoubleProperty moments5 = UNKNOWN;
	private SimpleDoubleProperty harmonicCentroid = UNKNOWN;
	private SimpleDoubleProperty spectralSmoothness = UNKNOWN;
	private SimpleDoubleProperty chroma1 = UNKNOWN;
	private SimpleDoubleProperty chroma2 = UNKNOWN;
	private SimpleDoubleProperty chroma3 = UNKNOWN;
	private SimpleDoubleProperty chroma4 = UNKNOWN;
	private SimpleDoubleProperty chroma5 = UNKNOWN;
	private SimpleDoubleProperty chroma6 = UNKNOWN;
	private SimpleDoubleProperty chroma7 = UNKNOWN;
	private SimpleDoubleProperty chroma8 = UNKNOWN;
	private SimpleDoubleProperty chroma9 = UNKNOWN;
	private SimpleDoubleProperty chroma10 = UNKNOWN;
	private SimpleDoubleProperty chroma11 = UNKNOWN;
	private SimpleDoubleProperty chroma12 = UNKNOWN;

	public TableEntrySongFeatures(Path filePath) {
		// A path with no name elements, such as a root, passes this check, but getFileName returns
		// null for it and the next line then throws NullPointerException.
		if (filePath == null)
			throw new IllegalArgumentException("File path must not be null");
		this.fileName = new SimpleStringProperty(filePath.getFileName().toString());
		this.filePath = filePath;
	}

	/**
	 * Copies the song's path and fills every feature property at once. A song whose path is null
	 * throws NullPointerException, not the IllegalArgumentException above. A song without
	 * features keeps every value at 0.
	 */
	public TableEntrySongFeatures(Song s) {
		if (s == null)
			throw new IllegalArgumentException("Song must not be null");
		this.filePath = s.getFilePath();
		this.fileName = new SimpleStringProperty(this.filePath.getFileName().toString());		
		// Runs after path and name are set. An exception from a short row aborts construction, so
		// no entry is created for that song.
		this.setFeatures(s.getFeatures());
	}

	/**
	 * Returns the stored array itself. Later changes to its cells do not reach the feature
	 * properties, because setFeatures copied the values out when it ran.
	 */
	public double[][] getFeatures() {
		return this.features;
	}

	/**
	 * Spreads a song's feature matrix into one property per column. The matrix needs at least 15
	 * rows. Rows 0-9, 12 and 13 are read only at column 0. Row 10 needs at least 13 values, row 11
	 * at least 5 and row 14 at least 12. A shorter row throws ArrayIndexOutOfBoundsException. A
	 * null matrix, which a song that could not be read keeps, leaves the entry unchanged.
	 */
	public void setFeatures(double[][] features) {
		if (features == null)
			return;
		// Stored before any row is read. If a short row throws partway, the new matrix is kept
		// together with only the properties assigned before the failing read. Example: if row 11
		// holds 4 values, rms through moments4 are updated, then features[11][4] throws, and
		// moments5, harmonicCentroid, spectralSmoothness and every chroma keep their earlier
		// values.
		this.features = features;
		
		// Each assignment creates a fresh property instead of calling set on the current one,
		// which keeps the shared UNKNOWN at 0 for the other entries.
		this.rms = new SimpleDoubleProperty(features[0][0]);
		this.flux = new SimpleDoubleProperty(features[1][0]);
		this.compactness = new SimpleDoubleProperty(features[2][0]);
		this.spectralVariablity = new SimpleDoubleProperty(features[3][0]);
		this.lowEnergyWindows = new SimpleDoubleProperty(features[4][0]);
		this.zeroCrossings = new SimpleDoubleProperty(features[5][0]);
		this.strongestBeat = new SimpleDoubleProperty(features[6][0]);
		this.beatSum = new SimpleDoubleProperty(features[7][0]);
		this.strongestFreq = new SimpleDoubleProperty(features[8][0]);
		this.strongestFreqVariablity = new SimpleDoubleProperty(features[9][0]);
		// Row 10 is read column by column, with mfcc k taking features[10][k-1], so mfcc1 reads
		// index 0 and mfcc13 reads index 12.
		this.mfcc1 = new SimpleDoubleProperty(features[10][0]);
		this.mfcc2 = new SimpleDoubleProperty(features[10][1]);
		this.mfcc3 = new SimpleDoubleProperty(features[10][2]);
		this.mfcc4 = new SimpleDoubleProperty(features[10][3]);
		this.mfcc5 = new SimpleDoubleProperty(features[10][4]);
		this.mfcc6 = new SimpleDoubleProperty(features[10][5]);
		this.mfcc7 = new SimpleDoubleProperty(features[10][6]);
		this.mfcc8 = new SimpleDoubleProperty(features[10][7]);
		this.mfcc9 = new SimpleDoubleProperty(features[10][8]);
		this.mfcc10 = new SimpleDoubleProperty(features[10][9]);
		this.mfcc11 = new SimpleDoubleProperty(features[10][10]);
		this.mfcc12 = new SimpleDoubleProperty(features[10][11]);
		this.mfcc13 = new SimpleDoubleProperty(features[10][12]);
		// moments k takes features[11][k-1], so moments5 reads index 4.
		this.moments1 = new SimpleDoubleProperty(features[11][0]);
		this.moments2 = new SimpleDoubleProperty(features[11][1]);
		this.moments3 = new SimpleDoubleProperty(features[11][2]);
		this.moments4 = new SimpleDoubleProperty(features[11][3]);
		this.moments5 = new SimpleDoubleProperty(features[11][4]);
		// Rows 12 and 13 supply one value each, from column 0; any further columns are ignored.
		this.harmonicCentroid = new SimpleDoubleProperty(features[12][0]);
		this.spectralSmoothness = new SimpleDoubleProperty(features[13][0]);
		// chroma k takes features[14][k-1], so chroma12 reads index 11.
		this.chroma1 = new SimpleDoubleProperty(features[14][0]);
		this.chroma2 = new SimpleDoubleProperty(features[14][1]);
		this.chroma3 = new SimpleDoubleProperty(features[14][2]);
		this.chroma4 = new SimpleDoubleProperty(features[14][3]);
		this.chroma5 = new SimpleDoubleProperty(features[14][4]);
		this.chroma6 = new SimpleDoubleProperty(features[14][5]);
		this.chroma7 = new SimpleDoubleProperty(features[14][6]);
		this.chroma8 = new SimpleDoubleProperty(features[14][7]);
		this.chroma9 = new SimpleDoubleProperty(features[14][8]);
		this.chroma10 = new SimpleDoubleProperty(features[14][9]);
		this.chroma11 = new SimpleDoubleProperty(features[14][10]);
		this.chroma12 = new SimpleDoubleProperty(features[14][11]);
	}

	public Path getFilePath() {
		return filePath;
	}

	/**
	 * Only the path changes. fileName still holds the name taken at construction, so getFileName
	 * can then name a different file than getFilePath returns.
	 */
	public void setFilePath(Path filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName.get();
	}

	/**
	 * Replaces the whole property. A null argument makes the next getFileName throw
	 * NullPointerException.
	 */
	public void setFileName(SimpleStringProperty fileName) {
		this.fileName = fileName;
	}

	/**
	 * Each feature getter unwraps its property to a primitive double. It returns 0 while the field
	 * still points to UNKNOWN.
	 */
	public double getRms() {
		return rms.get();
	}

	/**
	 * Each feature setter swaps in the given property object without updating the features matrix.
	 * Passing null makes the matching getter throw NullPointerException.
	 */
	public void setRms(SimpleDoubleProperty rms) {
		this.rms = rms;
	}

	public double getFlux() {
		return flux.get();
	}

	public void setFlux(SimpleDoubleProperty flux) {
		this.flux = flux;
	}

	public double getCompactness() {
		return compactness.get();
	}

	public void setCompactness(SimpleDoubleProperty compactness) {
		this.compactness = compactness;
	}

	public double getSpectralVariablity() {
		return spectralVariablity.get();
	}

	public void setSpectralVariablity(SimpleDoubleProperty spectralVariablity) {
		this.spectralVariablity = spectralVariablity;
	}

	public double getStrongestBeat() {
		return strongestBeat.get();
	}

	public void setStrongestBeat(SimpleDoubleProperty strongestBeat) {
		this.strongestBeat = strongestBeat;
	}

	public double getBeatSum() {
		return beatSum.get();
	}

	public void setBeatSum(SimpleDoubleProperty beatSum) {
		this.beatSum = beatSum;
	}

	public double getStrongestFreq() {
		return strongestFreq.get();
	}

	public void setStrongestFreq(SimpleDoubleProperty strongestFreq) {
		this.strongestFreq = strongestFreq;
	}

	public double getStrongestFreqVariablity() {
		return strongestFreqVariablity.get();
	}

	public void setStrongestFreqVariablity(SimpleDoubleProperty strongestFreqVariablity) {
		this.strongestFreqVariablity = strongestFreqVariablity;
	}

	/**
	 * Returns features[10][0] as copied by setFeatures, or 0 before that.
	 */
	public double getMfcc1() {
		return mfcc1.get();
	}

	public void setMfcc1(SimpleDoubleProperty mfcc1) {
		this.mfcc1 = mfcc1;
	}

	public double getMfcc2() {
		return mfcc2.get();
	}

	public void setMfcc2(SimpleDoubleProperty mfcc2) {
		this.mfcc2 = mfcc2;
	}

	public double getMfcc3() {
		return mfcc3.get();
	}

	public void setMfcc3(SimpleDoubleProperty mfcc3) {
		this.mfcc3 = mfcc3;
	}

	public double getMfcc4() {
		return mfcc4.get();
	}

	public void setMfcc4(SimpleDoubleProperty mfcc4) {
		this.mfcc4 = mfcc4;
	}

	public double getMfcc5() {
		return mfcc5.get();
	}

	public void setMfcc5(SimpleDoubleProperty mfcc5) {
		this.mfcc5 = mfcc5;
	}

	public double getMfcc6() {
		return mfcc6.get();
	}

	public void setMfcc6(SimpleDoubleProperty mfcc6) {
		this.mfcc6 = mfcc6;
	}

	public double getMfcc7() {
		return mfcc7.get();
	}

	public void setMfcc7(SimpleDoubleProperty mfcc7) {
		this.mfcc7 = mfcc7;
	}

	public double getMfcc8() {
		return mfcc8.get();
	}

	public void setMfcc8(SimpleDoubleProperty mfcc8) {
		this.mfcc8 = mfcc8;
	}

	public double getMfcc9() {
		return mfcc9.get();
	}

	public void setMfcc9(SimpleDoubleProperty mfcc9) {
		this.mfcc9 = mfcc9;
	}

	public double getMfcc10() {
		return mfcc10.get();
	}

	public void setMfcc10(SimpleDoubleProperty mfcc10) {
		this.mfcc10 = mfcc10;
	}

	public double getMfcc11() {
		return mfcc11.get();
	}

	public void setMfcc11(SimpleDoubleProperty mfcc11) {
		this.mfcc11 = mfcc11;
	}

	public double getMfcc12() {
		return mfcc12.get();
	}

	public void setMfcc12(SimpleDoubleProperty mfcc12) {
		this.mfcc12 = mfcc12;
	}

	public double getMfcc13() {
		return mfcc13.get();
	}

	public void setMfcc13(SimpleDoubleProperty mfcc13) {
		this.mfcc13 = mfcc13;
	}

	/**
	 * Returns features[11][0] as copied by setFeatures, or 0 if no matrix has been applied.
	 */
	public double getMoments1() {
		return moments1.get();
	}

	public void setMoments1(SimpleDoubleProperty moments1) {
		this.moments1 = moments1;
	}

	public double getMoments2() {
		return moments2.get();
	}

	public void setMoments2(SimpleDoubleProperty moments2) {
		this.moments2 = moments2;
	}

	public double getMoments3() {
		return moments3.get();
	}

	public void setMoments3(SimpleDoubleProperty moments3) {
		this.moments3 = moments3;
	}

	public double getMoments4() {
		return moments4.get();
	}

	public void setMoments4(SimpleDoubleProperty moments4) {
		this.moments4 = moments4;
	}

	public double getMoments5() {
		return moments5.get();
	}

	public void setMoments5(SimpleDoubleProperty moments5) {
		this.moments5 = moments5;
	}

	/**
	 * Returns features[12][0] from the last applied matrix.
	 */
	public double getHarmonicCentroid() {
		return harmonicCentroid.get();
	}

	public void setHarmonicCentroid(SimpleDoubleProperty harmonicCentroid) {
		this.harmonicCentroid = harmonicCentroid;
	}

	/**
	 * Returns features[13][0] from the last applied matrix.
	 */
	public double getSpectralSmoothness() {
		return spectralSmoothness.get();
	}

	public void setSpectralSmoothness(SimpleDoubleProperty spectralSmoothness) {
		this.spectralSmoothness = spectralSmoothness;
	}

	/**
	 * Returns features[14][0] as copied by setFeatures, or 0 before that.
	 */
	public double getChroma1() {
		return chroma1.get();
	}

	public void setChroma1(SimpleDoubleProperty chroma1) {
		this.chroma1 = chroma1;
	}

	public double getChroma2() {
		return chroma2.get();
	}

	public void setChroma2(SimpleDoubleProperty chroma2) {
		this.chroma2 = chroma2;
	}

	public double getChroma3() {
		return chroma3.get();
	}

	public void setChroma3(SimpleDoubleProperty chroma3) {
		this.chroma3 = chroma3;
	}

	public double getChroma4() {
		return chroma4.get();
	}

	public void setChroma4(SimpleDoubleProperty chroma4) {
		this.chroma4 = chroma4;
	}

	public double getChroma5() {
		return chroma5.get();
	}

	public void setChroma5(SimpleDoubleProperty chroma5) {
		this.chroma5 = chroma5;
	}

	public double getChroma6() {
		return chroma6.get();
	}

	public void setChroma6(SimpleDoubleProperty chroma6) {
		this.chroma6 = chroma6;
	}

	public double getChroma7() {
		return chroma7.get();
	}

	public void setChroma7(SimpleDoubleProperty chroma7) {
		this.chroma7 = chroma7;
	}

	public double getChroma8() {
		return chroma8.get();
	}

	public void setChroma8(SimpleDoubleProperty chroma8) {
		this.chroma8 = chroma8;
	}

	public double getChroma9() {
		return chroma9.get();
	}

	public void setChroma9(SimpleDoubleProperty chroma9) {
		this.chroma9 = chroma9;
	}

	public double getChroma10() {
		return chroma10.get();
	}

	public void setChroma10(SimpleDoubleProperty chroma10) {
		this.chroma10 = chroma10;
	}

	public double getChroma11() {
		return chroma11.get();
	}

	public void setChroma11(SimpleDoubleProperty chroma11) {
		this.chroma11 = chroma11;
	}

	public double getChroma12() {
		return chroma12.get();
	}

	public void setChroma12(SimpleDoubleProperty chroma12) {
		this.chroma12 = chroma12;
	}

	/**
	 * Fed from features[4][0] by setFeatures, although its accessors sit after the chroma ones.
	 */
	public double getLowEnergyWindows() {
		return this.lowEnergyWindows.get();
	}

	public void setLowEnergyWindows(SimpleDoubleProperty lowEnergyWindows) {
		this.lowEnergyWindows = lowEnergyWindows;
	}

	/**
	 * Fed from features[5][0]. Like the other features, it reads 0 until a matrix is applied or a
	 * property is set.
	 */
	public double getZeroCrossings() {
		return this.zeroCrossings.get();
	}

	/**
	 * Replaces the property only; the value at features[5][0] in the stored matrix stays as it
	 * was.
	 */
	public void setZeroCrossings(SimpleDoubleProperty zeroCrossings) {
		this.zeroCrossings = zeroCrossings;
	}
}
