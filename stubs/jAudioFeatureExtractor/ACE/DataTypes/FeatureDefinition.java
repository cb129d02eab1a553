/*
 * Stand-in for the audio feature library's feature description (jAudioFeatureExtractor), which no
 * registry serves. Written from what FeatureAnalyzer calls: the name of one feature.
 */
package jAudioFeatureExtractor.ACE.DataTypes;

public class FeatureDefinition {
    public String name;

    public FeatureDefinition(String name) {
        this.name = name;
    }
}
