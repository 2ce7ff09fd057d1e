package com.example.chandlersoptimizations.client.terrain;

import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.tessellator.TessellatorStandard;

/**
 * One per worker thread and reused across builds: the worker's own tessellator, RenderBlocks and
 * translucent candidate array.
 */
final class MultiDrawMeshBuildContext {
    private final TessellatorStandard tessellator = new TessellatorStandard();
    private final RenderBlocks renderBlocks = new RenderBlocks(null);
    private int[] translucentCandidates = new int[0];

    TessellatorStandard tessellator() {
        return tessellator;
    }

    RenderBlocks renderBlocks() {
        return renderBlocks;
    }

    /**
     * Returns an array of at least count entries, reused while it is big enough.
     */
    int[] translucentCandidates(int count) {
        if (translucentCandidates.length < count) {
            translucentCandidates = new int[count];
        }
        return translucentCandidates;
    }

    BlockRenderContext.Scope open(MultiDrawWorldSnapshot snapshot) {
        return new BlockRenderContext.Scope(renderBlocks, snapshot);
    }
}
