// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.client.render.terrain;

import net.minecraft.client.render.RenderBlocks;
import net.minecraft.client.render.block.model.BlockModel;
import net.minecraft.client.render.block.model.BlockModelDispatcher;
import net.minecraft.client.render.tessellator.TessellatorStandard;
import net.minecraft.core.world.World;

/**
 * Renders one 16x16x16 region of the world, from its block origin posX/posY/posZ.
 */
public class ChunkRenderer {
    private static final TessellatorStandard TESSELLATOR = new TessellatorStandard();
    private static int nextId;

    public final World world;
    public int id;
    public int posX;
    public int posY;
    public int posZ;
    /**
     * The region's centre.
     */
    public double xm;
    public double ym;
    public double zm;
    public boolean dirty = true;
    /**
     * The mesh: a layer's vertex data stays null when none of its blocks is in the region.
     */
    public VertexData solidData;
    public VertexData translucentData;
    public boolean hasRenderedSolidBlock;
    public boolean hasRenderedTranslucentBlock;

    public ChunkRenderer(World world, int posX, int posY, int posZ) {
        this.world = world;
        this.id = nextId++;
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.xm = posX + 8.0D;
        this.ym = posY + 8.0D;
        this.zm = posZ + 8.0D;
    }

    public void setDirty() {
        dirty = true;
    }

    /**
     * The game's rebuild, on the main thread over the live world: the solid layer, then the
     * translucent one, each drawn with the lightmap on, translated by -posX and -posZ.
     */
    public void updateRenderer() {
        dirty = false;
        RenderBlocks renderBlocks = new RenderBlocks(world);
        BlockModelDispatcher dispatcher = BlockModelDispatcher.getInstance();
        for (int layer = 0; layer < 2; layer++) {
            VertexData layerData = null;
            boolean rendered = false;
            for (int y = posY; y < posY + 16; y++) {
                for (int z = posZ; z < posZ + 16; z++) {
                    for (int x = posX; x < posX + 16; x++) {
                        BlockModel<?> model = dispatcher.getDispatch(world.getBlock(x, y, z));
                        if (model == null || model.renderLayer() != layer) {
                            continue;
                        }
                        if (layerData == null) {
                            layerData = TESSELLATOR.data;
                            TESSELLATOR.startDrawingQuads();
                            TESSELLATOR.setTranslation(-posX, 0.0D, -posZ);
                            TESSELLATOR.setLightmapCoord(world.getLightmapCoord(0, 0));
                            TESSELLATOR.setColorRGBA(255, 255, 255, 255);
                            TESSELLATOR.setTextureUV(0.0D, 0.0D);
                        }
                        rendered |= model.render(TESSELLATOR, renderBlocks, x, y, z);
                    }
                }
            }
            if (layerData != null) {
                TESSELLATOR.drawing = false;
                TESSELLATOR.setTranslation(0.0D, 0.0D, 0.0D);
                TESSELLATOR.data = new VertexData(layerData.buffer.capacity());
            }
            if (layer == 0) {
                solidData = layerData;
                hasRenderedSolidBlock = rendered;
            } else {
                translucentData = layerData;
                hasRenderedTranslucentBlock = rendered;
            }
        }
    }
}
