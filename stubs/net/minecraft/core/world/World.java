// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.core.world;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.block.material.Material;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.biome.Biome;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.season.SeasonManager;
import net.minecraft.core.world.type.WorldType;

/**
 * A world of chunks, made empty on first use. Blocks, metadata, light and tile entities are set
 * by hand; there is no lighting engine.
 */
public class World implements WorldSource {
    private static final int[][] NEIGHBOURS = {{0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};

    public final WorldType worldType = new WorldType();
    public int skyDarken;
    private final int heightBlocks;
    private final float[] brightnessRamp = worldType.getBrightnessRamp();
    private final SeasonManager seasonManager = new SeasonManager();
    private final Map<Long, Chunk> chunks = new HashMap<Long, Chunk>();

    public World(int heightBlocks) {
        this.heightBlocks = heightBlocks;
    }

    public int getHeightBlocks() {
        return heightBlocks;
    }

    public Chunk getChunkFromChunkCoords(int chunkX, int chunkZ) {
        Long key = ((long) chunkX << 32) | (chunkZ & 0xffffffffL);
        Chunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new Chunk(heightBlocks);
            chunks.put(key, chunk);
        }
        return chunk;
    }

    public void setBlockWithMetadata(int x, int y, int z, int id, int metadata) {
        chunkAt(x, z).setBlock(x & 15, y, z & 15, id, metadata);
    }

    public void setSavedLightValue(LightLayer layer, int x, int y, int z, int value) {
        chunkAt(x, z).setSavedLightValue(layer, x & 15, y, z & 15, value);
    }

    public void setTileEntity(int x, int y, int z, TileEntity tileEntity) {
        chunkAt(x, z).setTileEntity(x & 15, y, z & 15, tileEntity);
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        return isInHeight(y) ? chunkAt(x, z).getBlockId(x & 15, y, z & 15) : 0;
    }

    @Override
    public Block<?> getBlock(int x, int y, int z) {
        return Blocks.getBlock(getBlockId(x, y, z));
    }

    @Override
    public TileEntity getTileEntity(int x, int y, int z) {
        return isInHeight(y) ? chunkAt(x, z).getTileEntity(x & 15, y, z & 15) : null;
    }

    @Override
    public float getBrightness(int x, int y, int z, int blockLightValue) {
        return brightnessRamp[Math.max(0, Math.min(15, Math.max(getLightValue(x, y, z), blockLightValue)))];
    }

    /**
     * Lit interior surfaces, and places above or below the world, take the brightest light of
     * their six neighbours.
     */
    @Override
    public int getLightmapCoord(int x, int y, int z, int blockLightValue) {
        int sky = getSavedLightValue(LightLayer.Sky, x, y, z);
        int block = Math.max(getSavedLightValue(LightLayer.Block, x, y, z), blockLightValue);
        Block<?> here = getBlock(x, y, z);
        if (!isInHeight(y) || (here != null && here.isLitInteriorSurface)) {
            for (int[] offset : NEIGHBOURS) {
                sky = Math.max(sky, getSavedLightValue(LightLayer.Sky, x + offset[0], y + offset[1], z + offset[2]));
                block = Math.max(block, getSavedLightValue(LightLayer.Block, x + offset[0], y + offset[1], z + offset[2]));
            }
        }
        return getLightmapCoord(sky, block);
    }

    @Override
    public int getLightmapCoord(int skylight, int blocklight) {
        return Math.max(0, Math.min(15, skylight)) << 4 | Math.max(0, Math.min(15, blocklight));
    }

    @Override
    public float getLightBrightness(int x, int y, int z) {
        return brightnessRamp[getLightValue(x, y, z)];
    }

    @Override
    public int getBlockMetadata(int x, int y, int z) {
        return isInHeight(y) ? chunkAt(x, z).getBlockMetadata(x & 15, y, z & 15) : 0;
    }

    @Override
    public Material getBlockMaterial(int x, int y, int z) {
        Block<?> block = getBlock(x, y, z);
        return block == null ? Material.air : block.getMaterial();
    }

    @Override
    public boolean isBlockOpaqueCube(int x, int y, int z) {
        Block<?> block = getBlock(x, y, z);
        return block != null && block.isSolidRender();
    }

    @Override
    public boolean isBlockNormalCube(int x, int y, int z) {
        Block<?> block = getBlock(x, y, z);
        return block != null && block.getMaterial().blocksMotion() && block.isCubeShaped();
    }

    @Override
    public double getBlockTemperature(int x, int z) {
        return chunkAt(x, z).getBlockTemperature(x & 15, z & 15);
    }

    @Override
    public double getBlockHumidity(int x, int z) {
        return chunkAt(x, z).getBlockHumidity(x & 15, z & 15);
    }

    @Override
    public SeasonManager getSeasonManager() {
        return seasonManager;
    }

    @Override
    public Biome getBlockBiome(int x, int y, int z) {
        return isInHeight(y) ? chunkAt(x, z).getSection(y >> 4).getBiome(x & 15, y & 15, z & 15) : null;
    }

    /**
     * Reads above or below the world answer from its top or bottom layer.
     */
    @Override
    public int getSavedLightValue(LightLayer layer, int x, int y, int z) {
        return chunkAt(x, z).getSavedLightValue(layer, x & 15, Math.max(0, Math.min(heightBlocks - 1, y)), z & 15);
    }

    @Override
    public boolean isRetro() {
        return false;
    }

    private int getLightValue(int x, int y, int z) {
        if (y < 0) {
            return 0;
        }
        if (y >= heightBlocks) {
            return Math.max(0, 15 - skyDarken);
        }
        return Math.max(getSavedLightValue(LightLayer.Sky, x, y, z) - skyDarken, getSavedLightValue(LightLayer.Block, x, y, z));
    }

    private boolean isInHeight(int y) {
        return y >= 0 && y < heightBlocks;
    }

    private Chunk chunkAt(int x, int z) {
        return getChunkFromChunkCoords(x >> 4, z >> 4);
    }
}
