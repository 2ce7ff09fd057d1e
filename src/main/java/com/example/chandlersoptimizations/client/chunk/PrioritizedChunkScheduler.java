/*
 * Schedules dirty chunk renderers nearest-first through a binary min-heap, with an identity map
 * holding one Entry for every renderer that is either waiting in the heap or admitted. Dirty
 * notifications arrive through onRendererDirty into a concurrent queue, possibly from other
 * threads, and reach the heap only when drainExternalDirtyEvents runs; seed and markDirty add
 * renderers directly. A caller updates the camera, polls the closest admission, and then calls
 * release, complete or forget for that renderer; renderers that are still dirty go back to the
 * heap and clean ones are dropped. Per-frame counters accumulate until recordProfilerState
 * publishes and zeroes them.
 */
package com.example.chandlersoptimizations.client.chunk;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;

/**
 * Priority heap of dirty chunk renderers ordered by distance to the camera.
 *
 * <p>The scheduler does not alter a chunk renderer's dirty bit. It collects dirty notifications and
 * seeded renderer arrays into one heap, admits the closest ready renderer, and returns released or
 * still-dirty work to the heap.
 */
public final class PrioritizedChunkScheduler implements ChunkDirtyDispatcher.Listener {
    /**
     * A READY entry always sits in the heap with heapIndex >= 0, while an ADMITTED entry has been
     * handed out, has heapIndex -1 and counts toward admittedCount.
     */
    private static final int STATE_READY = 0;
    private static final int STATE_ADMITTED = 1;

    /**
     * Keyed by identity, so each renderer object has at most one entry, and every entry in the
     * heap is also in this map.
     */
    private final IdentityHashMap<ChunkRenderer, Entry> entries = new IdentityHashMap<ChunkRenderer, Entry>();
    private final ArrayList<Entry> heap = new ArrayList<Entry>();
    /**
     * Only onRendererDirty writes here, and it never touches the map or the heap, so the
     * unsynchronized structures are changed only by the draining caller.
     */
    private final ConcurrentLinkedQueue<ChunkRenderer> externalDirtyEvents = new ConcurrentLinkedQueue<ChunkRenderer>();

    /**
     * Integer.MIN_VALUE means no camera has been seen yet; until then updatePriority gives every
     * entry zero distances, so order falls back to renderer id and sequence.
     */
    private int cameraChunkX = Integer.MIN_VALUE;
    private int cameraChunkY = Integer.MIN_VALUE;
    private int cameraChunkZ = Integer.MIN_VALUE;
    private double cameraX;
    private double cameraY;
    private double cameraZ;
    private long nextSequence;
    /**
     * Incremented by pollClosest, decremented by release, complete and forget for ADMITTED
     * entries, and zeroed by reset.
     */
    private int admittedCount;

    private int eventsDrainedThisFrame;
    private int admissionsThisFrame;
    private int completionsThisFrame;
    private int staleDropsThisFrame;
    private long heapRebuildNanosThisFrame;

    @Override
    public void onRendererDirty(ChunkRenderer renderer) {
        // ConcurrentLinkedQueue rejects null, which matches the dispatcher's practice of
        // forwarding only non-null renderers.
        externalDirtyEvents.offer(renderer);
    }

    /**
     * Admitted renderers are forgotten too, so a later release or complete for them finds no entry
     * and does nothing. The camera chunk goes back to unset, so the next updateCamera reports a
     * change and rebuilds the heap.
     */
    public void reset() {
        entries.clear();
        heap.clear();
        externalDirtyEvents.clear();
        cameraChunkX = Integer.MIN_VALUE;
        cameraChunkY = Integer.MIN_VALUE;
        cameraChunkZ = Integer.MIN_VALUE;
        cameraX = 0.0D;
        cameraY = 0.0D;
        cameraZ = 0.0D;
        nextSequence = 0L;
        admittedCount = 0;
        resetFrameCounters();
    }

    /**
     * Null elements and renderers that are not dirty are skipped by markDirty.
     */
    public void seed(ChunkRenderer[] renderers, int queueSource, int holeReason) {
        if (renderers == null) {
            return;
        }
        for (ChunkRenderer renderer : renderers) {
            markDirty(renderer, queueSource, holeReason);
        }
    }

