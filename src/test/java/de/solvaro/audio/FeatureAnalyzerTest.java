/*
 * Checks the feature analyzer on short clips: how many feature groups it yields and their sizes,
 * and that a clip that cannot be read leaves its song without features. It also checks that a
 * feature file narrows the groups and their key, and that features exported as a data set without
 * training songs import again for the feature table. A further check is that one analyzer takes
 * only one batch.
 */
package de.solvaro.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solvaro.svm.model.ClassificationDataSet;
import de.solvaro.svm.model.Song;
import de.solvaro.svm.model.Songs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import model.TableEntrySongFeatures;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeatureAnalyzerTest {

    private static Path audio(String name) throws Exception {
        return Paths.get(FeatureAnalyzerTest.class.getResource("/audio/" + name).toURI());
    }

    /**
     * Wraps the paths in songs; the tests read the results in file order.
     */
    private static List<Song> analyze(FeatureAnalyzer analyzer, Path... files) {
        FeatureAnalyzer.Result result = analyzer.analyzeBatch(Songs.fromFilePaths(List.of(files)));
        return result.getSongs();
    }

    @Test
    void analyzesEachSongIntoFifteenFeatureRowsWithTheirKey() throws Exception {
        FeatureAnalyzer analyzer = new FeatureAnalyzer(new FeatureAnalyzer.Config());
        List<Song> songs = analyze(analyzer, audio("tone.mp3"), audio("noise.mp3"));

        assertEquals(15, analyzer.getFeatureKey().length);
        assertEquals("RMS", analyzer.getFeatureKey()[0]);
        // Group sizes in key order: MFCC has 13 values, moments 5, chroma 12 and every other group
        // 1.
        int[] sizes = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 13, 5, 1, 1, 12 };
        for (Song song : songs) {
            assertEquals(15, song.getFeatures().length);
            for (int i = 0; i < sizes.length; i++) {
                assertEquals(sizes[i], song.getFeatures()[i].length);
            }
        }
        double[][] tone = songs.get(0).getFeatures();
        double[][] noise = songs.get(1).getFeatures();
        // strongest frequency and zero crossings
        assertEquals(440, tone[8][0], 25);
        // Noise crosses zero far more often than the pure tone, by more than four times.
        assertTrue(noise[5][0] > 4 * tone[5][0]);

        // each analyzer analyzes one batch only
        assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(RejectedExecutionException.class, () -> analyze(analyzer, audio("tone.mp3"))));
    }

    @Test
    void aSongThatCannotBeReadKeepsNoFeaturesWhileTheOthersAreAnalyzed() throws Exception {
        List<Song> songs = analyze(new FeatureAnalyzer(new FeatureAnalyzer.Config()), Paths.get("missing.mp3"),
                audio("tone.mp3"), audio("noise.mp3"));
        // The missing file fails on its own, and the songs after it are still analyzed.
        assertNull(songs.get(0).getFeatures());
        assertNotNull(songs.get(1).getFeatures());
        assertNotNull(songs.get(2).getFeatures());
    }

    @Test
    void aFeatureFileLimitsTheAnalysisAndTheKeyIsExported(@TempDir Path dir) throws Exception {
        // The feature file names one feature per line, so only RMS and Chroma are kept: two
        // groups, with Chroma holding 12 values.
        Path featureFile = Files.writeString(dir.resolve("features.txt"), "RMS\nChroma\n");
        FeatureAnalyzer analyzer = new FeatureAnalyzer(featureFile, new FeatureAnalyzer.Config());
        double[][] features = analyze(analyzer, audio("tone.mp3")).get(0).getFeatures();

        assertEquals(2, features.length);
        assertEquals(12, features[1].length);
        Path keyFile = dir.resolve("key.txt");
        assertTrue(FeatureAnalyzer.exportFeatureKey(keyFile.toFile(), analyzer.getFeatureKey()));
        // The key file numbers the features from 1, one per line.
        assertEquals("1: RMS\n2: Chroma\n", Files.readString(keyFile));

        // A null key writes nothing and returns false, and a feature file that does not exist is
        // rejected when the analyzer is built.
        assertFalse(FeatureAnalyzer.exportFeatureKey(dir.resolve("none.txt").toFile(), null));
        assertThrows(IllegalArgumentException.class,
                () -> new FeatureAnalyzer(dir.resolve("missing.txt"), new FeatureAnalyzer.Config()));
    }

    @Test
    void exportedFeaturesWithoutTrainingSongsImportIntoTheFeatureTable(@TempDir Path dir) throws Exception {
        FeatureAnalyzer analyzer = new FeatureAnalyzer(new FeatureAnalyzer.Config());
        List<Song> songs = analyze(analyzer, audio("tone.mp3"), audio("noise.mp3"));
        Path file = dir.resolve("features.json");
        // as the semantic sort screen exports
        new ClassificationDataSet(analyzer.getFeatureKey(), songs).exportToJsonFile(file);

        ClassificationDataSet imported = ClassificationDataSet.importFromJsonFile(file);
        // Without training songs the import has none and an empty class label map; the analyzed
        // songs come back as test songs in the same order, with paths and features intact.
        assertNull(imported.getTrainingSongs());
        assertTrue(imported.getClassLabelMap().isEmpty());
        assertArrayEquals(analyzer.getFeatureKey(), imported.getFeatureKey());
        for (int i = 0; i < songs.size(); i++) {
            Song song = imported.getTestSongs().get(i);
            assertEquals(songs.get(i).getFilePath(), song.getFilePath());
            assertArrayEquals(songs.get(i).getFeatures(), song.getFeatures());
            // The feature table's RMS column reads the first value of the first group.
            assertEquals(songs.get(i).getFeatures()[0][0], new TableEntrySongFeatures(song).getRms());
        }
    }
}
