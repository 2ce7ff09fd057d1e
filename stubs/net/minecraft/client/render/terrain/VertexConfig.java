// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.client.render.terrain;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of a vertex: its position, then each enabled attribute in the order of attributes.
 * The stand-in draws no normals.
 */
public class VertexConfig {
    public int drawMode;
    public boolean enableColor;
    public boolean enableTexture;
    public boolean enableNormal;
    public boolean enableLightmap;
    public List<String> attributes = new ArrayList<String>();

    public int getVertexSize() {
        return 12 + (enableColor ? 4 : 0) + (enableTexture ? 8 : 0) + (enableLightmap ? 4 : 0);
    }

    public VertexConfig copy() {
        VertexConfig copy = new VertexConfig();
        copy.drawMode = drawMode;
        copy.enableColor = enableColor;
        copy.enableTexture = enableTexture;
        copy.enableNormal = enableNormal;
        copy.enableLightmap = enableLightmap;
        copy.attributes = new ArrayList<String>(attributes);
        return copy;
    }
}
