// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.client.render.block.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;

/**
 * The model of each block; glass is drawn in the translucent layer.
 */
public class BlockModelDispatcher {
    private static final BlockModelDispatcher INSTANCE = new BlockModelDispatcher();

    private final Map<Block<?>, BlockModel<?>> models = new HashMap<Block<?>, BlockModel<?>>();

    private BlockModelDispatcher() {
        for (Block<?> block : Blocks.blocksList) {
            if (block != null) {
                models.put(block, new BlockModel<Block<?>>(block, block == Blocks.glass ? 1 : 0));
            }
        }
    }

    public static BlockModelDispatcher getInstance() {
        return INSTANCE;
    }

    public BlockModel<?> getDispatch(Block<?> block) {
        return models.get(block);
    }
}
