/*
 * Gates and performs a bytecode rewrite of Create's kinetic network capacity calculation on
 * dedicated servers. onLoad hashes the target class and, when present, the Create Big Cannons
 * mixin and interface classes, comparing each SHA-256 with pins from a bundled properties file.
 * shouldApplyMixin and postApply act only when the target hash matched. postApply fingerprints
 * merged methods instruction by instruction, checks each relevant body against its pin, and hands
 * calculateCapacity to InlinePatch only when every check passes, logging a skip reason otherwise.
 */
package com.melbezo.createkinetics;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class CompatibilityPlugin implements IMixinConfigPlugin {
    public static final String TARGET = "com.simibubi.create.content.kinetics.KineticNetwork";
    private static final String OWNER = TARGET.replace('.', '/');
    public static final String CBC_MIXIN = "rbasamoyai.createbigcannons.mixin.compat.create.rotation_propagation.KineticNetworkMixin";
    public static final String CBC_INTERFACE = "rbasamoyai/createbigcannons/base/multiple_kinetic_interface/HasMultipleKineticInterfaces";
    public static final String CBC_DESC = "(Lnet/minecraft/world/level/block/entity/BlockEntity;Lcom/simibubi/create/content/kinetics/base/KineticBlockEntity;)Lnet/minecraft/world/level/block/entity/BlockEntity;";
    /**
     * Expected hashes keyed by class or method name; a missing key yields null or the "!missing!"
     * default, neither of which equals a hex digest, so an absent pin always fails its check.
     */
    private final Properties pins = new Properties();
    private boolean compatible;
    /**
     * cbcPresent is whether the cannons mixin class exists; cbcPinned is true only when both that
     * class and its interface match their pins.
     */
    private boolean cbcPresent, cbcPinned;
    private SimulatedShape simulated;

    @Override
    public void onLoad(String packageName) {
        // On clients compatible stays false and simulated stays null, and postApply returns before
        // touching it.
        if (FMLEnvironment.dist != Dist.DEDICATED_SERVER) return;
        try {
            // A missing resource makes requireNonNull throw, which the outer catch turns into
            // compatible = false.
            try (InputStream in = getClass().getResourceAsStream("/create-kinetic-targets.properties")) { pins.load(Objects.requireNonNull(in)); }
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(OWNER + ".class")) {
                compatible = in != null && HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes())).equals(pins.getProperty("class"));
            }
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CBC_MIXIN.replace('.', '/') + ".class")) {
                cbcPresent = in != null;
                cbcPinned = cbcPresent && HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes())).equals(pins.getProperty("cbc.mixin"));
            }
            // The interface is checked only after the mixin matched, and a mismatch here clears
            // cbcPinned.
            if (cbcPinned) {
                try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CBC_INTERFACE + ".class")) {
                    cbcPinned = in != null && HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes())).equals(pins.getProperty("cbc.interface"));
                }
            }
        } catch (Exception e) { compatible = false; }
        // Built even after a failure, from whatever pins were loaded.
        simulated = new SimulatedShape(pins);
        LoggerFactory.getLogger("steamsteel_create_kinetics").info("CREATE_KINETIC_TARGET_CHECK compatible={} cbc_present={} cbc_pinned={}", compatible, cbcPresent, cbcPinned);
    }
    @Override public boolean shouldApplyMixin(String target, String mixin) { return compatible && FMLEnvironment.dist == Dist.DEDICATED_SERVER; }
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> mine, Set<String> others) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {}

    /**
     * Hashes a method body while ignoring labels, line numbers and frames. Real instructions are
     * numbered in order, pseudo nodes (opcode -1) take the number of the next real one, and jumps
     * are written as that number, so label identity never affects the hash. The string is the
     * descriptor, the try-catch count, then one ";opcode:operand" per instruction, e.g. ALOAD 0
     * gives ";25:0".
     */
    public static String fingerprint(MethodNode method) {
        try {
            Map<AbstractInsnNode, Integer> offsets = new IdentityHashMap<>();
            int off = 0;
            for (var node : method.instructions) { offsets.put(node, off); if (node.getOpcode() >= 0) off++; }
            StringBuilder b = new StringBuilder(method.desc).append('|').append(method.tryCatchBlocks.size());
            for (var node : method.instructions) {
                if (node.getOpcode() < 0) continue; b.append(';').append(node.getOpcode());
                // A plain InsnNode adds only its opcode; other kinds, such as switches or
                // invokedynamic, throw, and the outer catch rewraps that as IllegalStateException.
                if (node instanceof VarInsnNode v) b.append(':').append(v.var);
                else if (node instanceof FieldInsnNode v) b.append(':').append(v.owner).append('.').append(v.name).append(v.desc);
                else if (node instanceof MethodInsnNode v) b.append(':').append(v.owner).append('.').append(v.name).append(v.desc).append(v.itf);
                else if (node instanceof JumpInsnNode v) b.append(':').append(offsets.get(v.label));
                else if (node instanceof TypeInsnNode v) b.append(':').append(v.desc);
                else if (node instanceof LdcInsnNode v) b.append(':').append(v.cst);
                else if (node instanceof IntInsnNode v) b.append(':').append(v.operand);
                else if (node instanceof IincInsnNode v) b.append(':').append(v.var).append(',').append(v.incr);
                else if (!(node instanceof InsnNode)) throw new IllegalArgumentException("Unsupported fingerprint node");
            }
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    /**
     * Returns null when the body cannot be fingerprinted; null never equals a pin, so callers see
     * a mismatch.
     */
    public static String safeFingerprint(MethodNode method) { try { return fingerprint(method); } catch (RuntimeException ignored) { return null; } }
    /**
     * Hashes a CBC-modified body independently of its validation helper's name: the method is
     * copied so renaming leaves the real body untouched, the one matching call gets a fixed name,
     * and zero or several matches throw.
     */
    public static String cbcFingerprint(MethodNode method, String helper) {
        MethodNode canonical = new MethodNode(method.access, method.name, method.desc, method.signature, method.exceptions.toArray(String[]::new));
        method.accept(canonical); int matches = 0;
        for (var node : canonical.instructions) if (node instanceof MethodInsnNode m && m.owner.equals(OWNER) && m.name.equals(helper) && m.desc.equals(CBC_DESC)) { m.name = "$steamsteel$verifiedCbcCapacity"; matches++; }
        if (matches != 1) throw new IllegalArgumentException("Exactly one verified CBC capacity validation call required");
        return fingerprint(canonical);
    }
    /**
     * Accepts only a private method with CBC_DESC, the cannons capacity name suffix, and a
     * MixinMerged annotation whose mixin value is CBC_MIXIN.
     */
    public static boolean cbcHandler(MethodNode method) {
        if ((method.access & Opcodes.ACC_PRIVATE) == 0 || !method.desc.equals(CBC_DESC) || !method.name.endsWith("$createbigcannons$calculateCapacity")) return false;
        if (method.visibleAnnotations == null) return false;
        for (AnnotationNode ann : method.visibleAnnotations) {
            if (!ann.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;")) continue;
            if (ann.values == null) continue;
            // ASM stores annotation values as a flat list alternating name and value, hence the
            // step of two.
            for (int i = 0; i + 1 < ann.values.size(); i += 2) if (ann.values.get(i).equals("mixin") && CBC_MIXIN.equals(ann.values.get(i+1))) return true;
        }
        return false;
    }
    private void skipped(String reason) { LoggerFactory.getLogger("steamsteel_create_kinetics").warn("CREATE_KINETIC_HOOK_SKIPPED reason={}", reason); }

    /**
     * Adds a "guard_" prefix, so callers using both this and skipped emit two warnings.
     */
    private void diagnostic(ClassNode node, String reason) { skipped("guard_" + reason); }
    @Override public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {
        if (!compatible || !TARGET.equals(target) || FMLEnvironment.dist != Dist.DEDICATED_SERVER) return;
        // Both helper bodies must exist exactly once and match their pins, otherwise the whole
        // rewrite is skipped.
        for (String name : List.of("getActualCapacityOf", "getStressMultiplierForSpeed")) {
            List<MethodNode> matches = node.methods.stream().filter(candidate -> candidate.name.equals(name)).toList();
            if (matches.size() != 1 || !pins.getProperty(name, "!missing!").equals(safeFingerprint(matches.getFirst()))) { LoggerFactory.getLogger("steamsteel_create_kinetics").warn("CREATE_KINETIC_HOOK_SKIPPED foreign_or_unknown_method={}", name); return; }
        }
        List<MethodNode> capacity = node.methods.stream().filter(m -> m.name.equals("calculateCapacity") && m.desc.equals("()F")).toList();
        if (capacity.size() != 1) { skipped("ambiguous_capacity"); return; }
        MethodNode calculate = capacity.getFirst();
        int simulatedResult = simulated.apply(node, calculate, cbcPresent, cbcPinned);
        // A positive result stops quietly, a negative one also logs a guard warning; only zero
        // continues.
        if (simulatedResult != 0) { if (simulatedResult < 0) diagnostic(node, "simulated_shape"); return; }
        // applyCbc follows presence alone, so InlinePatch gets cbc true whether or not CBC has
        // already rewritten the body.
        boolean applyCbc = cbcPresent; String order = "native";
        if (cbcPresent) {
            if (!cbcPinned) { skipped("unknown_cbc_binary"); return; }
            // A body still matching the native pin has not been changed by CBC; any other body
            // must have the known CBC shape.
            if (!pins.getProperty("calculateCapacity", "!missing!").equals(safeFingerprint(calculate))) {
                List<MethodInsnNode> calls = new ArrayList<>();
                // Exactly one network call with CBC_DESC marks the validation helper, whatever its
                // name.
                for (var instruction : calculate.instructions) if (instruction instanceof MethodInsnNode m && m.owner.equals(OWNER) && m.desc.equals(CBC_DESC)) calls.add(m);
                if (calls.size() != 1) { skipped("ambiguous_cbc_call_" + calls.size()); diagnostic(node, "ambiguous_cbc_call"); return; }
                MethodInsnNode cbcCall = calls.getFirst();
                List<MethodNode> handlers = node.methods.stream().filter(m -> m.name.equals(cbcCall.name) && m.desc.equals(cbcCall.desc)).toList();
                // No handler is accepted as the helper not yet being defined; one handler must
                // match its pin, and several abort.
                if (handlers.size() > 1 || handlers.size() == 1 && !pins.getProperty("cbc.handler", "!missing!").equals(safeFingerprint(handlers.getFirst()))) { skipped("unknown_cbc_handler_body"); diagnostic(node, "handler_body"); return; }
                // Any exception from cbcFingerprint, such as a helper call count other than one,
                // is reported as a validation failure.
                try { String canonical = cbcFingerprint(calculate, cbcCall.name); if (!canonical.equals(pins.getProperty("calculateCapacityCbc"))) { skipped("unknown_cbc_capacity_" + canonical); diagnostic(node, "capacity_body"); return; } } catch (RuntimeException e) { skipped("unknown_cbc_validation"); diagnostic(node, "cbc_validation"); return; }
                order = handlers.isEmpty() ? "cbc_pending_definition_original_loop" : "cbc_already_applied_original_loop";
            } else order = "cbc_pending_original_loop";
        } else if (!pins.getProperty("calculateCapacity", "!missing!").equals(safeFingerprint(calculate))) { skipped("unknown_native_capacity"); return; }
        // InlinePatch leaves the body unchanged when an anchor is missing or repeated; with
        // simulated false only Level.getBlockEntity counts as the block anchor.
        if (!InlinePatch.apply(calculate, applyCbc, false)) { skipped("ambiguous_inline_anchors"); return; }
        LoggerFactory.getLogger("steamsteel_create_kinetics").info("CREATE_KINETIC_HOOK_PREPARED methods=1 mode=inline_entry_traversal cbc={} native_validation=true order={}", applyCbc, order);
    }
}
