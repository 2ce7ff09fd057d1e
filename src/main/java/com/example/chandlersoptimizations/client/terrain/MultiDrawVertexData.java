/*
 * Static helpers that copy a tessellator's written vertex bytes into a right-sized VertexData and
 * hash vertex data so two passes can be compared. copy and hash both treat null or zero-vertex
 * data as absent, returning null and 0 respectively. hash reuses the seed and prime from
 * MultiDrawMeshPrepResult.Builder, so its values combine consistently with that builder's
 * candidate hash.
 */
package com.example.chandlersoptimizations.client.terrain;

import java.nio.ByteBuffer;

import net.minecraft.client.render.terrain.VertexConfig;
import net.minecraft.client.render.terrain.VertexData;
import net.minecraft.client.render.tessellator.TessellatorStandard;

public final class MultiDrawVertexData {
    private MultiDrawVertexData() {
    }

    public static VertexData finishMeshPass(TessellatorStandard tessellator) {
        // The drawing flag is cleared before copying. The method returns copy's result, so it is
        // null when nothing was written.
        tessellator.drawing = false;
        return copy(tessellator.data);
    }

    public static VertexData copy(VertexData source) {
        if (source == null || source.vertexCount <= 0) {
            return null;
        }
        // The position is the number of bytes written so far. If 112 bytes were written, the copy
        // is sized from 112 and receives exactly those bytes.
        int byteCount = source.buffer.position();
        if (byteCount <= 0) {
            return null;
        }

        VertexData copy = new VertexData(byteCount);
        copy.config = source.config.copy();
        copy.vertexCount = source.vertexCount;

        // A duplicate is flipped so the source's own position and limit stay untouched. After the
        // flip the limit is the old position, so put transfers only the written bytes.
        ByteBuffer sourceBuffer = source.buffer.duplicate();
        sourceBuffer.flip();
        copy.buffer.clear();
        copy.buffer.put(sourceBuffer);
        return copy;
    }

    // FNV-1a over the written bytes, the vertex count and the config signature.
    static long hash(VertexData data) {
        // Null and empty data both hash to 0. matches therefore cannot tell an absent pass from an
        // empty one by hash, and the vertex counts are 0 in both cases.
        if (data == null || data.vertexCount <= 0) {
            return 0L;
        }

        long hash = MultiDrawMeshPrepResult.Builder.HASH_OFFSET;
        ByteBuffer buffer = data.buffer.duplicate();
        buffer.flip();
        while (buffer.hasRemaining()) {
            hash ^= buffer.get() & 0xffL;
            hash *= MultiDrawMeshPrepResult.Builder.HASH_PRIME;
        }
        // The vertex count and config signature are mixed after the bytes, so identical bytes
        // under a different count or layout give a different hash.
        hash ^= data.vertexCount & 0xffffffffL;
        hash *= MultiDrawMeshPrepResult.Builder.HASH_PRIME;
        hash ^= configSignature(data.config) & 0xffffffffL;
        return hash * MultiDrawMeshPrepResult.Builder.HASH_PRIME;
    }

    /**
     * Folds the draw mode, the four enable flags, the vertex size and the attributes' hashCode
     * into a base-31 polynomial. Overflow simply wraps. A null config gives 0.
     */
    static int configSignature(VertexConfig config) {
        if (config == null) {
            return 0;
        }
        int signature = config.drawMode;
        signature = signature * 31 + (config.enableColor ? 1 : 0);
        signature = signature * 31 + (config.enableTexture ? 1 : 0);
        signature = signature * 31 + (config.enableNormal ? 1 : 0);
        signature = signature * 31 + (config.enableLightmap ? 1 : 0);
        signature = signature * 31 + config.getVertexSize();
        signature = signature * 31 + config.attributes.hashCode();
        return signature;
    }
}
