// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.client.render.terrain;

import java.nio.ByteBuffer;

/**
 * Vertices as bytes. The buffer's position is the number of bytes written.
 */
public class VertexData {
    public VertexConfig config = new VertexConfig();
    public int vertexCount;
    public ByteBuffer buffer;

    public VertexData(int capacity) {
        buffer = ByteBuffer.allocate(capacity);
    }
}
