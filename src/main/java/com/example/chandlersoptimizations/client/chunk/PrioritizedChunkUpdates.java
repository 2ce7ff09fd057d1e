package com.example.chandlersoptimizations.client.chunk;

import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawChunkRebuild;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawMeshPrep;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawRebuildAccess;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;

/**
 * The mod's start, called by the game's world renderer: it rebuilds dirty chunk renderers closest
 * to the camera first, on the async mesh worker where it can.
 */
public final class PrioritizedChunkUpdates {
    /**
     * Rebuilds that can't be deferred run on the main thread up to this many a frame; the rest
     * wait for the next frame.
     */
    private static final int MAX_MAIN_THREAD_BUILDS_PER_FRAME = 4;

    private final PrioritizedChunkScheduler scheduler = new PrioritizedChunkScheduler();
    private final AsyncMultiDrawMeshPrep meshPrep = new AsyncMultiDrawMeshPrep();
    private final Map<ChunkRenderer, AsyncMultiDrawChunkRebuild> rebuilds = new LinkedHashMap<ChunkRenderer, AsyncMultiDrawChunkRebuild>();

    /**
     * Called when the world renderer loads its chunk renderers, all of them dirty.
     */
    public void loadRenderers(ChunkRenderer[] renderers) {
        unloadRenderers();
        scheduler.reset();
        ChunkDirtyDispatcher.activate(scheduler);
        for (ChunkRenderer renderer : renderers) {
            rebuilds.put(renderer, new AsyncMultiDrawChunkRebuild(renderer, meshPrep));
        }
        scheduler.seed(renderers, 0, 1);
    }

    /**
     * Called once a frame.
     */
    public void updateRenderers(ICamera camera) {
        scheduler.drainExternalDirtyEvents();
        scheduler.updateCamera(camera);
        for (AsyncMultiDrawChunkRebuild rebuild : rebuilds.values()) {
            if (rebuild.chandlersoptimizations$hasPendingAsyncMesh()) {
                rebuild.rebuild();
                if (!rebuild.chandlersoptimizations$wasAsyncMeshRebuildDeferred()) {
                    scheduler.complete(rebuild.renderer());
                }
            }
        }

        int mainThreadBuilds = 0;
        PrioritizedChunkScheduler.Admission admission;
        while ((admission = scheduler.pollClosest()) != null) {
            ChunkRenderer renderer = admission.renderer();
            AsyncMultiDrawChunkRebuild rebuild = rebuilds.get(renderer);
            if (rebuild == null) {
                scheduler.forget(renderer);
                continue;
            }
            boolean deferralAllowed = rebuild.chandlersoptimizations$canScheduleAsyncMesh();
            if (!deferralAllowed) {
                if (mainThreadBuilds >= MAX_MAIN_THREAD_BUILDS_PER_FRAME) {
                    scheduler.release(renderer);
                    break;
                }
                mainThreadBuilds++;
            }
            rebuild.chandlersoptimizations$setAsyncMeshDeferralAllowed(deferralAllowed);
            rebuild.rebuild();
            // A deferred renderer stays admitted until its mesh arrives.
            if (!rebuild.chandlersoptimizations$wasAsyncMeshRebuildDeferred()) {
                scheduler.complete(renderer);
            }
        }

        meshPrep.drainCompletedComparisons();
        scheduler.recordProfilerState();
    }

    /**
     * Called when the world renderer lets go of its chunk renderers.
     */
    public void unloadRenderers() {
        ChunkDirtyDispatcher.deactivate(scheduler);
        for (AsyncMultiDrawChunkRebuild rebuild : rebuilds.values()) {
            rebuild.discardPendingAsyncMesh();
        }
        rebuilds.clear();
    }

    /**
     * The async mesh state of a loaded renderer, as the debug screen reads it.
     */
    public AsyncMultiDrawRebuildAccess rebuildAccess(ChunkRenderer renderer) {
        return rebuilds.get(renderer);
    }
}
