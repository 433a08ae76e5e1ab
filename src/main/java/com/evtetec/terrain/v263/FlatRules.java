/*
 * Compiles trees of Cond and Seq rule nodes into generated hidden classes that implement
 * RuleEvaluator as straight-line bytecode. flatten parses a tree into Node objects and collects
 * its conditions, other evaluators and BlockRule states in visit order. It then builds a shape key
 * from the node kinds, looks up or defines a class for that key, and passes the three collected
 * arrays to the class constructor. Indices are handed out in the same traversal order the key
 * reflects, so trees with equal keys reuse one class. A TooLarge tree or a full shape table leaves
 * the tree unchanged; any other failure sets off, and after that flatten returns every root as
 * given.
 */
package com.evtetec.terrain.v263;

import com.evtetec.EvteTecOptimization;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.material.condition.ConditionEvaluator;
import net.minecraft.world.level.levelgen.material.rule.BlockRule;
import net.minecraft.world.level.levelgen.material.rule.RuleEvaluator;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Surface rule flattening (26.3): a tree of {@link Cond}/{@link Seq} rules is compiled into
 * a generated hidden class, one class per tree shape. The generated code is driven by three
 * arrays (conditions, opaque leaf evaluators, block states) passed to its constructor, so
 * trees of the same shape share one class.
 *
 * <p>Trees that are too deep or too large, and shapes beyond {@code MAX_SHAPES}, are left as
 * they were. Any other failure switches flattening off.
 */
public final class FlatRules {
    /**
     * Prefix for the system properties read below; every switch and limit here is fixed when the
     * class initializes.
     */
    private static final String P = "structure_omg_optimization.terrain.";
    public static final boolean ENABLED = Boolean.getBoolean(P + "surface_flat");
    /**
     * True only when the plant property equals "flat"; then flatten alters one tree so that
     * verification has a difference to detect.
     */
    private static final boolean PLANT = "flat".equals(System.getProperty(P + "plant"));

    /**
     * Once SHAPES holds this many entries (default 400), new shapes fall back, but shapes that are
     * already defined are still used.
     */
    private static final int MAX_SHAPES = Integer.getInteger(P + "surface_flat.max_shapes", 400);
    /**
     * Node-count cap checked during parse; the 4001st node visited throws TooLarge.
     */
    private static final int MAX_NODES = 4000;
    /**
     * A sequence child with more than SPLIT nodes (default 100) always becomes a helper method;
     * METHOD_BUDGET (default 250) caps how many nodes one method emits inline.
     */
    private static final int SPLIT = Integer.getInteger(P + "surface_flat.split", 100);
    private static final int METHOD_BUDGET = Integer.getInteger(P + "surface_flat.budget", 250);

    /**
     * Internal names in slash form, as ASM owners and descriptors need them.
     */
    private static final String BS = "net/minecraft/world/level/block/state/BlockState";
    private static final String COND = "net/minecraft/world/level/levelgen/material/condition/ConditionEvaluator";
    private static final String RULE = "net/minecraft/world/level/levelgen/material/rule/RuleEvaluator";
    /**
     * Generated classes are named in FlatRules' own package, because a hidden class defined
     * through LOOKUP must belong to the lookup class's package.
     */
    private static final String PKG = FlatRules.class.getPackageName().replace('.', '/') + "/";
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    /**
     * TREES counts flattened trees, FALLBACK counts trees left as they were (shape limit, size or
     * error), and NODES counts the parsed nodes of flattened trees.
     */
    public static final LongAdder TREES = new LongAdder();
    public static final LongAdder FALLBACK = new LongAdder();
    public static final LongAdder NODES = new LongAdder();

    private static final AtomicInteger CLASSES = new AtomicInteger();
    /**
     * Maps a shape key to its constructor handle; it is read without a lock and written only
     * inside synchronized (SHAPES).
     */
    private static final ConcurrentHashMap<String, MethodHandle> SHAPES = new ConcurrentHashMap<>();
    /**
     * Per-shape use counts; the first SHAPE_CHECKS (4) flattens of each shape raise the verify
     * flag.
     */
    private static final ConcurrentHashMap<String, AtomicInteger> SEEN = new ConcurrentHashMap<>();
    private static final int SHAPE_CHECKS = 4;
    /** Set when a freshly flattened tree should be verified; read and cleared by takeCheck(). */
    private static final ThreadLocal<boolean[]> CHECK = ThreadLocal.withInitial(() -> new boolean[]{false});
    /**
     * Returns whether the latest flatten on this thread asked for verification, and clears the
     * flag so it is consumed once.
     */
    public static boolean takeCheck() {
        boolean[] c = CHECK.get();
        boolean v = c[0];
        c[0] = false;
        return v;
    }

