/*
 * Compiles a NoiseRouter's fifteen density functions into a flat plan of slots and ops, so the
 * router can be rebuilt by replaying the ops instead of walking the function graph again.
 * getOrCompile caches one plan per router in a small array that holds each router through a weak
 * reference. Compiler walks each router field and turns markers, splines with dynamic coordinates
 * and allowed records that contain such results into ops, while static subtrees are kept as shared
 * canonical nodes. execute replays the ops in index order and passes each marker through a
 * caller-supplied wrapper; buildRouter assembles a router from the resulting slots, and
 * syncWrapped fills a marker-to-result map from the same slots. A node outside the allow-lists, a
 * cycle or any compile error yields an unusable plan, and needsVerify with the verified flags
 * decides when a caller should check a result.
 */
package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

import net.minecraft.util.CubicSpline;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.synth.BlendedNoise;

public final class NoiseWrapPlan {
    /**
     * Every system property read below starts with this prefix, so each switch name is P followed
     * by its suffix.
     */
    private static final String P = "structure_omg_optimization.terrain.";
    // 模式在启动期直接判定
    public static final boolean ENABLED = Boolean.getBoolean(P + "noise_wrap_plan");
    /**
     * CHECK_ALL makes needsVerify return true on every call of a usable plan, and keeps
     * needsClimateVerify returning true even after markClimateVerified.
     */
    public static final boolean CHECK_ALL = Boolean.getBoolean(P + "noise_wrap_plan.check_all");
    /**
     * PLANT is set only when the "plant" property equals exactly "noise_wrap_plan"; it forces
     * verification on every call and raises the lower bound of each dynamic spline node by 1e-4.
     */
    private static final boolean PLANT = "noise_wrap_plan".equals(System.getProperty(P + "plant"));
    // verify 节拍须为 2^k -- 位运算取模
    private static final long VERIFY_EVERY = RefereeDiet.every(1L << 11, 1L << 13);

    // 指标计数 — LongAdder
    public static final LongAdder PLANS_COMPILED = new LongAdder();
    public static final LongAdder PLANS_REJECTED = new LongAdder();
    public static final LongAdder EXEC_HITS = new LongAdder();
    public static final LongAdder FULL_DENSITY_SHORTCUTS = new LongAdder();
    public static final LongAdder CLIMATE_SHORTCUTS = new LongAdder();
    public static final LongAdder FALLBACKS_BLENDER = new LongAdder();
    public static final LongAdder FALLBACKS_EXTERNAL_WRAP = new LongAdder();
    public static final LongAdder CHECKED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();

    // 闭白名单：簇内算子、leaf 的 fully-qualified 类名
    private static final String DF_PREFIX = "net.minecraft.world.level.levelgen.DensityFunctions$";
    // 簇内算子：mapChildren rebuild 白名单
    private static final Set<String> ALLOWED_RECORDS = Set.of(
        DF_PREFIX + "Constant",
        DF_PREFIX + "Noise",
        DF_PREFIX + "ShiftA",
        DF_PREFIX + "ShiftB",
        DF_PREFIX + "Shift",
        DF_PREFIX + "ShiftedNoise",
        DF_PREFIX + "YClampedGradient",
        DF_PREFIX + "Mapped",
        DF_PREFIX + "Clamp",
        DF_PREFIX + "MulOrAdd",
        DF_PREFIX + "Ap2",
        DF_PREFIX + "RangeChoice",
        DF_PREFIX + "IntervalSelect",
        DF_PREFIX + "FindTopSurface"
    );
    // leaf：原样保留，无 DensityFunction 子
    private static final Set<String> ALLOWED_IDENTITY_LEAVES = Set.of(
        DF_PREFIX + "EndIslandDensityFunction",
        DF_PREFIX + "BlendAlpha",
        DF_PREFIX + "BlendOffset"
    );

    // 全局 off-switch
    private static volatile boolean globalOff = false;

    /**
     * A plan is handed out only when the enable property was set at startup and neither
     * disableGlobal nor failOpen has run; once off, it stays off for the process.
     */
    public static boolean usable() {
        return ENABLED && !globalOff;
    }

    /**
     * Sets the global switch and logs the reason only if the switch was still clear when checked,
     * so later calls are silent.
     */
    public static void disableGlobal(String reason) {
        if (!globalOff) {
            globalOff = true;
            EvteTecOptimization.LOGGER.error("[Structure OMG noise_wrap_plan] globally disabled: {}", reason);
        }
    }

    /**
     * Same one-way switch as disableGlobal, but the throwable is logged with it so its stack trace
     * is kept.
     */
    public static void failOpen(String reason, Throwable t) {
        if (!globalOff) {
            globalOff = true;
            EvteTecOptimization.LOGGER.error("[Structure OMG noise_wrap_plan] fail-open ({}): falling back to vanilla", reason, t);
        }
    }

