/*
 * Stand-in for the audio feature library's recording description (jAudioFeatureExtractor), which no
 * registry serves. Written from what FeatureAnalyzer calls: the path of one audio file.
 */
package jAudioFeatureExtractor.DataTypes;

public class RecordingInfo {
    public String file_path;

    public RecordingInfo(String path) {
        this.file_path = path;
    }
}
