// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.core.block.entity;

public class TileEntity {
}
