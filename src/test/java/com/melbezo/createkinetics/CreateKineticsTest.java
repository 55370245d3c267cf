/*
 * Checks the compatibility plugin both through whole server runs and through single postApply
 * calls. The run tests start StandInServer.main on five sample sources and assert on the log and
 * on the printed capacity, which shows whether Create's loop, CBC's handler and Simulated's
 * redirect still keep the right sources. The post tests read KineticNetwork, merge the chosen
 * mods' handlers, damage one method or class, and call the plugin under a loader that hides the
 * other mods, expecting a named skip reason. capture swaps System.out, System.err and the context
 * class loader for each call and puts them back, while FMLEnvironment.dist stays shared between
 * tests.
 */
package com.melbezo.createkinetics;

import static net.neoforged.fml.loading.StandInServer.CBC_HANDLER;
import static net.neoforged.fml.loading.StandInServer.SIMULATED_HANDLER;
import static net.neoforged.fml.loading.StandInServer.method;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.StandInServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;

class CreateKineticsTest {
    /**
     * Every capture ends by making this the context loader again, whatever it was before.
     */
    private static final ClassLoader LOADER = CreateKineticsTest.class.getClassLoader();
    /**
     * Read by world() as CAPACITY@SPEED[:kind]: 4*32 + 8*|-16| = 256 always counts, the stale
     * source is never placed, the cbc one adds 1*8 only with CBC's handler and the extra one adds
     * 0.5*16 only with Simulated's redirect.
     */
    private static final String[] SOURCES = {"4@32", "8@-16", "2@64:stale", "1@8:cbc", "0.5@16:extra"};

    /**
     * Returns everything printed while body runs with context as the context loader.
     */
    private static String capture(ClassLoader context, Executable body) throws Throwable {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // setErr receives System.out after it has been replaced, so stderr lands in the same
        // buffer as stdout.
        System.setOut(new PrintStream(buffer, true)); System.setErr(System.out); Thread.currentThread().setContextClassLoader(context);
        // The finally restores the streams even when body throws, and resets the context loader to
        // LOADER rather than to the earlier one.
        try { body.execute(); } finally { System.setOut(out); System.setErr(err); Thread.currentThread().setContextClassLoader(LOADER); }
        return buffer.toString();
    }

    private static String run(String... args) throws Throwable {
        // Flags go first and SOURCES after them; main removes the flags wherever they stand, and
        // --pins returns before the sources are used.
        List<String> all = new ArrayList<>(List.of(args)); all.addAll(List.of(SOURCES));
        return capture(LOADER, () -> StandInServer.main(all.toArray(String[]::new)));
    }

    /** The plugin's log for postApply on node, with the class files that context serves. */
    private static String post(ClassLoader context, ClassNode node) throws Throwable {
        return capture(context, () -> {
            // Set here because a --client run leaves this shared static at CLIENT, and test order
            // is not fixed.
            FMLEnvironment.dist = Dist.DEDICATED_SERVER;
            CompatibilityPlugin plugin = new CompatibilityPlugin();
            plugin.onLoad("com.melbezo.createkinetics.mixin");
            // Only postApply runs, with no preApply and a null IMixinInfo, so the log shows how
            // postApply alone judges node.
            plugin.postApply(CompatibilityPlugin.TARGET, node, "com.melbezo.createkinetics.mixin.KineticMarker", null);
        });
    }

    /**
     * The returned loader serves no class files of cbc or simulated unless they are named in mods.
     */
    private static ClassLoader with(String... mods) { return StandInServer.hide(LOADER, Set.of(mods)); }

    /**
     * KineticNetwork as LOADER serves it, with the handlers of the named mods merged in and called
     * from calculateCapacity.
     */
    private static ClassNode network(String... mods) throws Exception {
        ClassNode node = StandInServer.read(LOADER, CompatibilityPlugin.TARGET);
        StandInServer.merge(node, LOADER, Set.of(mods));
        return node;
    }

    /**
     * Prepends one instruction, so the method's shape changes while the rest of its code stays,
     * and returns node so calls can nest.
     */
    private static ClassNode edit(ClassNode node, String name, AbstractInsnNode first) { method(node, name).instructions.insert(first); return node; }

    /** A loader that serves another build of the class: the same code under another source file name. */
    private static ClassLoader altered(ClassLoader parent, String name) throws Exception {
        ClassNode node = StandInServer.read(parent, name); node.sourceFile = "Altered.java";
        // Flags 0 writes the node back without recomputing frames or maxima, so the bytes differ
        // from the served class only in the SourceFile attribute.
        ClassWriter writer = new ClassWriter(0); node.accept(writer);
        return new ClassLoader(parent) {
            @Override public InputStream getResourceAsStream(String file) {
                // Only that one class file is replaced; every other resource comes from parent.
                return file.equals(name.replace('.', '/') + ".class") ? new ByteArrayInputStream(writer.toByteArray()) : getParent().getResourceAsStream(file);
            }
        };
    }

