/*
 * Builds chunk-region block meshes on one background daemon thread, in one of two modes chosen by
 * system properties. In shadow mode (consumption off, shadow and profiler on), the main thread
 * takes a world snapshot through tryBeginCapture and records its own blocks and mesh into the
 * Capture. submit then queues the snapshot and stores the main-thread result under a new
 * generation number. The worker rebuilds the same region, and drainCompletedComparisons pairs both
 * results by generation and reports matches to the profiler. In consumption mode,
 * submitForConsumption returns a generation that the caller later passes to pollConsumptionResult
 * or discardConsumptionResult. All queues, maps and flags are guarded by the single lock object,
 * whose notifyAll wakes the worker.
 */
package com.example.chandlersoptimizations.client.terrain;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.block.model.BlockModelDispatcher;
import net.minecraft.client.render.terrain.VertexData;
import net.minecraft.client.render.tessellator.TessellatorStandard;
import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.world.World;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsyncMultiDrawMeshPrep {
    private static final Logger LOGGER = LoggerFactory.getLogger("chandlersoptimizations.asyncMeshPrep");
    /**
     * Read once when the class loads and defaults to true; while it is true, every shadow entry
     * point (shouldCapture, tryBeginCapture) returns false or null whatever SHADOW_ENABLED says.
     */
    private static final boolean CONSUMPTION_ENABLED = Boolean.parseBoolean(
        System.getProperty("chandlersoptimizations.asyncMeshPrepConsume", "true")
    );
    private static final boolean SHADOW_ENABLED = Boolean.parseBoolean(
        System.getProperty("chandlersoptimizations.asyncMeshPrepShadow", "true")
    );
    private static final int MAX_RETAINED_MAIN_RESULTS = 64;
    private static final int MAX_RETAINED_COMPLETED_RESULTS = 96;
    /**
     * Clamped to 1..64 with a default of 16: a property of 0 gives 1 and a property of 100 gives
     * 64.
     */
    private static final int MAX_PENDING_SNAPSHOTS = Math.max(
        1,
        Math.min(64, Integer.getInteger("chandlersoptimizations.asyncMeshPrepPendingLimit", 16))
    );
    /**
     * At least one more than the pending limit and at most 96, with a default of the pending limit
     * plus 16. With the defaults this is 32; with a pending limit of 64 and no property it is 80.
     */
    private static final int MAX_CONSUMPTION_PIPELINE_DEPTH = Math.max(
        MAX_PENDING_SNAPSHOTS + 1,
        Math.min(
            96,
            Integer.getInteger(
                "chandlersoptimizations.asyncMeshPrepPipelineLimit",
                MAX_PENDING_SNAPSHOTS + 16
            )
        )
    );
    /**
     * Never negative, default 8; a value of 0 turns off mismatch warnings entirely.
     */
    private static final int MISMATCH_LOG_LIMIT = Math.max(
        0,
        Integer.getInteger("chandlersoptimizations.asyncMeshPrepMismatchLogLimit", 8)
    );

    private final Object lock = new Object();
    /**
     * Main-thread results from submit, keyed by generation; insertion order lets trimming drop the
     * oldest first.
     */
    private final Map<Long, MultiDrawMeshPrepResult> mainThreadResults = new LinkedHashMap<Long, MultiDrawMeshPrepResult>();
    /**
     * Worker results for consumption snapshots, waiting for pollConsumptionResult or
     * discardConsumptionResult.
     */
    private final Map<Long, MultiDrawMeshPrepResult> consumptionResults = new LinkedHashMap<Long, MultiDrawMeshPrepResult>();
    /**
     * Generations discarded after the worker had already taken their snapshot; the worker drops
     * their results instead of storing them.
     */
    private final Set<Long> discardedConsumptionGenerations = new HashSet<Long>();
    /**
     * Worker results for shadow snapshots, drained oldest first by drainCompletedComparisons.
     */
    private final ArrayDeque<MultiDrawMeshPrepResult> completedResults = new ArrayDeque<MultiDrawMeshPrepResult>();
    /**
     * FIFO of snapshots waiting for the worker; each one owns its world-snapshot buffers until
     * they are released.
     */
    private final ArrayDeque<MultiDrawMeshPrepSnapshot> pendingSnapshots = new ArrayDeque<MultiDrawMeshPrepSnapshot>();

    private Thread workerThread;
    /**
     * When false, every submission is rejected, slots read as zero and the worker loop returns.
     */
    private boolean running = true;
    /**
     * True from the moment the worker dequeues a snapshot until it publishes the result, so the
     * in-flight build counts as one pipeline entry.
     */
    private boolean workerBusy;
    /**
     * Starts at 1 so that 0 stays free to mean "rejected" from submitForConsumption and "ignore"
     * in poll and discard.
     */
    private long nextGeneration = 1L;
    private int mismatchLogCount;

    public static int pendingBuildCapacity() {
        return MAX_PENDING_SNAPSHOTS;
    }

    public boolean isConsumptionEnabled() {
        return CONSUMPTION_ENABLED;
    }

    public boolean canAcceptConsumptionCapture() {
        if (!CONSUMPTION_ENABLED) {
            return false;
        }

        synchronized (lock) {
            return availableConsumptionSlotsLocked() > 0;
        }
    }

    public int pendingBuildCount() {
        synchronized (lock) {
            // Adds one for the snapshot the worker is currently building.
            return pendingSnapshots.size() + (workerBusy ? 1 : 0);
        }
    }

    public int completedConsumptionCount() {
        synchronized (lock) {
            return consumptionResults.size();
        }
    }

    public int availableConsumptionSlots() {
        synchronized (lock) {
            return availableConsumptionSlotsLocked();
        }
    }

    public boolean isWorkerBusy() {
        synchronized (lock) {
            return workerBusy;
        }
    }

    /**
     * Only a pre-check that also reports queue size to the profiler; a true result reserves
     * nothing, and the same check is repeated in tryBeginCapture and submit.
     */
    public boolean shouldCapture() {
        if (CONSUMPTION_ENABLED || !SHADOW_ENABLED || !ClientProfilerState.isProfilerEnabled()) {
            return false;
        }

        synchronized (lock) {
            boolean queueFull = pendingSnapshots.size() >= MAX_PENDING_SNAPSHOTS;
            ClientProfilerState.recordAsyncMeshPrepPendingQueue(pendingSnapshots.size(), queueFull);
            if (!running || queueFull) {
                ClientProfilerState.recordAsyncMeshPrepShadowSkipped();
                return false;
            }
        }

        return true;
    }

    public Capture tryBeginCapture(
        World world,
        int minX,
        int minY,
        int minZ,
        int sizeX,
        int sizeY,
        int sizeZ,
        int translationX,
        int translationZ,
        boolean lightmapEnabled,
        int initialLightmapCoordinate
    ) {
        // A zero or negative extent on any axis gives a non-positive count and so no capture.
        int blockCount = sizeX * sizeY * sizeZ;
        if (CONSUMPTION_ENABLED || !SHADOW_ENABLED || !ClientProfilerState.isProfilerEnabled() || blockCount <= 0) {
            return null;
        }

        return tryBeginCaptureInternal(
            world,
            minX,
            minY,
            minZ,
            sizeX,
            sizeY,
            sizeZ,
            translationX,
            translationZ,
            lightmapEnabled,
            initialLightmapCoordinate
        );
    }

    public Capture tryBeginConsumptionCapture(
        World world,
        int minX,
        int minY,
        int minZ,
        int sizeX,
        int sizeY,
        int sizeZ,
        int translationX,
        int translationZ,
        boolean lightmapEnabled,
        int initialLightmapCoordinate
    ) {
        int blockCount = sizeX * sizeY * sizeZ;
        // Checks slots before the costly world snapshot is taken; the slot is not reserved, so
        // submitForConsumption checks again and may still reject.
        if (!CONSUMPTION_ENABLED || blockCount <= 0 || !canAcceptConsumptionCapture()) {
            return null;
        }

        return tryBeginCaptureInternal(
            world,
            minX,
            minY,
            minZ,
            sizeX,
            sizeY,
            sizeZ,
            translationX,
            translationZ,
            lightmapEnabled,
            initialLightmapCoordinate
        );
    }

    private Capture tryBeginCaptureInternal(
        World world,
        int minX,
        int minY,
        int minZ,
        int sizeX,
        int sizeY,
        int sizeZ,
        int translationX,
        int translationZ,
        boolean lightmapEnabled,
        int initialLightmapCoordinate
    ) {
        // The lock is held only for the queue check and is released before the world copy, so the
        // worker is not blocked while the snapshot is taken.
        synchronized (lock) {
            boolean queueFull = pendingSnapshots.size() >= MAX_PENDING_SNAPSHOTS;
            ClientProfilerState.recordAsyncMeshPrepPendingQueue(pendingSnapshots.size(), queueFull);
            if (!running || queueFull) {
                ClientProfilerState.recordAsyncMeshPrepShadowSkipped();
                return null;
            }
        }

        long startNanos = System.nanoTime();
        Capture capture = new Capture(
            MultiDrawWorldSnapshot.capture(world, minX, minY, minZ, sizeX, sizeY, sizeZ),
            translationX,
            translationZ,
            lightmapEnabled,
            initialLightmapCoordinate
        );
        ClientProfilerState.recordAsyncMeshPrepSnapshotTime(System.nanoTime() - startNanos);
        return capture;
    }

    /**
     * On rejection the capture's buffers are released here; on acceptance ownership of the world
     * snapshot moves to the queued snapshot and later record calls on the capture throw.
     */
    public void submit(Capture capture) {
        if (capture == null) {
            return;
        }

        synchronized (lock) {
            boolean queueFull = pendingSnapshots.size() >= MAX_PENDING_SNAPSHOTS;
            ClientProfilerState.recordAsyncMeshPrepPendingQueue(pendingSnapshots.size(), queueFull);
            if (!running || queueFull) {
                ClientProfilerState.recordAsyncMeshPrepShadowSkipped();
                capture.release();
                return;
            }

            long generation = nextGeneration++;
            MultiDrawMeshPrepSnapshot snapshot = new MultiDrawMeshPrepSnapshot(
                generation,
                capture.takeWorldSnapshot(),
                capture.translationX,
                capture.translationZ,
                capture.lightmapEnabled,
                capture.initialLightmapCoordinate,
                false
            );
            // The main-thread result is built from what the caller recorded, with zero worker time
            // and marked complete, and stored under the same generation so the worker's result can
            // be paired with it.
            mainThreadResults.put(generation, capture.resultBuilder.build(generation, 0L, true));
            // At most 64 main results are kept; a worker result whose partner was trimmed is
            // reported as missing by drainCompletedComparisons.
            trimMainResultsLocked();
            // The worker thread is created lazily on the first accepted submission.
            ensureWorkerStartedLocked();
            pendingSnapshots.addLast(snapshot);
            ClientProfilerState.recordAsyncMeshPrepPendingQueue(pendingSnapshots.size(), false);
            lock.notifyAll();
            ClientProfilerState.recordAsyncMeshPrepShadowSubmitted();
        }
    }

    /**
     * Returns 0 when rejected: consumption off, capture already submitted or released, snapshot
     * containing tile entities, no free slot, or not running. In every such case the capture's
     * buffers are released.
     */
    public long submitForConsumption(Capture capture) {
        if (capture == null) {
            return 0L;
        }

        if (!CONSUMPTION_ENABLED || !capture.isSafeForConsumption()) {
            capture.release();
            return 0L;
        }

        synchronized (lock) {
            // Unpolled results also count against capacity here. With defaults (16 pending, depth
            // 32): 4 queued, worker busy and 27 stored results make a depth of 32, so there are no
            // slots.
            boolean queueFull = availableConsumptionSlotsLocked() <= 0;
            ClientProfilerState.recordAsyncMeshPrepPendingQueue(pendingSnapshots.size(), queueFull);
            if (!running || queueFull) {
                ClientProfilerState.recordAsyncMeshPrepShadowSkipped();
                capture.release();
                return 0L;
            }

            long generation = nextGeneration++;
            MultiDrawMeshPrepSnapshot snapshot = new MultiDrawMeshPrepSnapshot(
                generation,
                capture.takeWorldSnapshot(),
                capture.translationX,
                capture.translationZ,
                capture.lightmapEnabled,
                capture.initialLightmapCoordinate,
                true
            );
            ensureWorkerStartedLocked();
            pendingSnapshots.addLast(snapshot);
            ClientProfilerState.recordAsyncMeshPrepPendingQueue(pendingSnapshots.size(), false);
            lock.notifyAll();
            ClientProfilerState.recordAsyncMeshPrepShadowSubmitted();
            return generation;
        }
    }

    /**
     * Removes the result, so each generation can be polled successfully at most once; null means
     * still queued or building, already discarded, trimmed, or never submitted.
     */
    public ConsumptionResult pollConsumptionResult(long generation) {
        if (generation <= 0L) {
            return null;
        }

        synchronized (lock) {
            MultiDrawMeshPrepResult result = consumptionResults.remove(generation);
            if (result == null) {
                return null;
            }
            return new ConsumptionResult(result);
        }
    }

    /**
     * Handles three cases: a finished result is simply removed; a still-queued snapshot is
     * dequeued and its buffers freed; otherwise the generation is remembered so the worker drops
     * the result it is building.
     */
    public void discardConsumptionResult(long generation) {
        if (generation <= 0L) {
            return;
        }

        MultiDrawMeshPrepSnapshot queuedSnapshot = null;
        synchronized (lock) {
            Long key = generation;
            if (consumptionResults.remove(key) != null) {
                return;
            }

            Iterator<MultiDrawMeshPrepSnapshot> iterator = pendingSnapshots.iterator();
            while (iterator.hasNext()) {
                MultiDrawMeshPrepSnapshot snapshot = iterator.next();
                if (snapshot.generation() == generation) {
                    iterator.remove();
                    queuedSnapshot = snapshot;
                    ClientProfilerState.recordAsyncMeshPrepPendingQueue(pendingSnapshots.size(), false);
                    break;
                }
            }

            if (queuedSnapshot == null) {
                discardedConsumptionGenerations.add(key);
            }
        }

        // The dequeued snapshot's buffers are freed after the lock is dropped, as the worker also
        // frees its buffers outside the lock.
        if (queuedSnapshot != null) {
            queuedSnapshot.worldSnapshot().releaseBuffers();
        }
    }

    /**
     * Loops until completedResults is empty, holding the lock only to pop a result and take its
     * main-thread partner, so the comparison and logging run unlocked.
     */
    public void drainCompletedComparisons() {
        while (true) {
            MultiDrawMeshPrepResult workerResult;
            MultiDrawMeshPrepResult mainResult;

            synchronized (lock) {
                workerResult = completedResults.pollFirst();
                if (workerResult == null) {
                    return;
                }

                mainResult = mainThreadResults.remove(workerResult.generation());
            }

            // No partner means its main result was trimmed; it is reported as missing, with zero
            // main candidates.
            if (mainResult == null) {
                ClientProfilerState.recordAsyncMeshPrepShadowComparison(
                    workerResult.workerNanos(),
                    workerResult.candidateCount(),
                    0,
                    false,
                    true,
                    !workerResult.isComplete()
                );
                continue;
            }

            boolean exactMatch = workerResult.matches(mainResult);
            // The counter never resets, so each instance logs at most MISMATCH_LOG_LIMIT
            // mismatches, two warnings apiece.
            if (!exactMatch && mismatchLogCount < MISMATCH_LOG_LIMIT) {
                mismatchLogCount++;
                LOGGER.warn(
                    "Async MultiDraw mesh-prep mismatch for generation {} (worker candidates={}, main candidates={}, complete={})",
                    workerResult.generation(),
                    workerResult.candidateCount(),
                    mainResult.candidateCount(),
                    workerResult.isComplete()
                );
                LOGGER.warn(
                    "Async MultiDraw mesh mismatch details for generation {} (worker vertices={}/{}," +
                        " main vertices={}/{}, worker hash={}/{}, main hash={}/{}, tileEntities={})",
                    workerResult.generation(),
                    workerResult.solidVertices(),
                    workerResult.translucentVertices(),
                    mainResult.solidVertices(),
                    mainResult.translucentVertices(),
                    Long.toHexString(workerResult.solidHash()),
                    Long.toHexString(workerResult.translucentHash()),
                    Long.toHexString(mainResult.solidHash()),
                    Long.toHexString(mainResult.translucentHash()),
                    workerResult.containsTileEntities()
                );
            }
            ClientProfilerState.recordAsyncMeshPrepShadowComparison(
                workerResult.workerNanos(),
                workerResult.candidateCount(),
                mainResult.candidateCount(),
                exactMatch,
                false,
                !workerResult.isComplete()
            );
        }
    }

    /**
     * Caller must hold lock; at most one worker is started per instance, and as a daemon it does
     * not keep the JVM running.
     */
    private void ensureWorkerStartedLocked() {
        if (workerThread != null) {
            return;
        }

        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                workerLoop();
            }
        }, "Chandlers MultiDraw Mesh Prep");
        workerThread.setDaemon(true);
        workerThread.start();
    }

    private void workerLoop() {
        // Created once on the worker thread and reused for every snapshot, supplying the
        // tessellator, renderer and candidate buffer.
        MultiDrawMeshBuildContext buildContext = new MultiDrawMeshBuildContext();
        while (true) {
            MultiDrawMeshPrepSnapshot snapshot;
            synchronized (lock) {
                while (running && pendingSnapshots.isEmpty()) {
                    try {
                        // Interrupts are swallowed; the loop rechecks running and the queue after
                        // every wake-up.
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }

                if (!running) {
                    return;
                }

                snapshot = pendingSnapshots.removeFirst();
                workerBusy = true;
            }

            MultiDrawMeshPrepResult result;
            try {
                result = buildShadowMesh(snapshot, buildContext);
            } catch (Throwable throwable) {
                LOGGER.warn("Async MultiDraw mesh-prep pass failed", throwable);
                result = new MultiDrawMeshPrepResult.Builder().build(snapshot.generation(), 0L, false);
            } finally {
                // The worker owns the snapshot once it has been dequeued, so its buffers are freed
                // whether the build succeeded or failed.
                snapshot.worldSnapshot().releaseBuffers();
            }

            synchronized (lock) {
                workerBusy = false;
                if (snapshot.consumption()) {
                    Long generation = result.generation();
                    // If a discard was recorded, removing the marker also decides that the result
                    // is dropped rather than stored.
                    if (!discardedConsumptionGenerations.remove(generation)) {
                        consumptionResults.put(generation, result);
                        // Up to 96 results are kept, as many as the pipeline holds. An evicted
                        // generation makes pollConsumptionResult return null.
                        trimConsumptionResultsLocked();
                    }
                } else {
                    completedResults.addLast(result);
                }
                lock.notifyAll();
            }
        }
    }

    /**
     * Caller must hold lock. Returns the smaller of free queue room and free pipeline room, never
     * below 0. With defaults: 10 queued, worker busy and 5 stored results give min(16-10, 32-16) =
     * 6.
     */
    private int availableConsumptionSlotsLocked() {
        if (!running) {
            return 0;
        }

        int pendingCapacity = MAX_PENDING_SNAPSHOTS - pendingSnapshots.size();
        int pipelineDepth = pendingSnapshots.size() + consumptionResults.size() + (workerBusy ? 1 : 0);
        int pipelineCapacity = MAX_CONSUMPTION_PIPELINE_DEPTH - pipelineDepth;
        return Math.max(0, Math.min(pendingCapacity, pipelineCapacity));
    }

    /**
     * Scans every block index once: blocks with an id of zero or less are skipped, render layer 0
     * blocks are drawn at once into the solid pass, and layer 1 indices are saved for a second
     * translucent pass. Blocks on other layers are recorded but not drawn.
     */
    private static MultiDrawMeshPrepResult buildShadowMesh(
        MultiDrawMeshPrepSnapshot snapshot,
        MultiDrawMeshBuildContext buildContext
    ) {
        long startNanos = System.nanoTime();
        MultiDrawMeshPrepResult.Builder builder = new MultiDrawMeshPrepResult.Builder();
        builder.recordSnapshot(snapshot.worldSnapshot());
        // Cleared first so that the flag read at the end reflects only this build; it becomes the
        // mesh's skyLit value.
        snapshot.worldSnapshot().resetAccessedLitChunk();
        BlockModelDispatcher dispatcher = BlockModelDispatcher.getInstance();
        Block<?>[] blocks = Blocks.blocksList;
        // The scope is closed in the finally block even when rendering throws.
        BlockRenderContext.Scope renderContext = buildContext.open(snapshot.worldSnapshot());

        try {
            TessellatorStandard tessellator = buildContext.tessellator();
            RenderBlocks renderBlocks = buildContext.renderBlocks();
            // Sized from the block count, so it can hold every index if all blocks are
            // translucent.
            int[] translucentCandidates = buildContext.translucentCandidates(snapshot.blockCount());
            int translucentCandidateCount = 0;

            boolean renderedSolid = false;
            boolean startedSolid = false;
            VertexData solidData = null;
            VertexData translucentData = null;

            for (int index = 0; index < snapshot.blockCount(); index++) {
                int blockId = snapshot.blockIdAt(index);
                if (blockId <= 0) {
                    continue;
                }

                Block<?> block = blocks[blockId];
                BlockModel<?> model = dispatcher.getDispatch(block);
                int renderLayer = model.renderLayer();
                builder.record(index, blockId, renderLayer);

                if (renderLayer == 0) {
                    // The solid pass starts on the first layer 0 block, so a region without one
                    // leaves solidData null and renderedSolid false.
                    if (!startedSolid) {
                        startedSolid = true;
                        startDrawing(tessellator, snapshot);
                    }

                    renderedSolid |= renderBlock(
                        tessellator,
                        renderBlocks,
                        model,
                        snapshot.worldSnapshot().coreXAt(index),
                        snapshot.worldSnapshot().coreYAt(index),
                        snapshot.worldSnapshot().coreZAt(index)
                    );
                } else if (renderLayer == 1) {
                    translucentCandidates[translucentCandidateCount++] = index;
                }
            }

            if (startedSolid) {
                solidData = MultiDrawVertexData.finishMeshPass(tessellator);
                // Translation is reset after each pass because startDrawing sets it from the
                // snapshot.
                tessellator.setTranslation(0.0D, 0.0D, 0.0D);
            }

            boolean renderedTranslucent = false;
            if (translucentCandidateCount > 0) {
                startDrawing(tessellator, snapshot);
                for (int i = 0; i < translucentCandidateCount; i++) {
                    int index = translucentCandidates[i];
                    int blockId = snapshot.blockIdAt(index);
                    BlockModel<?> model = dispatcher.getDispatch(blocks[blockId]);
                    // The layer is checked again before drawing, and any index whose model is no
                    // longer layer 1 is skipped.
                    if (model.renderLayer() != 1) {
                        continue;
                    }

                    renderedTranslucent |= renderBlock(
                        tessellator,
                        renderBlocks,
                        model,
                        snapshot.worldSnapshot().coreXAt(index),
                        snapshot.worldSnapshot().coreYAt(index),
                        snapshot.worldSnapshot().coreZAt(index)
                    );
                }
                translucentData = MultiDrawVertexData.finishMeshPass(tessellator);
                tessellator.setTranslation(0.0D, 0.0D, 0.0D);
            }

            // The worker mesh carries no renderable tile entities; regions that contain them are
            // kept out of consumption before they reach the queue.
            builder.recordMesh(
                new MultiDrawChunkMesh(
                    solidData,
                    translucentData,
                    renderedSolid,
                    renderedTranslucent,
                    Collections.emptyList(),
                    snapshot.worldSnapshot().accessedLitChunk()
                ),
                true
            );
        } finally {
            renderContext.close();
        }

        return builder.build(snapshot.generation(), System.nanoTime() - startNanos, true);
    }

    /**
     * Opens a quad pass offset by the snapshot's X and Z translation, sets the lightmap coordinate
     * only when the lightmap is enabled, and resets colour to opaque white and UV to zero.
     */
    private static void startDrawing(TessellatorStandard tessellator, MultiDrawMeshPrepSnapshot snapshot) {
        tessellator.startDrawingQuads();
        tessellator.setTranslation(snapshot.translationX(), 0.0D, snapshot.translationZ());
        if (snapshot.lightmapEnabled()) {
            tessellator.setLightmapCoord(snapshot.initialLightmapCoordinate());
        }
        tessellator.setColorRGBA(255, 255, 255, 255);
        tessellator.setTextureUV(0.0D, 0.0D);
    }

    private static boolean renderBlock(
        TessellatorStandard tessellator,
        RenderBlocks renderBlocks,
        BlockModel<?> model,
        int x,
        int y,
        int z
    ) {
        return BlockRenderContext.renderBlock(tessellator, renderBlocks, model, x, y, z);
    }

    /**
     * Removes entries in insertion order, oldest generation first, until at most 64 remain.
     */
    private void trimMainResultsLocked() {
        while (mainThreadResults.size() > MAX_RETAINED_MAIN_RESULTS) {
            Iterator<Long> iterator = mainThreadResults.keySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Same oldest-first eviction as for main results, but keeps up to 96.
     */
    private void trimConsumptionResultsLocked() {
        while (consumptionResults.size() > MAX_RETAINED_COMPLETED_RESULTS) {
            Iterator<Long> iterator = consumptionResults.keySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * Main-thread side of one build: owns the world snapshot until submit takes it or release
     * frees it, and collects the main thread's block records and mesh for comparison. After either
     * of those, recordBlock and recordMesh throw.
     */
    public static final class Capture {
        private MultiDrawWorldSnapshot worldSnapshot;
        private final int translationX;
        private final int translationZ;
        private final boolean lightmapEnabled;
        private final int initialLightmapCoordinate;
        private final MultiDrawMeshPrepResult.Builder resultBuilder = new MultiDrawMeshPrepResult.Builder();

        private Capture(
            MultiDrawWorldSnapshot worldSnapshot,
            int translationX,
            int translationZ,
            boolean lightmapEnabled,
            int initialLightmapCoordinate
        ) {
            this.worldSnapshot = worldSnapshot;
            resultBuilder.recordSnapshot(worldSnapshot);
            this.translationX = translationX;
            this.translationZ = translationZ;
            this.lightmapEnabled = lightmapEnabled;
            this.initialLightmapCoordinate = initialLightmapCoordinate;
        }

        public void recordBlock(int localIndex, int blockId, int renderPass) {
            if (worldSnapshot == null) {
                throw new IllegalStateException("Mesh-prep capture already submitted");
            }

            resultBuilder.record(localIndex, blockId, renderPass);
        }

        public void recordMesh(MultiDrawChunkMesh mesh) {
            if (worldSnapshot == null) {
                throw new IllegalStateException("Mesh-prep capture already submitted");
            }

            resultBuilder.recordMesh(mesh, false);
        }

        /**
         * False once the snapshot has been taken or released, or when the captured region contains
         * tile entities.
         */
        public boolean isSafeForConsumption() {
            return worldSnapshot != null && !worldSnapshot.containsTileEntities();
        }

        /**
         * Safe to call repeatedly; only the first call frees buffers.
         */
        public void release() {
            if (worldSnapshot != null) {
                worldSnapshot.releaseBuffers();
                worldSnapshot = null;
            }
        }

        /**
         * Hands the snapshot over exactly once; a second call throws.
         */
        private MultiDrawWorldSnapshot takeWorldSnapshot() {
            if (worldSnapshot == null) {
                throw new IllegalStateException("Mesh-prep capture already submitted");
            }

            MultiDrawWorldSnapshot capturedSnapshot = worldSnapshot;
            worldSnapshot = null;
            return capturedSnapshot;
        }
    }

    /**
     * Read-only view of one worker result, handed out by pollConsumptionResult.
     */
    public static final class ConsumptionResult {
        private final MultiDrawMeshPrepResult result;

        private ConsumptionResult(MultiDrawMeshPrepResult result) {
            this.result = result;
        }

        public boolean isComplete() {
            return result.isComplete();
        }

        /**
         * Requires a complete build with no tile entities and a mesh; failed worker passes produce
         * incomplete results and fail this check.
         */
        public boolean isSafeForConsumption() {
            return result.isComplete() && !result.containsTileEntities() && result.shadowMesh() != null;
        }

        public MultiDrawChunkMesh mesh() {
            return result.shadowMesh();
        }

        public long workerNanos() {
            return result.workerNanos();
        }

        public int candidateCount() {
            return result.candidateCount();
        }
    }
}
