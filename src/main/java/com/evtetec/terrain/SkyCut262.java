package com.evtetec.terrain;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Skips terrain density layers that interval arithmetic over the main interpolated base proves to be
 * sky. The skip is opt-in, sampled cuts are replay-checked against the uncut result, and any mismatch
 * switches the skip off for the rest of the run.
 *
 * The main interpolated base is located inside final_density, compiled to a small AST over a few 2D
 * inputs and bounded on a y-range. Layers whose upper bound is at or below -0.02 up to the column top
 * are skipped and filled with the -1.0 placeholder; every other layer is computed normally.
 */
public final class SkyCut262 {
  private static final String P = "structure_omg_optimization.terrain.";
  public static final boolean ENABLED = Boolean.getBoolean(P + "sky_cut262");
  /** Referee every cut instead of a sample. */
  public static final boolean CHECK_ALL = Boolean.getBoolean(P + "sky_cut262.check_all");
  /** Test-only: lowers every cut by 4 layers so the referee must fire and switch the skip off. */
  public static final boolean PLANT = "sky_cut262".equals(System.getProperty(P + "plant"));

  private static final double MARGIN = 0.02d; // an upper bound at or below -MARGIN counts as sky
  private static final double PLACEHOLDER = -1.0d;
  private static final long CHECK_FIRST = com.evtetec.opt.RefereeDiet.first(300L, 60L);
  private static final long CHECK_EVERY = com.evtetec.opt.RefereeDiet.every(128L, 512L);

  public static final java.util.concurrent.atomic.LongAdder COLUMNS_CUT = new java.util.concurrent.atomic.LongAdder();
  public static final java.util.concurrent.atomic.LongAdder LAYERS_SKIPPED = new java.util.concurrent.atomic.LongAdder();
  public static final java.util.concurrent.atomic.LongAdder HEIGHT_TOPS_CUT = new java.util.concurrent.atomic.LongAdder();
  public static final java.util.concurrent.atomic.LongAdder CHECKED = new java.util.concurrent.atomic.LongAdder();
  public static final java.util.concurrent.atomic.LongAdder MISMATCHES = new java.util.concurrent.atomic.LongAdder();

  private static final java.util.concurrent.atomic.AtomicLong SEQ = new java.util.concurrent.atomic.AtomicLong();
  private static volatile boolean off;

  public static boolean usable() { return ENABLED && !off; }

  public static void switchOff(String why) {
    // Only the first switch-off logs; later calls are no-ops because the flag is never reset
    // during a run.
    if (!off) {
      off = true;
      com.evtetec.EvteTecOptimization.LOGGER.error(
          "[Structure OMG sky_cut262] switched OFF for this run: {}", why);
    }
  }

  /**
   * Highest Y the beardifier can affect, padded by 12; Integer.MIN_VALUE when nothing can beard,
   * Integer.MAX_VALUE when it cannot be proven.
   */
  public static int beardMaxY(Object b) {
    if (b == null) return Integer.MAX_VALUE;
    // A marker beardifier adds nothing, so no height limit is needed from it.
    if (b.getClass().getSimpleName().equals("BeardifierMarker")) return Integer.MIN_VALUE;
    net.minecraft.world.level.levelgen.Beardifier vanilla = null;
    if (b instanceof FilteringBeardifier f) vanilla = f.innerBeardifier();
    else if (b instanceof BoxGuardBeardifier g) vanilla = g.innerBeardifier();
    else if (b instanceof net.minecraft.world.level.levelgen.Beardifier raw) vanilla = raw;
    if (vanilla == null) return Integer.MAX_VALUE; // unknown wrapper: prove nothing
    if (BeardifierMembers.foreign()) {
      // A foreign member that is not Moogs means no bound can be proven; with only Moogs members,
      // its pruner must be present and its lists empty.
      if (!BeardifierMembers.onlyMoogs() // any other foreign member can beard anywhere
          || (BeardifierMembers.moogsMembers()
              ? (!MoogsBeardifierPruner.PRESENT || !MoogsBeardifierPruner.listsEmpty(vanilla))
              : (MoogsBeardifierPruner.PRESENT && !MoogsBeardifierPruner.listsEmpty(vanilla)))) {
        return Integer.MAX_VALUE;
      }
    }
    net.minecraft.world.level.levelgen.structure.BoundingBox box =
        ((com.evtetec.terrain.mixin.BeardifierAccessor) vanilla).evteTec$affectedBox();
    // A missing affected box means no structure can add density; the 12-block pad keeps the cut
    // clear of the box's outer reach.
    return box == null ? Integer.MIN_VALUE : box.maxY() + 12;
  }

  private final Node root;
  private final net.minecraft.world.level.levelgen.DensityFunction[] fns2d;

  private SkyCut262(Node root, net.minecraft.world.level.levelgen.DensityFunction[] fns2d) {
    this.root = root;
    this.fns2d = fns2d;
  }

