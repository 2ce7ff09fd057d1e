// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.core.world.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.block.entity.TileEntity;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.biome.Biome;

/**
 * A 16-block column of sections. x and z are local (0..15), y is the world's.
 */
public class Chunk {
    private final ChunkSection[] sections;
    private final Map<Integer, TileEntity> tileEntities = new HashMap<Integer, TileEntity>();
    private final double[] temperatures = new double[256];
    private final double[] humidities = new double[256];

    public Chunk(int heightBlocks) {
        sections = new ChunkSection[heightBlocks >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new ChunkSection(Biome.plains);
        }
    }

    public ChunkSection getSection(int sectionY) {
        return sections[sectionY];
    }

    public TileEntity getTileEntity(int x, int y, int z) {
        return tileEntities.get(key(x, y, z));
    }

    public void setTileEntity(int x, int y, int z, TileEntity tileEntity) {
        tileEntities.put(key(x, y, z), tileEntity);
    }

    public double getBlockTemperature(int x, int z) {
        return temperatures[z << 4 | x];
    }

    public double getBlockHumidity(int x, int z) {
        return humidities[z << 4 | x];
    }

    public int getBlockId(int x, int y, int z) {
        return sections[y >> 4].getBlockId(ChunkSection.makeBlockIndex(x, y & 15, z));
    }

    public int getBlockMetadata(int x, int y, int z) {
        return sections[y >> 4].getMetadata(ChunkSection.makeBlockIndex(x, y & 15, z));
    }

    public void setBlock(int x, int y, int z, int id, int metadata) {
        sections[y >> 4].setBlock(ChunkSection.makeBlockIndex(x, y & 15, z), id, metadata);
    }

    public int getSavedLightValue(LightLayer layer, int x, int y, int z) {
        return sections[y >> 4].getLight(layer, ChunkSection.makeBlockIndex(x, y & 15, z));
    }

    public void setSavedLightValue(LightLayer layer, int x, int y, int z, int value) {
        sections[y >> 4].setLight(layer, ChunkSection.makeBlockIndex(x, y & 15, z), value);
    }

    private static int key(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }
}
