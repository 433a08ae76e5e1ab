package com.evtetec.v263;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.RefereeDiet;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.LegacySinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class JigsawDupRewind {

  private static final String P = "structure_omg_optimization.structure.jigsaw_dup_rewind";
  public static final boolean ENABLED = Boolean.getBoolean(P);

  /** Checks every rewind instead of only a sample. */
  private static final boolean CHECK_ALL = Boolean.getBoolean(P + ".check_all");

  /** Test plant: the checking replay leaves out the last draw of the fourth rotation, so the
   * check is expected to report a mismatch. */
  private static final boolean PLANT = "jigsaw_dup_rewind".equals(
      System.getProperty("structure_omg_optimization.terrain.plant"));

  private static final long CHECK_FIRST = RefereeDiet.first(300L, 100L);
  private static final long CHECK_EVERY = RefereeDiet.every(1L << 10, 1L << 12);

  public static final LongAdder CANDIDATES = new LongAdder();
  public static final LongAdder DUPS = new LongAdder();
  public static final LongAdder REWOUND = new LongAdder();
  public static final LongAdder FALLBACK = new LongAdder();
  public static final LongAdder CHECKED = new LongAdder();
  /** Repeats that ran the original call so the next placement can be verified. */
  public static final LongAdder FAIL_CHECKED = new LongAdder();
  public static final LongAdder MISMATCHES = new LongAdder();
  /** Approximate number of nextInt calls (rotations and blocks) that a skip avoids. */
  public static final LongAdder NEXT_INTS = new LongAdder();
  private static final AtomicLong SEQ = new AtomicLong();
  private static final int[] BAD = {-1};

  /**
   * Once set, every later repeat in this run takes the original path; it is never cleared.
   */
  private static volatile boolean off;

  /** Diagnostic: busy-waits this many nanoseconds after each rewind; 0 disables it. */
  private static final long BURN_NS = Long.getLong("structure_omg_optimization.diag.dup_burn_ns", 0L);

  /** Private accessors used by the fast replay, which advances the LCG seed directly. */
  private static final MethodHandle LEGACY_SEED;
  private static final MethodHandle WG_DELEGATE;
  private static final MethodHandle WG_GET_COUNT;
  private static final MethodHandle WG_SET_COUNT;
  private static final boolean FAST_LCG_OK;

  static {
    MethodHandle seed = null;
    MethodHandle del = null;
    MethodHandle gc = null;
    MethodHandle sc = null;
    try {
      MethodHandles.Lookup m = MethodHandles.lookup();
      MethodHandles.Lookup lr = MethodHandles.privateLookupIn(LegacyRandomSource.class, m);
      seed = lr.findGetter(LegacyRandomSource.class, "seed", AtomicLong.class);
      MethodHandles.Lookup wl = MethodHandles.privateLookupIn(WorldgenRandom.class, m);
      del = wl.findGetter(WorldgenRandom.class, "randomSource", RandomSource.class);
      gc = wl.findGetter(WorldgenRandom.class, "count", int.class);
      sc = wl.findSetter(WorldgenRandom.class, "count", int.class);
    } catch (Throwable t) {
      seed = null;
    }
    LEGACY_SEED = seed;
    WG_DELEGATE = del;
    WG_GET_COUNT = gc;
    WG_SET_COUNT = sc;
    FAST_LCG_OK = seed != null && del != null && gc != null && sc != null;
  }

  private JigsawDupRewind() {}

  /** Only these exact classes are handled; subclasses take the original path. */
  private static boolean supported(Object c) {
    Class<?> k = c.getClass();
    return k == SinglePoolElement.class || k == LegacySinglePoolElement.class;
  }

  /**
   * Records the bounds passed to nextInt(int), in order, and hands out 0. Any other random
   * call marks the recording as unusable, so that element always takes the original path.
   */
  private static final class BoundLog implements RandomSource {
    /**
     * Starts at 16 and doubles when full; result copies out exactly the n recorded bounds.
     */
    private int[] bounds = new int[16];
    private int n;
    private boolean bad;

    @Override
    public int nextInt(int bound) {
      if (bound <= 0) bad = true; // the real nextInt throws; let the real run do that
      if (n == bounds.length) bounds = Arrays.copyOf(bounds, n << 1);
      bounds[n++] = bound;
      // Returning 0 keeps the shuffle valid for any bound, and the bounds depend only on list
      // sizes, not on the values drawn.
      return 0;
    }

    int[] result() {
      return Arrays.copyOf(bounds, n);
    }

    /**
     * Returning this or null is fine because bad already sends the element to the original path.
     */
    @Override public RandomSource fork() { bad = true; return this; }
    @Override public PositionalRandomFactory forkPositional() { bad = true; return null; }
    @Override public void setSeed(long seed) { bad = true; }
    @Override public int nextInt() { bad = true; return 0; }
    @Override public long nextLong() { bad = true; return 0L; }
    @Override public boolean nextBoolean() { bad = true; return false; }
    @Override public float nextFloat() { bad = true; return 0f; }
    @Override public double nextDouble() { bad = true; return 0d; }
    @Override public double nextGaussian() { bad = true; return 0d; }
  }

  /**
   * Advances random as Rotation.getShuffled followed by four getShuffledJigsawBlocks calls with
   * the recorded bounds would. For a legacy LCG the seed (and the worldgen count) is stepped
   * directly; otherwise the same nextInt calls are made.
   */
  private static void replay(RandomSource random, int[] steps, boolean plant) {
    if (FAST_LCG_OK) {
      try {
        LegacyRandomSource lr = null;
        WorldgenRandom wg = null;
        if (random.getClass() == WorldgenRandom.class) {
          wg = (WorldgenRandom) random;
          RandomSource del = (RandomSource) WG_DELEGATE.invokeExact(wg);
          if (del != null && del.getClass() == LegacyRandomSource.class) {
            lr = (LegacyRandomSource) del;
          }
        } else if (random.getClass() == LegacyRandomSource.class) {
          lr = (LegacyRandomSource) random;
        }
        if (lr != null) {
          AtomicLong atom = (AtomicLong) LEGACY_SEED.invokeExact(lr);
          long s = atom.get();
          int adv = 0;
          // nextInt(4): power of two, a single draw
          s = s * 25214903917L + 11L & 281474976710655L;
          ++adv;
          // nextInt(3): rejection loop
          int o3;
          do {
            ++adv;
            s = s * 25214903917L + 11L & 281474976710655L;
            o3 = (int) (s >>> 17);
          } while (o3 - (o3 % 3) + 2 < 0);
          // nextInt(2): power of two, a single draw
          s = s * 25214903917L + 11L & 281474976710655L;
          ++adv;
          for (int r = 0; r < 4; ++r) {
            int len =
                plant && r == 3 && steps.length > 0
                    ? steps.length - 1
                    : steps.length;
            for (int i = 0; i < len; ++i) {
              int bound = steps[i];
              // A power-of-two bound is one draw with no rejection; a bound of 0 also passes this
              // test, but BoundLog marks non-positive bounds bad, so such steps never reach here.
              if ((bound & bound - 1) == 0) {
                s = s * 25214903917L + 11L & 281474976710655L;
                ++adv;
              } else {
                int o; // rejection loop of nextInt for bounds that are not powers of two
                do {
                  ++adv;
                  s = s * 25214903917L + 11L & 281474976710655L;
                  o = (int) (s >>> 17);
                } while (o - (o % bound) + (bound - 1) < 0);
              }
            }
          }
          // The new seed is written only after every step is computed, so a throw inside the loop
          // leaves the random untouched and the plain replay below starts from the original state.
          atom.set(s);
          if (wg != null) {
            int c = (int) WG_GET_COUNT.invokeExact(wg);
            // WorldgenRandom counts each draw of its delegate; the count is raised by the same
            // number of draws, retries included, so it matches a run through the public calls.
            WG_SET_COUNT.invokeExact(wg, c + adv);
          }
          return;
        }
      } catch (Throwable t) {
        // fall back to the plain replay
      }
    }
    // Getting the shuffle of four rotations draws with bounds 4, 3 and 2 in this order; both
    // replays must keep that order before the four block lists.
    random.nextInt(4);
    random.nextInt(3);
    random.nextInt(2);
    for (int r = 0; r < 4; ++r) {
      int len =
          plant && r == 3 && steps.length > 0
              ? steps.length - 1
              : steps.length;
      for (int i = 0; i < len; ++i) {
        random.nextInt(steps[i]);
      }
    }
  }

  public static final class State {
    private Object iter;
    private final ReferenceOpenHashSet<Object> seen = new ReferenceOpenHashSet<>();
    private final Reference2ObjectOpenHashMap<Object, int[]> steps =
        new Reference2ObjectOpenHashMap<>();
    private Object cur;
    /** A repeat that ran the original call; a piece of it at pendingSize means a rewind would
     * have been wrong. */
    private Object pendingCand;
    private int pendingSize;

    /** Starts a fresh seen set for each new iterator and marks repeats of supported elements. */
    public void next(Iterator<?> iterator, Object c, List<?> pieces) {
      // The deferred check must run before cur is reset, while pieces still reflects the outcome
      // of the previous original call.
      if (pendingCand != null) verifyPending(pieces);
      if (iterator != iter) {
        iter = iterator;
        seen.clear();
      }
      cur = null;
      if (c == null || !supported(c)) return;
      CANDIDATES.increment();
      if (!seen.add(c)) {
        DUPS.increment();
        cur = c;
      }
    }

    /** Switches off if the deferred repeat placed a piece at the recorded index. */
    private void verifyPending(List<?> pieces) {
      Object cand = pendingCand;
      pendingCand = null;
      try {
        // Only a piece at exactly the recorded size whose element is the same object shows the
        // repeat placed something; a shorter list means nothing was added.
        if (pieces.size() > pendingSize) {
          Object p = pieces.get(pendingSize);
          if (p instanceof PoolElementStructurePiece pe && pe.getElement() == cand) {
            MISMATCHES.increment();
            off = true;
            EvteTecOptimization.LOGGER.error(
                "[Structure OMG jigsaw dup rewind] switched OFF for this run: a repeat of an"
                    + " element that had failed in the same list placed a piece");
          }
        }
      } catch (RuntimeException e) {
        off = true;
        EvteTecOptimization.LOGGER.error(
            "[Structure OMG jigsaw dup rewind] switched OFF for this run: {}", e.toString(), e);
      }
    }

    public List<Rotation> rotations(
        RandomSource random,
        StructureTemplateManager mgr,
        List<?> pieces, Operation<List<Rotation>> original) {
      // cur is cleared before any other step so a single marking is used for one rotations call
      // only.
      Object c = cur;
      if (c == null) return original.call(random);
      cur = null;
      if (off) {
        FALLBACK.increment();
        return original.call(random);
      }
      boolean checkFailToo = false;
      int[] st;
      try {
        st = steps.get(c);
        if (st == null) {
          BoundLog log = new BoundLog();
          ((StructurePoolElement) c).getShuffledJigsawBlocks(mgr, BlockPos.ZERO, Rotation.NONE, log);
          // BAD is a shared sentinel compared by identity, so a recorded list that happens to hold
          // -1 is never confused with it.
          st = log.bad ? BAD : log.result();
          steps.put(c, st);
          // One-time check when an element's bounds are first recorded, independent of the
          // sampling below.
          if (st != BAD && !consumptionEqual(
              (StructurePoolElement) c, mgr, st, SEQ.incrementAndGet())) {
            return mismatch(
                "the replay of a repeat does not leave the random where the game leaves it",
                random, original);
          }
          if (st != BAD) CHECKED.increment();
        }
        if (st == BAD) {
          FALLBACK.increment();
          return original.call(random);
        }
        long seq = SEQ.incrementAndGet();
        // CHECK_EVERY must be a power of two for the mask to sample one call in CHECK_EVERY; the
        // first CHECK_FIRST calls are always checked.
        if (CHECK_ALL || seq <= CHECK_FIRST || (seq & (CHECK_EVERY - 1)) == 0L) {
          if (!consumptionEqual((StructurePoolElement) c, mgr, st, seq)) {
            return mismatch(
                "the replay of a repeat does not leave the random where the game leaves it",
                random, original);
          }
          CHECKED.increment();
          // About one in four checked repeats also runs the original to prove it places nothing.
          checkFailToo = CHECK_ALL || (seq & 3) == 0L;
        }
      } catch (RuntimeException | LinkageError e) {
        off = true;
        EvteTecOptimization.LOGGER.error(
            "[Structure OMG jigsaw dup rewind] switched OFF for this run: {}", e.toString(), e);
        FALLBACK.increment();
        return original.call(random);
      }
      // Run the original instead; the next next() verifies that this repeat placed no piece
      // at the current index.
      if (checkFailToo && pendingCand == null) {
        pendingCand = c;
        pendingSize = pieces.size();
        FAIL_CHECKED.increment();
        return original.call(random);
      }
      replay(random, st, false);
      REWOUND.increment();
      if (BURN_NS > 0) {
        long until = System.nanoTime() + BURN_NS;
        while (System.nanoTime() < until) java.lang.Thread.onSpinWait();
      }
      // Estimate only: three rotation draws plus the recorded bounds for each of four rotations,
      // ignoring rejection retries. For 5 bounds that is 3 + 20 = 23.
      NEXT_INTS.add(3L + 4L * st.length);
      // An empty rotation list makes the caller try no placement, which matches a repeat that
      // already failed in the same list.
      return Collections.emptyList();
    }

    private List<Rotation> mismatch(
        String what, RandomSource random, Operation<List<Rotation>> original) {
      MISMATCHES.increment();
      off = true;
      EvteTecOptimization.LOGGER.error(
          "[Structure OMG jigsaw dup rewind] switched OFF for this run: {}", what);
      // Every failure path hands the current call to the original so this placement still behaves
      // as the game would.
      return original.call(random);
    }
  }

  /**
   * Runs the real shuffle and the four getShuffledJigsawBlocks calls on one random and the
   * replay on a second with the same seed, then compares a nextLong and a bounded draw.
   */
  private static boolean consumptionEqual(
      StructurePoolElement c,
      StructureTemplateManager mgr,
      int[] steps, long k) {
    // Mixes the sequence number with the element identity so each check uses a different seed; the
    // value only has to be the same for both randoms.
    long seed = k * -7046029254386353131L ^ System.identityHashCode(c);
    RandomSource first = new LegacyRandomSource(seed);
    RandomSource second = new LegacyRandomSource(seed);
    List<Rotation> rots = Rotation.getShuffled(first);
    for (Rotation r : rots) c.getShuffledJigsawBlocks(mgr, BlockPos.ZERO, r, first);
    replay(second, steps, PLANT);
    // Equal follow-up draws show both randoms reached the same state; the second draw uses a
    // non-power-of-two bound so a count mismatch can still show after an aligned nextLong.
    return first.nextLong() == second.nextLong() && first.nextInt(1000003) == second.nextInt(1000003);
  }
}