    private static volatile boolean off;
    private FlatRules() {}

    /**
     * Node kinds; key reaches K_STATE through its default branch, and emit reaches K_SEQ through
     * its default branch.
     */
    private static final int K_TEST = 0, K_SEQ = 1, K_OPAQUE = 2, K_STATE = 3;

    private static final class TooLarge extends RuntimeException {
        /**
         * Built without a stack trace or suppression list, so throwing it to abandon a big tree
         * stays cheap; flatten catches it without switching off.
         */
        TooLarge() { super("tree too large", null, false, false); }
    }

    // =====================================================================
    // Plain rule node classes the flattener recognizes and takes apart.
    // =====================================================================

    /** A condition gate: null unless the condition passes, then the next rule or leaf. */
    public static final class Cond implements RuleEvaluator {
        final ConditionEvaluator condition;
        final RuleEvaluator then;

        public Cond(ConditionEvaluator condition, RuleEvaluator then) {
            this.condition = condition;
            this.then = then;
        }

        @Override
        public BlockState tryApply(int blockX, int blockY, int blockZ) {
            return !this.condition.test() ? null : this.then.tryApply(blockX, blockY, blockZ);
        }
    }

    /** A rule sequence: the first non-null result wins. */
    public static final class Seq implements RuleEvaluator {
        final RuleEvaluator[] rules;

        public Seq(RuleEvaluator[] rules) {
            this.rules = rules;
        }

        @Override
        public BlockState tryApply(int blockX, int blockY, int blockZ) {
            for (RuleEvaluator rule : this.rules) {
                // A null result means no match, so the loop moves on; a Seq with no rules returns
                // null.
                BlockState state = rule.tryApply(blockX, blockY, blockZ);
                if (state != null) return state;
            }
            return null;
        }
    }

    /**
     * One parsed node: index points into the Collected list for its kind and is unused for K_SEQ.
     * size counts the subtree including itself, so a Cond over a Seq of two BlockRules has size 4.
     */
    private static final class Node {
        final int kind;
        int index;
        Node[] kids;
        int size = 1;

        Node(int kind) {
            this.kind = kind;
        }
    }

    /**
     * Each Node.index is its position in the matching list; nodes counts every node visited.
     */
    private static final class Collected {
        final List<ConditionEvaluator> conds = new ArrayList<>();
        final List<RuleEvaluator> leaves = new ArrayList<>();
        final List<BlockState> states = new ArrayList<>();
        int nodes;
    }

    /** Throws TooLarge when the depth (60) or node count (MAX_NODES) budget would be exceeded. */
    private static Node parse(RuleEvaluator e, Collected c, int depth) {
        // c.nodes is bumped before the test, so the limit includes this node; the root is depth 0,
        // so at most 61 levels pass.
        if (depth > 60 || ++c.nodes > MAX_NODES) {
            throw new TooLarge();
        }
        if (e instanceof Cond k) {
            Node n = new Node(K_TEST);
            n.index = c.conds.size();
            c.conds.add(k.condition);
            n.kids = new Node[]{parse(k.then, c, depth + 1)};
            n.size += n.kids[0].size;
            return n;
        }
        if (e instanceof Seq s) {
            Node n = new Node(K_SEQ);
            n.kids = new Node[s.rules.length];
            for (int i = 0; i < s.rules.length; i++) {
                n.kids[i] = parse(s.rules[i], c, depth + 1);
                n.size += n.kids[i].size;
            }
            return n;
        }
        // A BlockRule is replaced by the state it returns, read once here; the generated code
        // returns that stored state without calling the rule.
        if (e instanceof BlockRule br) {
            Node n = new Node(K_STATE);
            n.index = c.states.size();
            c.states.add(br.resultState());
            return n;
        }
        // Any other evaluator is kept as an opaque leaf and called through tryApply at run time.
        Node n = new Node(K_OPAQUE);
        n.index = c.leaves.size();
        c.leaves.add(e);
        return n;
    }

