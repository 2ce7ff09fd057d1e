// Stand-in for the game's class of the same name; see stubs/ in the README.
package net.minecraft.core.block.material;

public class Material {
    public static final Material air = new Material(false);
    public static final Material stone = new Material(true);
    public static final Material glass = new Material(true);
    public static final Material wood = new Material(true);

    private final boolean blocksMotion;

    public Material(boolean blocksMotion) {
        this.blocksMotion = blocksMotion;
    }

    public boolean blocksMotion() {
        return blocksMotion;
    }
}