    /**
     * Returns true only when a new entry is created. For a known renderer the source and reason
     * are merged; a READY entry is reprioritized in place, while an ADMITTED entry stays out of
     * the heap and carries the merged values until it is returned.
     */
    public boolean markDirty(ChunkRenderer renderer, int queueSource, int holeReason) {
        if (renderer == null || !renderer.dirty) {
            return false;
        }
        Entry entry = entries.get(renderer);
        if (entry == null) {
            entry = new Entry(renderer, nextSequence++);
            entry.queueSource = queueSource;
            entry.holeReason = holeReason;
            entries.put(renderer, entry);
            updatePriority(entry);
            heapAdd(entry);
            return true;
        }
        entry.queueSource = mergeQueueSource(entry.queueSource, queueSource);
        entry.holeReason = mergeHoleReason(entry.holeReason, holeReason);
        if (entry.state == STATE_READY) {
            updatePriority(entry);
            heapFix(entry.heapIndex);
        }
        return false;
    }

    /**
     * Each event is marked with source 0 and reason 1, which the merge rules let any value already
     * recorded override. The count includes events that markDirty ignored because the renderer was
     * clean.
     */
    public int drainExternalDirtyEvents() {
        int drained = 0;
        ChunkRenderer renderer;
        while ((renderer = externalDirtyEvents.poll()) != null) {
            markDirty(renderer, 0, 1);
            drained++;
        }
        eventsDrainedThisFrame += drained;
        return drained;
    }

    /**
     * Samples the camera with a partial tick of 1.0F and returns true only when it enters another
     * chunk. For example, x moving from 15.9 to 16.1 changes chunk 0 to chunk 1 and rebuilds every
     * priority; moving within one chunk only stores the new position and leaves queued distances
     * as they were.
     */
    public boolean updateCamera(ICamera camera) {
        if (camera == null) {
            return false;
        }
        double nextCameraX = camera.getX(1.0F);
        double nextCameraY = camera.getY(1.0F);
        double nextCameraZ = camera.getZ(1.0F);
        int nextChunkX = floorToChunk(nextCameraX);
        int nextChunkY = floorToChunk(nextCameraY);
        int nextChunkZ = floorToChunk(nextCameraZ);
        boolean changed = nextChunkX != cameraChunkX
                || nextChunkY != cameraChunkY
                || nextChunkZ != cameraChunkZ;
        // Stored before the early return so that entries added later measure distance from the
        // current position.
        cameraX = nextCameraX;
        cameraY = nextCameraY;
        cameraZ = nextCameraZ;
        if (!changed) {
            return false;
        }
        cameraChunkX = nextChunkX;
        cameraChunkY = nextChunkY;
        cameraChunkZ = nextChunkZ;
        long startNanos = System.nanoTime();
        // Recomputing every priority and then heapifying once costs O(n), instead of fixing
        // entries one at a time.
        for (Entry entry : heap) {
            updatePriority(entry);
        }
        heapify();
        heapRebuildNanosThisFrame += System.nanoTime() - startNanos;
        return true;
    }

    /**
     * Pops roots until one is still dirty; clean ones leave the map and count as stale drops. The
     * admitted entry stays in the map so that release and complete can find it, and null means the
     * heap ran empty.
     */
    public Admission pollClosest() {
        while (!heap.isEmpty()) {
            Entry entry = heapRemoveRoot();
            if (entry == null) {
                return null;
            }
            if (!entry.renderer.dirty) {
                entries.remove(entry.renderer);
                staleDropsThisFrame++;
                continue;
            }
            entry.state = STATE_ADMITTED;
            entry.heapIndex = -1;
            admittedCount++;
            admissionsThisFrame++;
            return new Admission(entry.renderer, entry.queueSource, entry.holeReason);
        }
        return null;
    }

    /**
     * Returns an admitted renderer without finishing it: if still dirty it is queued again with a
     * fresh priority, otherwise it is dropped as stale. Unknown or READY renderers are ignored.
     */
    public void release(ChunkRenderer renderer) {
        Entry entry = entries.get(renderer);
        if (entry == null || entry.state != STATE_ADMITTED) {
            return;
        }
        admittedCount--;
        if (!renderer.dirty) {
            entries.remove(renderer);
            staleDropsThisFrame++;
            return;
        }
        entry.state = STATE_READY;
        updatePriority(entry);
        heapAdd(entry);
    }

    /**
     * Accepts either state, either removing a READY entry from the heap or ending an admission. A
     * renderer that is dirty again is queued once more, and only a clean finish counts as a
     * completion.
     */
    public void complete(ChunkRenderer renderer) {
        Entry entry = entries.get(renderer);
        if (entry == null) {
            return;
        }
        if (entry.state == STATE_ADMITTED) {
            admittedCount--;
        } else if (entry.heapIndex >= 0) {
            heapRemoveAt(entry.heapIndex);
        }
        if (renderer.dirty) {
            entry.state = STATE_READY;
            updatePriority(entry);
            heapAdd(entry);
            return;
        }
        entries.remove(renderer);
        completionsThisFrame++;
    }

