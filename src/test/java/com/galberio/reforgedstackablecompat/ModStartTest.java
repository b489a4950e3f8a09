/*
 * Starts the game once, before any test, with System.out redirected to a buffer, and checks the
 * captured text for lines printed by the launcher and the mixin plugin. captureOutput swaps the
 * console for a buffer, runs the action, restores the console, echoes the text and returns it. The
 * last test captures its own output from a later getMixins() call instead of using the shared log.
 */
package com.galberio.reforgedstackablecompat;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galberio.reforgedstackablecompat.mixin.CompatMixinPlugin;

import launcher.Launcher;

/**
 * Starts the game once through the stand-in launcher (Mixin's state is global to the JVM) and reads its log.
 */
class ModStartTest {

    /**
     * Filled once by startGame and afterwards only read, so all tests search the same text.
     */
    private static String log;

    @BeforeAll
    static void startGame() throws Exception {
        log = captureOutput(() -> {
            Launcher.main(new String[0]);

            return null;
        });
    }

    private static String captureOutput(Callable<?> action) throws Exception {
        PrintStream console = System.out;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        System.setOut(new PrintStream(out, true));

        try {
            // The action must return null, so the last test also asserts that getMixins() returns
            // null.
            assertNull(action.call());
        } finally {
            // Restored in finally so that a failing start does not leave later output going into
            // the buffer.
            System.setOut(console);
        }

        console.print(out);

        return out.toString();
    }

    @Test
    void forgeConstructsTheMod() {
        assertTrue(log.contains("[Launcher] Constructed mods: [reforgedstackablecompat]"));
    }

    @Test
    void mixinLoadsThePluginFromTheModsConfig() {
        assertTrue(log.contains("[ReforgedStackableCompat] onLoad: com.galberio.reforgedstackablecompat.mixin"));
    }

    @Test
    void acceptTargetsLogsBothConfigsAsPending() {
        assertTrue(log.contains("[ReforgedStackableCompat] acceptTargets()"));

        assertTrue(log.contains("[ReforgedStackableCompat] Processor: org.spongepowered.asm.mixin.transformer.MixinProcessor"));

        // If either marker is missing, indexOf gives -1 and substring throws, so the test errors
        // instead of failing an assertion.
        String pending = log.substring(log.indexOf("=== pendingConfigs ==="), log.indexOf("=== configs ==="));

        assertTrue(pending.contains("NAME: stackableitems.mixins.json"));

        assertTrue(pending.contains("NAME: reforgedstackablecompat.mixins.json"));
    }

    @Test
    void getMixinsRemovesMixAnvilMenuSoAnvilMenuIsNotPatched() {
        assertTrue(log.contains("[ReforgedStackableCompat] SUCCESS: net.minecraft.world.inventory.AnvilMenu removed"));

        assertTrue(log.contains("[Launcher] AnvilMenu patched by: nothing"));
    }

    @Test
    void getMixinsAfterSelectionLogsTheConfigAbsentAndGoesOn() throws Exception {
        String output = captureOutput(() -> new CompatMixinPlugin().getMixins());

        assertTrue(output.contains("[ReforgedStackableCompat] stackableitems.mixins.json NOT FOUND"));
    }
}
