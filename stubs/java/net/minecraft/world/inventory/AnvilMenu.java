// Stand-in for Minecraft's AnvilMenu (Minecraft is not served): one method whose result shows whether it was patched.
package net.minecraft.world.inventory;

public class AnvilMenu {

    public String patchedBy() {
        return "nothing";
    }
}
