package de.solvaro.svm.model;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Static utility class for discovering audio files in a specific folder structure.
 */
public class Songs {
    public static final String   EXT_AU = ".au";
    public static final String   EXT_MP3 = ".mp3";
    public static final String   EXT_WAV = ".wav";
    /**
     * Depth 0 is the base folder, 1 the class folders, 2 their files. Anything at depth 2,
     * including subfolders, is handed to visitFile instead of being entered.
     */
    public static final int      DEPTH_FILE_VISITOR = 2;

    /**
     * Recursively discover and return supported songs from the given folder structure.<br>
     * The basic is assumed to look like this:<br>
     * <ul>
     *   <li>/class_1<br>
     *     <ul>
     *       <li>/song1.wav</li>
     *       <li>/song2.mp3</li>
     *       <li>...</li>
     *     </ul>
     * </ul>
     * <ul>
     *   <li>/class_2<br>
     *     <ul>
     *       <li>/song3.wav</li>
     *       <li>/song4.wav</li>
     *       <li>...</li>
     *     </ul>
     * </ul>
     *
     * @param basePath A path of the first folder level.
     * @return The list of all found audio files including the class label.
     * @throws IOException If an I/O error occurres while traversing the file system.
     */
    public static ImportResult importFromFolderStructure(final Path basePath) throws IOException, IllegalArgumentException {
        if(basePath == null) {
            throw new IllegalArgumentException("Path must not be null");
        }

        final List<Song> songs = new LinkedList<>();
        final Map<Integer,String> classLabelMap = new HashMap<>();

        // basePath must be an existing directory, since listFiles returns null otherwise. Plain
        // files at the base level do not count.
        final File[] dirs = basePath.toFile().listFiles(File::isDirectory);
        // Classification needs at least two classes, so fewer than two class folders are rejected
        // before any walk.
        if(dirs.length < 2) {
            throw new IllegalArgumentException("There are less than two folders in the passed folder structure.");
        }

        final SimpleFileVisitor<Path> fileVisitor = new SimpleFileVisitor<Path>() {
            // Indices start at 1 and follow the walk order, which is file system order, not
            // alphabetical.
            private int classIndex = 0;
            private String label;
            private String name;

            @Override
            public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
                // preVisitDirectory is also called for the base folder itself. Skipping it keeps
                // the base from becoming a class.
                if (basePath.compareTo(dir) == 0) {
                    return FileVisitResult.CONTINUE; // skip base directory
                }
                // label and classIndex stay set for the files that follow. This relies on the walk
                // finishing one class folder before entering the next.
                classIndex++;
                label = dir.getFileName().toString();
                classLabelMap.put(classIndex, label);
                System.out.println("Class " + classIndex + " " + label);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                // Filters out the subfolders that reach visitFile at the depth limit.
                if(!attrs.isRegularFile()) {
                    return FileVisitResult.CONTINUE;
                }
                // Lower-casing makes the extension check case-insensitive, e.g. "Track.MP3" is
                // accepted.
                name = file.getFileName().toString().toLowerCase();
                if(name.endsWith(EXT_AU) || name.endsWith(EXT_MP3) || name.endsWith(EXT_WAV)) {
                    songs.add(new Song(classIndex, label, file));
                }

                return FileVisitResult.CONTINUE;
            }
        };

        // The empty option set means symbolic links are not followed.
        Files.walkFileTree(basePath, new HashSet<>(), DEPTH_FILE_VISITOR, fileVisitor);
        return new ImportResult(songs, classLabelMap);
    }

    /**
     * For songs whose class is not known, each one gets UNKNOWN_CLASS and its label.
     */
    public static List<Song> fromFilePaths(final List<Path> files) {
        if(files == null) {
            throw new IllegalArgumentException("Parameter must not be null");
        }

        final List<Song> result = new LinkedList<>();

        for(final Path p : files) {
            result.add(new Song(Song.UNKNOWN_CLASS, Song.UNKNOWN_CLASS_LABEL, p));
        }

        return result;
    }

    /**
     * Generates a text file in LibSVM format for the list of songs.
     *
     * @param songsToExport The list of songs to export
     * @param targetFile Target
     * @throws IOException
     */
    public static final void exportToLibSvmFile(final List<Song> songsToExport, final File targetFile) throws IOException {
        if(targetFile == null) {
            throw new IllegalArgumentException("Target file must not be null");
        }
        // An empty list is rejected as well, so the written file always has at least one line.
        if(songsToExport == null || songsToExport.isEmpty()) {
            throw new IllegalArgumentException("The passed list of songs" +
                    "must not be empty or null.");
        }

        final FileWriter fileWriter = new FileWriter(targetFile);

        for(final Song s : songsToExport) {
            fileWriter.write(s.toLibSvmDataString());
        }

        fileWriter.flush();
        fileWriter.close();
    }


    /**
     * Container POJO for the return value of {@link #importFromFolderStructure(Path)}
     */
    public static class ImportResult {
        private List<Song> songs;
        private Map<Integer, String> classLabelMap;

        public ImportResult(final List<Song> songs, final Map<Integer, String> classLabelMap) {
            this.songs = songs;
            this.classLabelMap = classLabelMap;
        }

        public List<Song> getSongs() {
            return songs;
        }

        public void setSongs(List<Song> songs) {
            this.songs = songs;
        }

        public Map<Integer, String> getClassLabelMap() {
            return classLabelMap;
        }

        public void setClassLabelMap(Map<Integer, String> classLabelMap) {
            this.classLabelMap = classLabelMap;
        }
    }
}