    /**
     * Writes the shape without indices, e.g. Seq[Cond(x, BlockRule), other] gives "S[T(B),O,]".
     * parse assigns indices in the same order for every tree of one shape, and the comma after
     * each child keeps nesting unambiguous.
     */
    private static void key(Node n, StringBuilder sb) {
        switch (n.kind) {
            case K_TEST -> {
                sb.append("T(");
                key(n.kids[0], sb);
                sb.append(')');
            }
            case K_SEQ -> {
                sb.append("S[");
                for (Node k : n.kids) {
                    key(k, sb);
                    sb.append(',');
                }
                sb.append(']');
            }
            case K_OPAQUE -> sb.append('O');
            default -> sb.append('B');
        }
    }

    // =====================================================================
    // The ASM generator: one public tryApply method with children inlined.
    // A sequence child becomes its own private helper method (m0, m1, ...)
    // when it is larger than SPLIT or would push the current method past
    // METHOD_BUDGET; the helpers follow the same splitting rule.
    // =====================================================================

    private static final class Gen {
        /**
         * The override answers Object without loading any class; the generated code never merges
         * two different reference types at a jump target.
         */
        final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected String getCommonSuperClass(String type1, String type2) {
                return "java/lang/Object";
            }
        };
        final String name;
        /**
         * Sequence children moved out into helpers; a child's position in this list gives its
         * helper name m<position>.
         */
        final List<Node> pending = new ArrayList<>();
        /**
         * Nodes emitted into the current method so far; method resets it and emit compares it with
         * METHOD_BUDGET.
         */
        int inline;

        Gen(String name) {
            this.name = name;
        }

        void push(MethodVisitor mv, int value) {
            // Indices are never negative, so 0..5 map to ICONST_0..ICONST_5, values up to 32767
            // fit SIPUSH, and larger values go to the constant pool.
            if (value <= 5) {
                mv.visitInsn(Opcodes.ICONST_0 + value);
            } else if (value <= Short.MAX_VALUE) {
                mv.visitIntInsn(Opcodes.SIPUSH, value);
            } else {
                mv.visitLdcInsn(value);
            }
        }

        /** Pushes this.field[index]. */
        void arrayAt(MethodVisitor mv, String field, String desc, int idx) {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitFieldInsn(Opcodes.GETFIELD, name, field, desc);
            push(mv, idx);
            mv.visitInsn(Opcodes.AALOAD);
        }

