package com.evtetec.terrain;

import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * tb_ns_collapse262 — terrain fast-path for TerraBlender per-namespace surface-rule merging,
 * with sampled runtime self-verification that switches the fast-path off on the first mismatch.
 */
public final class TerraBlenderNsCollapse262 extends SurfaceRules {
    private static final String P = "structure_omg_optimization.terrain.";
    /**
     * All switches are read from system properties once, at class load, so changing them later has
     * no effect.
     */
    public static final boolean ENABLED = Boolean.getBoolean(P + "tb_ns_collapse262");
    private static final boolean CHECK_ALL = Boolean.getBoolean(P + "tb_ns_collapse262.check_all");
    private static final boolean PLANT = "tb_ns262".equals(System.getProperty(P + "plant"));
    private static final long CHECK_FIRST = RefereeDiet.first(20L, 4L);
    private static final long CHECK_EVERY = RefereeDiet.every(64L, 256L);

    public static final LongAdder COLLAPSED_BASE = new LongAdder();
    public static final LongAdder COLLAPSED_ONE = new LongAdder();
    public static final LongAdder MULTI_NS = new LongAdder();
    public static final LongAdder CHECKED = new LongAdder();
    public static final LongAdder MISMATCHES = new LongAdder();
    private static final AtomicLong SEQ = new AtomicLong();
    private static volatile boolean off = false;

    private TerraBlenderNsCollapse262() {}

    public static boolean active() { return ENABLED && !off; }

    // Per-thread reentry guard: while the original rule is being built through `self.apply(ctx)`,
    // nested calls on the same thread skip the collapse and return null.
    private static final ThreadLocal<boolean[]> BYPASS = ThreadLocal.withInitial(() -> new boolean[1]);

    /**
     * TerraBlender per-namespace rule merge in one call, safe under reentry.
     * Skips (returns null → caller falls through to the manual apply) when inactive, when there are
     * no sources, or when already inside a manual re-apply (the {@link #BYPASS} reentry window).
     */
    public static Object applyReentrySafe(RuleSource self, RuleSource base,
                                          Map<String, RuleSource> sources, Object ctx) {
        boolean[] g = BYPASS.get();
        // A nested call on the same thread while `self.apply` is running returns null, so the
        // original rule is built without re-entering the collapse and recursing.
        if (g[0] || !active() || !(ctx instanceof Context context)) return null;
        if (sources == null || sources.isEmpty()) return null;
        return apply(base, sources, context, () -> {
            // The flag is cleared in finally so an exception from the original rule cannot leave
            // this thread stuck in bypass mode.
            g[0] = true;
            try {
                return self.apply(context);
            } finally {
                g[0] = false;
            }
        });
    }

    /** Object-typed entry point; falls back to the original when ctx is not a Context. */
    public static Object applyObj(RuleSource base, Map<String, RuleSource> sources, Object ctx,
                                  Supplier<Object> original) {
        if (ctx instanceof Context context) {
            return apply(base, sources, context, () -> (SurfaceRule) original.get());
        }
        return original.get();
    }

    public static SurfaceRule apply(RuleSource base, Map<String, RuleSource> sources, Context ctx,
                                    Supplier<SurfaceRule> original) {
        if (!active() || sources == null || sources.isEmpty()
                || !((Object) ctx instanceof SurfaceContextView view)) return original.get();
        try {
            Set<Holder<Biome>> possible = view.evteTec$possibleBiomes();
            if (possible == null || possible.isEmpty()) return original.get();

            // ── TB collapse fast-path ───────────────────────────────────────
            String singleMatchNs = null;   // the first namespace among the possible biomes that has a source
            boolean anyUnmatched = false; boolean multipleMatched = false;
            HashMap<String, RuleSource> activeSources = null; // lazily built (only multi-ns)
            for (Holder<Biome> holder : possible) {
                Optional<ResourceKey<Biome>> opt = holder.unwrapKey();
                // A possible biome with no registry key cannot be routed by namespace, so the
                // whole call falls back to the original rule.
                if (opt.isEmpty()) return original.get(); // fail open → vanilla
                String ns = opt.get().identifier().getNamespace();
                RuleSource nsSource = sources.get(ns);
                if (nsSource == null) { anyUnmatched = true; continue; }
                if (singleMatchNs == null) { singleMatchNs = ns; }
                else if (!singleMatchNs.equals(ns)) {
                    multipleMatched = true;
                    if (activeSources == null) {
                        activeSources = new HashMap<>(4);
                        activeSources.put(singleMatchNs, sources.get(singleMatchNs));
                    }
                    activeSources.put(ns, nsSource);
                }
            }
            final SurfaceRule fast;
            if (singleMatchNs == null) {
                // No possible biome's namespace has a source → only the base applies.
                COLLAPSED_BASE.increment();
                fast = base.apply(ctx);
            } else if (!multipleMatched && !anyUnmatched) {
                // Every possible biome is in the one matched namespace → that source, then the base.
                COLLAPSED_ONE.increment();
                RuleSource nsSrc = sources.get(singleMatchNs);
                // The namespace rule is tried before the base, the same order SingleOrBaseRule
                // uses at each position.
                fast = SurfaceRules.sequence(nsSrc, base).apply(ctx);
            } else {
                // Mixed chunk: either one matched namespace plus unmatched ones (SingleOrBaseRule),
                // or several matched namespaces (CachedNsRule); both fall back to the base rule.
                MULTI_NS.increment();
                SurfaceRule baseRule = base.apply(ctx);
                if (!multipleMatched) {
                    // Only one namespace matched, but some possible biomes lie outside it, so the
                    // choice between this rule and the base has to be made per position.
                    SurfaceRule onlyRule = sources.get(singleMatchNs).apply(ctx);
                    fast = new SingleOrBaseRule(view, singleMatchNs, onlyRule, baseRule);
                } else {
                    // Capacity is twice the number of entries to stay under HashMap's default 0.75
                    // load factor without a rehash.
                    HashMap<String, SurfaceRule> compiled = new HashMap<>(activeSources.size() * 2);
                    for (Map.Entry<String, RuleSource> e : activeSources.entrySet()) {
                        compiled.put(e.getKey(), e.getValue().apply(ctx));
                    }
                    fast = new CachedNsRule(view, compiled, baseRule);
                }
            }

            // ── sampled exactness (bounded) + plant self-test ──────────────
            long n = SEQ.incrementAndGet();
            // Checks every call when CHECK_ALL or PLANT is set, always for the first CHECK_FIRST
            // calls, and after that only when n is a multiple of CHECK_EVERY. The mask test equals
            // n % CHECK_EVERY only if CHECK_EVERY is a power of two: with 64, n = 128 is checked
            // and n = 130 is not.
            if (!CHECK_ALL && !PLANT && n > CHECK_FIRST && (n & (CHECK_EVERY - 1)) != 0) {
                return fast;
            }
            SurfaceRule ref = original.get();
            CHECKED.increment();
            // PLANT: inject one synthetic mismatch to prove the comparator trips.
            return new CompareRule(fast, ref, PLANT && n == 3);
        } catch (Throwable t) {
            // Any failure, including an Error, switches the fast-path off for the rest of the run;
            // the warning is logged by only the first thread that sees off still false.
            if (!off) { off = true; EvteTecOptimization.LOGGER.warn("[Structure OMG tb_ns_collapse262] fail-open: {}", t.toString()); }
            return original.get();
        }
    }

