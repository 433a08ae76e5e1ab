package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Translates surface rule trees into hidden classes whose {@code tryApply} walks the tree as
 * straight-line bytecode. Trees of the same shape share one generated class; only their leaves
 * (conditions, block states and rules of unknown types) differ per instance.
 */
public final class SurfaceCompile extends SurfaceRules {
    private SurfaceCompile() {
    }

    private static final String P = "structure_omg_optimization.terrain.";
    /** Off unless the system property is set. */
    public static final boolean ENABLED = Boolean.getBoolean(P + "surface_compile");

    /** Once this many shapes have been generated, trees of new shapes stay uncompiled. */
    private static final int MAX_SHAPES = Integer.getInteger(P + "surface_compile.max_shapes", 400);

    /** Trees with more nodes than this, or deeper than 200, are left uncompiled. */
    private static final int MAX_NODES = 4000;

    /**
     * A sequence child with more nodes than this is generated into its own private method instead
     * of inline.
     */
    private static final int SPLIT = 150;

    /** A sequence child that would push the current method past this many nodes is also split off. */
    private static final int METHOD_BUDGET = 350;

    private static final String PKG = "net/minecraft/world/level/levelgen/";
    private static final String RULES = PKG + "SurfaceRules$";
    private static final String BS = "net/minecraft/world/level/block/state/BlockState";
    private static final String COND = PKG + "SurfaceRules$Condition";
    private static final String RULE = PKG + "SurfaceRules$SurfaceRule";

    /** trees compiled */
    public static final LongAdder TREES = new LongAdder();
    /** trees returned uncompiled */
    public static final LongAdder FALLBACK = new LongAdder();
    /** nodes in all compiled trees */
    public static final LongAdder NODES = new LongAdder();
    /** rules of unknown types, called through their own {@code tryApply} */
    public static final LongAdder OPAQUE_NODES = new LongAdder();

    private static final AtomicInteger CLASSES = new AtomicInteger();

    /** shape → the constructor of the hidden class generated for it */
    private static final ConcurrentHashMap<String, MethodHandle> SHAPES = new ConcurrentHashMap<>();

    /** Set after an unexpected failure; disables compiling for the rest of the session. */
    private static volatile boolean off;

    /** Whether the built-in rule classes and their accessors were found. */
    private static final boolean READY;
    /** Lookup used to define the hidden classes in the levelgen package. */
    private static volatile MethodHandles.Lookup LOOKUP;

    private static final Class<?> TEST;
    private static final Class<?> SEQ;
    private static final Class<?> STATE;
    private static final MethodHandle T_COND;
    private static final MethodHandle T_FOLLOW;
    private static final MethodHandle S_RULES;
    private static final MethodHandle ST_STATE;