  /** Compiles the main interpolated base and its 2D inputs. Returns null (no cut) when the base is not
   * found, cannot be compiled, the sample column is not provably sky at the top, or anything throws. */
  public static SkyCut262 compile(net.minecraft.world.level.levelgen.DensityFunction finalDensity,
      net.minecraft.world.level.levelgen.RandomState rs) {
    if (finalDensity == null) return null;
    try {
      net.minecraft.world.level.levelgen.DensityFunction base = findMainInterpolatedBase(finalDensity, 0);
      if (base == null) {
        com.evtetec.EvteTecOptimization.LOGGER.info(
            "[Structure OMG sky_cut262] inactive: main interpolated base not found (root={})",
            finalDensity.getClass().getSimpleName());
        return null;
      }
      List<net.minecraft.world.level.levelgen.DensityFunction> fns = new ArrayList<>();
      IdentityHashMap<net.minecraft.world.level.levelgen.DensityFunction, Integer> fnMap =
          new IdentityHashMap<>();
      Node root = buildNode(base, fns, fnMap, 0);
      // More than 64 2D inputs means too much per-column work, so compile treats it as not worth
      // cutting.
      if (root == null || fns.size() > 64) {
        com.evtetec.EvteTecOptimization.LOGGER.info(
            "[Structure OMG sky_cut262] inactive: AST compile returned {} (2D inputs={})",
            root == null ? "null" : "too many", fns.size());
        return null;
      }
      // Unwraps holders, replaces the blend inputs by their non-blending constants (alpha 1, offset 0)
      // and binds noises that have no instance yet through the RandomState.
      net.minecraft.world.level.levelgen.DensityFunction[] wired =
          new net.minecraft.world.level.levelgen.DensityFunction[fns.size()];
      net.minecraft.world.level.levelgen.DensityFunction.Visitor noiseWirer =
          new net.minecraft.world.level.levelgen.DensityFunction.Visitor() {
            @Override
            public net.minecraft.world.level.levelgen.DensityFunction apply(
                net.minecraft.world.level.levelgen.DensityFunction df) {
              if (df instanceof net.minecraft.world.level.levelgen.DensityFunctions.HolderHolder h)
                return h.function().value();
              String sn = df.getClass().getSimpleName();
              if ("BlendAlpha".equals(sn)) return net.minecraft.world.level.levelgen.DensityFunctions.constant(1.0);
              if ("BlendOffset".equals(sn)) return net.minecraft.world.level.levelgen.DensityFunctions.constant(0.0);
              return df;
            }

            @Override
            public net.minecraft.world.level.levelgen.DensityFunction.NoiseHolder visitNoise(
                net.minecraft.world.level.levelgen.DensityFunction.NoiseHolder nh) {
              if (nh.noise() == null && rs != null) {
                java.util.Optional<
                        net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.synth.NormalNoise.NoiseParameters>>
                    key = nh.noiseData().unwrapKey();
                if (key.isPresent()) {
                  return new net.minecraft.world.level.levelgen.DensityFunction.NoiseHolder(
                      nh.noiseData(), rs.getOrCreateNoise(key.get()));
                }
              }
              return nh;
            }
          };
      for (int i = 0; i < wired.length; i++) wired[i] = fns.get(i).mapAll(noiseWirer);
      SkyCut262 sc = new SkyCut262(root, wired);
      // Probe: the sample column at (0,0) must prove at least its top layer to be sky.
      int probe = sc.firstSkyIndex(0, 0, -8, 8, 49);
      if (probe >= 48) {
        com.evtetec.EvteTecOptimization.LOGGER.info(
            "[Structure OMG sky_cut262] compiled ({} 2D inputs) but top layer at (0,0) not provably sky (probe={}); inactive for this RandomState",
            wired.length, probe);
        return null;
      }
      com.evtetec.EvteTecOptimization.LOGGER.info(
          "[Structure OMG sky_cut262] ACTIVE for this RandomState ({} 2D inputs, sample cut at (0,0): layer {}/49 = y {})",
          wired.length, probe, (-8 + probe) * 8);
      return sc;
    } catch (Throwable t) {
      com.evtetec.EvteTecOptimization.LOGGER.warn(
          "[Structure OMG sky_cut262] compile failed (left off for this RandomState): {}", t.toString());
      return null;
    }
  }

  /** Lowest provably-sky block Y over the four corners of the block's cell, kept above sea level;
   * maxY when nothing below it is provable. */
  public int columnSkyTopY(int blockX, int blockZ, int cellW, int cellH, int minY, int maxY, int seaLevel) {
    int minCellY = Math.floorDiv(minY, cellH);
    int len = Math.floorDiv(maxY - minY, cellH) + 1;
    int cx = Math.floorDiv(blockX, cellW) * cellW;
    int cz = Math.floorDiv(blockZ, cellW) * cellW;
    int p = firstSkyIndex(cx, cz, minCellY, cellH, len);
    int p1 = firstSkyIndex(cx + cellW, cz, minCellY, cellH, len);
    // Each corner is interpolated from its cell, so the highest first-sky index over the four
    // corners is used; every corner must agree before a layer is skipped.
    if (p1 > p) p = p1;
    int p2 = firstSkyIndex(cx, cz + cellW, minCellY, cellH, len);
    if (p2 > p) p = p2;
    int p3 = firstSkyIndex(cx + cellW, cz + cellW, minCellY, cellH, len);
    if (p3 > p) p = p3;
    if (PLANT && p > 4) p -= 4;
    int skyY = (minCellY + p) * cellH;
    // Keeps the cut at least one cell above sea level; e.g. sea level 63 with cell height 8 gives
    // floorDiv(71, 8) * 8 = 64.
    int minAllowed = Math.floorDiv(seaLevel + cellH, cellH) * cellH;
    if (skyY < minAllowed) skyY = minAllowed;
    if (skyY < maxY) {
      HEIGHT_TOPS_CUT.increment();
      return skyY;
    }
    return maxY;
  }

