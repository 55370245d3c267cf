/*
 * Rewrites a capacity method's source loop so that, for a stock network over a HashMap, it walks
 * entries instead of keys and reads each stored value directly. Four anchor calls are located
 * first and each must occur once; then the keySet call gets a runtime class test, the next()
 * result is unwrapped from its entry, and the capacity lookup is redirected to
 * CapacityTraversal.value along with three added locals.
 */
package com.melbezo.createkinetics;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

final class InlinePatch {
    private static final String OWNER = CompatibilityPlugin.TARGET.replace('.', '/');
    private static final String SOURCE = "com/simibubi/create/content/kinetics/base/KineticBlockEntity";

    private static VarInsnNode v(int op, int var) { return new VarInsnNode(op, var); }

    private static MethodInsnNode call(int op, String owner, String name, String desc) {
        return new MethodInsnNode(op, owner, name, desc, op == Opcodes.INVOKEINTERFACE);
    }

    private static LdcInsnNode type(String name) { return new LdcInsnNode(Type.getObjectType(name)); }

    // Switches the source loop to entrySet iteration when the network and its map are the exact stock types.
    static boolean apply(MethodNode method, boolean cbc, boolean simulated) {
        // Anchors are collected before any edit, so a false return leaves the method unchanged;
        // the block anchor is only counted, as a shape check.
        List<MethodInsnNode> keys = new ArrayList<>(), next = new ArrayList<>(), capacity = new ArrayList<>(), blocks = new ArrayList<>();
        for (var node : method.instructions) if (node instanceof MethodInsnNode m) {
            if (m.owner.equals("java/util/Map") && m.name.equals("keySet") && m.desc.equals("()Ljava/util/Set;")) keys.add(m);
            if (m.owner.equals("java/util/Iterator") && m.name.equals("next") && m.desc.equals("()Ljava/lang/Object;")) next.add(m);
            if (m.owner.equals(OWNER) && m.name.equals("getActualCapacityOf") && m.desc.equals("(L" + SOURCE + ";)F")) capacity.add(m);
            if (m.owner.equals("net/minecraft/world/level/Level") && m.name.equals("getBlockEntity")) blocks.add(m);
            if (simulated && m.owner.equals(OWNER) && m.desc.equals(SimulatedShape.DESC) && m.name.endsWith("$simulated$extraKineticsCapacity")) blocks.add(m);
        }
        if (keys.size() != 1 || next.size() != 1 || capacity.size() != 1 || blocks.size() != 1) return false;
        // The new locals sit past every existing slot, so no variable the method already uses is
        // overwritten.
        int useEntries = method.maxLocals, map = useEntries + 1, entry = useEntries + 2; method.maxLocals += 3;
        LabelNode identity = new LabelNode(), mapReady = new LabelNode(), replacement = new LabelNode(), cursorReady = new LabelNode();
        InsnList init = new InsnList();
        // The map receiver of the original keySet is on the stack; it is duplicated and saved for
        // the later value call.
        init.add(new InsnNode(Opcodes.DUP));
        init.add(v(Opcodes.ASTORE, map));
        init.add(v(Opcodes.ALOAD, 0)); init.add(call(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;"));
        // Entries are used only when this network's class is exactly KineticNetwork and the map's
        // class exactly HashMap; subclasses fall back to keys.
        init.add(type(OWNER)); init.add(new JumpInsnNode(Opcodes.IF_ACMPNE, identity));
        init.add(v(Opcodes.ALOAD, map)); init.add(call(Opcodes.INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;"));
        init.add(type("java/util/HashMap")); init.add(new JumpInsnNode(Opcodes.IF_ACMPNE, identity));
        init.add(new InsnNode(Opcodes.ICONST_1)); init.add(new JumpInsnNode(Opcodes.GOTO, mapReady));
        init.add(identity); init.add(new InsnNode(Opcodes.ICONST_0)); init.add(mapReady); init.add(v(Opcodes.ISTORE, useEntries));
        // entry starts as null so the local is assigned on every path, including the key path
        // where it is never set again.
        init.add(new InsnNode(Opcodes.ACONST_NULL)); init.add(v(Opcodes.ASTORE, entry)); init.add(v(Opcodes.ILOAD, useEntries));
        init.add(new JumpInsnNode(Opcodes.IFEQ, replacement)); init.add(new InsnNode(cbc ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        init.add(new InsnNode(simulated ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        init.add(call(Opcodes.INVOKESTATIC, "com/melbezo/createkinetics/CapacityTraversal", "active", "(ZZ)V"));
        // The map still on the stack becomes the receiver of entrySet or keySet, so the following
        // iterator code runs unchanged.
        init.add(call(Opcodes.INVOKEINTERFACE, "java/util/Map", "entrySet", "()Ljava/util/Set;")); init.add(new JumpInsnNode(Opcodes.GOTO, cursorReady));
        init.add(replacement); init.add(call(Opcodes.INVOKEINTERFACE, "java/util/Map", "keySet", "()Ljava/util/Set;"));
        init.add(cursorReady); method.instructions.insertBefore(keys.getFirst(), init); method.instructions.remove(keys.getFirst());

        LabelNode nativeBranch = new LabelNode(); InsnList fetch = new InsnList();
        // On the entry path next() yields a Map.Entry; it is stored and replaced by its key,
        // leaving the object the original loop expected.
        fetch.add(v(Opcodes.ILOAD, useEntries)); fetch.add(new JumpInsnNode(Opcodes.IFEQ, nativeBranch)); fetch.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/util/Map$Entry"));
        fetch.add(new InsnNode(Opcodes.DUP)); fetch.add(v(Opcodes.ASTORE, entry)); fetch.add(call(Opcodes.INVOKEINTERFACE, "java/util/Map$Entry", "getKey", "()Ljava/lang/Object;"));
        fetch.add(nativeBranch); method.instructions.insert(next.getFirst(), fetch);

        // The original receiver and argument of getActualCapacityOf stay on the stack as value's
        // first two arguments, followed by map, entry, the flag and the cbc constant.
        InsnList value = new InsnList(); value.add(v(Opcodes.ALOAD, map)); value.add(v(Opcodes.ALOAD, entry));
        value.add(v(Opcodes.ILOAD, useEntries)); value.add(new InsnNode(cbc ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        value.add(call(Opcodes.INVOKESTATIC, "com/melbezo/createkinetics/CapacityTraversal", "value", "(L" + OWNER + ";L" + SOURCE + ";Ljava/util/Map;Ljava/util/Map$Entry;ZZ)F"));
        method.instructions.insertBefore(capacity.getFirst(), value); method.instructions.remove(capacity.getFirst());
        return true;
    }
}
