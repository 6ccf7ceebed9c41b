package com.taobao.hotcode2.config;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Picks, among several URLs, the one most like a given one: the one sharing the longest common
 * subsequence of characters with it. On a tie the first one wins.
 */
public class LCSProblem {

    /**
     * Each candidate is compared as "url-mappingName".
     */
    public static URL getSimilarityURL(URL src, Map<URL, String> candidates) {
        URL best = null;
        int bestLength = -1;
        for (Map.Entry<URL, String> entry : candidates.entrySet()) {
            int length = lcsLength(src.toString(), entry.getKey().toString() + "-" + entry.getValue());
            // Strict greater-than makes the first candidate in iteration order win a tie. Starting
            // at -1 lets even a zero-length match be picked, and empty candidates give null.
            if (length > bestLength) {
                best = entry.getKey();
                bestLength = length;
            }
        }
        return best;
    }

    public static URL getSimilarityURL(String src, List<URL> candidates) {
        URL best = null;
        int bestLength = -1;
        for (URL candidate : candidates) {
            int length = lcsLength(src, candidate.toString());
            if (length > bestLength) {
                best = candidate;
                bestLength = length;
            }
        }
        return best;
    }

    /**
     * Uses two rows of length b+1 instead of a full table, so memory grows with b alone. For
     * example "abc" and "axc" give 2, and an empty string on either side gives 0.
     */
    static int lcsLength(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                if (a.charAt(i - 1) == b.charAt(j - 1)) {
                    current[j] = previous[j - 1] + 1;
                } else {
                    current[j] = Math.max(previous[j], current[j - 1]);
                }
            }
            // After the swap, previous holds the row just filled. Every cell from 1 up is
            // rewritten on the next pass and cell 0 stays 0, so the reused row needs no clearing.
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }
}
