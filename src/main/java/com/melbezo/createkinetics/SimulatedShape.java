/*
 * Checks that the Simulated mod's kinetic bridge classes match pinned SHA-256 fingerprints, and
 * only then lets a Create capacity method be inlined. The constructor hashes three class resources
 * once and records whether the classes are present and match the pins. apply finds the redirected
 * capacity call in the calculate method and checks the handler and capacity-body fingerprints
 * against the same Properties. Only then does it delegate to InlinePatch. It returns 0 when no
 * redirect exists, -1 on any logged rejection, and 1 once patched.
 */
package com.melbezo.createkinetics;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.LoggerFactory;

/** Verifies the exact Simulated/Create bridge shape against pinned fingerprints before inlining. */
public final class SimulatedShape {
    public static final String MIXIN = "dev/simulated_team/simulated/mixin/extra_kinetics/KineticNetworkMixin";
    public static final String EXTRA = "dev/simulated_team/simulated/util/extra_kinetics/ExtraKinetics";
    public static final String POS = "dev/simulated_team/simulated/util/extra_kinetics/ExtraBlockPos";
    public static final String DESC = "(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;";
    /**
     * Converts the dotted target class name to the slash form used by instruction owners.
     */
    private static final String OWNER = CompatibilityPlugin.TARGET.replace('.', '/');
    /**
     * Both flags are fixed after construction; pinned implies present.
     */
    private final Properties pins; private boolean present, pinned;
    public SimulatedShape(Properties pins) {
        this.pins = pins;
        try {
            String mixin = hash(MIXIN); present = mixin != null;
            // An exception while reading or hashing any class leaves pinned false, and the check
            // is logged either way.
            pinned = present && mixin.equals(pins.getProperty("simulated.mixin"))
                    && Objects.equals(hash(EXTRA), pins.getProperty("simulated.extra"))
                    && Objects.equals(hash(POS), pins.getProperty("simulated.pos"));
        } catch (Exception e) { pinned = false; }
        LoggerFactory.getLogger("steamsteel_create_kinetics")
                .info("CREATE_KINETIC_SIMULATED_TARGET_CHECK present={} compatible={}", present, pinned);
    }

    private static String hash(String name) throws Exception {
        // A class that the context class loader cannot find yields a null stream, so the method
        // returns null.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name + ".class")) {
            return in == null ? null : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
        }
    }

    /** Renames the two validation calls to fixed names on a copy and fingerprints the result. */
    public static String canonical(MethodNode original, String extra, String cbc) {
        MethodNode node = new MethodNode(original.access, original.name, original.desc, original.signature,
                original.exceptions.toArray(String[]::new));
        // Copying into a fresh node lets the renames below leave the caller's method untouched.
        original.accept(node);
        int simulated = 0, cbcCalls = 0;
        for (AbstractInsnNode instruction : node.instructions) {
            if (instruction instanceof MethodInsnNode call && call.owner.equals(OWNER)) {
                // The fixed names make the fingerprint independent of the handler names found at
                // runtime.
                if (call.name.equals(extra) && call.desc.equals(DESC)) { call.name = "$steamsteel$verifiedSimulatedCapacity"; simulated++; }
                if (cbc != null && call.name.equals(cbc) && call.desc.equals(CompatibilityPlugin.CBC_DESC)) {
                    call.name = "$steamsteel$verifiedCbcCapacity"; cbcCalls++;
                }
            }
        }
        // With cbc null it needs one Simulated call and zero CBC calls; with cbc given it needs
        // exactly one of each, otherwise it throws, which apply reports as unknown_shape.
        if (simulated != 1 || cbcCalls != (cbc == null ? 0 : 1)) throw new IllegalArgumentException("Exact original validation call counts required");
        return CompatibilityPlugin.fingerprint(node);
    }

    private int reject(String why) {
        LoggerFactory.getLogger("steamsteel_create_kinetics")
                .warn("CREATE_KINETIC_HOOK_SKIPPED reason=simulated_{}", why);
        return -1;
    }

    public int apply(ClassNode target, MethodNode calculate, boolean runtimeCbc, boolean verifiedBinary) {
        List<MethodInsnNode> calls = new ArrayList<>(), cbcCalls = new ArrayList<>();
        for (AbstractInsnNode i : calculate.instructions) if (i instanceof MethodInsnNode m && m.owner.equals(OWNER)) {
            // Matched by suffix because only the ending of the redirect handler's name is fixed.
            if (m.desc.equals(DESC) && m.name.endsWith("$simulated$extraKineticsCapacity")) calls.add(m);
            if (m.desc.equals(CompatibilityPlugin.CBC_DESC)) cbcCalls.add(m);
        }
        // No redirect means there is nothing to patch, which is not an error.
        if (calls.isEmpty()) return 0;
        if (!present || !pinned) return reject("unknown_binary");
        if (runtimeCbc && !verifiedBinary) return reject("unknown_cbc_binary");
        // Rejects several redirects, several CBC calls, or any CBC call when runtime CBC is off.
        if (calls.size() != 1 || cbcCalls.size() > 1 || (!runtimeCbc && !cbcCalls.isEmpty())) return reject("ambiguous_calls");
        MethodInsnNode call = calls.getFirst();
        List<MethodNode> handlers = target.methods.stream().filter(m -> m.name.equals(call.name) && m.desc.equals(call.desc)).toList();
        // The default keeps equals from being called on a missing pin.
        if (handlers.size() != 1 || !pins.getProperty("simulated.handler", "!missing!").equals(CompatibilityPlugin.safeFingerprint(handlers.getFirst())))
            return reject("unknown_redirect_body");
        if (!cbcCalls.isEmpty()) {
            MethodInsnNode cbc = cbcCalls.getFirst();
            List<MethodNode> cbcHandlers = target.methods.stream().filter(m -> m.name.equals(cbc.name) && m.desc.equals(cbc.desc)).toList();
            // A CBC call with no handler in the class passes; only a single handler is
            // fingerprinted.
            if (cbcHandlers.size() > 1 || (cbcHandlers.size() == 1 && !pins.getProperty("cbc.handler", "!missing!").equals(CompatibilityPlugin.safeFingerprint(cbcHandlers.getFirst()))))
                return reject("unknown_cbc_handler_body");
        }
        // The pin key depends on whether calculate already contains a CBC call.
        try { String expected = pins.getProperty(cbcCalls.isEmpty() ? "simulated.capacity" : "simulated.capacityCbc");
            String cbc = cbcCalls.isEmpty() ? null : cbcCalls.getFirst().name;
            if (!canonical(calculate, call.name, cbc).equals(expected)) return reject("unknown_capacity_body");
            if (!InlinePatch.apply(calculate, runtimeCbc, true)) return reject("ambiguous_inline_anchors");
        }
        catch (RuntimeException ignored) { return reject("unknown_shape"); }
        // cbc_pending is true when CBC is present at runtime but calculate has no CBC call yet.
        LoggerFactory.getLogger("steamsteel_create_kinetics")
                .info("CREATE_KINETIC_HOOK_PREPARED methods=1 mode=inline_entry_traversal "
                                + "cbc={} native_validation=true order=simulated_original_loop simulated=true cbc_pending={}",
                        runtimeCbc, cbcCalls.isEmpty() && runtimeCbc);
        return 1;
    }
}