  /** Highest first-sky index over the 3x3 cell neighbourhood plus one layer; len when any neighbour
   * cannot be cut. */
  public int neighborhoodFirstSky(int blockX, int blockZ, int cellWidth, int cellNoiseMinY, int cellHeight, int len) {
    if (cellWidth <= 0) return len;
    int maxSky = 0;
    for (int dx = -1; dx <= 1; dx++) {
      int nx = blockX + dx * cellWidth;
      for (int dz = -1; dz <= 1; dz++) {
        int f = firstSkyIndex(nx, blockZ + dz * cellWidth, cellNoiseMinY, cellHeight, len);
        if (f > maxSky) {
          maxSky = f;
          // Once one neighbour is sky only at its top layer, any cut would be one layer at most,
          // so the search stops early and reports no cut.
          if (maxSky >= len - 1) return len;
        }
      }
    }
    // One extra layer covers interpolation between a cell and its neighbours.
    return Math.min(len, maxSky + 1);
  }

  /** First layer index to skip for a column, from the 3x3 neighbourhood and kept above the skip
   * barrier and the beard; len when nothing may be cut. */
  public int chunkCutLayers(int blockX, int blockZ, int cellWidth, int cellNoiseMinY, int cellHeight,
      int len, int skipAboveY, int beardMaxY) {
    if (!usable() || skipAboveY == Integer.MAX_VALUE || beardMaxY == Integer.MAX_VALUE || cellWidth <= 0) {
      return len;
    }
    int p = neighborhoodFirstSky(blockX, blockZ, cellWidth, cellNoiseMinY, cellHeight, len);
    int barrierY = Math.max(skipAboveY, beardMaxY);
    // The barrier's cell plus two layers stays uncut; e.g. barrier y 100, cell height 8, minimum
    // cell -8 gives 12 + 2 + 8 = 22.
    int minSafe = barrierY == Integer.MIN_VALUE ? 0
        : Math.max(0, Math.floorDiv(barrierY, cellHeight) + 2 - cellNoiseMinY);
    p = Math.max(p, minSafe);
    if (PLANT && p > 4) p -= 4;
    // Cutting fewer than three layers is not taken, so short cuts fall back to the full
    // computation.
    if (p >= len - 3) return len;
    return p;
  }

  /** Lowest layer index above the skip barrier and the beard; len when the skip is unusable or the
   * barrier cannot be proven. */
  public static int neighborMinExact(int cellNoiseMinY, int cellHeight, int len, int skipAboveY, int beardMaxY) {
    if (!usable() || skipAboveY == Integer.MAX_VALUE || beardMaxY == Integer.MAX_VALUE) return len;
    int barrierY = Math.max(skipAboveY, beardMaxY);
    if (barrierY == Integer.MIN_VALUE) return 0;
    return Math.max(0, Math.min(len, Math.floorDiv(barrierY, cellHeight) + 2 - cellNoiseMinY));
  }

  /** Copies the computed lower layers and fills the skipped layers above with the placeholder. */
  public static void assemble(double[] output, double[] part) {
    System.arraycopy(part, 0, output, 0, part.length);
    // Skipped layers get -1.0, which matches the sky sign the verifier demands of them.
    for (int i = part.length; i < output.length; i++) output[i] = PLACEHOLDER;
    COLUMNS_CUT.increment();
    LAYERS_SKIPPED.add(output.length - part.length);
  }

  /** True when the upcoming cut should be replay-refereed. */
  public static boolean takeReferee() {
    long n = SEQ.incrementAndGet();
    // Every cut is refereed under CHECK_ALL or PLANT; otherwise the first CHECK_FIRST cuts and
    // then every CHECK_EVERY-th one are.
    return CHECK_ALL || PLANT || n <= CHECK_FIRST || n % CHECK_EVERY == 0L;
  }

  /** Compares a cut result against the uncut reference: computed layers bit-identical, the layer below
   * the cut and every skipped layer non-positive. Returns false and switches OFF on a mismatch. */
  public static boolean verify(double[] fast, double[] reference, int cutP, int blockX, int blockZ) {
    CHECKED.increment();
    for (int i = 0; i < cutP; i++) {
      // Raw bit comparison also catches -0.0 against 0.0 and differing NaN payloads.
      if (Double.doubleToRawLongBits(fast[i]) != Double.doubleToRawLongBits(reference[i])) {
        MISMATCHES.increment();
        switchOff("lower layer " + i + " differs at (" + blockX + "," + blockZ + "): fast=" + fast[i]
            + " ref=" + reference[i]);
        return false;
      }
    }
    // The layer below the cut is interpolated toward the placeholder, so it must also be
    // non-positive for the cut to be exact.
    if (cutP > 0 && !(reference[cutP - 1] <= 0.0d)) {
      MISMATCHES.increment();
      switchOff("boundary layer " + (cutP - 1) + " below sky cut was non-negative at (" + blockX + "," + blockZ
          + "): ref=" + reference[cutP - 1]);
      return false;
    }
    for (int i = cutP; i < reference.length; i++) {
      // Written as !(x <= 0) so a NaN reference also counts as a mismatch.
      if (!(reference[i] <= 0.0d)) {
        MISMATCHES.increment();
        switchOff("skipped sky layer " + i + " was non-negative at (" + blockX + "," + blockZ
            + "): ref=" + reference[i]);
        return false;
      }
    }
    return true;
  }

