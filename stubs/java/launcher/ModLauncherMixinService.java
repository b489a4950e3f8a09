// Stand-in for Forge's ModLauncher Mixin service (ModLauncher is not served). It keeps the transformer that
// Mixin's offered factory creates under the real service's two links, transformationHandler then transformer,
// reads classes and resources from the class path, logs to the console, and keeps the phase setter it is wired
// with, so that the game's start moves Mixin to the DEFAULT phase.
package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public class ModLauncherMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {

    /**
     * ModLauncher's transformation handler, reduced to the link it holds: the transformer.
     */
    static class TransformationHandler {

        final IMixinTransformer transformer;

        TransformationHandler(IMixinTransformer transformer) {
            this.transformer = transformer;
        }
    }

    TransformationHandler transformationHandler;

    private IConsumer<Phase> phaseConsumer;

    private final ClassLoader loader = getClass().getClassLoader();

    /**
     * The game starts: the transformer is made from the factory Mixin offered, and Mixin enters DEFAULT.
     */
    void startGame() {
        transformationHandler = new TransformationHandler(getInternal(IMixinTransformerFactory.class).createTransformer());

        phaseConsumer.accept(Phase.DEFAULT);
    }

    @Override
    public void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);

        this.phaseConsumer = phaseConsumer;
    }

    @Override
    public String getName() {
        return "ModLauncher stand-in";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected ILogger createLogger(String name) {
        return new LoggerAdapterConsole(name);
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader.getResourceAsStream(name);
    }

    @Override
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return findClass(name, initialize);
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        // In this stub runTransformers is ignored and the class is always read untransformed from
        // the class path, whereas in Mixin's IClassBytecodeProvider contract true asks for the
        // class to pass through transformers first.
        InputStream in = getResourceAsStream(name.replace('.', '/') + ".class");

        if (in == null) {
            throw new ClassNotFoundException(name);
        }

        ClassNode node = new ClassNode();

        try (in) {
            new ClassReader(in).accept(node, readerFlags);
        }

        return node;
    }
}
