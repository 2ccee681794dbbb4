package com.taldator.craftyourpapers.map.web;

import com.taldator.craftyourpapers.territory.ChunkKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A merged, inclusive block-space rectangle (one or more contiguous chunks). */
public record Rect(int x1, int z1, int x2, int z2) {

    /**
     * Merges a set of owned chunks into axis-aligned rectangles using a row-run merge:
     * adjacent chunks in a row collapse to one run, and runs from adjacent rows with
     * identical x-extents collapse too.
     */
    public static List<Rect> merge(Collection<ChunkKey> chunks) {
        // Empty input yields an empty list. Each row list built below holds at least one x.
        Map<Integer, List<int[]>> rowRuns = new TreeMap<>(); // chunk row -> [startX, endX] runs

        Map<Integer, List<Integer>> byRow = new TreeMap<>();
        for (ChunkKey c : chunks) byRow.computeIfAbsent(c.z(), r -> new ArrayList<>()).add(c.x());

        for (Map.Entry<Integer, List<Integer>> e : byRow.entrySet()) {
            List<Integer> xs = e.getValue();
            xs.sort(Integer::compareTo);
            List<int[]> runs = new ArrayList<>();
            int start = xs.get(0), end = start;
            for (int i = 1; i < xs.size(); i++) {
                int x = xs.get(i);
                // Duplicate x values fall through x != end, so a repeated chunk does not split a
                // run.
                if (x == end + 1) end = x;
                else if (x != end) { runs.add(new int[]{start, end}); start = x; end = x; }
            }
            runs.add(new int[]{start, end});
            rowRuns.put(e.getKey(), runs);
        }

        // Vertically merge runs with identical x-extents across consecutive rows.
        List<Rect> result = new ArrayList<>();
        Map<String, int[]> active = new LinkedHashMap<>(); // extentKey -> {startX, endX, startRowZ}
        int lastRowZ = Integer.MIN_VALUE;

        for (int rowZ : rowRuns.keySet()) {
            // Rows come in ascending z from the TreeMap. A gap in z closes every open rectangle at
            // the last row seen.
            if (rowZ != lastRowZ + 1) {
                for (int[] a : active.values()) result.add(toBlockRect(a, a[2], lastRowZ + 1));
                active.clear();
            }
            Map<String, int[]> next = new LinkedHashMap<>();
            for (int[] run : rowRuns.get(rowZ)) {
                String key = run[0] + ":" + run[1];
                // A rectangle grows only while the next row has a run with exactly the same start
                // and end. Any other shape starts a new one.
                if (active.containsKey(key)) next.put(key, active.get(key)); // extend
                else next.put(key, new int[]{run[0], run[1], rowZ});         // start new
            }
            // close runs that ended
            for (Map.Entry<String, int[]> a : active.entrySet()) {
                if (!next.containsKey(a.getKey())) result.add(toBlockRect(a.getValue(), a.getValue()[2], rowZ));
            }
            active = next;
            lastRowZ = rowZ;
        }
        for (int[] a : active.values()) result.add(toBlockRect(a, a[2], lastRowZ + 1));

        return result;
    }

    /** Converts {@code {startX, endX, startRowZ}} + half-open end row into an inclusive block rect. */
    private static Rect toBlockRect(int[] a, int startRowZ, int zEndExclusive) {
        // Example: {2, 3, ...} with startRowZ=5 and zEndExclusive=7 gives x 32..63 and z 80..111, which
        // is chunk rows 5 and 6.
        int x1 = a[0] * 16;
        int x2 = a[1] * 16 + 15;
        int z2 = (zEndExclusive - 1) * 16 + 15;
        return new Rect(x1, startRowZ * 16, x2, z2);
    }
}