    private static void skipped(String log, String reason) {
        // A skip shows as its reason in the log together with the hook never being prepared.
        assertTrue(log.contains(reason), log);
        assertFalse(log.contains("CREATE_KINETIC_HOOK_PREPARED"), log);
    }

    @Test void stockCreateOnServerIsRewritten() throws Throwable {
        String out = run();
        assertTrue(out.contains("CREATE_KINETIC_MOD_LOADED") && out.contains("CREATE_KINETIC_TARGET_CHECK compatible=true"), out);
        // 256 = 4*32 + 8*16: the stale, cbc and extra sources are dropped, leaving 2.
        assertTrue(out.contains("order=native") && out.contains("capacity=256.0 sources=2"), out);
        // split with limit -1 keeps trailing empty strings, so length - 1 counts the occurrences:
        // the hook must be reported active exactly once.
        assertEquals(1, out.split("CREATE_KINETIC_HOOK_ACTIVE", -1).length - 1, out);
    }

    @Test void cbcSourceWithSeveralInterfacesIsKept() throws Throwable {
        String out = run("--with", "cbc");
        // CBC's handler keeps the cannon mount's source: 256 + 1*8 = 264 from 3 sources.
        assertTrue(out.contains("order=cbc_already_applied_original_loop") && out.contains("capacity=264.0 sources=3"), out);
    }

    @Test void simulatedExtraKineticsAreCounted() throws Throwable {
        String out = run("--with", "simulated");
        // Simulated's redirect resolves the extra source: 256 + 0.5*16 = 264 from 3 sources.
        assertTrue(out.contains("order=simulated_original_loop") && out.contains("capacity=264.0 sources=3"), out);
        out = run("--with", "cbc,simulated");
        // With both mods each exception holds: 256 + 8 + 8 = 272 from 4 sources.
        assertTrue(out.contains("order=simulated_original_loop") && out.contains("capacity=272.0 sources=4"), out);
    }

    @Test void clientLoadsNoModAndRewritesNothing() throws Throwable {
        String out = run("--client");
        // On the client nothing the mod prints may appear, yet the stock loop still gives 256.
        assertFalse(out.contains("CREATE_KINETIC"), out);
        assertTrue(out.contains("capacity=256.0 sources=2"), out);
    }

    @Test void unknownCreateBuildIsLeftAlone() throws Throwable {
        // The served KineticNetwork differs only in its SourceFile name, so its SHA-256, which
        // --pins prints as the class pin, no longer matches the shipped file.
        String out = capture(altered(LOADER, CompatibilityPlugin.TARGET), () -> StandInServer.main(SOURCES));
        assertTrue(out.contains("compatible=false") && out.contains("capacity=256.0 sources=2"), out);
        assertFalse(out.contains("CREATE_KINETIC_HOOK"), out);
    }

    @Test void pinsAreTheShippedOnes() throws Throwable {
        Properties printed = new Properties(), shipped = new Properties();
        // --pins prints key=value lines, which Properties reads back.
        printed.load(new StringReader(run("--pins")));
        try (InputStream in = LOADER.getResourceAsStream("create-kinetic-targets.properties")) { shipped.load(in); }
        // Properties equality compares every entry, so a key missing or extra on either side
        // fails.
        assertEquals(shipped, printed);
    }

    @Test void cbcOrders() throws Throwable {
        // CBC is installed but its handler is not merged into the class yet.
        assertTrue(post(with("cbc"), network()).contains("order=cbc_pending_original_loop"));
        ClassNode node = network("cbc");
        // The handler's definition goes while its call in calculateCapacity stays.
        node.methods.remove(method(node, CBC_HANDLER));
        assertTrue(post(with("cbc"), node).contains("order=cbc_pending_definition_original_loop"));
    }