  // ---- compiled AST and interval evaluation ----

  private static final int OP_CONST = 0, OP_BOUND = 1, OP_2D = 2, OP_YGRAD = 3;
  private static final int OP_ADD = 4, OP_MUL = 5, OP_MIN = 6, OP_MAX = 7;
  private static final int OP_CLAMP = 8, OP_ABS = 9, OP_SQUARE = 10, OP_CUBE = 11;
  private static final int OP_HALF_NEG = 12, OP_QUARTER_NEG = 13, OP_SQUEEZE = 14, OP_INVERT = 15;
  private static final int OP_RANGE = 16, OP_INTERVAL = 17;

  private static final class Node {
    final int op;
    final double d1, d2, d3;
    final int i1, i2;
    final Node a, b, c; // up to 3 children (RangeChoice: input/whenIn/whenOut)
    final double[] thresholds; // OP_INTERVAL
    final Node[] branches;     // OP_INTERVAL (functions list)

    Node(int op, double d1, double d2, int i1, int i2, Node a, Node b, Node c, double[] thresholds, Node[] branches) {
      this.op = op;
      this.d1 = d1;
      this.d2 = d2;
      // Slope per block is precomputed here; equal fromY and toY leave it 0, and evalYGrad then
      // only returns a clamped end value.
      this.d3 = (op == OP_YGRAD && i2 != i1) ? (d2 - d1) / (double) (i2 - i1) : 0d;
      this.i1 = i1;
      this.i2 = i2;
      this.a = a;
      this.b = b;
      this.c = c;
      this.thresholds = thresholds;
      this.branches = branches;
    }
  }

  private static Object call(Object target, String name) throws Exception {
    java.lang.reflect.Method m = target.getClass().getDeclaredMethod(name);
    m.setAccessible(true);
    return m.invoke(target);
  }

  /** Walks through holders, markers, Mapped(SQUEEZE), positive multiplications, MIN branches and
   * beardifier additions to the content of the first Interpolated marker; null for any other shape. */
  private static net.minecraft.world.level.levelgen.DensityFunction findMainInterpolatedBase(
      net.minecraft.world.level.levelgen.DensityFunction f, int depth) throws Exception {
    if (f == null || depth > 20) return null;
    if (f instanceof net.minecraft.world.level.levelgen.DensityFunctions.HolderHolder h)
      return findMainInterpolatedBase(h.function().value(), depth + 1);
    if (f instanceof net.minecraft.world.level.levelgen.DensityFunctions.MarkerOrMarked m) {
      if ("Interpolated".equals(m.type().name())) return m.wrapped();
      return findMainInterpolatedBase(m.wrapped(), depth + 1);
    }
    String sn = f.getClass().getSimpleName();
    if ("Mapped".equals(sn)) {
      // only SQUEEZE is looked through; every other Mapped rejects
      if ("SQUEEZE".equals(((Enum<?>) call(f, "type")).name())) {
        return findMainInterpolatedBase((net.minecraft.world.level.levelgen.DensityFunction) call(f, "input"),
            depth + 1);
      }
      return null;
    }
    // a positive multiplier keeps the sign of the base; anything else rejects
    if ("MulOrAdd".equals(sn)) {
      String st = ((Enum<?>) call(f, "specificType")).name();
      double arg = (Double) call(f, "argument");
      // Only a strictly positive multiplier keeps the sign of the base, and the skip rests on that
      // sign.
      if ("MUL".equals(st) && arg > 0.0d) {
        return findMainInterpolatedBase((net.minecraft.world.level.levelgen.DensityFunction) call(f, "input"),
            depth + 1);
      }
      return null;
    }
    if (f instanceof net.minecraft.world.level.levelgen.DensityFunctions.TwoArgumentSimpleFunction t) {
      net.minecraft.world.level.levelgen.DensityFunction a = t.argument1(), b = t.argument2();
      if (t.type() == net.minecraft.world.level.levelgen.DensityFunctions.TwoArgumentSimpleFunction.Type.MUL) {
        // only a positive constant factor may be looked through
        if (isPosConst(a)) return findMainInterpolatedBase(b, depth + 1);
        if (isPosConst(b)) return findMainInterpolatedBase(a, depth + 1);
      } else if (t.type() == net.minecraft.world.level.levelgen.DensityFunctions.TwoArgumentSimpleFunction.Type.MIN) {
        // first branch that contains a base wins
        net.minecraft.world.level.levelgen.DensityFunction r = findMainInterpolatedBase(a, depth + 1);
        return r != null ? r : findMainInterpolatedBase(b, depth + 1);
      } else if (t.type() == net.minecraft.world.level.levelgen.DensityFunctions.TwoArgumentSimpleFunction.Type.ADD) {
        // the beardifier side is bounded separately by beardMaxY
        if (a instanceof net.minecraft.world.level.levelgen.DensityFunctions.BeardifierOrMarker)
          return findMainInterpolatedBase(b, depth + 1);
        if (b instanceof net.minecraft.world.level.levelgen.DensityFunctions.BeardifierOrMarker)
          return findMainInterpolatedBase(a, depth + 1);
      }
    }
    return null;
  }

  private static boolean isPosConst(net.minecraft.world.level.levelgen.DensityFunction f) {
    return f.getClass().getSimpleName().equals("Constant")
        && f.minValue() == f.maxValue() && f.minValue() > 0.0d;
  }

