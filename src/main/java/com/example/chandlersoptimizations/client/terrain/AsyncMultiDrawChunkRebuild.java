package com.example.chandlersoptimizations.client.terrain;

import java.util.Collections;

import net.minecraft.client.render.block.model.BlockModelDispatcher;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.world.World;

/**
 * One per chunk renderer, all sharing one AsyncMultiDrawMeshPrep: the rebuild the game's chunk
 * update runs with the mod in place. Where deferral is allowed the renderer's region goes to the
 * worker and the worker's mesh later becomes the renderer's; otherwise the game's own rebuild runs
 * on the main thread, checked against the worker's in shadow mode.
 */
public final class AsyncMultiDrawChunkRebuild implements AsyncMultiDrawRebuildAccess {
    private static final int REGION_SIZE = 16;

    private final ChunkRenderer renderer;
    private final AsyncMultiDrawMeshPrep meshPrep;
    private boolean deferralAllowed;
    private boolean rebuildDeferred;
    /**
     * 0 while no worker build is pending.
     */
    private long pendingGeneration;

    public AsyncMultiDrawChunkRebuild(ChunkRenderer renderer, AsyncMultiDrawMeshPrep meshPrep) {
        this.renderer = renderer;
        this.meshPrep = meshPrep;
    }

    public ChunkRenderer renderer() {
        return renderer;
    }

    public void rebuild() {
        rebuildDeferred = false;
        if (pendingGeneration != 0L) {
            AsyncMultiDrawMeshPrep.ConsumptionResult result = meshPrep.pollConsumptionResult(pendingGeneration);
            if (result == null) {
                rebuildDeferred = true;
                return;
            }
            pendingGeneration = 0L;
            if (result.isSafeForConsumption()) {
                MultiDrawChunkMesh mesh = result.mesh();
                renderer.solidData = mesh.solidData;
                renderer.translucentData = mesh.translucentData;
                renderer.hasRenderedSolidBlock = mesh.hasRenderedSolidBlock;
                renderer.hasRenderedTranslucentBlock = mesh.hasRenderedTranslucentBlock;
                return;
            }
            buildOnMainThread();
            return;
        }

        if (deferralAllowed) {
            // The translation and lightmap are those the game's own rebuild draws with.
            World world = renderer.world;
            long generation = meshPrep.submitForConsumption(meshPrep.tryBeginConsumptionCapture(
                world,
                renderer.posX,
                renderer.posY,
                renderer.posZ,
                REGION_SIZE,
                REGION_SIZE,
                REGION_SIZE,
                -renderer.posX,
                -renderer.posZ,
                true,
                world.getLightmapCoord(0, 0)
            ));
            if (generation != 0L) {
                // The build is under way, as the game's own rebuild clears the flag when it starts.
                pendingGeneration = generation;
                renderer.dirty = false;
                rebuildDeferred = true;
                return;
            }
        }
        buildOnMainThread();
    }

    /**
     * Lets go of a pending worker build; its mesh is never taken, so the renderer is dirty again.
     */
    public void discardPendingAsyncMesh() {
        if (pendingGeneration != 0L) {
            meshPrep.discardConsumptionResult(pendingGeneration);
            pendingGeneration = 0L;
            renderer.dirty = true;
        }
    }

    /**
     * The game's own rebuild. In shadow mode the region is captured first, then its blocks in the
     * snapshot's index order and the resulting mesh are recorded for the worker to check.
     */
    private void buildOnMainThread() {
        World world = renderer.world;
        AsyncMultiDrawMeshPrep.Capture capture = !meshPrep.shouldCapture() ? null : meshPrep.tryBeginCapture(
            world,
            renderer.posX,
            renderer.posY,
            renderer.posZ,
            REGION_SIZE,
            REGION_SIZE,
            REGION_SIZE,
            -renderer.posX,
            -renderer.posZ,
            true,
            world.getLightmapCoord(0, 0)
        );
        renderer.updateRenderer();
        if (capture == null) {
            return;
        }

        BlockModelDispatcher dispatcher = BlockModelDispatcher.getInstance();
        for (int y = 0; y < REGION_SIZE; y++) {
            for (int z = 0; z < REGION_SIZE; z++) {
                for (int x = 0; x < REGION_SIZE; x++) {
                    int blockId = world.getBlockId(renderer.posX + x, renderer.posY + y, renderer.posZ + z);
                    if (blockId > 0) {
                        int renderLayer = dispatcher.getDispatch(Blocks.getBlock(blockId)).renderLayer();
                        capture.recordBlock((y * REGION_SIZE + z) * REGION_SIZE + x, blockId, renderLayer);
                    }
                }
            }
        }
        capture.recordMesh(new MultiDrawChunkMesh(
            MultiDrawVertexData.copy(renderer.solidData),
            MultiDrawVertexData.copy(renderer.translucentData),
            renderer.hasRenderedSolidBlock,
            renderer.hasRenderedTranslucentBlock,
            Collections.emptyList(),
            false
        ));
        meshPrep.submit(capture);
    }

    @Override
    public void chandlersoptimizations$setAsyncMeshDeferralAllowed(boolean allowed) {
        deferralAllowed = allowed;
    }

    @Override
    public boolean chandlersoptimizations$wasAsyncMeshRebuildDeferred() {
        return rebuildDeferred;
    }

    @Override
    public boolean chandlersoptimizations$hasPendingAsyncMesh() {
        return pendingGeneration != 0L;
    }

    @Override
    public boolean chandlersoptimizations$canScheduleAsyncMesh() {
        return meshPrep.canAcceptConsumptionCapture();
    }

    @Override
    public int chandlersoptimizations$getAsyncMeshPendingBuilds() {
        return meshPrep.pendingBuildCount();
    }

    @Override
    public int chandlersoptimizations$getAsyncMeshCompletedBuilds() {
        return meshPrep.completedConsumptionCount();
    }

    @Override
    public int chandlersoptimizations$getAsyncMeshAvailableSlots() {
        return meshPrep.availableConsumptionSlots();
    }

    @Override
    public boolean chandlersoptimizations$isAsyncMeshWorkerBusy() {
        return meshPrep.isWorkerBusy();
    }
}
