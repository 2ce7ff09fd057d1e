// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.client.render.block.model;

import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.tessellator.TessellatorStandard;
import net.minecraft.core.block.Block;
import net.minecraft.core.world.WorldSource;

/**
 * Draws a block as a cube: one quad for each face whose neighbour is not an opaque cube, lit by
 * that neighbour's light. Its texture is the block id's column of the atlas.
 */
public class BlockModel<T extends Block<?>> {
    // Neighbour offset, then the four corners of the face between them.
    private static final int[][] FACES = {
        {0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
        {0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
        {0, 0, -1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0},
        {0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
        {-1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0},
        {1, 0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1}
    };

    public final T block;
    private final int renderLayer;

    public BlockModel(T block, int renderLayer) {
        this.block = block;
        this.renderLayer = renderLayer;
    }

    /**
     * 0 solid, 1 translucent.
     */
    public int renderLayer() {
        return renderLayer;
    }

    public boolean render(TessellatorStandard tessellator, RenderBlocks renderBlocks, int x, int y, int z) {
        WorldSource world = renderBlocks.blockAccess;
        boolean rendered = false;
        for (int[] face : FACES) {
            int neighbourX = x + face[0];
            int neighbourY = y + face[1];
            int neighbourZ = z + face[2];
            if (world.isBlockOpaqueCube(neighbourX, neighbourY, neighbourZ)) {
                continue;
            }
            tessellator.setLightmapCoord(world.getLightmapCoord(neighbourX, neighbourY, neighbourZ, 0));
            for (int corner = 0; corner < 4; corner++) {
                int offset = 3 + corner * 3;
                tessellator.setTextureUV((block.id + (corner == 1 || corner == 2 ? 1 : 0)) / 64.0D, corner >= 2 ? 1.0D : 0.0D);
                tessellator.addVertex(x + face[offset], y + face[offset + 1], z + face[offset + 2]);
            }
            rendered = true;
        }
        return rendered;
    }
}