  // ---- 2D compilation ----

  /** True when every visited node is a y-independent combinator or a noise with yScale 0; a nested
   * Interpolated marker, an unreadable yScale or any other node type makes it false. */
  private static boolean is2D(net.minecraft.world.level.levelgen.DensityFunction root) {
    final boolean[] pure2d = { true };
    root.mapAll(df -> {
      if (!pure2d[0]) return df;
      String sn = df.getClass().getSimpleName();
      if (df instanceof net.minecraft.world.level.levelgen.DensityFunctions.HolderHolder
          || df instanceof net.minecraft.world.level.levelgen.DensityFunctions.TwoArgumentSimpleFunction
          || df instanceof net.minecraft.world.level.levelgen.DensityFunctions.Spline
          || "Mapped".equals(sn) || "Clamp".equals(sn)
          || "MulOrAdd".equals(sn) || "ShiftA".equals(sn) || "ShiftB".equals(sn)
          || "BlendAlpha".equals(sn) || "BlendOffset".equals(sn)
          || "Constant".equals(sn) || "RangeChoice".equals(sn)
          || "IntervalSelect".equals(sn)) return df;
      if (df instanceof net.minecraft.world.level.levelgen.DensityFunctions.MarkerOrMarked m) {
        // A nested Interpolated marker is evaluated on a coarse grid, so treating it as a
        // per-column point value could disagree with the real result.
        if ("Interpolated".equals(m.type().name())) pure2d[0] = false; // a nested base = no
        return df;
      }
      if ("Noise".equals(sn) || "ShiftedNoise".equals(sn)) {
        try {
          // Only a noise with yScale exactly 0 is constant in y; an unreadable field counts as
          // y-dependent.
          if (((Double) call(df, "yScale")).doubleValue() != 0.0d) pure2d[0] = false;
        } catch (Throwable t) {
          pure2d[0] = false;
        }
        return df;
      }
      pure2d[0] = false; // any other node type may depend on y
      return df;
    });
    return pure2d[0];
  }