    // ── 单 router 缓存：key = router 对象 ──
    private static final class WeakEntry {
        /**
         * The router is held weakly so a cached plan does not keep a discarded router reachable;
         * the plan itself is held strongly until its cache slot is reused.
         */
        final WeakReference<NoiseRouter> routerRef;
        final NoiseWrapPlan plan;
        WeakEntry(NoiseRouter router, NoiseWrapPlan plan) {
            this.routerRef = new WeakReference<>(router);
            this.plan = plan;
        }
    }
    // 小型数组缓存；router 被 GC 后的空槽优先复用，满时轮转覆盖
    private static final WeakEntry[] CACHE = new WeakEntry[8];
    /**
     * Next cache slot to overwrite when none is free; it is advanced with a mask, which only works
     * because CACHE has a power-of-two length (8), e.g. cursor 7 becomes (7 + 1) & 7 = 0. It is
     * guarded by the CACHE lock.
     */
    private static int cacheCursor = 0;
    // 一级命中：最近一次命中的项
    private static volatile WeakEntry lastEntry;

    /**
     * One-shot flags set by markVerified, one for an empty beardifier and one for a non-empty one;
     * until the flag for a case is set, needsVerify asks for a check in that case.
     */
    private final AtomicBoolean verifiedEmpty = new AtomicBoolean();
    private final AtomicBoolean verifiedNonEmpty = new AtomicBoolean();
    private final AtomicBoolean climateVerified = new AtomicBoolean();
    /**
     * Counts needsVerify calls made after the first check for their case is done; its low bits
     * select the periodic check.
     */
    private final AtomicLong execCount = new AtomicLong();
    // false：编译被拒或 disable 后不再使用本 plan
    public volatile boolean usable;

    /**
     * Op kinds; execute treats any kind other than OP_MARKER and OP_SPLINE as OP_MAP.
     */
    static final int OP_MARKER = 0;   // slot → makeMarker(markerKind, childFn(childSlot, staticChild))
    static final int OP_SPLINE = 1;   // slot → splineTemplate.build(slots)
    static final int OP_MAP = 2;      // slot → mapChildren(staticChild, slotKeyToActual)

