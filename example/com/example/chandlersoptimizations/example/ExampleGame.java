/*
 * Drives the mod outside the game: it fills a World with a stone-and-dirt floor, lays 18 chunk
 * renderers over it and feeds frames to PrioritizedChunkUpdates from a movable camera. runFrames
 * steps frames until the scheduler and the async worker go quiet. For each frame it prints which
 * renderers were built on the main thread, which were sent to the worker and which were given the
 * worker's mesh, then the profiler's debug lines. The static MAIN_THREAD_BUILDS list is filled by
 * each renderer's updateRenderer override and emptied once per frame, so loadRenderers comes
 * before runFrames and unloadRenderers comes last.
 */
package com.example.chandlersoptimizations.example;

import com.example.chandlersoptimizations.client.ClientProfilerState;
import com.example.chandlersoptimizations.client.chunk.ChunkDirtyDispatcher;
import com.example.chandlersoptimizations.client.chunk.PrioritizedChunkUpdates;
import com.example.chandlersoptimizations.client.terrain.AsyncMultiDrawRebuildAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.World;

/**
 * Plays the game's part around the mod's start: a small world, a 3x2x3 grid of chunk renderers, a
 * camera and its frames. Neither packaged in the mod's jar nor a test.
 */
public final class ExampleGame {
    /**
     * Filled by the renderers' updateRenderer override whenever the game's own rebuild runs;
     * runFrames reads it and clears it each frame, so it holds one frame's main-thread builds.
     */
    private static final List<ChunkRenderer> MAIN_THREAD_BUILDS = new ArrayList<ChunkRenderer>();
    /**
     * Frame number for the printout; it keeps counting across both runFrames calls.
     */
    private static int frame;

    private ExampleGame() {
    }

    public static void main(String[] args) throws InterruptedException {
        World world = new World(32);
        for (int x = 0; x < 48; x++) {
            for (int z = 0; z < 48; z++) {
                for (int y = 0; y < 32; y++) {
                    // Layers 0 to 6 are stone and layers 7 and 8 are dirt; every cell from 9 up
                    // stays air with full sky light 15.
                    if (y < 9) {
                        world.setBlockWithMetadata(x, y, z, y < 7 ? Blocks.stone.id : Blocks.dirt.id, 0);
                    } else {
                        world.setSavedLightValue(LightLayer.Sky, x, y, z, 15);
                    }
                }
            }
        }
        world.setBlockWithMetadata(20, 9, 20, Blocks.glass.id, 0);
        world.setBlockWithMetadata(36, 9, 4, Blocks.chest.id, 0);
        // The chest and its tile entity at 36,9,4 fall in renderers[2]'s region, x 32 to 47 and z
        // 0 to 15.
        world.setTileEntity(36, 9, 4, new TileEntity());

        ChunkRenderer[] renderers = new ChunkRenderer[18];
        for (int i = 0; i < renderers.length; i++) {
            // In chunk units renderer i sits at x = i % 3, z = i / 3 % 3 and y = i / 9; for
            // example, i = 7 gives 16,0,32 and i = 11 gives 32,16,0.
            renderers[i] = new ChunkRenderer(world, i % 3 * 16, i / 9 * 16, i / 3 % 3 * 16) {
                @Override
                public void updateRenderer() {
                    super.updateRenderer();
                    MAIN_THREAD_BUILDS.add(this);
                }
            };
        }
        // 24,20,24 lies in chunk 1,1,1, the middle column of the grid's upper layer.
        Camera camera = new Camera(24.0D, 20.0D, 24.0D);
        PrioritizedChunkUpdates updates = new PrioritizedChunkUpdates();

        System.out.println("Load: camera at 24,20,24");
        updates.loadRenderers(renderers);
        runFrames(updates, renderers, camera);

        System.out.println("Camera to 40,12,8; stone placed at 40,9,8 and 8,9,40");
        camera.x = 40.0D;
        camera.y = 12.0D;
        camera.z = 8.0D;
        world.setBlockWithMetadata(40, 9, 8, Blocks.stone.id, 0);
        world.setBlockWithMetadata(8, 9, 40, Blocks.stone.id, 0);
        // 40,9,8 lies in renderers[2] and 8,9,40 in renderers[6]; each gets its flag set and the
        // dispatcher told, so the scheduler drains the event at the start of the next
        // updateRenderers.
        for (ChunkRenderer renderer : new ChunkRenderer[] {renderers[2], renderers[6]}) {
            renderer.setDirty();
            ChunkDirtyDispatcher.rendererDirty(renderer);
        }
        runFrames(updates, renderers, camera);

        // Discards any pending worker builds and deactivates the dispatcher for this scheduler.
        updates.unloadRenderers();
        System.out.println("Unloaded");
    }

