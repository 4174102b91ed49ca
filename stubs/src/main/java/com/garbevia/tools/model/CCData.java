// Stand-in for the private com.garbevia.tools device library (magnetic-stripe data model): not
// the real library.
package com.garbevia.tools.model;

/**
 * Splits the raw output of a magnetic-stripe reader into its tracks. Each track keeps its start
 * and end sentinels: track 1 runs from '%' to the next '?', track 2 from the following ';' to the
 * next '?', and track 3 from the ';' or '+' after that to the next '?'. A track that is missing
 * is null; a track without an end sentinel runs to the end of the data.
 */
public class CCData {

    private String track1;
    private String track2;
    private String track3;

    public CCData(String rawCardData) {
        int position = 0;
        int start = rawCardData.indexOf('%');
        int firstSemicolon = rawCardData.indexOf(';');
        // A ';' before any '%' means the data starts with track 2 and has no track 1.
        if (start >= 0 && (firstSemicolon < 0 || firstSemicolon > start)) {
            position = trackEnd(rawCardData, start);
            track1 = rawCardData.substring(start, position);
        }
        start = rawCardData.indexOf(';', position);
        if (start >= 0) {
            position = trackEnd(rawCardData, start);
            track2 = rawCardData.substring(start, position);
            int semicolon = rawCardData.indexOf(';', position);
            int plus = rawCardData.indexOf('+', position);
            start = semicolon < 0 ? plus : (plus < 0 ? semicolon : Math.min(semicolon, plus));
            if (start >= 0) {
                track3 = rawCardData.substring(start, trackEnd(rawCardData, start));
            }
        }
    }

    private static int trackEnd(String data, int start) {
        int end = data.indexOf('?', start);
        return end < 0 ? data.length() : end + 1;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return track3;
    }
}
