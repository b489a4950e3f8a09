/*
 * Declares the mod's entry class and the identifier Forge registers it under.
 */
package com.galberio.reforgedstackablecompat;

import net.minecraftforge.fml.common.Mod;

@Mod(ReforgedStackableCompat.MOD_ID)
public class ReforgedStackableCompat {
    public static final String MOD_ID = "reforgedstackablecompat";
}