    /** One namespace among the possible biomes has a source; the others have none. At each position:
     *  if the biome is in that namespace try the matched rule first, and fall back to the base's result
     *  when it yields nothing or the biome is in another namespace. */
    private static final class SingleOrBaseRule implements SurfaceRule {
        private final SurfaceContextView view; private final String matchNs;
        private final SurfaceRule matchRule; private final SurfaceRule baseRule;
        private Holder<Biome> lastBiome; private boolean lastMatched;
        SingleOrBaseRule(SurfaceContextView view, String matchNs, SurfaceRule matchRule, SurfaceRule baseRule) {
            this.view = view; this.matchNs = matchNs; this.matchRule = matchRule; this.baseRule = baseRule;
        }
        @Override public BlockState tryApply(int x, int y, int z) {
            Holder<Biome> b = view.evteTec$getBiome();
            // One-entry cache keyed on Holder identity: consecutive positions in the same biome
            // skip the key lookup. The rule instance is not synchronized, so it relies on being
            // used from one thread.
            boolean m; if (b == lastBiome) m = lastMatched;
            else { lastBiome = b; m = matchNs.equals(b.unwrapKey().get().identifier().getNamespace()); lastMatched = m; }
            if (m) { BlockState r = matchRule.tryApply(x, y, z); if (r != null) return r; }
            return baseRule.tryApply(x, y, z);
        }
    }

    /** Route by cached biome namespace (1-deep), falling back to the base rule. */
    private static final class CachedNsRule implements SurfaceRule {
        private final SurfaceContextView view;
        private final HashMap<String, SurfaceRule> rules;
        private final SurfaceRule baseRule;
        private Holder<Biome> lastBiome; private SurfaceRule lastRule;
        CachedNsRule(SurfaceContextView view, HashMap<String, SurfaceRule> rules, SurfaceRule baseRule) {
            this.view = view; this.rules = rules; this.baseRule = baseRule;
        }
        @Override public BlockState tryApply(int x, int y, int z) {
            Holder<Biome> b = view.evteTec$getBiome();
            SurfaceRule r; if (b == lastBiome) r = lastRule;
            else { lastBiome = b; r = rules.get(b.unwrapKey().get().identifier().getNamespace()); lastRule = r; }
            if (r != null) { BlockState res = r.tryApply(x, y, z); if (res != null) return res; }
            return baseRule.tryApply(x, y, z);
        }
    }

    private static final class CompareRule implements SurfaceRule {
        private final SurfaceRule fast; private final SurfaceRule ref; private boolean plant; private volatile boolean failed;
        CompareRule(SurfaceRule fast, SurfaceRule ref, boolean plant) { this.fast = fast; this.ref = ref; this.plant = plant; }
        @Override public BlockState tryApply(int x, int y, int z) {
            // The reference rule runs first and its result is always what gets returned, so the
            // verified output is the original rule's even while the comparison is in progress.
            BlockState refState = ref.tryApply(x, y, z);
            // After the first mismatch in this rule, or once the fast-path is off anywhere, the
            // fast rule is no longer evaluated and only the reference is paid for.
            if (failed || off) return refState;
            BlockState fastState = fast.tryApply(x, y, z);
            // The planted fault turns exactly one non-null fast result into null, the first one
            // seen, so the comparator must report a mismatch whenever the reference also yields a
            // non-null state there.
            if (plant && fastState != null) { plant = false; fastState = null; }
            // States are compared by identity, not equals(); the two sides must return the very
            // same BlockState instance, and null on both sides counts as agreement.
            if (fastState != refState) {
                failed = true; MISMATCHES.increment();
                if (!off) { off = true; EvteTecOptimization.LOGGER.error(
                        "[Structure OMG tb_ns_collapse262] DIFFERS at {} {} {} ({} vs {}); switched OFF for this run", x, y, z, fastState, refState); }
                return refState;
            }
            return refState;
        }
    }
}
