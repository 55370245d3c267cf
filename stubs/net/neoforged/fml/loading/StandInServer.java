// Stand-in for a NeoForge dedicated server with Mixin: it constructs the @Mod class, runs the mixin config's plugin on Create's
// KineticNetwork as Mixin does (with the stand-in CBC and Simulated mixins merged), then builds a network in a level and prints its capacity.
// Usage: [--client] [--with cbc|simulated|cbc,simulated] CAPACITY@SPEED[:stale|:cbc|:extra]...  or  --pins
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.melbezo.createkinetics.CompatibilityPlugin;
import com.melbezo.createkinetics.SimulatedShape;
import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.simulated_team.simulated.util.extra_kinetics.ExtraBlockPos;
import dev.simulated_team.simulated.util.extra_kinetics.ExtraKinetics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

import rbasamoyai.createbigcannons.base.multiple_kinetic_interface.HasMultipleKineticInterfaces;

public final class StandInServer {
    public static final String CBC_HANDLER = "modify$zzb000$createbigcannons$calculateCapacity", SIMULATED_HANDLER = "redirect$zza000$simulated$extraKineticsCapacity";
    private static final String TARGET = CompatibilityPlugin.TARGET;
    private static final Map<String, String> MOD_PACKAGES = Map.of("cbc", "rbasamoyai/", "simulated", "dev/simulated_team/");
    private StandInServer() {}