        /**
         * The shared fail label at the end returns null, which is the no-match result of the whole
         * subtree.
         */
        void method(String mname, Node root) {
            // Only the entry point is public; helpers are private and reached with invokespecial
            // from the same class.
            int access = mname.equals("tryApply") ? Opcodes.ACC_PUBLIC : Opcodes.ACC_PRIVATE;
            MethodVisitor mv = cw.visitMethod(access, mname, "(III)" + "L" + BS + ";", null, null);
            mv.visitCode();
            Label fail = new Label();
            inline = 0;
            emit(mv, root, fail);
            mv.visitLabel(fail);
            mv.visitInsn(Opcodes.ACONST_NULL);
            mv.visitInsn(Opcodes.ARETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }

        void emit(MethodVisitor mv, Node n, Label fail) {
            inline++;
            switch (n.kind) {
                // A false condition jumps to the caller's fail label, so the whole gate yields no
                // match; a true one runs the child's code with the same fail target.
                case K_TEST -> {
                    arrayAt(mv, "c", "[L" + COND + ";", n.index);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, COND, "test", "()Z", true);
                    mv.visitJumpInsn(Opcodes.IFEQ, fail);
                    emit(mv, n.kids[0], fail);
                }
                case K_OPAQUE -> {
                    arrayAt(mv, "o", "[L" + RULE + ";", n.index);
                    mv.visitVarInsn(Opcodes.ILOAD, 1);
                    mv.visitVarInsn(Opcodes.ILOAD, 2);
                    mv.visitVarInsn(Opcodes.ILOAD, 3);
                    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, RULE, "tryApply", "(III)L" + BS + ";", true);
                    nullOrReturn(mv, fail);
                }
                // A stored state ends the method, so nothing after it in the same sequence can
                // run.
                case K_STATE -> {
                    arrayAt(mv, "s", "[L" + BS + ";", n.index);
                    mv.visitInsn(Opcodes.ARETURN);
                }
                // Each sequence child gets its own next label, placed right after its code, so a
                // failing child falls through to its next sibling. The last child and any state
                // child fail straight to the parent's target.
                default -> {
                    for (int i = 0; i < n.kids.length; i++) {
                        Node kid = n.kids[i];
                        boolean last = (i == n.kids.length - 1) || kid.kind == K_STATE;
                        Label next = last ? fail : new Label();
                        // With 200 nodes already inline, a 60-node child gives 260 > 250 and is
                        // moved out; a 120-node child is always moved out because 120 > SPLIT. A
                        // null result from the helper goes to next, just like an inline failure.
                        if (kid.size > SPLIT || inline + kid.size > METHOD_BUDGET) {
                            int k = pending.size();
                            pending.add(kid);
                            mv.visitVarInsn(Opcodes.ALOAD, 0);
                            mv.visitVarInsn(Opcodes.ILOAD, 1);
                            mv.visitVarInsn(Opcodes.ILOAD, 2);
                            mv.visitVarInsn(Opcodes.ILOAD, 3);
                            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, name, "m" + k,
                                    "(III)" + "L" + BS + ";", false);
                            nullOrReturn(mv, next);
                        } else {
                            emit(mv, kid, next);
                        }
                        // Siblings after a state are unreachable and are not emitted.
                        if (kid.kind == K_STATE) break;
                        if (!last) mv.visitLabel(next);
                    }
                    // An empty sequence matches nothing and jumps to fail.
                    if (n.kids.length == 0) {
                        mv.visitJumpInsn(Opcodes.GOTO, fail);
                    }
                }
            }
        }

        /** Returns a non-null result to the caller; null falls through to next. */
        void nullOrReturn(MethodVisitor mv, Label fail) {
            // DUP keeps a copy for ARETURN; on null the copy is popped, so the stack is empty at
            // fail, as it is after every other jump there.
            Label isNull = new Label();
            mv.visitInsn(Opcodes.DUP);
            mv.visitJumpInsn(Opcodes.IFNULL, isNull);
            mv.visitInsn(Opcodes.ARETURN);
            mv.visitLabel(isNull);
            mv.visitInsn(Opcodes.POP);
            mv.visitJumpInsn(Opcodes.GOTO, fail);
        }

        byte[] build(Node root) {
            String cDesc = "[L" + COND + ";";
            String oDesc = "[L" + RULE + ";";
            String sDesc = "[L" + BS + ";";
            cw.visit(Opcodes.V17, Opcodes.ACC_FINAL | Opcodes.ACC_SYNTHETIC,
                    name, null, "java/lang/Object", new String[]{RULE});
            cw.visitField(Opcodes.ACC_PRIVATE + Opcodes.ACC_FINAL, "c", cDesc, null, null).visitEnd();
            cw.visitField(Opcodes.ACC_PRIVATE + Opcodes.ACC_FINAL, "o", oDesc, null, null).visitEnd();
            cw.visitField(Opcodes.ACC_PRIVATE + Opcodes.ACC_FINAL, "s", sDesc, null, null).visitEnd();

            // Access 0 makes the constructor package-private; it stores the three arrays into c, o
            // and s, which arrayAt reads by constant index.
            MethodVisitor init = cw.visitMethod(0, "<init>",
                    "(" + cDesc + oDesc + sDesc + ")V", null, null);
            init.visitCode();
            init.visitVarInsn(Opcodes.ALOAD, 0);
            init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
            init.visitVarInsn(Opcodes.ALOAD, 0);
            init.visitVarInsn(Opcodes.ALOAD, 1);
            init.visitFieldInsn(Opcodes.PUTFIELD, name, "c", cDesc);
            init.visitVarInsn(Opcodes.ALOAD, 0);
            init.visitVarInsn(Opcodes.ALOAD, 2);
            init.visitFieldInsn(Opcodes.PUTFIELD, name, "o", oDesc);
            init.visitVarInsn(Opcodes.ALOAD, 0);
            init.visitVarInsn(Opcodes.ALOAD, 3);
            init.visitFieldInsn(Opcodes.PUTFIELD, name, "s", sDesc);
            init.visitInsn(Opcodes.RETURN);
            init.visitMaxs(0, 0);
            init.visitEnd();

            // The loop rereads pending.size(), so helpers queued while a helper is being emitted
            // are emitted too.
            method("tryApply", root);
            for (int i = 0; i < pending.size(); i++) {
                method("m" + i, pending.get(i));
            }
            cw.visitEnd();
            return cw.toByteArray();
        }
    }

    /** Builds and defines one generated class and returns its constructor handle. */
    private static MethodHandle define(Node root) throws Throwable {
        String name = PKG + "OmgFlat" + CLASSES.incrementAndGet();
        byte[] bytes = new Gen(name).build(root);
        // true initializes the class at once; the returned lookup has full access to it and so
        // reaches the package-private constructor.
        MethodHandles.Lookup hl = LOOKUP.defineHiddenClass(bytes, true);
        MethodHandle ctor = hl.findConstructor(hl.lookupClass(),
                MethodType.methodType(void.class,
                        ConditionEvaluator[].class, RuleEvaluator[].class, BlockState[].class));
        // The return type is widened to Object so that flatten's invokeExact call site matches the
        // handle type exactly.
        return ctor.asType(MethodType.methodType(Object.class,
                ConditionEvaluator[].class, RuleEvaluator[].class, BlockState[].class));
    }

    /** Replaces a Cond/Seq rule tree with its flat equivalent, or returns root. */
    public static RuleEvaluator flatten(RuleEvaluator root, long treeNo) {
        if (!ENABLED || off || (!(root instanceof Cond) && !(root instanceof Seq))) return root;
        try {
            Collected c = new Collected();
            Node n = parse(root, c, 0);
            // The collected lists keep the dropped child's entries, so the indices of the
            // remaining nodes still point at the right objects.
            if (PLANT && treeNo == 3L && n.kind == K_SEQ && n.kids.length > 1) {
                // verify target: drop the first child so the flat tree differs from the original
                n.kids = Arrays.copyOfRange(n.kids, 1, n.kids.length);
            }
            StringBuilder sb = new StringBuilder();
            key(n, sb);
            String shape = sb.toString();

            // Existing shapes are always reused; the size checks below apply only to new shapes.
            MethodHandle ctor = SHAPES.get(shape);
            if (ctor == null) {
                if (SHAPES.size() >= MAX_SHAPES) {
                    FALLBACK.increment();
                    return root;
                }
                // Checked again under the lock, since another thread may have defined the shape or
                // filled the table after the first look.
                synchronized (SHAPES) {
                    ctor = SHAPES.get(shape);
                    if (ctor == null && SHAPES.size() >= MAX_SHAPES) {
                        FALLBACK.increment();
                        return root;
                    }
                    if (ctor == null) {
                        ctor = define(n);
                        SHAPES.put(shape, ctor);
                        EvteTecOptimization.LOGGER.info(
                                "[Structure OMG surface flat 26.3] shape {}: {} nodes, {} conditions, {} leaves",
                                SHAPES.size(), c.nodes, c.conds.size(), c.leaves.size());
                    }
                }
            }
            // Counts every flatten of this shape, including those that reuse a defined class; uses
            // 1 to 4 set this thread's flag for takeCheck.
            if (SEEN.computeIfAbsent(shape, k -> new AtomicInteger()).incrementAndGet() <= SHAPE_CHECKS) {
                CHECK.get()[0] = true;  // the first uses of each shape are marked for verification
            }
            // Array positions match the indices parse assigned, which the generated class loads as
            // constants.
            ConditionEvaluator[] conds = c.conds.toArray(new ConditionEvaluator[0]);
            RuleEvaluator[] leaves = c.leaves.toArray(new RuleEvaluator[0]);
            BlockState[] states = c.states.toArray(new BlockState[0]);
            Object compiled = ctor.invokeExact(conds, leaves, states);
            TREES.increment();
            NODES.add(c.nodes);
            long t = TREES.sum();
            if (t == 1 || (t & 1023) == 0) {
                EvteTecOptimization.LOGGER.info(
                        "[Structure OMG surface flat 26.3] {} trees generated into {} shapes, {} left as they were",
                        t, SHAPES.size(), FALLBACK.sum());
            }
            return (RuleEvaluator) compiled;
        } catch (Throwable t) {
            FALLBACK.increment();
            if (!(t instanceof TooLarge)) {
                off = true;
                EvteTecOptimization.LOGGER.warn(
                        "[Structure OMG surface flat 26.3] failed, the unflattened rule tree is used from now on: {}",
                        t.toString());
            }
            return root;
        }
    }
}