    /** Resolves the classes and accessors of the built-in rules. */
    static {
        boolean ok = false;
        MethodHandles.Lookup lk = null;
        Class<?>
                test = null,
                seq = null,
                state = null;
        MethodHandle tc = null, tf = null, sr = null, ss = null;
        if (ENABLED) {
            try {
                ClassLoader cl = SurfaceRules.class.getClassLoader();
                lk = MethodHandles.privateLookupIn(SurfaceRules.class, MethodHandles.lookup());
                test = Class.forName("net.minecraft.world.level.levelgen.SurfaceRules$TestRule", false, cl);
                seq = Class.forName("net.minecraft.world.level.levelgen.SurfaceRules$SequenceRule", false, cl);
                state = Class.forName("net.minecraft.world.level.levelgen.SurfaceRules$StateRule", false, cl);
                tc = handle(lk, test, "condition");
                tf = handle(lk, test, "followup");
                sr = handle(lk, seq, "rules");
                ss = handle(lk, state, "state");
                ok = true;
            } catch (Throwable t) {
                EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG surface compile] not available on this game / loader: {}",
                        t.toString());
            }
        }
        READY = ok;
        LOOKUP = lk;
        TEST = test;
        SEQ = seq;
        STATE = state;
        T_COND = tc;
        T_FOLLOW = tf;
        S_RULES = sr;
        ST_STATE = ss;
    }

    private static MethodHandle handle(MethodHandles.Lookup l, Class<?> c, String accessor)
            throws ReflectiveOperationException {
        Method m = c.getDeclaredMethod(accessor);
        m.setAccessible(true);
        return l.unreflect(m).asType(MethodType.methodType(Object.class, Object.class));
    }

    /**
     * Takes over a lookup with full privilege access, unless the current one already has it.
     */
    public static void offer(MethodHandles.Lookup full) {
        MethodHandles.Lookup cur = LOOKUP;
        if (full != null && full.hasFullPrivilegeAccess()
                && (cur == null || !cur.hasFullPrivilegeAccess()))
            LOOKUP = full;
    }

    /** Whether trees are compiled at all. */
    public static boolean active() {
        return ENABLED && READY && !off;
    }

    // ---- step 1: read the tree into a shape and its leaves ----

    private static final class Node {
        final int kind;
        /** index into the respective array */
        int index;
        Node[] kids;
        /** number of nodes in this subtree */
        int size = 1;

        Node(int kind) {
            this.kind = kind;
        }
    }

    /** the leaves of one tree, passed to the constructor of the generated class */
    private static final class Collected {
        final List<Object> conds = new ArrayList<>();
        /** rules of unknown types */
        final List<Object> opaques = new ArrayList<>();
        final List<Object> states = new ArrayList<>();
        int nodes;
    }

    private static Node parse(Object r, Collected c, int depth) throws Throwable {
        // The depth limit bounds recursion and the node count bounds generated code size; both
        // throw IllegalStateException, which compile treats as a plain fallback rather than a
        // failure.
        if (depth > 200 || ++c.nodes > MAX_NODES)
            throw new IllegalStateException("tree too large");
        Class<?> k = r.getClass();

        // a rule that never yields anything
        if (r == SurfaceDeep.INERT) return new Node(1);

        if (k == TEST) {
            Node n = new Node(2);
            // Conditions are numbered in visiting order, and the generated code reads the same
            // index back from field c.
            n.index = c.conds.size();
            c.conds.add((Object)T_COND.invokeExact(r));
            Node follow = parse((Object)T_FOLLOW.invokeExact(r), c, depth + 1);
            n.kids = new Node[] {follow};
            n.size = 1 + follow.size;
            return n;
        }
        // built-in sequences and pruned sequences are both read as a list of rules
        List<?> kids = null;
        // A built-in sequence is read through its accessor; a pruned sequence exposes an array,
        // which is wrapped as an unmodifiable list.
        if (k == SEQ) kids = (List<?>)(Object)S_RULES.invokeExact(r);
        else if (r instanceof SurfaceDeep.PrunedSequence ps) kids = java.util.List.of((Object[])ps
                .rulesArray());
        if (kids != null) {
            Node n = new Node(3);
            n.kids = new Node[kids.size()];
            for (int i = 0; i < n.kids.length; i++) {
                n.kids[i] = parse(kids.get(i), c, depth + 1);
                n.size += n.kids[i].size;
            }
            return n;
        }
        if (k == STATE) {
            Node n = new Node(0);
            n.index = c.states.size();
            c.states.add((Object)ST_STATE.invokeExact(r));
            return n;
        }
        // any other rule is kept as it is and called through the interface
        Node n = new Node(4);
        n.index = c.opaques.size();
        c.opaques.add(r);
        OPAQUE_NODES.increment();
        return n;

    }

    /**
     * Structural key of a tree: trees with the same key share one generated class.
     */
    private static void key(Node n, StringBuilder sb) {
        // The key records only structure, never leaf values, so two trees whose conditions or
        // states differ still map to one class.
        switch (n.kind) {
            case 0 -> sb.append('B');
            case 1 -> sb.append('N');
            case 2 -> {
                sb.append("T(");
                key(n.kids[0], sb);
                sb.append(')');
            }
            case 4 -> sb.append('O');
            // Kind 3 (sequence) lands here; the trailing comma after each child keeps nested lists
            // unambiguous, e.g. S[B,S[B,],] versus S[B,B,].
            default -> {
                sb.append("S[");
                for (Node kid : n.kids) {
                    key(kid, sb);
                    sb.append(',');
                }
                sb.append(']');
            }
        }
    }

    // ---- step 2: translate the shape into bytecode ----

    private static final int K_STATE = 0, K_NULL = 1, K_TEST = 2, K_SEQ = 3, K_OPAQUE = 4;

    private static final class Gen {
        /**
         * Frames are computed by ASM; with this override every merged reference type becomes
         * Object, which holds because each value is cast again after loading.
         */
        final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
            /** avoids loading classes by name while computing frames */
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return "java/lang/Object";
            }
        };
        final String name;
        final List<Node> pending = new ArrayList<>();
        /** nodes already emitted into the current method */
        int inline;

        Gen(String name) {
            this.name = name;
        }

        /** pushes an int constant */
        void push(MethodVisitor mv, int v) {
            // Indices are never negative, so ICONST_0 plus v covers 0 to 5; values up to 32767 use
            // SIPUSH and larger ones fall back to LDC.
            if (v <= 5)
                mv.visitInsn(Opcodes.ICONST_0 + v);
            else if (v <= Short.MAX_VALUE)
                mv.visitIntInsn(Opcodes.SIPUSH, v);
            else mv.visitLdcInsn(v);
        }

        /** {@code this.field[idx]}, already cast to its type */
        void arrayAt(MethodVisitor mv, String field, int idx, String cast) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitFieldInsn(Opcodes.GETFIELD, name, field, "[Ljava/lang/Object;");
            push(mv, idx);
            mv.visitInsn(Opcodes.AALOAD);
            mv.visitTypeInsn(Opcodes.CHECKCAST, cast);
        }

        /** generates a {@code (III)BlockState} method; {@code null} means no rule matched */
        void method(String mname, Node root) {
            // Only tryApply is public, since it implements the interface; the split-off methods
            // m0, m1 and so on are private and called with INVOKESPECIAL.
            MethodVisitor mv = cw.visitMethod(mname.equals("tryApply") ? Opcodes.ACC_PUBLIC
                    : Opcodes.ACC_PRIVATE, mname,
                    "(III)L" + BS + ";", null, null);
            mv.visitCode();
            Label fail = new Label();
            // The budget counter restarts for each generated method, so splitting is decided per
            // method body.
            inline = 0;
            emit(mv, root, fail, true);
            mv.visitLabel(fail);
            mv.visitInsn(Opcodes.ACONST_NULL);
            mv.visitInsn(Opcodes.ARETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }

        /**
         * Emits one node; control jumps to {@code fail} when it yields nothing.
         */
        void emit(MethodVisitor mv, Node n, Label fail, boolean top) {
            // Counts every visited node, including the test's condition, and METHOD_BUDGET is
            // compared against this running total.
            inline++;
            switch (n.kind) {
                case K_STATE -> {
                    arrayAt(mv, "s", n.index, BS);
                    mv.visitInsn(Opcodes.ARETURN);
                }
                case K_NULL -> mv.visitJumpInsn(Opcodes.GOTO, fail);
                case K_TEST -> {
                    arrayAt(mv, "c", n.index, COND);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, COND, "test", "()Z", true);
                    // A false condition skips the followup and goes to the enclosing fail label,
                    // which is the next sibling in a sequence.
                    mv.visitJumpInsn(Opcodes.IFEQ, fail);
                    emit(mv, n.kids[0], fail, false);
                }
                case K_OPAQUE -> {
                    arrayAt(mv, "o", n.index, RULE);
                    mv.visitVarInsn(Opcodes.ILOAD, 1);
                    mv.visitVarInsn(Opcodes.ILOAD, 2);
                    mv.visitVarInsn(Opcodes.ILOAD, 3);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, RULE, "tryApply",
                            "(III)L" + BS + ";", true);
                    nullOrReturn(mv, fail);
                }
                default -> {
                    // each child falls through to the next one; large children are called as
                    // separate methods

                    for (int i = 0; i < n.kids.length; i++) {
                        Node kid = n.kids[i];
                        boolean last = i == n.kids.length - 1;
                        // Only the last child fails to the parent's label; any earlier child
                        // failing falls through to the following child.
                        Label next = last ? fail : new Label();
                        // Example: with inline at 300, a child of 60 nodes is split even though it
                        // is under 150, because 300 + 60 exceeds 350.
                        if (kid.size > SPLIT || inline + kid.size > METHOD_BUDGET) {
                            // The pending index becomes the method name suffix; build emits m0, m1
                            // and so on in this same order, so the names match.
                            int k = pending.size();
                            pending.add(kid);
                            mv.visitVarInsn(Opcodes.ALOAD, 0);
                            mv.visitVarInsn(Opcodes.ILOAD, 1);
                            mv.visitVarInsn(Opcodes.ILOAD, 2);
                            mv.visitVarInsn(Opcodes.ILOAD, 3);
                            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, name, "m" + k,
                                    "(III)L" + BS + ";", false);
                            nullOrReturn(mv, next);
                        } else emit(mv, kid, next, false);
                        if (!last) mv.visitLabel(next);
                    }
                    // An empty sequence yields nothing and jumps straight to fail.
                    if (n.kids.length == 0) mv.visitJumpInsn(Opcodes.GOTO, fail);
                }
            }
        }

        /** returns the value on the stack unless it is null, otherwise jumps to {@code fail} */
        void nullOrReturn(MethodVisitor mv, Label fail) {
            Label isNull = new Label();
            // The result is duplicated so one copy can be null-checked while the other is
            // returned; on null, the spare copy is popped so the stack stays balanced at the jump.
            mv.visitInsn(Opcodes.DUP);
            mv.visitJumpInsn(Opcodes.IFNULL, isNull);
            mv.visitInsn(Opcodes.ARETURN);
            mv.visitLabel(isNull);
            mv.visitInsn(Opcodes.POP);
            mv.visitJumpInsn(Opcodes.GOTO, fail);
        }

        byte[] build(Node root) {
            cw.visit(Opcodes.V17, Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC, name, null,
                    "java/lang/Object", new String[] {RULE});
            for (String f : new String[] {"c", "o", "s"})
                cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, f, "[Ljava/lang/Object;",
                        null, null).visitEnd();

            MethodVisitor init = cw.visitMethod(0, "<init>",
                    "([Ljava/lang/Object;[Ljava/lang/Object;[Ljava/lang/Object;)V", null, null);
            init.visitCode();
            init.visitVarInsn(Opcodes.ALOAD, 0);
            init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V",
                    false);
            String[] fs = {"c", "o", "s"};
            for (int i = 0; i < 3; i++) {
                init.visitVarInsn(Opcodes.ALOAD, 0);
                init.visitVarInsn(Opcodes.ALOAD, i + 1);
                init.visitFieldInsn(Opcodes.PUTFIELD, name, fs[i], "[Ljava/lang/Object;");
            }
            init.visitInsn(Opcodes.RETURN);
            init.visitMaxs(0, 0);
            init.visitEnd();

            method("tryApply", root);
            // Methods emitted here can add more entries to pending, so the loop reads the size on
            // every pass.
            for (int i = 0; i < pending.size(); i++) method("m" + i, pending.get(i));
            cw.visitEnd();
            return cw.toByteArray();
        }
    }

    /**
     * Defines a hidden class for the shape and returns its constructor, typed to return Object.
     */
    private static MethodHandle define(Node root) throws Throwable {
        String name = PKG + "OmgSurface" + CLASSES.incrementAndGet();
        byte[] bytes = new Gen(name).build(root);
        // The hidden class lives in the lookup's package, levelgen, which matches the name prefix
        // PKG; the second argument initializes the class right away.
        MethodHandles.Lookup hl = LOOKUP.defineHiddenClass(bytes, true);
        MethodHandle ctor = hl.findConstructor(hl.lookupClass(), MethodType.methodType(void.class,
                Object[].class, Object[].class, Object[].class));
        // Typed as Object so that invokeExact in compile matches its call site exactly.
        return ctor.asType(MethodType.methodType(Object.class, Object[].class, Object[].class,
                Object[].class));
    }

    /**
     * Returns a compiled rule for the tree, or the tree itself when it is not compiled.
     */
    public static SurfaceRules.SurfaceRule compile(SurfaceRules.SurfaceRule root) {
        if (!active() || root == null) return root;
        try {
            Collected c = new Collected();
            Node n = parse(root, c, 0);
            StringBuilder sb = new StringBuilder();
            key(n, sb);
            String key = sb.toString();

            MethodHandle ctor = SHAPES.get(key);
            if (ctor == null) {
                // The size check happens outside the lock, so under concurrency slightly more than
                // MAX_SHAPES shapes can be defined.
                if (SHAPES.size() >= MAX_SHAPES) {
                    FALLBACK.increment();
                    return root;
                }
                // Checked again under the lock, so two threads with the same new shape never
                // define two classes for it.
                synchronized (SHAPES) {
                    ctor = SHAPES.get(key);
                    if (ctor == null) {
                        ctor = define(n);
                        SHAPES.put(key, ctor);
                        EvteTecOptimization.LOGGER.info(
                                "[Structure OMG surface compile] shape {}: {} nodes, {} tests, {} state leaves, {} opaque rules",
                                SHAPES.size(), c.nodes, c.conds.size(), c.states.size(),
                                c.opaques.size());
                    }
                }
            }
            // The argument order, conditions then opaques then states, must match the
            // constructor's fields c, o and s.
            Object compiled = ctor.invokeExact(c.conds.toArray(), c.opaques.toArray(),
                    c.states.toArray());

            TREES.increment();
            long t = TREES.sum();
            NODES.add(c.nodes);
            // Progress is logged every 1024 trees; the sum can skip a multiple under concurrency,
            // in which case that log line is simply not written.
            if ((t & 1023) == 0)
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG surface compile] {} trees compiled into {} shapes (generated classes), {} left as they were, {} opaque rules",
                        t, SHAPES.size(), FALLBACK.sum(), OPAQUE_NODES.sum());
            return (SurfaceRules.SurfaceRule)compiled;
        } catch (Throwable t) {
            FALLBACK.increment();
            // a tree that is too large only falls back; any other failure switches compiling off
            if (!(t instanceof IllegalStateException)) {
                off = true;
                EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG surface compile] failed, the uncompiled rule tree is used from now on: {}",
                        t.toString());
            }
            return root;
        }
    }
}