    @Test void unknownShapesAreSkipped() throws Throwable {
        skipped(post(with(), edit(network(), "getActualCapacityOf", new InsnNode(Opcodes.NOP))), "foreign_or_unknown_method=getActualCapacityOf");
        skipped(post(with(), edit(network(), "calculateCapacity", new InsnNode(Opcodes.NOP))), "reason=unknown_native_capacity");
        // The same MethodNode is added a second time, so two calculateCapacity methods are found.
        ClassNode twice = network(); twice.methods.add(method(twice, "calculateCapacity"));
        skipped(post(with(), twice), "reason=ambiguous_capacity");
        // CBC's mixin class is served with another SourceFile name, so its bytes no longer match.
        skipped(post(altered(with("cbc"), CompatibilityPlugin.CBC_MIXIN), network("cbc")), "reason=unknown_cbc_binary");
        skipped(post(with("cbc"), edit(network("cbc"), CBC_HANDLER, new InsnNode(Opcodes.NOP))), "reason=unknown_cbc_handler_body");
        skipped(post(with("cbc"), edit(network("cbc"), "calculateCapacity", new InsnNode(Opcodes.NOP))), "reason=unknown_cbc_capacity_");
        // MULTIANEWARRAY is an instruction that fingerprint rejects, as
        // fingerprintRefusesUnsupportedInstructions shows.
        skipped(post(with("cbc"), edit(network("cbc"), "calculateCapacity", new MultiANewArrayInsnNode("[[I", 2))), "reason=unknown_cbc_validation");
        ClassNode calls = network("cbc");
        // Copies the first call to CBC's handler to the start of calculateCapacity; break stops
        // after one copy, so the method calls the handler twice.
        for (AbstractInsnNode i : method(calls, "calculateCapacity").instructions) if (i instanceof MethodInsnNode m && m.name.equals(CBC_HANDLER)) { edit(calls, "calculateCapacity", m.clone(null)); break; }
        skipped(post(with("cbc"), calls), "reason=ambiguous_cbc_call_2");
    }

    @Test void simulatedShapeRejections() throws Throwable {
        // Simulated's redirect is merged but the loader serves none of Simulated's classes.
        skipped(post(with(), network("simulated")), "reason=simulated_unknown_binary");
        // Only Simulated's redirect is merged, while CBC's mixin class is served altered.
        skipped(post(altered(with("cbc", "simulated"), CompatibilityPlugin.CBC_MIXIN), network("simulated")), "reason=simulated_unknown_cbc_binary");
        // Both handlers are merged but only Simulated is served.
        skipped(post(with("simulated"), network("cbc", "simulated")), "reason=simulated_ambiguous_calls");
        skipped(post(with("simulated"), edit(network("simulated"), SIMULATED_HANDLER, new InsnNode(Opcodes.NOP))), "reason=simulated_unknown_redirect_body");
        skipped(post(with("cbc", "simulated"), edit(network("cbc", "simulated"), CBC_HANDLER, new InsnNode(Opcodes.NOP))), "reason=simulated_unknown_cbc_handler_body");
        skipped(post(with("simulated"), edit(network("simulated"), "calculateCapacity", new InsnNode(Opcodes.NOP))), "reason=simulated_unknown_capacity_body");
        // An unsupported instruction must log both the shape reason and the guard's own reason.
        String log = post(with("simulated"), edit(network("simulated"), "calculateCapacity", new MultiANewArrayInsnNode("[[I", 2)));
        skipped(log, "reason=simulated_unknown_shape");
        assertTrue(log.contains("reason=guard_simulated_shape"), log);
    }

    @Test void fingerprintRefusesUnsupportedInstructions() throws Exception {
        MethodNode method = method(edit(network(), "calculateCapacity", new MultiANewArrayInsnNode("[[I", 2)), "calculateCapacity");
        // fingerprint throws on the unsupported instruction, while safeFingerprint gives null for
        // the same method.
        assertThrows(IllegalStateException.class, () -> CompatibilityPlugin.fingerprint(method));
        assertNull(CompatibilityPlugin.safeFingerprint(method));
    }

    @Test void cbcHandlerMustBeMergedFromCbc() throws Exception {
        // The merged handler's MixinMerged annotation keeps its values as name, value pairs, so
        // index 1 holds the mixin class that merge recorded.
        MethodNode handler = method(network("cbc"), CBC_HANDLER);
        assertTrue(CompatibilityPlugin.cbcHandler(handler));
        // Naming Simulated's mixin as the source makes the same method no longer count as CBC's
        // handler.
        handler.visibleAnnotations.getFirst().values.set(1, SimulatedShape.MIXIN.replace('/', '.'));
        assertFalse(CompatibilityPlugin.cbcHandler(handler));
    }

    @Test void inlinePatchNeedsEachAnchorOnce() throws Exception {
        MethodNode redirected = method(network("simulated"), "calculateCapacity");
        int size = redirected.instructions.size();
        // With Simulated's redirect in place of the lookup, apply must refuse and leave the
        // instruction count unchanged, so no partial edit remains.
        assertFalse(InlinePatch.apply(redirected, false, false));
        assertEquals(size, redirected.instructions.size());
    }
}
