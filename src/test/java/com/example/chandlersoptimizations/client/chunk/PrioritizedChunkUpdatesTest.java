/*
 * Runs PrioritizedChunkUpdates end to end on a real World, with renderers whose updateRenderer
 * override logs each main-thread build into mainThreadBuilds. Tests place blocks and chests, load
 * renderers, then step frames directly or through settle, which keeps going until the async worker
 * has nothing pending. After each test, unload deactivates the static dispatcher and discards
 * pending worker builds.
 */
package com.example.chandlersoptimizations.client.chunk;

import static com.example.chandlersoptimizations.client.chunk.PrioritizedChunkSchedulerTest.camera;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.world.World;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PrioritizedChunkUpdatesTest {
    private final World world = new World(32);
    private final List<ChunkRenderer> mainThreadBuilds = new ArrayList<ChunkRenderer>();
    private final PrioritizedChunkUpdates updates = new PrioritizedChunkUpdates();

    @AfterEach
    void unload() {
        updates.unloadRenderers();
    }

    @Test
    void rebuildsClosestFirstAfterLoadAndAfterACameraMove() {
        ChunkRenderer[] row = new ChunkRenderer[4];
        for (int i = 0; i < row.length; i++) {
            row[i] = renderer(i * 16);
            // Each region gets a chest, so, as the third test shows, all four build on the main
            // thread, and one frame builds them all.
            chest(i * 16 + 1);
        }

        updates.loadRenderers(row);
        // Camera x 56 lies in chunk 3, so row[3] builds first and row[0] last.
        updates.updateRenderers(camera(56.0D, 8.0D, 8.0D));
        assertEquals(Arrays.asList(row[3], row[2], row[1], row[0]), mainThreadBuilds);

        mainThreadBuilds.clear();
        // Dirty events go out from 3 down to 0, but with the camera back in chunk 0 the builds
        // come out 0 to 3, by distance rather than by event order.
        for (int i = row.length - 1; i >= 0; i--) {
            row[i].setDirty();
            ChunkDirtyDispatcher.rendererDirty(row[i]);
        }
        updates.updateRenderers(camera(8.0D, 8.0D, 8.0D));
        assertEquals(Arrays.asList(row), mainThreadBuilds);
    }

    @Test
    void aDirtyEventGetsTheRendererRebuilt() throws InterruptedException {
        ChunkRenderer renderer = renderer(0);
        world.setBlockWithMetadata(3, 3, 3, Blocks.stone.id, 0);
        updates.loadRenderers(new ChunkRenderer[] {renderer});
        settle(updates, camera(8.0D, 8.0D, 8.0D), renderer);
        // A lone stone cube shows six faces of four vertices each: 24.
        assertEquals(24, renderer.solidData.vertexCount);

        world.setBlockWithMetadata(4, 3, 3, Blocks.stone.id, 0);
        renderer.setDirty();
        ChunkDirtyDispatcher.rendererDirty(renderer);
        settle(updates, camera(8.0D, 8.0D, 8.0D), renderer);
        // A second cube beside it hides the shared face of each: 10 faces times 4 gives 40.
        assertEquals(40, renderer.solidData.vertexCount);
    }

    @Test
    void takesTheWorkersMeshAndBuildsATileEntityRegionOnTheMainThread() throws InterruptedException {
        ChunkRenderer plain = renderer(0);
        ChunkRenderer withChest = renderer(16);
        world.setBlockWithMetadata(3, 3, 3, Blocks.stone.id, 0);
        chest(24);

        updates.loadRenderers(new ChunkRenderer[] {plain, withChest});
        settle(updates, camera(8.0D, 8.0D, 8.0D), plain, withChest);

        // plain went to the worker and had its mesh installed, so only withChest appears as a
        // main-thread build.
        assertEquals(Arrays.asList(withChest), mainThreadBuilds);
        assertEquals(24, plain.solidData.vertexCount);
        assertTrue(plain.hasRenderedSolidBlock);
        assertEquals(24, withChest.solidData.vertexCount);
    }

    @Test
    void forgetsADirtyRendererThatWasNotLoaded() {
        ChunkRenderer loaded = renderer(16);
        ChunkRenderer stranger = renderer(0);
        chest(24);
        updates.loadRenderers(new ChunkRenderer[] {loaded});
        // stranger reaches the scheduler through the dispatcher but has no rebuild, so
        // updateRenderers forgets it; loaded is completed, which leaves 0 tracked.
        ChunkDirtyDispatcher.rendererDirty(stranger);
        updates.updateRenderers(camera(8.0D, 8.0D, 8.0D));

        assertEquals(Arrays.asList(loaded), mainThreadBuilds);
        String schedulerLine = ClientProfilerState.debugLines().get(0);
        assertTrue(schedulerLine.startsWith("Chunk scheduler: 0 tracked, "), schedulerLine);
    }

    @Test
    void profilerLinesShowTheLastFrame() {
        world.setBlockWithMetadata(3, 3, 3, Blocks.stone.id, 0);
        updates.loadRenderers(new ChunkRenderer[] {renderer(0), renderer(16)});
        // Neither region has a chest, so both are deferred: two admissions, both still admitted
        // with no completions, and 0 dirty events, since loadRenderers seeds the scheduler
        // directly.
        updates.updateRenderers(camera(8.0D, 8.0D, 8.0D));

        String schedulerLine = ClientProfilerState.debugLines().get(0);
        assertTrue(schedulerLine.startsWith("Chunk scheduler: 2 tracked, 0 ready, 2 admitted; last frame 0 dirty events, "
                + "2 admissions, 0 completions, 0 stale drops"), schedulerLine);
    }

    /**
     * An anonymous subclass, so each run of the game's own rebuild is logged in order.
     */
    private ChunkRenderer renderer(int x) {
        return new ChunkRenderer(world, x, 0, 0) {
            @Override
            public void updateRenderer() {
                super.updateRenderer();
                mainThreadBuilds.add(this);
            }
        };
    }

    private void chest(int x) {
        // The block and its tile entity both go at y 1, z 1.
        world.setBlockWithMetadata(x, 1, 1, Blocks.chest.id, 0);
        world.setTileEntity(x, 1, 1, new TileEntity());
    }

    /**
     * Runs frames until nothing is dirty or pending, then one more.
     */
    static void settle(PrioritizedChunkUpdates updates, ICamera camera, ChunkRenderer... renderers)
            throws InterruptedException {
        // 10,000,000,000 ns gives the frames ten seconds to settle before the test fails.
        long deadline = System.nanoTime() + 10000000000L;
        boolean busy;
        do {
            assertTrue(System.nanoTime() < deadline, "frames did not settle");
            // busy is read before the frame, so one extra frame runs after all is quiet to take
            // the last worker meshes; pending counts are shared, so renderers[0]'s access covers
            // the whole worker.
            busy = updates.rebuildAccess(renderers[0]).chandlersoptimizations$getAsyncMeshPendingBuilds() > 0;
            for (ChunkRenderer renderer : renderers) {
                busy |= renderer.dirty || updates.rebuildAccess(renderer).chandlersoptimizations$hasPendingAsyncMesh();
            }
            updates.updateRenderers(camera);
            Thread.sleep(1L);
        } while (busy);
    }
}
