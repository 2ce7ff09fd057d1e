package com.example.chandlersoptimizations.client.terrain;

import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.tessellator.TessellatorStandard;
import net.minecraft.core.world.WorldSource;

/**
 * Renders block models off the main thread, into a worker's own tessellator and through a
 * RenderBlocks pointed at a world snapshot.
 */
final class BlockRenderContext {
    private BlockRenderContext() {
    }

    /**
     * Returns whether the model emitted any geometry.
     */
    static boolean renderBlock(
        TessellatorStandard tessellator,
        RenderBlocks renderBlocks,
        BlockModel<?> model,
        int x,
        int y,
        int z
    ) {
        return model.render(tessellator, renderBlocks, x, y, z);
    }

    /**
     * Points a RenderBlocks at a world until close. The snapshot's buffers go back to the pool
     * right after each build, so nothing may read them through the RenderBlocks afterwards.
     */
    static final class Scope {
        private final RenderBlocks renderBlocks;

        Scope(RenderBlocks renderBlocks, WorldSource world) {
            this.renderBlocks = renderBlocks;
            renderBlocks.blockAccess = world;
        }

        void close() {
            renderBlocks.blockAccess = null;
        }
    }
}
