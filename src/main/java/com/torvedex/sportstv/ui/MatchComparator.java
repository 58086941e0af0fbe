/*
 * Orders MatchInfo objects by their timestamp field, earliest first; Long.compare avoids the
 * overflow that subtracting two longs could cause.
 */
package com.torvedex.sportstv.ui;

import java.util.Comparator;

class MatchComparator implements Comparator<MatchInfo> {
    public int compare(MatchInfo p1, MatchInfo p2) {
        return compareByTime(p1, p2);
    }

    //Ascending order
    public int compareByTime(MatchInfo p1, MatchInfo p2) {
        return Long.compare(p1.timestamp, p2.timestamp);
    }
}
