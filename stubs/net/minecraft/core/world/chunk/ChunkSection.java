// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.core.world.chunk;

import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.biome.Biome;

/**
 * A 16x16x16 slice of a chunk. Its arrays stay null until something is written to them.
 */
public class ChunkSection {
    public short[] blocks;
    /**
     * Metadata, a byte a block.
     */
    public Layer data;
    /**
     * Light, a nibble a block: two a byte, the even index in the low nibble.
     */
    public Layer skylightMap;
    public Layer blocklightMap;
    private final Biome biome;

    public ChunkSection(Biome biome) {
        this.biome = biome;
    }

    public static int makeBlockIndex(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public Biome getBiome(int x, int y, int z) {
        return biome;
    }

    int getBlockId(int index) {
        return blocks == null ? 0 : blocks[index] & 16383;
    }

    int getMetadata(int index) {
        return data == null ? 0 : data.data[index] & 255;
    }

    void setBlock(int index, int id, int metadata) {
        if (blocks == null) {
            blocks = new short[4096];
            data = new Layer(4096);
        }
        blocks[index] = (short) id;
        data.data[index] = (byte) metadata;
    }

    int getLight(LightLayer layer, int index) {
        Layer map = layer == LightLayer.Sky ? skylightMap : blocklightMap;
        if (map == null) {
            return 0;
        }
        int packed = map.data[index >> 1] & 255;
        return (index & 1) == 0 ? packed & 15 : packed >> 4;
    }

    void setLight(LightLayer layer, int index, int value) {
        if (layer == LightLayer.Sky && skylightMap == null) {
            skylightMap = new Layer(2048);
        } else if (layer == LightLayer.Block && blocklightMap == null) {
            blocklightMap = new Layer(2048);
        }
        byte[] nibbles = (layer == LightLayer.Sky ? skylightMap : blocklightMap).data;
        int packed = nibbles[index >> 1] & 255;
        nibbles[index >> 1] = (byte) ((index & 1) == 0 ? (packed & 0xF0) | (value & 15) : (packed & 0x0F) | (value & 15) << 4);
    }

    public static final class Layer {
        public final byte[] data;

        Layer(int length) {
            data = new byte[length];
        }
    }
}