    /**
     * Drops the renderer whatever its dirty bit is, and counts nothing.
     */
    public void forget(ChunkRenderer renderer) {
        Entry entry = entries.remove(renderer);
        if (entry == null) {
            return;
        }
        if (entry.state == STATE_ADMITTED) {
            admittedCount--;
        } else if (entry.heapIndex >= 0) {
            heapRemoveAt(entry.heapIndex);
        }
    }

    public int trackedCount() {
        return entries.size();
    }

    public int readyCount() {
        return heap.size();
    }

    public int admittedCount() {
        return admittedCount;
    }

    public boolean contains(ChunkRenderer renderer) {
        return entries.containsKey(renderer);
    }

    /**
     * Tracked, ready and admitted are live totals; the other values cover calls made since the
     * last record or reset.
     */
    public void recordProfilerState() {
        ClientProfilerState.recordChunkSchedulerState(
                trackedCount(),
                readyCount(),
                admittedCount(),
                eventsDrainedThisFrame,
                admissionsThisFrame,
                completionsThisFrame,
                staleDropsThisFrame,
                heapRebuildNanosThisFrame);
        resetFrameCounters();
    }

    private void resetFrameCounters() {
        eventsDrainedThisFrame = 0;
        admissionsThisFrame = 0;
        completionsThisFrame = 0;
        staleDropsThisFrame = 0;
        heapRebuildNanosThisFrame = 0L;
    }

    /**
     * Ring distance is the larger of the X and Z chunk offsets; for example, a renderer at posX 48
     * and posZ -32 (chunks 3 and -2) against camera chunk X 0, Z 1 gets ring 3. The squared
     * distance is taken from the renderer's xm, ym and zm to the exact camera position.
     */
    private void updatePriority(Entry entry) {
        ChunkRenderer renderer = entry.renderer;
        int chunkX = renderer.posX >> 4;
        int chunkY = renderer.posY >> 4;
        int chunkZ = renderer.posZ >> 4;
        if (cameraChunkX != Integer.MIN_VALUE
                && cameraChunkY != Integer.MIN_VALUE
                && cameraChunkZ != Integer.MIN_VALUE) {
            entry.ringDistance = Math.max(Math.abs(chunkX - cameraChunkX), Math.abs(chunkZ - cameraChunkZ));
            entry.verticalDistance = Math.abs(chunkY - cameraChunkY);
            double deltaX = renderer.xm - cameraX;
            double deltaY = renderer.ym - cameraY;
            double deltaZ = renderer.zm - cameraZ;
            entry.distanceSquared = (deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ);
        } else {
            entry.ringDistance = 0;
            entry.verticalDistance = 0;
            entry.distanceSquared = 0.0D;
        }
    }

    /**
     * heapIndex is set before the sift, because heapSiftUp starts from that slot.
     */
    private void heapAdd(Entry entry) {
        entry.heapIndex = heap.size();
        heap.add(entry);
        heapSiftUp(entry.heapIndex);
    }

    private Entry heapRemoveRoot() {
        return heapRemoveAt(0);
    }

    /**
     * Moves the tail into the hole and calls heapFix, because the tail may belong above or below
     * that slot. When the removed entry is itself the tail, nothing moves, and it keeps heapIndex
     * -1. Returns null for an index out of range.
     */
    private Entry heapRemoveAt(int index) {
        int size = heap.size();
        if (index < 0 || index >= size) {
            return null;
        }
        Entry removed = heap.get(index);
        Entry tail = heap.remove(size - 1);
        removed.heapIndex = -1;
        if (index < heap.size()) {
            heap.set(index, tail);
            tail.heapIndex = index;
            heapFix(index);
        }
        return removed;
    }

    private void heapFix(int index) {
        if (index < 0 || index >= heap.size()) {
            return;
        }
        // For index 0 this shift yields Integer.MAX_VALUE, but the index > 0 test stops heap.get
        // from being called.
        int parent = (index - 1) >>> 1;
        if (index > 0 && compare(heap.get(index), heap.get(parent)) < 0) {
            heapSiftUp(index);
        } else {
            heapSiftDown(index);
        }
    }

    /**
     * Parents are shifted into the hole and the entry is written once at its final slot; each
     * moved entry's heapIndex is updated so that heapRemoveAt and heapFix can find it.
     */
    private void heapSiftUp(int index) {
        Entry entry = heap.get(index);
        while (index > 0) {
            int parentIndex = (index - 1) >>> 1;
            Entry parent = heap.get(parentIndex);
            if (compare(entry, parent) >= 0) {
                break;
            }
            heap.set(index, parent);
            parent.heapIndex = index;
            index = parentIndex;
        }
        heap.set(index, entry);
        entry.heapIndex = index;
    }

