/*
 * Holds the latest chunk-scheduler and async-mesh-prep figures in static fields and turns them
 * into three debug-screen lines. Every record method and debugLines are synchronized on the class,
 * so the lines are built from one consistent set of values even when reports come from another
 * thread. Scheduler figures, the queue size and the snapshot time are overwritten by each report.
 * Submitted, skipped and all shadow-comparison figures only add up, for as long as the class is
 * loaded.
 */
package com.example.chandlersoptimizations.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The client profiler's state: the latest figures the chunk scheduler and the async mesh prep
 * report, shown as text lines on the debug screen.
 */
public final class ClientProfilerState {
    /**
     * Read once, when the class loads, like the other chandlersoptimizations.* properties.
     */
    private static final boolean PROFILER_ENABLED = Boolean.parseBoolean(
        System.getProperty("chandlersoptimizations.profiler", "false")
    );

    private static int schedulerTracked;
    private static int schedulerReady;
    private static int schedulerAdmitted;
    private static int schedulerEventsDrained;
    private static int schedulerAdmissions;
    private static int schedulerCompletions;
    private static int schedulerStaleDrops;
    private static long schedulerHeapRebuildNanos;

    /**
     * Last reported queue state, replaced whole on each report.
     */
    private static int pendingQueueSize;
    private static boolean pendingQueueFull;
    /**
     * Running totals; no method here resets them.
     */
    private static long shadowSubmitted;
    private static long shadowSkipped;
    private static long snapshotNanos;

    /**
     * Running totals for shadow comparisons; exactMatches, mismatches and missingMainResults
     * together always equal comparisons, since each call adds to exactly one of them.
     */
    private static long comparisons;
    private static long exactMatches;
    private static long mismatches;
    private static long missingMainResults;
    private static long incompleteResults;
    private static long comparisonWorkerNanos;
    private static long workerCandidates;
    private static long mainCandidates;

    private ClientProfilerState() {
    }

    /**
     * parseBoolean yields true only for "true" in any case; the record methods here store figures
     * whether or not the flag is set.
     */
    public static boolean isProfilerEnabled() {
        return PROFILER_ENABLED;
    }

    /**
     * The scheduler's totals now and its counters for the last frame.
     */
    public static synchronized void recordChunkSchedulerState(
            int tracked,
            int ready,
            int admitted,
            int eventsDrained,
            int admissions,
            int completions,
            int staleDrops,
            long heapRebuildNanos) {
        schedulerTracked = tracked;
        schedulerReady = ready;
        schedulerAdmitted = admitted;
        schedulerEventsDrained = eventsDrained;
        schedulerAdmissions = admissions;
        schedulerCompletions = completions;
        schedulerStaleDrops = staleDrops;
        schedulerHeapRebuildNanos = heapRebuildNanos;
    }

    /**
     * A full queue shows as " (full)" after the size on the mesh prep line.
     */
    public static synchronized void recordAsyncMeshPrepPendingQueue(int size, boolean full) {
        pendingQueueSize = size;
        pendingQueueFull = full;
    }

    public static synchronized void recordAsyncMeshPrepShadowSubmitted() {
        shadowSubmitted++;
    }

    public static synchronized void recordAsyncMeshPrepShadowSkipped() {
        shadowSkipped++;
    }

    /**
     * Keeps only the latest snapshot time, not a sum.
     */
    public static synchronized void recordAsyncMeshPrepSnapshotTime(long nanos) {
        snapshotNanos = nanos;
    }

    /**
     * A comparison that is not exact counts as a mismatch, or as one without a main result when
     * that was missing.
     */
    public static synchronized void recordAsyncMeshPrepShadowComparison(
            long workerNanos,
            int workerCandidateCount,
            int mainCandidateCount,
            boolean exactMatch,
            boolean missingMainResult,
            boolean incomplete) {
        comparisons++;
        // exactMatch is checked first, so a call with exactMatch and missingMainResult both true
        // counts as exact; incomplete is counted apart, so a non-exact, missing, incomplete call
        // adds one to missingMainResults and one to incompleteResults.
        if (exactMatch) {
            exactMatches++;
        } else if (missingMainResult) {
            missingMainResults++;
        } else {
            mismatches++;
        }
        if (incomplete) {
            incompleteResults++;
        }
        // Worker time and candidate counts add up over all comparisons, so the debug line shows
        // totals rather than per-comparison figures.
        comparisonWorkerNanos += workerNanos;
        workerCandidates += workerCandidateCount;
        mainCandidates += mainCandidateCount;
    }

    public static synchronized List<String> debugLines() {
        List<String> lines = new ArrayList<String>();
        // The scheduler line comes first; the update tests read it as index 0.
        lines.add("Chunk scheduler: " + schedulerTracked + " tracked, " + schedulerReady + " ready, "
                + schedulerAdmitted + " admitted; last frame " + schedulerEventsDrained + " dirty events, "
                + schedulerAdmissions + " admissions, " + schedulerCompletions + " completions, "
                + schedulerStaleDrops + " stale drops, heap rebuild " + millis(schedulerHeapRebuildNanos));
        lines.add("Mesh prep: last queue " + pendingQueueSize + (pendingQueueFull ? " (full)" : "") + ", "
                + shadowSubmitted + " submitted, " + shadowSkipped + " skipped, last snapshot "
                + millis(snapshotNanos));
        lines.add("Mesh prep shadow: " + comparisons + " compared, " + exactMatches + " exact, "
                + mismatches + " mismatched, " + missingMainResults + " without main result, "
                + incompleteResults + " incomplete; worker " + millis(comparisonWorkerNanos)
                + ", candidates " + workerCandidates + " worker / " + mainCandidates + " main");
        return lines;
    }

    private static String millis(long nanos) {
        // Locale.ROOT keeps the decimal point a dot; for example, 1234567 ns prints as 1.23 ms.
        return String.format(Locale.ROOT, "%.2f ms", nanos / 1000000.0D);
    }
}