  private static Node buildNode(net.minecraft.world.level.levelgen.DensityFunction f,
      List<net.minecraft.world.level.levelgen.DensityFunction> fns,
      IdentityHashMap<net.minecraft.world.level.levelgen.DensityFunction, Integer> fnMap,
      int depth) throws Exception {
    // Depth caps stop runaway recursion on deep or cyclic holder chains; too deep means no cut.
    if (f == null || depth > 48) return null;
    if (f instanceof net.minecraft.world.level.levelgen.DensityFunctions.HolderHolder h)
      return buildNode(h.function().value(), fns, fnMap, depth + 1);
    String sn = f.getClass().getSimpleName();
    if ("Constant".equals(sn)) {
      double v = (double) call(f, "value");
      return new Node(OP_CONST, v, v, 0, 0, null, null, null, null, null);
    }
    if ("BlendAlpha".equals(sn)) // no blending: alpha 1
      return new Node(OP_CONST, 1d, 1d, 0, 0, null, null, null, null, null);
    if ("BlendOffset".equals(sn))
      return new Node(OP_CONST, 0d, 0d, 0, 0, null, null, null, null, null);
    if (f instanceof net.minecraft.world.level.levelgen.DensityFunctions.MarkerOrMarked m)
      return buildNode(m.wrapped(), fns, fnMap, depth + 1);
    if ("BlendDensity".equals(sn))
      return buildNode((net.minecraft.world.level.levelgen.DensityFunction) call(f, "input"), fns, fnMap, depth + 1);
    if ("YClampedGradient".equals(sn)) {
      int fromY = (int) call(f, "fromY"), toY = (int) call(f, "toY");
      double fromV = (double) call(f, "fromValue"), toV = (double) call(f, "toValue");
      return new Node(OP_YGRAD, fromV, toV, fromY, toY, null, null, null, null, null);
    }
    // y-independent subtrees become 2D leaves, computed once per column
    if (is2D(f)) {
      Integer idx = fnMap.get(f);
      if (idx == null) {
        idx = fns.size();
        fns.add(f);
        fnMap.put(f, idx);
      }
      return new Node(OP_2D, 0d, 0d, idx, 0, null, null, null, null, null);
    }
    if (f instanceof net.minecraft.world.level.levelgen.DensityFunctions.TwoArgumentSimpleFunction t) {
      Node a = buildNode(t.argument1(), fns, fnMap, depth + 1);
      Node b = buildNode(t.argument2(), fns, fnMap, depth + 1);
      if (a == null || b == null) return null;
      int op = switch (t.type()) {
        case ADD -> OP_ADD;
        case MUL -> OP_MUL;
        case MIN -> OP_MIN;
        case MAX -> OP_MAX;
      };
      return new Node(op, 0, 0, 0, 0, a, b, null, null, null);
    }
    if ("MulOrAdd".equals(sn)) {
      Node a = buildNode((net.minecraft.world.level.levelgen.DensityFunction) call(f, "input"), fns, fnMap, depth + 1);
      if (a == null) return null;
      double arg = (double) call(f, "argument");
      Node c = new Node(OP_CONST, arg, arg, 0, 0, null, null, null, null, null);
      String st = ((Enum<?>) call(f, "specificType")).name();
      int op = "MUL".equals(st) ? OP_MUL : "ADD".equals(st) ? OP_ADD : -1;
      if (op < 0) return null;
      return new Node(op, 0, 0, 0, 0, a, c, null, null, null);
    }
    if ("Clamp".equals(sn)) {
      Node a = buildNode((net.minecraft.world.level.levelgen.DensityFunction) call(f, "input"), fns, fnMap, depth + 1);
      if (a == null) return null;
      return new Node(OP_CLAMP, f.minValue(), f.maxValue(), 0, 0, a, null, null, null, null);
    }
    if ("Mapped".equals(sn)) {
      Node a = buildNode((net.minecraft.world.level.levelgen.DensityFunction) call(f, "input"), fns, fnMap, depth + 1);
      if (a == null) return null;
      int op = switch (((Enum<?>) call(f, "type")).name()) {
        case "ABS" -> OP_ABS;
        case "SQUARE" -> OP_SQUARE;
        case "CUBE" -> OP_CUBE;
        case "HALF_NEGATIVE" -> OP_HALF_NEG;
        case "QUARTER_NEGATIVE" -> OP_QUARTER_NEG;
        case "SQUEEZE" -> OP_SQUEEZE;
        case "INVERT" -> OP_INVERT;
        default -> -1;
      };
      if (op < 0) return null;
      return new Node(op, f.minValue(), f.maxValue(), 0, 0, a, null, null, null, null);
    }
    if ("RangeChoice".equals(sn)) {
      Node in = buildNode((net.minecraft.world.level.levelgen.DensityFunction) call(f, "input"), fns, fnMap, depth + 1);
      Node wi = buildNode((net.minecraft.world.level.levelgen.DensityFunction) call(f, "whenInRange"), fns, fnMap, depth + 1);
      Node wo = buildNode((net.minecraft.world.level.levelgen.DensityFunction) call(f, "whenOutOfRange"), fns, fnMap, depth + 1);
      if (in == null || wi == null || wo == null) return null;
      double lo = (double) call(f, "minInclusive");
      double hi = (double) call(f, "maxExclusive");
      return new Node(OP_RANGE, lo, hi, 0, 0, in, wi, wo, null, null);
    }
    // functions.size() == thresholds.size() + 1
    if ("IntervalSelect".equals(sn)) {
      Node in = buildNode((net.minecraft.world.level.levelgen.DensityFunction) call(f, "input"), fns, fnMap, depth + 1);
      it.unimi.dsi.fastutil.doubles.DoubleList tl = (it.unimi.dsi.fastutil.doubles.DoubleList) call(f, "thresholds");
      @SuppressWarnings("unchecked")
      List<net.minecraft.world.level.levelgen.DensityFunction> fl =
          (List<net.minecraft.world.level.levelgen.DensityFunction>) call(f, "functions");
      if (in == null || tl == null || fl == null || fl.size() != tl.size() + 1) return null;
      double[] thr = tl.toDoubleArray();
      Node[] br = new Node[fl.size()];
      for (int i = 0; i < br.length; i++) {
        br[i] = buildNode(fl.get(i), fns, fnMap, depth + 1);
        if (br[i] == null) return null;
      }
      return new Node(OP_INTERVAL, 0, 0, 0, 0, in, null, null, thr, br);
    }
    // leaf fallback: BlendedNoise gets a tighter bound from its multipliers, other leaves use their own
    // finite bounds
    if (f instanceof net.minecraft.world.level.levelgen.synth.BlendedNoise) {
      try {
        Field fy = f.getClass().getDeclaredField("yMultiplier");
        Field fs = f.getClass().getDeclaredField("smearScaleMultiplier");
        fy.setAccessible(true);
        fs.setAccessible(true);
        // The bound depends only on the product of the two multipliers; e.g. a product of 80 gives
        // 2.00008, then 0.05 of slack, and never more than |maxValue|. Any reflection failure
        // drops to the generic bounds.
        double maxSingle = 2.0d + 1.0e-6d * Math.abs(((double) fy.get(f)) * ((double) fs.get(f)));
        double bound = Math.min(Math.abs(f.maxValue()), maxSingle + 0.05d);
        return new Node(OP_BOUND, -bound, bound, 0, 0, null, null, null, null, null);
      } catch (Throwable ignored) {
        // fall back to the generic leaf bounds below
      }
    }
    double lo = f.minValue(), hi = f.maxValue();
    // Infinite or reversed leaf bounds would prove nothing, so the whole compile gives up.
    if (!Double.isFinite(lo) || !Double.isFinite(hi) || lo > hi) return null;
    return new Node(OP_BOUND, lo, hi, 0, 0, null, null, null, null, null);
  }

  // ---- evaluation ----

  private static final class LocalCache {
    final SkyCut262[] owner = new SkyCut262[1024];
    final int[] bx = new int[1024];
    final int[] bz = new int[1024];
    final int[] minY = new int[1024];
    final int[] cellH = new int[1024];
    final int[] len = new int[1024];
    final int[] firstSkyIdx = new int[1024];
    double[] v2d = new double[16];
    final double[] out = new double[2];
  }

  private static final ThreadLocal<LocalCache> CACHE = ThreadLocal.withInitial(LocalCache::new);

  private static double evalYGrad(Node n, int y) {
    // Gradients may run downward (fromY above toY); the branch picks which end clamps to
    // fromValue.
    if (n.i1 <= n.i2) {
      if (y <= n.i1) return n.d1;
      if (y >= n.i2) return n.d2;
      return n.d1 + (double) (y - n.i1) * n.d3;
    }
    if (y >= n.i1) return n.d1;
    if (y <= n.i2) return n.d2;
    return n.d1 + (double) (y - n.i1) * n.d3;
  }

