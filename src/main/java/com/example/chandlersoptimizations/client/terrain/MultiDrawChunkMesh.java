/*
 * Holds one built chunk mesh in final fields: vertex data for the solid and translucent passes,
 * whether each pass drew any block, the tile entities to render, and a sky-lit flag.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.util.List;

import net.minecraft.client.render.terrain.VertexData;
import net.minecraft.core.block.entity.TileEntity;

public final class MultiDrawChunkMesh {
    /**
     * Null when no solid pass was started; the worker build leaves it null for regions without
     * layer 0 blocks.
     */
    public final VertexData solidData;
    public final VertexData translucentData;
    public final boolean hasRenderedSolidBlock;
    public final boolean hasRenderedTranslucentBlock;
    public final List<TileEntity> renderableBlockEntities;
    /**
     * The worker build sets this from whether its world snapshot accessed a lit chunk.
     */
    public final boolean skyLit;

    public MultiDrawChunkMesh(
        VertexData solidData,
        VertexData translucentData,
        boolean hasRenderedSolidBlock,
        boolean hasRenderedTranslucentBlock,
        List<TileEntity> renderableBlockEntities,
        boolean skyLit
    ) {
        this.solidData = solidData;
        this.translucentData = translucentData;
        this.hasRenderedSolidBlock = hasRenderedSolidBlock;
        this.hasRenderedTranslucentBlock = hasRenderedTranslucentBlock;
        this.renderableBlockEntities = renderableBlockEntities;
        this.skyLit = skyLit;
    }
}