    /**
     * Runs frames until nothing is dirty or pending, then one more so the last worker results
     * are taken.
     */
    private static void runFrames(PrioritizedChunkUpdates updates, ChunkRenderer[] renderers, ICamera camera)
            throws InterruptedException {
        boolean busy;
        do {
            // The counts come from the one AsyncMultiDrawMeshPrep that all rebuilds share, so
            // renderers[0]'s access stands for the whole worker.
            AsyncMultiDrawRebuildAccess worker = updates.rebuildAccess(renderers[0]);
            // busy is taken before the frame runs, so the loop makes one more frame after
            // everything is quiet, and that frame takes the last finished worker meshes.
            busy = worker.chandlersoptimizations$getAsyncMeshPendingBuilds() > 0;
            boolean[] pendingBefore = new boolean[renderers.length];
            for (int i = 0; i < renderers.length; i++) {
                pendingBefore[i] = updates.rebuildAccess(renderers[i]).chandlersoptimizations$hasPendingAsyncMesh();
                busy |= renderers[i].dirty || pendingBefore[i];
            }

            updates.updateRenderers(camera);

            StringBuilder toWorker = new StringBuilder();
            StringBuilder fromWorker = new StringBuilder();
            for (int i = 0; i < renderers.length; i++) {
                boolean pendingAfter = updates.rebuildAccess(renderers[i]).chandlersoptimizations$hasPendingAsyncMesh();
                // A renderer that gained a pending generation this frame was submitted; one that
                // lost it without a main-thread build had its worker mesh installed, while a
                // rejected result falls back to buildOnMainThread and is listed under main thread
                // instead.
                if (!pendingBefore[i] && pendingAfter) {
                    toWorker.append(' ').append(name(renderers[i]));
                } else if (pendingBefore[i] && !pendingAfter && !MAIN_THREAD_BUILDS.contains(renderers[i])) {
                    fromWorker.append(' ').append(name(renderers[i]));
                }
            }
            StringBuilder mainThread = new StringBuilder();
            for (ChunkRenderer renderer : MAIN_THREAD_BUILDS) {
                mainThread.append(' ').append(name(renderer));
            }
            MAIN_THREAD_BUILDS.clear();
            System.out.println("frame " + (++frame) + ": built on main thread:" + mainThread
                    + "; sent to worker:" + toWorker + "; worker mesh taken:" + fromWorker
                    + "; worker " + worker.chandlersoptimizations$getAsyncMeshPendingBuilds() + " pending, "
                    + worker.chandlersoptimizations$getAsyncMeshCompletedBuilds() + " done, "
                    + worker.chandlersoptimizations$getAsyncMeshAvailableSlots() + " free slots"
                    + (worker.chandlersoptimizations$isAsyncMeshWorkerBusy() ? ", busy" : ""));
            for (String line : ClientProfilerState.debugLines()) {
                System.out.println("    " + line);
            }
            // Gives the worker thread time to finish builds between frames.
            Thread.sleep(10L);
        } while (busy);
    }

    // A renderer by its chunk coordinates.
    private static String name(ChunkRenderer renderer) {
        // Shifting right by 4 turns block coordinates into chunk ones; for example, posX 32 gives
        // 2.
        return (renderer.posX >> 4) + "," + (renderer.posY >> 4) + "," + (renderer.posZ >> 4);
    }

    /**
     * A fixed-position camera whose getters ignore partialTick; main moves it by writing the
     * fields between runFrames calls.
     */
    private static final class Camera implements ICamera {
        private double x;
        private double y;
        private double z;

        private Camera(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public double getX(float partialTick) {
            return x;
        }

        @Override
        public double getY(float partialTick) {
            return y;
        }

        @Override
        public double getZ(float partialTick) {
            return z;
        }
    }
}