  /** out = {lo, hi} for the node over block-y range [yLo, yHi]. */
  private static void evalRange(Node n, int yLo, int yHi, double[] v2d, double[] out) {
    switch (n.op) {
      case OP_CONST -> { out[0] = n.d1; out[1] = n.d1; }
      case OP_BOUND -> { out[0] = n.d1; out[1] = n.d2; }
      case OP_2D -> { double v = v2d[n.i1]; out[0] = v; out[1] = v; }
      case OP_YGRAD -> {
        // A clamped linear gradient is monotonic in y, so evaluating only the two range ends
        // bounds it.
        double a = evalYGrad(n, yLo), b = yLo == yHi ? a : evalYGrad(n, yHi);
        if (a <= b) { out[0] = a; out[1] = b; } else { out[0] = b; out[1] = a; }
      }
      case OP_ADD -> {
        evalRange(n.a, yLo, yHi, v2d, out); double a0 = out[0], a1 = out[1];
        evalRange(n.b, yLo, yHi, v2d, out); out[0] = a0 + out[0]; out[1] = a1 + out[1];
      }
      case OP_MUL -> {
        evalRange(n.a, yLo, yHi, v2d, out); double a0 = out[0], a1 = out[1];
        evalRange(n.b, yLo, yHi, v2d, out); double b0 = out[0], b1 = out[1];
        // Interval product takes the min and max of all four endpoint products, because either
        // factor may be negative; e.g. [-2, 1] * [3, 4] gives [-8, 4].
        double p0 = a0 * b0, p1 = a0 * b1, p2 = a1 * b0, p3 = a1 * b1;
        out[0] = Math.min(Math.min(p0, p1), Math.min(p2, p3));
        out[1] = Math.max(Math.max(p0, p1), Math.max(p2, p3));
      }
      case OP_MIN -> {
        evalRange(n.a, yLo, yHi, v2d, out); double a0 = out[0], a1 = out[1];
        evalRange(n.b, yLo, yHi, v2d, out); out[0] = Math.min(a0, out[0]); out[1] = Math.min(a1, out[1]);
      }
      case OP_MAX -> {
        evalRange(n.a, yLo, yHi, v2d, out); double a0 = out[0], a1 = out[1];
        evalRange(n.b, yLo, yHi, v2d, out); out[0] = Math.max(a0, out[0]); out[1] = Math.max(a1, out[1]);
      }
      case OP_CLAMP -> {
        evalRange(n.a, yLo, yHi, v2d, out);
        out[0] = net.minecraft.util.Mth.clamp(out[0], n.d1, n.d2);
        out[1] = net.minecraft.util.Mth.clamp(out[1], n.d1, n.d2);
      }
      case OP_ABS -> {
        evalRange(n.a, yLo, yHi, v2d, out); double lo = out[0], hi = out[1];
        // Abs of a range crossing zero has low end 0 and high end the larger magnitude; e.g. [-3,
        // 2] gives [0, 3].
        if (lo >= 0) { out[0] = lo; out[1] = hi; }
        else if (hi <= 0) { out[0] = -hi; out[1] = -lo; }
        else { out[0] = 0; out[1] = Math.max(-lo, hi); }
      }
      case OP_SQUARE -> {
        evalRange(n.a, yLo, yHi, v2d, out); double lo = out[0], hi = out[1];
        if (lo >= 0) { out[0] = lo * lo; out[1] = hi * hi; }
        else if (hi <= 0) { out[0] = hi * hi; out[1] = lo * lo; }
        else { out[0] = 0; out[1] = Math.max(lo * lo, hi * hi); }
      }
      case OP_CUBE -> {
        evalRange(n.a, yLo, yHi, v2d, out); double lo = out[0], hi = out[1];
        // x cubed is monotonic over all reals, so the endpoints map straight through, including
        // negative ones.
        out[0] = lo * lo * lo; out[1] = hi * hi * hi; // monotonic
      }
      case OP_HALF_NEG -> { evalRange(n.a, yLo, yHi, v2d, out);
        // HALF_NEGATIVE and QUARTER_NEGATIVE are monotonic non-decreasing, so mapping each
        // endpoint alone keeps lo <= hi.
        out[0] = out[0] > 0 ? out[0] : out[0] * 0.5d;
        out[1] = out[1] > 0 ? out[1] : out[1] * 0.5d; }
      case OP_QUARTER_NEG -> { evalRange(n.a, yLo, yHi, v2d, out);
        out[0] = out[0] > 0 ? out[0] : out[0] * 0.25d;
        out[1] = out[1] > 0 ? out[1] : out[1] * 0.25d; }
      case OP_SQUEEZE -> { evalRange(n.a, yLo, yHi, v2d, out);
        // Squeeze is applied per endpoint; on the clamped range [-1, 1], c/2 - c^3/24 is
        // increasing, so the order is kept.
        out[0] = squeeze(out[0]); out[1] = squeeze(out[1]); }
      case OP_INVERT -> {
        evalRange(n.a, yLo, yHi, v2d, out); double lo = out[0], hi = out[1];
        // an input range touching zero falls back to the node's own bounds
        if (lo > 0 || hi < 0) { out[0] = 1.0 / hi; out[1] = 1.0 / lo; }
        else { out[0] = n.d1; out[1] = n.d2; }
      }
      case OP_RANGE -> {
        evalRange(n.a, yLo, yHi, v2d, out); double inLo = out[0], inHi = out[1];
        // Whole input range below minInclusive or at/above maxExclusive takes only whenOutOfRange;
        // whole range inside takes only whenInRange; a straddling input must cover both branches.
        if (inHi < n.d1 || inLo >= n.d2) evalRange(n.c, yLo, yHi, v2d, out);
        else if (inLo >= n.d1 && inHi < n.d2) evalRange(n.b, yLo, yHi, v2d, out);
        else {
          evalRange(n.b, yLo, yHi, v2d, out); double b0 = out[0], b1 = out[1];
          evalRange(n.c, yLo, yHi, v2d, out);
          out[0] = Math.min(b0, out[0]); out[1] = Math.max(b1, out[1]);
        }
      }
      case OP_INTERVAL -> {
        evalRange(n.a, yLo, yHi, v2d, out); double inLo = out[0], inHi = out[1];
        double rLo = Double.POSITIVE_INFINITY, rHi = Double.NEGATIVE_INFINITY;
        double[] thr = n.thresholds; Node[] br = n.branches;
        for (int i = 0; i < br.length; i++) {
          // Branch i is reachable when the input can reach thr[i-1] or more and stay below thr[i];
          // the first and last branches are open on one side. With no reachable branch the result
          // stays +inf/-inf, whose -inf upper bound would count as sky.
          boolean canLo = i == 0 || inHi >= thr[i - 1];
          boolean canHi = i == thr.length || inLo < thr[i];
          if (canLo && canHi) {
            evalRange(br[i], yLo, yHi, v2d, out);
            if (out[0] < rLo) rLo = out[0];
            if (out[1] > rHi) rHi = out[1];
          }
        }
        out[0] = rLo; out[1] = rHi;
      }
      default -> { out[0] = n.d1; out[1] = n.d2; } // unreachable: compile rejects unknown ops
    }
  }

