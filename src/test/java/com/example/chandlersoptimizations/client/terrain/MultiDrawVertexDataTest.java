/*
 * Checks that MultiDrawVertexData.finishMeshPass ends a tessellator's draw and returns a copy of
 * its written vertices, leaving the source's write position alone. It also checks that hash
 * depends on both the vertex bytes and the layout, and gives 0 for no vertices or null.
 */
package com.example.chandlersoptimizations.client.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.client.render.terrain.VertexData;
import net.minecraft.client.render.tessellator.TessellatorStandard;

import org.junit.jupiter.api.Test;

class MultiDrawVertexDataTest {
    @Test
    void copyHoldsTheWrittenBytesAndHashesLikeItsSource() {
        TessellatorStandard tessellator = quad(0.0D);
        VertexData source = tessellator.data;
        int written = source.buffer.position();

        VertexData copy = MultiDrawVertexData.finishMeshPass(tessellator);

        assertFalse(tessellator.drawing);
        assertEquals(4, copy.vertexCount);
        assertEquals(written, copy.buffer.position());
        // The source buffer's position is unchanged, so the copy is taken without consuming the
        // source.
        assertEquals(written, source.buffer.position());
        assertEquals(MultiDrawVertexData.hash(source), MultiDrawVertexData.hash(copy));
        // Changing only a layout flag changes the hash, so the hash covers the config as well as
        // the bytes.
        copy.config.enableNormal = true;
        assertNotEquals(MultiDrawVertexData.hash(source), MultiDrawVertexData.hash(copy));
    }

    @Test
    void hashFollowsTheBytesAndIsZeroWithoutVertices() {
        // The two quads differ only in y, so differing bytes must give differing hashes.
        assertNotEquals(MultiDrawVertexData.hash(quad(0.0D).data), MultiDrawVertexData.hash(quad(1.0D).data));

        TessellatorStandard empty = new TessellatorStandard();
        // A draw started with no vertices finishes as null, and its data hashes to 0.
        empty.startDrawingQuads();
        assertNull(MultiDrawVertexData.finishMeshPass(empty));
        assertEquals(0L, MultiDrawVertexData.hash(empty.data));
        assertEquals(0L, MultiDrawVertexData.hash(null));
    }

    /**
     * The corner index is used as x, giving four distinct vertices rather than a true square;
     * colour and UV are the same for all four.
     */
    private static TessellatorStandard quad(double y) {
        TessellatorStandard tessellator = new TessellatorStandard();
        tessellator.startDrawingQuads();
        tessellator.setColorRGBA(255, 0, 0, 255);
        tessellator.setTextureUV(0.5D, 0.25D);
        for (int corner = 0; corner < 4; corner++) {
            tessellator.addVertex(corner, y, 1.0D);
        }
        return tessellator;
    }
}