    /**
     * Only slots below size/2 have children; with size 5, slots 0 and 1 do, and slot 1's children
     * are 3 and 4.
     */
    private void heapSiftDown(int index) {
        int size = heap.size();
        Entry entry = heap.get(index);
        int half = size >>> 1;
        while (index < half) {
            int childIndex = (index << 1) + 1;
            Entry child = heap.get(childIndex);
            int rightIndex = childIndex + 1;
            // The smaller child is chosen so that it can be placed above its sibling without
            // breaking heap order.
            if (rightIndex < size && compare(heap.get(rightIndex), child) < 0) {
                childIndex = rightIndex;
                child = heap.get(rightIndex);
            }
            if (compare(entry, child) <= 0) {
                break;
            }
            heap.set(index, child);
            child.heapIndex = index;
            index = childIndex;
        }
        heap.set(index, entry);
        entry.heapIndex = index;
    }

    /**
     * Works bottom-up from the last slot that has a child, so that each subtree is already a heap
     * when its root is sifted.
     */
    private void heapify() {
        for (int i = (heap.size() >>> 1) - 1; i >= 0; i--) {
            heapSiftDown(i);
        }
    }

    /**
     * A nearer ring always wins; an entry in ring 1 with distanceSquared 1000 comes before one in
     * ring 2 with 500. The final sequence test returns 0 only when an entry is compared with
     * itself, because each entry has its own sequence.
     */
    private int compare(Entry left, Entry right) {
        if (left.ringDistance != right.ringDistance) {
            return left.ringDistance < right.ringDistance ? -1 : 1;
        }
        if (left.distanceSquared != right.distanceSquared) {
            return left.distanceSquared < right.distanceSquared ? -1 : 1;
        }
        if (left.verticalDistance != right.verticalDistance) {
            return left.verticalDistance < right.verticalDistance ? -1 : 1;
        }
        if (left.renderer.id != right.renderer.id) {
            return left.renderer.id < right.renderer.id ? -1 : 1;
        }
        return left.sequence < right.sequence ? -1 : (left.sequence == right.sequence ? 0 : 1);
    }

    // Source 0 yields to any other source; sources 6 and 7 replace an already known source.
    private static int mergeQueueSource(int current, int incoming) {
        // For example, current 3 and incoming 6 give 6, current 6 and incoming 3 give 6, and
        // current 3 and incoming 4 give 3.
        if (incoming == 0) {
            return current;
        }
        if (current == 0) {
            return incoming;
        }
        return incoming == 6 || incoming == 7
                ? incoming
                : current;
    }

    // Reasons 0, 1 and 5 are weak and give way to any other reason; otherwise the first reason is kept.
    private static int mergeHoleReason(int current, int incoming) {
        // For example, current 1 and incoming 2 give 2, while current 2 and incoming 3 keep 2.
        if (incoming == 0
                || incoming == 1
                || incoming == 5) {
            return current;
        }
        if (current == 0
                || current == 1
                || current == 5) {
            return incoming;
        }
        return current;
    }

    private static int floorToChunk(double coordinate) {
        // Flooring before the shift keeps negative coordinates in the right chunk: -0.5 floors to
        // -1, which gives chunk -1, whereas a plain int cast would give 0 and chunk 0.
        return ((int) Math.floor(coordinate)) >> 4;
    }

    /**
     * A snapshot taken at poll time; later merges into the entry do not change it.
     */
    public static final class Admission {
        private final ChunkRenderer renderer;
        private final int queueSource;
        private final int holeReason;

        private Admission(ChunkRenderer renderer, int queueSource, int holeReason) {
            this.renderer = renderer;
            this.queueSource = queueSource;
            this.holeReason = holeReason;
        }

        public ChunkRenderer renderer() {
            return renderer;
        }

        public int queueSource() {
            return queueSource;
        }

        public int holeReason() {
            return holeReason;
        }
    }

    /**
     * markDirty overwrites the queueSource and holeReason defaults right after construction, and
     * heapIndex stays -1 whenever the entry is outside the heap.
     */
    private static final class Entry {
        private final ChunkRenderer renderer;
        private final long sequence;
        private int state = STATE_READY;
        private int heapIndex = -1;
        private int queueSource = 0;
        private int holeReason = 1;
        private int ringDistance;
        private int verticalDistance;
        private double distanceSquared;

        private Entry(ChunkRenderer renderer, long sequence) {
            this.renderer = renderer;
            this.sequence = sequence;
        }
    }
}