    // 编译期占位：代表某个 slot 的结果，compute / codec 不可调用
    static final class SlotKey implements DensityFunction.SimpleFunction {
        /**
         * Holds a slot id plus the bounds of the function it replaces, so nodes rebuilt around it
         * can still answer minValue and maxValue during compilation.
         */
        final int slotId;
        final double minVal, maxVal;
        SlotKey(int slotId, double minVal, double maxVal) {
            this.slotId = slotId;
            this.minVal = minVal;
            this.maxVal = maxVal;
        }
        @Override public double compute(DensityFunction.FunctionContext ctx) {
            throw new UnsupportedOperationException("SlotKey is compile-time only");
        }
        @Override public double minValue() { return minVal; }
        @Override public double maxValue() { return maxVal; }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            throw new UnsupportedOperationException("SlotKey is compile-time only");
        }
        /**
         * Equality and hash depend only on slotId, so two placeholders for the same slot match as
         * map keys whatever bounds they carry; e.g. slot 3 hashes to 3 * 31 + 17 = 110.
         */
        @Override public int hashCode() {
            return slotId * 31 + 17;
        }
        @Override public boolean equals(Object o) {
            return o instanceof SlotKey sk && sk.slotId == slotId;
        }
    }

    // compile 后的 slot 描述
    static final class Op {
        /**
         * One instruction per slot. For OP_MARKER, childSlot or staticChild gives the wrapped
         * input; for OP_MAP, staticChild is the rebuilt template holding SlotKeys; for OP_SPLINE,
         * splineTemplate is used. Fields a kind does not use are null or -1.
         */
        final int kind, slot;
        final String markerKind;
        final int childSlot;       // -1 表示用 staticChild
        final DensityFunction staticChild;
        final SplineNode splineTemplate; // kind == OP_SPLINE 时携带
        Op(int kind, int slot, String markerKind, int childSlot,
           DensityFunction staticChild, SplineNode splineTemplate) {
            this.kind = kind;
            this.slot = slot;
            this.markerKind = markerKind;
            this.childSlot = childSlot;
            this.staticChild = staticChild;
            this.splineTemplate = splineTemplate;
        }
    }

    // SplineNode ─ 在 compile 时镜像 spline 树，build 期用 slot 填充 coordinate function。静态子树以 constant 保存
    static final class SplineNode {
        /**
         * A node is either a static spline held in constant, or a multipoint whose coordinate
         * comes from slot coordSlot or, when that is -1, from staticCoord, with one child node per
         * location.
         */
        final CubicSpline<DensityFunctions.Spline.Coordinate> constant;
        final int coordSlot;
        final DensityFunction staticCoord;
        final float[] locations;
        final float[] derivatives;
        final SplineNode[] values;
        final float minVal, maxVal;

        /**
         * Static case: build returns this stored spline itself, and its bounds are copied from it.
         */
        SplineNode(CubicSpline<DensityFunctions.Spline.Coordinate> constant) {
            this.constant = constant;
            this.coordSlot = -1;
            this.staticCoord = null;
            this.locations = null;
            this.derivatives = null;
            this.values = null;
            this.minVal = constant.minValue();
            this.maxVal = constant.maxValue();
        }
        /**
         * Dynamic case: minVal and maxVal come from compileSpline and are passed unchanged to the
         * rebuilt multipoint.
         */
        SplineNode(int coordSlot, DensityFunction staticCoord,
                   float[] locations, float[] derivatives,
                   SplineNode[] values, float minVal, float maxVal) {
            this.constant = null;
            this.coordSlot = coordSlot;
            this.staticCoord = staticCoord;
            this.locations = locations;
            this.derivatives = derivatives;
            this.values = values;
            this.minVal = minVal;
            this.maxVal = maxVal;
        }

        /**
         * Rebuilds the spline for one execution, building children first so a coordinate slot
         * anywhere in the tree is read from slots; the template's locations and derivatives arrays
         * are passed as they are. slots must already hold coordSlot, which execute ensures by
         * running ops in order.
         */
        @SuppressWarnings("unchecked")
        CubicSpline<DensityFunctions.Spline.Coordinate> build(DensityFunction[] slots) {
            if (constant != null) return constant;
            DensityFunction fn = coordSlot >= 0 ? slots[coordSlot] : staticCoord;
            int n = values.length;
            CubicSpline<DensityFunctions.Spline.Coordinate>[] arr = new CubicSpline[n];
            for (int i = 0; i < n; i++) arr[i] = values[i].build(slots);
            return new CubicSpline.Multipoint<>(
                new DensityFunctions.Spline.Coordinate(fn),
                locations, List.of(arr), derivatives, minVal, maxVal
            );
        }
    }

    /**
     * Private constructor: plans come only from compileRouter, either compiled with usable set or
     * as a rejected placeholder with empty ops.
     */
    private NoiseWrapPlan(boolean usable, Op[] ops, int slotCount,
                          int[] routerSlots, DensityFunction[] routerStatics, int[] markerOpIndices) {
        this.usable = usable;
        this.ops = ops;
        this.slotCount = slotCount;
        this.routerSlots = routerSlots;
        this.routerStatics = routerStatics;
        this.markerOpIndices = markerOpIndices;
    }
    /**
     * ops follow creation order, which is post-order over the graph, so an op only references
     * slots of earlier ops. Each op's slot equals its index, so slotCount equals ops.length.
     */
    final Op[] ops;
    final int slotCount;
    /**
     * routerSlots[i] is the slot for router field i, or -1 when routerStatics[i] holds a static
     * node instead; index order matches the NoiseRouter constructor arguments.
     */
    final int[] routerSlots;
    final DensityFunction[] routerStatics;
    final int[] markerOpIndices;  // 仅 kind == OP_MARKER 的 op 下标 ─ syncWrapped 用

    /**
     * Per-plan counterpart of disableGlobal: it turns only this plan off, logging once while the
     * plan was still usable.
     */
    public void disable(String reason) {
        if (usable) {
            usable = false;
            EvteTecOptimization.LOGGER.error("[Structure OMG noise_wrap_plan] plan disabled: {}", reason);
        }
    }

    // verify：beardifier 空 / 非空各先验一次，之后每 VERIFY_EVERY 次一验；check_all 或 plant 时全量
    public boolean needsVerify(DensityFunctions.BeardifierOrMarker beardifier) {
        // An unusable plan is never verified. A null beardifier counts as empty, the same as
        // Beardifier.EMPTY.
        if (!usable) return false;
        if (CHECK_ALL || PLANT) return true;
        boolean nonEmpty = beardifier != null && beardifier != Beardifier.EMPTY;
        if (nonEmpty ? !verifiedNonEmpty.get() : !verifiedEmpty.get()) return true;
        // The mask relies on VERIFY_EVERY being a power of two: with a period of 8 the mask is 7,
        // and counts 8, 16 and 24 return true. Subtraction binds tighter than &, so this is n &
        // (VERIFY_EVERY - 1).
        long n = execCount.incrementAndGet();
        return (n & VERIFY_EVERY - 1) == 0;
    }

    public boolean needsClimateVerify() {
        // Climate verification has no periodic check: it runs until markClimateVerified is called,
        // and after that only when CHECK_ALL is set.
        return CHECK_ALL || !climateVerified.get();
    }

    public void markClimateVerified() {
        climateVerified.set(true);
    }

    public void markVerified(DensityFunctions.BeardifierOrMarker beardifier) {
        // Must classify the beardifier the same way needsVerify does, so the flag set here is the
        // one that call consulted.
        boolean nonEmpty = beardifier != null && beardifier != Beardifier.EMPTY;
        if (nonEmpty) verifiedNonEmpty.set(true);
        else verifiedEmpty.set(true);
    }

    public static NoiseWrapPlan getOrCompile(NoiseRouter router) {
        // Returns null when the feature is off or no router is given; otherwise it returns a plan
        // that may be an unusable placeholder, so callers still have to read its usable field.
        if (!usable() || router == null) return null;
        // Lock-free fast path: repeated calls with the same router read only the volatile last
        // entry, and a cleared reference never matches a non-null router.
        WeakEntry e = lastEntry;
        if (e != null && e.routerRef.get() == router) return e.plan;
        // Lookup, compile and insert all happen under the lock, so a router is compiled at most
        // once while its entry stays cached; rejected placeholders are cached as well, so a
        // rejected router is not compiled again.
        synchronized (CACHE) {
            for (WeakEntry c : CACHE) {
                if (c != null && c.routerRef.get() == router) {
                    lastEntry = c;
                    return c.plan;
                }
            }
            NoiseWrapPlan compiled = compileRouter(router);
            WeakEntry ne = new WeakEntry(router, compiled);
            // Prefers a never-used slot or one whose router has been collected; only when all 8
            // hold live routers is the entry at the cursor evicted.
            int idx = -1;
            for (int i = 0; i < CACHE.length; i++) {
                if (CACHE[i] == null || CACHE[i].routerRef.get() == null) {
                    idx = i;
                    break;
                }
            }
            if (idx < 0) {
                idx = cacheCursor;
                cacheCursor = (cacheCursor + 1) & (CACHE.length - 1);
            }
            // The new entry is also published as lastEntry, so the next call with this router
            // takes the fast path.
            CACHE[idx] = ne;
            lastEntry = ne;
            return compiled;
        }
    }

    // ── MarkerOrMarked 门面：仅用 wrapped / type ──
    public static String markerKind(DensityFunctions.MarkerOrMarked m) {
        // The type is cast through Object to read its serialized name, which is the string
        // makeMarker switches on.
        return ((StringRepresentable) (Object) m.type()).getSerializedName();
    }

    /**
     * Maps each marker kind name back to its DensityFunctions factory; any other name throws, and
     * inside compileRouter that ends in a rejected plan through its Throwable handler.
     */
    public static DensityFunction makeMarker(String kind, DensityFunction child) {
        return switch (kind) {
            case "interpolated"     -> DensityFunctions.interpolated(child);
            case "flat_cache"       -> DensityFunctions.flatCache(child);
            case "cache_2d"         -> DensityFunctions.cache2d(child);
            case "cache_once"       -> DensityFunctions.cacheOnce(child);
            case "cache_all_in_cell" -> DensityFunctions.cacheAllInCell(child);
            case "blend_density"    -> DensityFunctions.blendDensity(child);
            default -> throw new IllegalStateException("unknown marker kind: " + kind);
        };
    }

    // fn 是否为 cache_all_in_cell(add(expectedFinal, BeardifierMarker))
    public static boolean isStandardFullDensity(DensityFunction fn, DensityFunction expectedFinal) {
        // Requires the exact Marker class, so other MarkerOrMarked implementations fail the test.
        if (!(fn instanceof DensityFunctions.MarkerOrMarked m)) return false;
        if (!fn.getClass().getName().equals(DF_PREFIX + "Marker")) return false;
        if (!"cache_all_in_cell".equals(markerKind(m))) return false;
        DensityFunction inner = m.wrapped();
        if (!(inner instanceof DensityFunctions.TwoArgumentSimpleFunction two)) return false;
        if (two.type() != DensityFunctions.TwoArgumentSimpleFunction.Type.ADD) return false;
        // argument1 is compared by identity, so a structurally equal but distinct final density
        // fails; argument2 is matched by class name only.
        return two.argument1() == expectedFinal
            && two.argument2() != null
            && two.argument2().getClass().getName().equals(DF_PREFIX + "BeardifierMarker");
    }

    /**
     * Exact class names are matched, so subclasses never match.
     */
    public static boolean isAllowedRecord(Class<?> cls) {
        return ALLOWED_RECORDS.contains(cls.getName());
    }

    /**
     * Wider than the compiler's leaf check: it accepts any BeardifierOrMarker, which
     * compileUncached rejects inside a router, and any BlendedNoise subclass, where the compiler
     * accepts only the exact class.
     */
    public static boolean isAllowedIdentityLeaf(DensityFunction fn) {
        if (fn instanceof BlendedNoise) return true;
        if (fn instanceof DensityFunctions.BeardifierOrMarker) return true;
        return ALLOWED_IDENTITY_LEAVES.contains(fn.getClass().getName());
    }

    // ── 编译：遇未识别 node / 白名单外 class / 环 → Reject，router 走 vanilla ──

    // 编译结果：dynamic 时 canonical 为 SlotKey，否则为静态 canonical 节点
    private static final class CompileRes {
        /**
         * dynamic is true when the node, or anything under it, became an op; canonical is then a
         * SlotKey.
         */
        final boolean dynamic;
        final DensityFunction canonical;
        CompileRes(boolean dynamic, DensityFunction canonical) {
            this.dynamic = dynamic;
            this.canonical = canonical;
        }
    }

    // 内部标记 ─ 编译 helper 抛出 Reject 让外层 catch 转 bypass + log
    private static final class Reject extends RuntimeException {
        /**
         * Built without a cause, suppression or stack trace, so a rejection is cheap;
         * compileRouter catches it before any other Throwable.
         */
        Reject(String reason) { super(reason, null, false, false); }
    }

    /**
     * compile helper ─ 沿 DAG 递归扫描。dynamic / static 由 CompileRes.dynamic 标记, canonical 为结果节点 ─ 动态分支是 SlotKey, 静态落自 staticCanonMap
     * 消 mapChildren 返独立 record 破引用相等导致去重落败的可能。staticCanonMap/canonMap: structural key 查重, dynamic 下侧 ops, static 立即生效
     */
    private static final class Compiler {
        /**
         * visited memoizes by identity, so a node shared by several router fields is compiled
         * once; visiting holds the nodes on the current recursion path so that cycles are
         * detected.
         */
        final IdentityHashMap<DensityFunction, CompileRes> visited = new IdentityHashMap<>();
        final IdentityHashMap<DensityFunction, Boolean> visiting = new IdentityHashMap<>();
        /**
         * Maps a structural key (a marker, spline or record whose dynamic children are SlotKeys)
         * to its slot, so equal subgraphs reached through different objects share one slot. It
         * relies on the keys' equals and hashCode, including SlotKey's.
         */
        final HashMap<DensityFunction, Integer> canonMap = new HashMap<>();
        // static 子树 canonical 注册表 ─ mapChildren / spline compile 路径各自独立产生等价 record, 经此表归一后才保证 canonMap 跨分支去重
        final HashMap<DensityFunction, DensityFunction> staticCanonMap = new HashMap<>();
        final java.util.ArrayList<Op> ops = new java.util.ArrayList<>();
        /**
         * Next free slot id; its final value becomes the plan's slotCount.
         */
        int nextSlot;

        CompileRes compile(DensityFunction fn) {
            // A null node anywhere aborts the whole router.
            if (fn == null) throw new Reject("null DensityFunction");
            CompileRes prev = visited.get(fn);
            if (prev != null) return prev;
            // put returns the previous value, so a non-null result means fn is already on the
            // current path, which is a cycle.
            if (visiting.put(fn, Boolean.TRUE) != null) throw new Reject("cycle in DensityFunction graph");
            try {
                CompileRes res = compileUncached(fn);
                visited.put(fn, res);
                return res;
            } finally {
                visiting.remove(fn);
            }
        }

        private CompileRes compileUncached(DensityFunction fn) {
            Class<?> cls = fn.getClass();
            // Any BeardifierOrMarker inside a router field rejects the whole router.
            if (fn instanceof DensityFunctions.BeardifierOrMarker) {
                throw new Reject("BeardifierOrMarker inside NoiseRouter: " + cls.getName());
            }
            // Holders are transparent: the bound value is compiled in their place, so the holder
            // itself never appears in the plan.
            if (cls == DensityFunctions.HolderHolder.class) {
                DensityFunctions.HolderHolder hh = (DensityFunctions.HolderHolder) (Object) fn;
                if (!hh.function().isBound()) throw new Reject("unbound HolderHolder");
                return compile(hh.function().value());
            }
            String name = cls.getName();
            if (name.equals(DF_PREFIX + "Marker")) {
                DensityFunctions.MarkerOrMarked m = (DensityFunctions.MarkerOrMarked) fn;
                CompileRes cRes = compile(m.wrapped());
                String mk = NoiseWrapPlan.markerKind(m);
                // blend_density markers are dropped: their child's result stands in for them, and
                // no op is created.
                if ("blend_density".equals(mk)) return cRes;
                // Every other marker becomes dynamic, even over a static child, so each one gets
                // an op and passes through wrapNew at execution. The key is the marker rebuilt
                // over the child's canonical form, e.g. flat_cache over slot 2's SlotKey, so two
                // equal markers share one slot.
                DensityFunction key = NoiseWrapPlan.makeMarker(mk, cRes.canonical);
                Integer existing = canonMap.get(key);
                if (existing != null) {
                    return new CompileRes(true, new SlotKey(existing, cRes.canonical.minValue(), cRes.canonical.maxValue()));
                }
                // The slot is taken only after the child is compiled, so the child's op, if it has
                // one, already sits at a lower index.
                int slot = nextSlot++;
                int cSlot = cRes.dynamic ? ((SlotKey) cRes.canonical).slotId : -1;
                DensityFunction sChild = cRes.dynamic ? null : cRes.canonical;
                ops.add(new Op(OP_MARKER, slot, mk, cSlot, sChild, null));
                canonMap.put(key, slot);
                return new CompileRes(true, new SlotKey(slot, cRes.canonical.minValue(), cRes.canonical.maxValue()));
            }
            // Only the exact Spline class takes this branch; compileSpline sets anyDyn when any
            // coordinate in the tree is dynamic.
            if (cls == DensityFunctions.Spline.class) {
                DensityFunctions.Spline sp = (DensityFunctions.Spline) fn;
                boolean[] anyDyn = new boolean[]{false};
                SplineRes sr = compileSpline(sp.spline(), anyDyn);
                // A spline with no dynamic coordinate is returned as a static node and
                // deduplicated through staticCanonMap like other static results.
                if (!anyDyn[0]) {
                    // 全静态 spline 整片作 static canonical, 经 staticCanonMap 归一
                    DensityFunction staticSp = new DensityFunctions.Spline(sr.keySpline);
                    staticSp = staticCanonMap.computeIfAbsent(staticSp, k -> k);
                    return new CompileRes(false, staticSp);
                }
                // The key spline carries SlotKeys as its dynamic coordinates, so equal splines
                // over the same slots map to one slot.
                DensityFunction key = new DensityFunctions.Spline(sr.keySpline);
                Integer existing = canonMap.get(key);
                if (existing != null) {
                    return new CompileRes(true, new SlotKey(existing, key.minValue(), key.maxValue()));
                }
                int slot = nextSlot++;
                ops.add(new Op(OP_SPLINE, slot, null, -1, null, sr.node));
                canonMap.put(key, slot);
                return new CompileRes(true, new SlotKey(slot, key.minValue(), key.maxValue()));
            }
            // Leaves are kept as they are; BlendedNoise must match the class exactly.
            if (cls == BlendedNoise.class || ALLOWED_IDENTITY_LEAVES.contains(name)) {
                // identity leaf ─ 经 staticCanonMap 归一, 等价 record 同享单 canonical
                DensityFunction canon = staticCanonMap.computeIfAbsent(fn, k -> k);
                return new CompileRes(false, canon);
            }
            // Anything not handled above must be on the record allow-list; the name is checked
            // before mapChildren runs, so an unlisted node is never rebuilt.
            if (!ALLOWED_RECORDS.contains(name)) {
                throw new Reject("unsupported class: " + name);
            }
            boolean[] sawDyn = new boolean[]{false};
            // Each node that mapChildren hands to the visitor is compiled recursively and replaced
            // by its canonical form; sawDyn records whether any of them was dynamic.
            DensityFunction rebuilt = fn.mapChildren(child -> {
                CompileRes cr = compile(child);
                if (cr.dynamic) sawDyn[0] = true;
                return cr.canonical;
            });
            // The record becomes an OP_MAP op only if a dynamic child was seen and the rebuilt
            // node still contains a SlotKey; otherwise it is kept as a static node.
            if (sawDyn[0] && containsSlotKey(rebuilt)) {
                Integer existing = canonMap.get(rebuilt);
                if (existing != null) {
                    return new CompileRes(true, new SlotKey(existing, rebuilt.minValue(), rebuilt.maxValue()));
                }
                int slot = nextSlot++;
                ops.add(new Op(OP_MAP, slot, null, -1, rebuilt, null));
                canonMap.put(rebuilt, slot);
                return new CompileRes(true, new SlotKey(slot, rebuilt.minValue(), rebuilt.maxValue()));
            }
            // Static rebuilt records are deduplicated by equality, so equivalent copies from
            // different branches become one object, which keeps later canonMap keys equal.
            DensityFunction canon = staticCanonMap.computeIfAbsent(rebuilt, k -> k);
            return new CompileRes(false, canon);
        }

        /**
         * Uses mapChildren as a read-only walk: the visitor returns each node unchanged and only
         * records whether a SlotKey was seen.
         */
        private static boolean containsSlotKey(DensityFunction fn) {
            final boolean[] found = new boolean[]{false};
            fn.mapChildren(c -> {
                if (c instanceof SlotKey) found[0] = true;
                return c;
            });
            return found[0];
        }

        /**
         * keySpline is the structural form used for deduplication; node is the template that
         * execute rebuilds from.
         */
        private static final class SplineRes {
            final CubicSpline<DensityFunctions.Spline.Coordinate> keySpline;
            final SplineNode node;
            SplineRes(CubicSpline<DensityFunctions.Spline.Coordinate> keySpline, SplineNode node) {
                this.keySpline = keySpline;
                this.node = node;
            }
        }

        /**
         * Mirrors a CubicSpline tree. Constant splines and subtrees without a dynamic coordinate
         * become static nodes, and anyDyn is set only when this level or a descendant has one.
         * Only the exact Constant and Multipoint classes, with the exact Coordinate class, are
         * accepted.
         */
        @SuppressWarnings("unchecked")
        private SplineRes compileSpline(CubicSpline<DensityFunctions.Spline.Coordinate> cs, boolean[] anyDyn) {
            Class<?> cls = cs.getClass();
            if (cls == CubicSpline.Constant.class) {
                return new SplineRes(cs, new SplineNode(cs));
            }
            if (cls != CubicSpline.Multipoint.class) {
                throw new Reject("unsupported CubicSpline class: " + cls.getName());
            }
            CubicSpline.Multipoint<DensityFunctions.Spline.Coordinate> mp =
                (CubicSpline.Multipoint<DensityFunctions.Spline.Coordinate>) (Object) cs;
            if (mp.coordinate().getClass() != DensityFunctions.Spline.Coordinate.class) {
                throw new Reject("unsupported Coordinate class: " + mp.coordinate().getClass().getName());
            }
            // The coordinate function is compiled like any router node, so markers inside it
            // become slots.
            CompileRes coordRes = compile(mp.coordinate().function());
            boolean subDyn = coordRes.dynamic;
            List<CubicSpline<DensityFunctions.Spline.Coordinate>> origVals = mp.values();
            int n = origVals.size();
            java.util.ArrayList<CubicSpline<DensityFunctions.Spline.Coordinate>> keyVals = new java.util.ArrayList<>(n);
            SplineNode[] childNodes = new SplineNode[n];
            // Each child gets its own flag, and a dynamic child makes this level dynamic too; this
            // is how dynamism reaches the caller's anyDyn.
            for (int i = 0; i < n; i++) {
                boolean[] childDyn = new boolean[]{false};
                SplineRes child = compileSpline(origVals.get(i), childDyn);
                if (childDyn[0]) subDyn = true;
                keyVals.add(child.keySpline);
                childNodes[i] = child.node;
            }
            // Rebuilt with the canonical coordinate and key children so it can serve as a
            // structural key; its bounds are also used for the dynamic node.
            CubicSpline.Multipoint<DensityFunctions.Spline.Coordinate> rebuilt =
                new CubicSpline.Multipoint<>(
                    new DensityFunctions.Spline.Coordinate(coordRes.canonical),
                    mp.locations(), keyVals, mp.derivatives()
                );
            // A static level is kept whole as a constant node, and its children's templates are
            // dropped.
            if (!subDyn) {
                return new SplineRes(rebuilt, new SplineNode(rebuilt));
            }
            anyDyn[0] = true;
            int cSlot = coordRes.dynamic ? ((SlotKey) coordRes.canonical).slotId : -1;
            DensityFunction sCoord = coordRes.dynamic ? null : coordRes.canonical;
            float minV = rebuilt.minValue();
            // With PLANT set, the lower bound given to the dynamic node is 1e-4 above the rebuilt
            // spline's own minimum.
            if (PLANT) minV += 1e-4f;
            return new SplineRes(rebuilt, new SplineNode(cSlot, sCoord,
                mp.locations(), mp.derivatives(), childNodes, minV, rebuilt.maxValue()));
        }
    }

    /**
     * No failure escapes: a Reject is logged at info level and anything else at warn level, both
     * are counted as rejected, and each returns a placeholder with usable false, zero slots and
     * fifteen-entry router arrays.
     */
    private static NoiseWrapPlan compileRouter(NoiseRouter router) {
        try {
            Compiler comp = new Compiler();
            // The order of these fifteen inputs must match the argument order in buildRouter and
            // the NoiseRouter constructor, since index i links the two.
            DensityFunction[] inputs = new DensityFunction[]{
                router.barrierNoise(), router.fluidLevelFloodednessNoise(),
                router.fluidLevelSpreadNoise(), router.lavaNoise(),
                router.temperature(), router.vegetation(),
                router.continents(), router.erosion(), router.depth(), router.ridges(),
                router.preliminarySurfaceLevel(),
                router.finalDensity(), router.veinToggle(), router.veinRidged(), router.veinGap()
            };
            // All fields share one Compiler, so nodes reused across fields share slots and static
            // canonicals.
            int[] rSlots = new int[15];
            DensityFunction[] rStatics = new DensityFunction[15];
            for (int i = 0; i < 15; i++) {
                CompileRes cr = comp.compile(inputs[i]);
                if (cr.dynamic) {
                    rSlots[i] = ((SlotKey) cr.canonical).slotId;
                } else {
                    rSlots[i] = -1;
                    rStatics[i] = cr.canonical;
                }
            }
            // Indices of marker ops are collected once so that syncWrapped can skip the other
            // kinds.
            NoiseWrapPlan.Op[] opArr = comp.ops.toArray(new NoiseWrapPlan.Op[0]);
            java.util.ArrayList<Integer> mIdx = new java.util.ArrayList<>();
            for (int i = 0; i < opArr.length; i++) {
                if (opArr[i].kind == NoiseWrapPlan.OP_MARKER) mIdx.add(i);
            }
            int[] markerIndices = new int[mIdx.size()];
            for (int i = 0; i < markerIndices.length; i++) markerIndices[i] = mIdx.get(i);
            PLANS_COMPILED.increment();
            return new NoiseWrapPlan(true, opArr, comp.nextSlot, rSlots, rStatics, markerIndices);
        } catch (Reject r) {
            PLANS_REJECTED.increment();
            EvteTecOptimization.LOGGER.info("[Structure OMG noise_wrap_plan] router bypassed ({}): running vanilla", r.getMessage());
            return new NoiseWrapPlan(false, new Op[0], 0, new int[15], new DensityFunction[15], new int[0]);
        } catch (Throwable t) {
            PLANS_REJECTED.increment();
            EvteTecOptimization.LOGGER.warn("[Structure OMG noise_wrap_plan] compile error ({}): running vanilla", t.toString());
            return new NoiseWrapPlan(false, new Op[0], 0, new int[15], new DensityFunction[15], new int[0]);
        }
    }

    /**
     * execute ─ 按拓扑序逐 op 求各 slot；marker 经 wrapNew 包装
     */
    public DensityFunction[] execute(Function<DensityFunction, DensityFunction> wrapNew) {
        NoiseWrapPlan.Op[] arr = ops;
        // A fresh slot array is made for each call, and the plan's ops are only read.
        DensityFunction[] slots = new DensityFunction[slotCount];
        // Replaces each SlotKey the walk meets with the slot filled earlier in this call and
        // leaves other nodes as they are.
        DensityFunction.Visitor sub = c -> {
            if (c instanceof SlotKey) return slots[((SlotKey) c).slotId];
            return c;
        };
        // Index order is enough, because each op reads only slots of earlier ops, so every slot it
        // needs is already filled.
        for (int i = 0; i < arr.length; i++) {
            NoiseWrapPlan.Op op = arr[i];
            switch (op.kind) {
                // Only marker results go through wrapNew; spline and map results are built
                // directly over the wrapped slots they reference.
                case NoiseWrapPlan.OP_MARKER -> {
                    DensityFunction ch = op.childSlot >= 0 ? slots[op.childSlot] : op.staticChild;
                    slots[op.slot] = wrapNew.apply(NoiseWrapPlan.makeMarker(op.markerKind, ch));
                }
                case NoiseWrapPlan.OP_SPLINE -> {
                    slots[op.slot] = new DensityFunctions.Spline(op.splineTemplate.build(slots));
                }
                // staticChild is the template containing SlotKeys; mapChildren with sub turns it
                // into a node over this call's actual slots.
                default -> // OP_MAP
                    slots[op.slot] = op.staticChild.mapChildren(sub);
            }
        }
        return slots;
    }

    /** 按 slot 直接装配 router ─ 定序零反射 */
    public NoiseRouter buildRouter(DensityFunction[] slots) {
        // Expects the array that execute returned for this plan; index i is the same router field
        // as input i in compileRouter.
        return new NoiseRouter(
            field(0, slots), field(1, slots), field(2, slots), field(3, slots),
            field(4, slots), field(5, slots), field(6, slots), field(7, slots),
            field(8, slots), field(9, slots), field(10, slots),
            field(11, slots), field(12, slots), field(13, slots), field(14, slots)
        );
    }

    /**
     * A field compiled as dynamic reads its slot; a static field returns the shared canonical
     * node.
     */
    private DensityFunction field(int i, DensityFunction[] slots) {
        int s = routerSlots[i];
        return s >= 0 ? slots[s] : routerStatics[i];
    }

    /**
     * syncWrapped ─ 对每个 Marker op 按 (markerKind, actualChild) 回填 wrapped map；另登记 full density 的 cache_all_in_cell
     */
    public void syncWrapped(Map<DensityFunction, DensityFunction> wrapped,
                              DensityFunction[] slots,
                              DensityFunction fullAdded, DensityFunction fullCache) {
        // Each key is the marker rebuilt over the actual child, the same shape execute passed to
        // wrapNew, and it maps to the wrapped result in that marker's slot, so a lookup by an
        // equal marker finds it.
        for (int idx : markerOpIndices) {
            NoiseWrapPlan.Op op = ops[idx];
            DensityFunction ch = op.childSlot >= 0 ? slots[op.childSlot] : op.staticChild;
            DensityFunction k = NoiseWrapPlan.makeMarker(op.markerKind, ch);
            wrapped.put(k, slots[op.slot]);
        }
        // The full-density entry is added only when both values are given; its key is
        // cache_all_in_cell over fullAdded.
        if (fullAdded != null && fullCache != null) {
            DensityFunction fullKey = DensityFunctions.cacheAllInCell(fullAdded);
            wrapped.put(fullKey, fullCache);
        }
    }
}
