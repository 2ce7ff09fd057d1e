/*
 * Unit tests for PrioritizedChunkScheduler, driven directly with renderers on a null world and
 * cameras from the static camera helper. They check the admission order and how repeated markDirty
 * calls merge. They check how renderers that stop being dirty are dropped or kept across poll,
 * release and complete. They also check that updateCamera reports a change only when the camera
 * crosses into another chunk. Each test gets a fresh scheduler from the instance field.
 */
package com.example.chandlersoptimizations.client.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.terrain.ChunkRenderer;

import org.junit.jupiter.api.Test;

class PrioritizedChunkSchedulerTest {
    private final PrioritizedChunkScheduler scheduler = new PrioritizedChunkScheduler();

    @Test
    void admitsByRingThenDistanceThenVerticalGapThenIdThenSequence() {
        // With the camera in chunk 0,0,0, far sits 32 blocks up yet comes before the renderers 16
        // blocks along x, so ring outranks distance; those three tie on position, so id 3 goes
        // before 5, and the two id-3 renderers keep their seed order.
        ChunkRenderer near = renderer(0, 16, 0);
        ChunkRenderer far = renderer(0, 32, 0);
        ChunkRenderer sameDistanceSmallerGap = renderer(0, 0, 0);
        sameDistanceSmallerGap.ym = 40.0D;
        ChunkRenderer ringOneHighId = renderer(16, 0, 0);
        ChunkRenderer ringOneLowId = renderer(16, 0, 0);
        ChunkRenderer ringOneLowIdLater = renderer(16, 0, 0);
        ringOneHighId.id = 5;
        ringOneLowId.id = 3;
        ringOneLowIdLater.id = 3;

        scheduler.updateCamera(camera(8.0D, 8.0D, 8.0D));
        scheduler.seed(new ChunkRenderer[] {ringOneHighId, far, ringOneLowId, sameDistanceSmallerGap, ringOneLowIdLater, near}, 0, 1);

        ChunkRenderer[] expected = {near, sameDistanceSmallerGap, far, ringOneLowId, ringOneLowIdLater, ringOneHighId};
        for (ChunkRenderer renderer : expected) {
            assertSame(renderer, scheduler.pollClosest().renderer());
        }
        assertNull(scheduler.pollClosest());
        // Every polled renderer stays admitted, since none was completed or released.
        assertEquals(6, scheduler.admittedCount());
    }

    @Test
    void mergesQueueSourceAndHoleReason() {
        ChunkRenderer strong = renderer(0, 0, 0);
        ChunkRenderer weak = renderer(0, 0, 0);

        // markDirty returns true only for a renderer not yet tracked.
        assertTrue(scheduler.markDirty(strong, 3, 2));
        assertFalse(scheduler.markDirty(strong, 0, 1));
        scheduler.markDirty(strong, 4, 3);
        scheduler.markDirty(strong, 7, 5);
        scheduler.markDirty(weak, 0, 1);
        scheduler.markDirty(weak, 4, 3);

        PrioritizedChunkScheduler.Admission first = scheduler.pollClosest();
        PrioritizedChunkScheduler.Admission second = scheduler.pollClosest();
        // After sources 3, 0, 4 and 7 the admission carries 7, the largest, and weak's 0 and 4
        // give 4; the hole reason ends at 2 for strong after 2, 1, 3 and 5, and at 3 for weak
        // after 1 and 3.
        assertSame(strong, first.renderer());
        assertEquals(7, first.queueSource());
        assertEquals(2, first.holeReason());
        assertSame(weak, second.renderer());
        assertEquals(4, second.queueSource());
        assertEquals(3, second.holeReason());
    }

    @Test
    void dropsRenderersThatAreNoLongerDirtyAndRequeuesThoseThatAre() {
        ChunkRenderer stale = renderer(0, 0, 0);
        ChunkRenderer kept = renderer(16, 0, 0);
        ChunkRenderer clean = renderer(32, 0, 0);
        // seed skips a renderer that is not dirty, hence two tracked.
        clean.dirty = false;
        scheduler.seed(new ChunkRenderer[] {stale, kept, clean}, 0, 1);
        assertEquals(2, scheduler.trackedCount());

        // Clearing dirty after seeding makes the poll drop stale rather than return it.
        stale.dirty = false;
        assertSame(kept, scheduler.pollClosest().renderer());
        assertFalse(scheduler.contains(stale));

        // Release and complete both put a still-dirty renderer back in the ready set; once it is
        // clean, release leaves nothing tracked or admitted.
        scheduler.release(kept);
        assertEquals(1, scheduler.readyCount());
        scheduler.pollClosest();
        scheduler.complete(kept);
        assertEquals(1, scheduler.readyCount());

        scheduler.pollClosest();
        kept.dirty = false;
        scheduler.release(kept);
        assertEquals(0, scheduler.trackedCount());
        assertEquals(0, scheduler.admittedCount());
    }

    @Test
    void reprioritisesOnlyWhenTheCameraCrossesIntoAnotherChunk() {
        ChunkRenderer west = renderer(0, 0, 0);
        ChunkRenderer east = renderer(64, 0, 0);
        // The first position counts as a change; 15.9 stays in chunk 0, and 72 moves to chunk 4,
        // where east sits, so east is polled first even though west was released back to ready.
        assertTrue(scheduler.updateCamera(camera(8.0D, 8.0D, 8.0D)));
        scheduler.seed(new ChunkRenderer[] {east, west}, 0, 1);

        assertFalse(scheduler.updateCamera(camera(15.9D, 8.0D, 8.0D)));
        assertSame(west, scheduler.pollClosest().renderer());
        scheduler.release(west);

        assertTrue(scheduler.updateCamera(camera(72.0D, 8.0D, 8.0D)));
        assertSame(east, scheduler.pollClosest().renderer());
    }

    /**
     * Fresh renderers come out dirty, since seed tracks them without a setDirty call.
     */
    private static ChunkRenderer renderer(int x, int y, int z) {
        return new ChunkRenderer(null, x, y, z);
    }

    /**
     * Static so the updates test can reuse it; the camera ignores partialTick.
     */
    static ICamera camera(final double x, final double y, final double z) {
        return new ICamera() {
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
        };
    }
}
