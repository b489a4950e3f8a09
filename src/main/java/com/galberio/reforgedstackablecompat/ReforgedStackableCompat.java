package com.galberio.reforgedstackablecompat;

import net.minecraftforge.fml.common.Mod;

@Mod("reforgedstackablecompat")
public class ReforgedStackableCompat {
    public static final String MOD_ID = "reforgedstackablecompat";
}
