// Stand-in for the other mod's mixin MixAnvilMenu: it changes AnvilMenu's result, so a patch shows.
package stackableitems.mixin;

import net.minecraft.world.inventory.AnvilMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(AnvilMenu.class)
public class MixAnvilMenu {

    /**
     * @author stackableitems stand-in
     * @reason shows that this mixin was applied
     */
    @Overwrite
    public String patchedBy() {
        return "MixAnvilMenu";
    }
}