    public static void main(String[] args) throws Exception {
        List<String> sources = new ArrayList<>(List.of(args));
        boolean client = sources.remove("--client");
        int at = sources.indexOf("--with");
        Set<String> with = at < 0 ? Set.of() : Set.of(sources.remove(at + 1).split(","));
        if (at >= 0) sources.remove(at);
        ClassLoader base = Thread.currentThread().getContextClassLoader();
        if (sources.remove("--pins")) { pins(base); return; }
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        String mods = text(base, "META-INF/neoforge.mods.toml"), config = text(base, field(mods, "config"));
        constructMod(base, field(mods, "modId"));
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) Class.forName(field(config, "plugin"), true, base).getDeclaredConstructor().newInstance();
        String pkg = field(config, "package");
        List<String> mixins = new ArrayList<>(list(config, "mixins")); mixins.addAll(list(config, client ? "client" : "server"));
        ClassNode node;
        Thread.currentThread().setContextClassLoader(hide(base, with));
        try {
            plugin.onLoad(pkg);
            List<String> applied = new ArrayList<>();
            for (String mixin : mixins) {
                String name = pkg + "." + mixin, target = target(read(base, name));
                // Mixin applies each mixin to every class it targets; here a mixin whose target is
                // not KineticNetwork is dropped.
                if (plugin.shouldApplyMixin(target, name) && target.equals(TARGET)) applied.add(name);
            }
            node = read(Thread.currentThread().getContextClassLoader(), TARGET);
            // Mixin passes the mixin's IMixinInfo as the last argument of preApply and postApply;
            // here it is null.
            for (String mixin : applied) plugin.preApply(TARGET, node, mixin, null);
            // Only the CBC and Simulated handlers are merged, and nothing from the mixins in
            // applied is written into node, unlike Mixin.
            merge(node, base, with);
            for (String mixin : applied) plugin.postApply(TARGET, node, mixin, null);
        } finally { Thread.currentThread().setContextClassLoader(base); }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        node.accept(writer);
        System.out.println(Class.forName(StandInServer.class.getName(), true, gameLayer(base, writer.toByteArray())).getMethod("world", List.class).invoke(null, sources));
    }

    /** The context class loader of a server on which only the mods named in with are installed. */
    public static ClassLoader hide(ClassLoader base, Set<String> with) {
        return new ClassLoader(base) {
            @Override public InputStream getResourceAsStream(String name) {
                // Only resources are hidden: a class of a mod left out can still be loaded from
                // base through loadClass, unlike on a server without that mod.
                for (var mod : MOD_PACKAGES.entrySet()) if (!with.contains(mod.getKey()) && name.startsWith(mod.getValue())) return null;
                return getParent().getResourceAsStream(name);
            }
        };
    }

    public static ClassNode read(ClassLoader loader, String name) throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(bytes(loader, name)).accept(node, 0);
        return node;
    }

    /** Merges the installed mods' mixins as Mixin does: Simulated redirects the lookup, CBC's handler takes what the lookup found. */
    public static void merge(ClassNode node, ClassLoader loader, Collection<String> with) throws IOException {
        if (with.contains("simulated")) merge(node, read(loader, SimulatedShape.MIXIN), SIMULATED_HANDLER, false);
        if (with.contains("cbc")) merge(node, read(loader, CompatibilityPlugin.CBC_MIXIN), CBC_HANDLER, true);
    }

    private static void merge(ClassNode node, ClassNode mixin, String name, boolean inject) {
        // Mixin merges every member of a mixin, while this takes only its first static method.
        MethodNode handler = mixin.methods.stream().filter(m -> (m.access & Opcodes.ACC_STATIC) != 0).findFirst().orElseThrow();
        AnnotationNode merged = new AnnotationNode("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;");
        merged.visit("mixin", mixin.name.replace('/', '.')); merged.visit("priority", 1000);
        handler.name = name; handler.visibleAnnotations = new ArrayList<>(List.of(merged)); node.methods.add(handler);
        MethodNode calculate = method(node, "calculateCapacity");
        MethodInsnNode lookup = null; VarInsnNode source = null; boolean next = false;
        for (AbstractInsnNode i : calculate.instructions) {
            if (i instanceof MethodInsnNode m && (m.name.equals("getBlockEntity") || m.desc.equals(SimulatedShape.DESC))) lookup = m;
            if (i instanceof MethodInsnNode m && m.name.equals("next")) next = true;
            if (next && source == null && i instanceof VarInsnNode v && v.getOpcode() == Opcodes.ASTORE) source = v;
        }
        MethodInsnNode call = new MethodInsnNode(Opcodes.INVOKESTATIC, node.name, name, handler.desc, false);
        InsnList list = new InsnList();
        if (inject) { list.add(new VarInsnNode(Opcodes.ALOAD, source.var)); list.add(call); calculate.instructions.insert(lookup, list); }
        else calculate.instructions.set(lookup, call);
    }

    public static MethodNode method(ClassNode node, String name) { return node.methods.stream().filter(m -> m.name.equals(name)).findFirst().orElseThrow(); }

    /** Prints create-kinetic-targets.properties for the classes that the loader holds. */
    private static void pins(ClassLoader loader) throws Exception {
        Map<String, String> pins = new TreeMap<>();
        for (String[] file : new String[][] {{"class", TARGET}, {"cbc.mixin", CompatibilityPlugin.CBC_MIXIN}, {"cbc.interface", CompatibilityPlugin.CBC_INTERFACE},
                {"simulated.mixin", SimulatedShape.MIXIN}, {"simulated.extra", SimulatedShape.EXTRA}, {"simulated.pos", SimulatedShape.POS}})
            pins.put(file[0], HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes(loader, file[1]))));
        ClassNode stock = read(loader, TARGET), cbc = read(loader, TARGET), simulated = read(loader, TARGET), both = read(loader, TARGET);
        for (String name : List.of("getActualCapacityOf", "getStressMultiplierForSpeed", "calculateCapacity")) pins.put(name, CompatibilityPlugin.fingerprint(method(stock, name)));
        merge(cbc, loader, Set.of("cbc")); merge(simulated, loader, Set.of("simulated")); merge(both, loader, Set.of("cbc", "simulated"));
        MethodNode handler = cbc.methods.stream().filter(CompatibilityPlugin::cbcHandler).findFirst().orElseThrow();
        pins.put("cbc.handler", CompatibilityPlugin.fingerprint(handler));
        pins.put("calculateCapacityCbc", CompatibilityPlugin.cbcFingerprint(method(cbc, "calculateCapacity"), handler.name));
        pins.put("simulated.handler", CompatibilityPlugin.fingerprint(method(simulated, SIMULATED_HANDLER)));
        pins.put("simulated.capacity", SimulatedShape.canonical(method(simulated, "calculateCapacity"), SIMULATED_HANDLER, null));
        pins.put("simulated.capacityCbc", SimulatedShape.canonical(method(both, "calculateCapacity"), SIMULATED_HANDLER, CBC_HANDLER));
        pins.forEach((key, value) -> System.out.println(key + "=" + value));
    }

    private static void constructMod(ClassLoader loader, String modId) throws Exception {
        Path root = Path.of(loader.getResource("META-INF/neoforge.mods.toml").toURI()).getParent().getParent();
        List<Path> files; try (Stream<Path> walk = Files.walk(root)) { files = walk.filter(f -> f.toString().endsWith(".class")).toList(); }
        for (Path file : files) {
            String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
            Class<?> type = Class.forName(name, false, loader);
            Mod mod = type.getAnnotation(Mod.class);
            // NeoForge can pass objects such as the mod's event bus to a @Mod constructor; this
            // calls only a no-argument one.
            if (mod != null && mod.value().equals(modId) && List.of(mod.dist()).contains(FMLEnvironment.dist)) type.getDeclaredConstructor().newInstance();
        }
    }

    private static String target(ClassNode mixin) {
        // Only the first class in value is read, whereas Mixin takes every listed class and also
        // the targets strings.
        for (AnnotationNode a : mixin.invisibleAnnotations) if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return ((List<?>) a.values.get(a.values.indexOf("value") + 1)).getFirst() instanceof Type t ? t.getClassName() : null;
        return null;
    }

    private static byte[] bytes(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) { return in.readAllBytes(); }
    }

    private static String text(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream(name)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static String field(String text, String key) {
        // The regex takes the first quoted value after key anywhere in the text, whereas NeoForge
        // parses mods.toml as TOML and Mixin its config as JSON, so sections and nesting are
        // ignored.
        Matcher m = Pattern.compile("\"?" + key + "\"?\\s*[=:]\\s*\"([^\"]*)\"").matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static List<String> list(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^]]*)]").matcher(json);
        return m.find() ? Pattern.compile("\"([^\"]+)\"").matcher(m.group(1)).results().map(r -> r.group(1)).toList() : List.of();
    }

    /** The game layer: the game's and the mod's classes, with KineticNetwork as transformed. */
    private static ClassLoader gameLayer(ClassLoader base, byte[] network) {
        return new ClassLoader(base) {
            @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(StandInServer.class.getName()) && !name.matches("(net\\.minecraft|com\\.simibubi|rbasamoyai|dev\\.simulated_team|com\\.melbezo)\\..*")) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try { byte[] b = name.equals(TARGET) ? network : bytes(base, name); return defineClass(name, b, 0, b.length); }
                    catch (IOException | NullPointerException e) { throw new ClassNotFoundException(name, e); }
                }
            }
        };
    }

    /** Runs in the game layer: each source at its own position, then Create's capacity pass. */
    public static String world(List<String> sources) {
        Level level = new Level();
        KineticNetwork network = new KineticNetwork();
        for (int x = 0; x < sources.size(); x++) {
            String[] part = sources.get(x).split("[@:]");
            String kind = part.length > 2 ? part[2] : "";
            BlockPos pos = new BlockPos(x, 0, 0);
            KineticBlockEntity be = new KineticBlockEntity(kind.equals("extra") ? new ExtraBlockPos(x, 0, 0) : pos, Float.parseFloat(part[1]));
            be.setLevel(level);
            if (kind.isEmpty()) level.setBlockEntity(be);
            if (kind.equals("cbc")) level.setBlockEntity(new CannonMount(pos));
            if (kind.equals("extra")) level.setBlockEntity(new ExtraHolder(pos, be));
            network.sources.put(be, Float.parseFloat(part[0]));
        }
        float capacity = network.calculateCapacity();
        return "capacity=" + capacity + " sources=" + network.sources.size();
    }

    private static final class CannonMount extends BlockEntity implements HasMultipleKineticInterfaces {
        CannonMount(BlockPos pos) { super(pos); }
    }

    private static final class ExtraHolder extends BlockEntity implements ExtraKinetics {
        private final KineticBlockEntity extra;
        ExtraHolder(BlockPos pos, KineticBlockEntity extra) { super(pos); this.extra = extra; }
        @Override public KineticBlockEntity getExtraKinetics() { return extra; }
    }
}
