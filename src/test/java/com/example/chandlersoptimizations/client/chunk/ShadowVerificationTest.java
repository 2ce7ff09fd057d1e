/*
 * Builds two neighbouring 16-block regions over a stone floor lit by sky light, with one glass
 * block and one block-light cell, then drives PrioritizedChunkUpdates through load, settle and
 * unload. It then reads the profiler's third debug line and expects both regions' worker meshes to
 * have been compared with the main thread's build and to match exactly.
 */
package com.example.chandlersoptimizations.client.chunk;

import static com.example.chandlersoptimizations.client.chunk.PrioritizedChunkSchedulerTest.camera;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.chandlersoptimizations.client.ClientProfilerState;

import net.minecraft.client.render.terrain.ChunkRenderer;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.World;

import org.junit.jupiter.api.Test;

/**
 * Runs on its own, with consumption off and the profiler on (see pom.xml).
 */
class ShadowVerificationTest {
    @Test
    void theWorkersMeshMatchesTheMainThreadsExactly() throws InterruptedException {
        // The floor spans x 0 to 31 and z 0 to 15, so both renderers get stone at y 0 and sky
        // light 15 at y 1.
        World world = new World(32);
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 16; z++) {
                world.setBlockWithMetadata(x, 0, z, Blocks.stone.id, 0);
                world.setSavedLightValue(LightLayer.Sky, x, 1, z, 15);
            }
        }
        // Glass at x 20 falls in the second region and gives it a translucent layer, while the
        // block light at 3,1,3 sits in the first region.
        world.setBlockWithMetadata(20, 1, 4, Blocks.glass.id, 0);
        world.setSavedLightValue(LightLayer.Block, 3, 1, 3, 7);
        // Renderer origins are x 0 and x 16, and each covers 16 blocks on every axis.
        ChunkRenderer[] renderers = {new ChunkRenderer(world, 0, 0, 0), new ChunkRenderer(world, 16, 0, 0)};
        PrioritizedChunkUpdates updates = new PrioritizedChunkUpdates();

        updates.loadRenderers(renderers);
        PrioritizedChunkUpdatesTest.settle(updates, camera(8.0D, 8.0D, 8.0D), renderers);
        updates.unloadRenderers();

        String shadowLine = ClientProfilerState.debugLines().get(2);
        // "2 compared" is one comparison per renderer. Matching only the prefix leaves the rest of
        // the line free.
        assertTrue(shadowLine.startsWith("Mesh prep shadow: 2 compared, 2 exact, 0 mismatched"), shadowLine);
    }
}