  private static double squeeze(double v) {
    double c = net.minecraft.util.Mth.clamp(v, -1.0d, 1.0d);
    return c / 2.0d - c * c * c / 24.0d;
  }

  /** Lowest layer index in [0, len) from which the base is provably at or below -MARGIN up to the
   * column top; {@code len} when the top layer itself is not provable. Cached per thread. */
  public int firstSkyIndex(int blockX, int blockZ, int cellNoiseMinY, int cellHeight, int len) {
    LocalCache lc = CACHE.get();
    // Slot index mixes the 4-block cell coordinates, so nearby columns in one cell share a slot; a
    // hit still needs exact blockX, blockZ, minY, cellH, len and the same owner, so a collision
    // only costs a recompute and never returns another column's answer.
    int slot = (((blockX >> 2) * 31) ^ ((blockZ >> 2) * 17)) & 1023;
    if (lc.owner[slot] == this && lc.bx[slot] == blockX && lc.bz[slot] == blockZ
        && lc.minY[slot] == cellNoiseMinY && lc.cellH[slot] == cellHeight && lc.len[slot] == len) {
      return lc.firstSkyIdx[slot];
    }
    double[] v2d = lc.v2d;
    // The per-thread scratch array only grows, since one thread may serve instances with different
    // numbers of 2D inputs.
    if (v2d.length < fns2d.length) {
      v2d = new double[fns2d.length];
      lc.v2d = v2d;
    }
    // The 2D leaves are y-independent, so y 0 is as good as any; they are computed once here and
    // reused by every evalRange call for this column.
    var ctx2d = new net.minecraft.world.level.levelgen.DensityFunction.SinglePointContext(blockX, 0, blockZ);
    for (int k = 0; k < fns2d.length; k++) v2d[k] = fns2d[k].compute(ctx2d);
    double[] out = lc.out;
    int topY = (cellNoiseMinY + len - 1) * cellHeight;
    evalRange(root, topY, topY, v2d, out);
    int firstSky;
    // a NaN bound never counts as sky
    if (Double.isNaN(out[1]) || out[1] > -MARGIN) {
      firstSky = len; // the top layer is not provably sky: nothing may be cut
    } else {
      // Binary search is valid because the checked range always ends at topY: widening it downward
      // can only widen the bound, so once a layer is provably sky every higher layer is too.
      // Example: len 49, minCellY -8, cellHeight 8 gives topY = (-8 + 48) * 8 = 320.
      int lo = 0, hi = len - 1; // layer len-1 is sky; search the lowest layer whose range up to the top is sky
      while (lo < hi) {
        int mid = (lo + hi) >>> 1;
        evalRange(root, (cellNoiseMinY + mid) * cellHeight, topY, v2d, out);
        // The same NaN rule applies per probe: a NaN bound moves the search up, never down.
        if (Double.isNaN(out[1]) || out[1] > -MARGIN) lo = mid + 1;
        else hi = mid;
      }
      firstSky = lo;
    }
    lc.owner[slot] = this;
    lc.bx[slot] = blockX;
    lc.bz[slot] = blockZ;
    lc.minY[slot] = cellNoiseMinY;
    lc.cellH[slot] = cellHeight;
    lc.len[slot] = len;
    lc.firstSkyIdx[slot] = firstSky;
    return firstSky;
  }
}
