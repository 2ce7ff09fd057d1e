/*
 * Exercises AsyncMultiDrawMeshPrep's consumption pipeline. Captures of a cube at the world origin
 * are submitted and get a generation number; results are then polled once or discarded by that
 * generation. Other tests cover the limit on captures in flight and the refusal of captures
 * holding tile entities. waitUntil polls a condition because the builds finish on another thread.
 */
package com.example.chandlersoptimizations.client.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.world.World;

import org.junit.jupiter.api.Test;

class AsyncMultiDrawMeshPrepTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty world
     * and an idle prep.
     */
    private final World world = new World(32);
    private final AsyncMultiDrawMeshPrep prep = new AsyncMultiDrawMeshPrep();

    @Test
    void workerBuildsTheExposedFacesOfASubmittedRegion() throws InterruptedException {
        world.setBlockWithMetadata(3, 3, 3, Blocks.stone.id, 0);
        world.setBlockWithMetadata(4, 3, 3, Blocks.stone.id, 0);
        world.setBlockWithMetadata(8, 8, 8, Blocks.glass.id, 0);

        // Three blocks are placed: two touching stones and one lone glass block.
        final long generation = prep.submitForConsumption(capture(16));
        waitUntil(() -> prep.completedConsumptionCount() == 1);
        AsyncMultiDrawMeshPrep.ConsumptionResult result = prep.pollConsumptionResult(generation);

        assertTrue(result.isSafeForConsumption());
        // Three candidates match the three placed blocks.
        assertEquals(3, result.candidateCount());
        // Forty vertices are ten quads of four: the two stones' twelve faces less the two faces
        // they share.
        assertEquals(40, result.mesh().solidData.vertexCount);
        // Twenty-four vertices are the glass block's six faces, which end up in the translucent
        // layer.
        assertEquals(24, result.mesh().translucentData.vertexCount);
        assertTrue(result.mesh().hasRenderedTranslucentBlock);
        // A result can be taken only once, so a second poll of the same generation gives null.
        assertNull(prep.pollConsumptionResult(generation));
    }

    @Test
    void discardedGenerationsNeverComeBack() throws InterruptedException {
        world.setBlockWithMetadata(3, 3, 3, Blocks.stone.id, 0);
        long finished = prep.submitForConsumption(capture(16));
        waitUntil(() -> prep.completedConsumptionCount() == 1);
        // Discarding a finished result removes it from the completed count.
        prep.discardConsumptionResult(finished);
        assertEquals(0, prep.completedConsumptionCount());

        // queued ends up holding the last of eight generations, which may still be waiting or
        // building when it is discarded.
        long queued = 0L;
        for (int i = 0; i < 8; i++) {
            queued = prep.submitForConsumption(capture(16));
        }
        prep.discardConsumptionResult(queued);
        waitUntil(() -> prep.pendingBuildCount() == 0);
        // The other seven builds still complete; only the discarded generation is dropped.
        assertEquals(7, prep.completedConsumptionCount());
        assertNull(prep.pollConsumptionResult(queued));
    }

    @Test
    void acceptsNoMoreThanThePipelineDepthUntilAResultIsPolled() throws InterruptedException {
        int accepted = 0;
        long first = 0L;
        // The pipeline is at most 96 deep.
        while (accepted <= 96) {
            // A one-block capture keeps each build cheap, so the limit is reached by count rather
            // than by size.
            AsyncMultiDrawMeshPrep.Capture capture = capture(1);
            // A null capture is treated as back-pressure. The loop waits until no build is pending
            // and stops only when no consumption slot is left; otherwise it tries again.
            if (capture == null) {
                waitUntil(() -> prep.pendingBuildCount() == 0);
                if (prep.availableConsumptionSlots() == 0) {
                    break;
                }
                continue;
            }
            long generation = prep.submitForConsumption(capture);
            // A generation of 0 means nothing was accepted (the tile-entity test expects 0L from a
            // refused submit), so first keeps the first real generation.
            first = first == 0L ? generation : first;
            accepted++;
        }

        // The limit is the build queue's capacity plus 16. Unpolled results count toward it, and
        // polling one result frees exactly one slot.
        assertEquals(AsyncMultiDrawMeshPrep.pendingBuildCapacity() + 16, accepted);
        assertFalse(prep.canAcceptConsumptionCapture());
        assertNotNull(prep.pollConsumptionResult(first));
        assertEquals(1, prep.availableConsumptionSlots());
    }

    @Test
    void refusesACaptureHoldingATileEntity() {
        // A chest with a tile entity makes the capture unsafe to build off the main thread.
        world.setBlockWithMetadata(2, 2, 2, Blocks.chest.id, 0);
        world.setTileEntity(2, 2, 2, new TileEntity());

        AsyncMultiDrawMeshPrep.Capture capture = capture(16);

        assertFalse(capture.isSafeForConsumption());
        // Submitting an unsafe capture returns generation 0 and queues no build.
        assertEquals(0L, prep.submitForConsumption(capture));
        assertEquals(0, prep.pendingBuildCount());
    }

    private AsyncMultiDrawMeshPrep.Capture capture(int size) {
        // The capture covers the cube of edge size from the origin. The final argument is the
        // packed lightmap coordinate for sky 0 and block 0.
        return prep.tryBeginConsumptionCapture(world, 0, 0, 0, size, size, size, 0, 0, true, world.getLightmapCoord(0, 0));
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 seconds (10,000,000,000 ns), checked every millisecond.
        long deadline = System.nanoTime() + 10000000000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(1L);
        }
    }
}
