// Stand-in for the start that Forge and ModLauncher give the game (neither is served), on the real Mixin library.
// It boots Mixin with the stand-in service, registers each config that a class-path entry's manifest names in
// MixinConfigs, constructs the @Mod class of each modId in that entry's META-INF/mods.toml, then starts the game
// and loads AnvilMenu through the Mixin transformer into a class loader of its own.
package launcher;

import java.io.File;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public class Launcher {

    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";

    private static final String ANVIL_MENU = "net.minecraft.world.inventory.AnvilMenu";

    public static void main(String[] args) throws Exception {
        MixinBootstrap.init();

        List<String> modIds = new ArrayList<>();

        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path path = Path.of(entry);

            Path root = Files.isDirectory(path) ? path : FileSystems.newFileSystem(path).getPath("/");

            Path manifest = root.resolve("META-INF/MANIFEST.MF");

            String configs = null;

            if (Files.exists(manifest)) {
                try (InputStream in = Files.newInputStream(manifest)) {
                    configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                }
            }

            if (configs != null) {
                for (String config : configs.split(",")) {
                    Mixins.addConfiguration(config.trim());
                }
            }

            Path modsToml = root.resolve("META-INF/mods.toml");

            if (Files.exists(modsToml)) {
                List<Config> mods = new TomlParser().parse(Files.readString(modsToml)).get("mods");

                for (Config mod : mods) {
                    String modId = mod.get("modId");

                    constructMod(root, modId);

                    modIds.add(modId);
                }
            }
        }

        System.out.println("[Launcher] Constructed mods: " + modIds);

        ModLauncherMixinService service = (ModLauncherMixinService) MixinService.getService();

        service.startGame();

        byte[] bytes;

        try (InputStream in = service.getResourceAsStream(ANVIL_MENU.replace('.', '/') + ".class")) {
            bytes = service.transformationHandler.transformer.transformClassBytes(ANVIL_MENU, ANVIL_MENU, in.readAllBytes());
        }

        Class<?> anvilMenu = new GameClassLoader().define(ANVIL_MENU, bytes);

        Object result = anvilMenu.getMethod("patchedBy").invoke(anvilMenu.getConstructor().newInstance());

        System.out.println("[Launcher] AnvilMenu patched by: " + result);
    }

    /**
     * Constructs the class in root annotated @Mod(modId), read with ASM so that no other class is loaded, and fails
     * as Forge does when there is none.
     */
    private static void constructMod(Path root, String modId) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();

                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);

                if (node.visibleAnnotations == null) {
                    continue;
                }

                for (AnnotationNode annotation : node.visibleAnnotations) {
                    if (annotation.desc.equals(MOD) && modId.equals(annotation.values.get(1))) {
                        Class.forName(node.name.replace('/', '.')).getConstructor().newInstance();

                        return;
                    }
                }
            }
        }

        throw new IllegalStateException("No @Mod class for modId " + modId + " in " + root);
    }

    /**
     * The host's class loader for game classes: it defines the bytes that passed through the transformer.
     */
    private static class GameClassLoader extends ClassLoader {

        GameClassLoader() {
            super(Launcher.class.getClassLoader());
        }

        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
