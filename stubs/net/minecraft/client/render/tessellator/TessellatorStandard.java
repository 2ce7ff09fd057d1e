// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.client.render.tessellator;

import java.nio.ByteBuffer;

import net.minecraft.client.render.terrain.VertexConfig;
import net.minecraft.client.render.terrain.VertexData;

/**
 * Writes vertices into data. Colour, UV and lightmap join the layout when first set in a draw.
 */
public class TessellatorStandard {
    public static final int QUADS = 7;

    public boolean drawing;
    public VertexData data = new VertexData(1 << 16);
    private double translationX;
    private double translationY;
    private double translationZ;
    private int color;
    private double textureU;
    private double textureV;
    private int lightmapCoord;

    public void startDrawingQuads() {
        if (drawing) {
            throw new IllegalStateException("Already tessellating");
        }
        drawing = true;
        data.vertexCount = 0;
        data.buffer.clear();
        data.config = new VertexConfig();
        data.config.drawMode = QUADS;
        data.config.attributes.add("position");
    }

    public void setTranslation(double x, double y, double z) {
        translationX = x;
        translationY = y;
        translationZ = z;
    }

    public void setLightmapCoord(int coordinate) {
        lightmapCoord = coordinate;
        if (!data.config.enableLightmap) {
            data.config.enableLightmap = true;
            data.config.attributes.add("lightmap");
        }
    }

    public void setColorRGBA(int red, int green, int blue, int alpha) {
        color = (red & 255) << 24 | (green & 255) << 16 | (blue & 255) << 8 | (alpha & 255);
        if (!data.config.enableColor) {
            data.config.enableColor = true;
            data.config.attributes.add("color");
        }
    }

    public void setTextureUV(double u, double v) {
        textureU = u;
        textureV = v;
        if (!data.config.enableTexture) {
            data.config.enableTexture = true;
            data.config.attributes.add("uv");
        }
    }

    public void addVertex(double x, double y, double z) {
        if (!drawing) {
            throw new IllegalStateException("Not tessellating");
        }
        VertexConfig config = data.config;
        ensureRemaining(config.getVertexSize());
        ByteBuffer buffer = data.buffer;
        buffer.putFloat((float) (x + translationX)).putFloat((float) (y + translationY)).putFloat((float) (z + translationZ));
        for (String attribute : config.attributes) {
            if (attribute.equals("color")) {
                buffer.putInt(color);
            } else if (attribute.equals("uv")) {
                buffer.putFloat((float) textureU).putFloat((float) textureV);
            } else if (attribute.equals("lightmap")) {
                buffer.putInt(lightmapCoord);
            }
        }
        data.vertexCount++;
    }

    private void ensureRemaining(int bytes) {
        if (data.buffer.remaining() >= bytes) {
            return;
        }
        ByteBuffer grown = ByteBuffer.allocate(Math.max(data.buffer.capacity() * 2, data.buffer.position() + bytes));
        data.buffer.flip();
        grown.put(data.buffer);
        data.buffer = grown;
    }
}
