package com.evtetec.cache;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;

/**
 * A SHA-256 signature built from strings, numbers and reflectively walked object graphs.
 *
 * Records are walked through their accessors (only Minecraft's and Mojang's own), level generation
 * and util classes through their instance fields, and shared nodes are walked once through an
 * identity-aware seen-table. Anything the walk does not know, or a graph too large or too deep,
 * fails the signature.
 */
final class RingSignature {
	/** Package prefix of Minecraft's level generation classes, whose fields are walked. */
	private static final String LEVELGEN = "net.minecraft.world.level.levelgen.";

	/** Bounds of the walk: nodes visited and nesting depth. */
	private static final int MAX_NODES = 600_000;
	/**
	 * The depth bound keeps the recursion below stack limits; the node budget bounds the time
	 * spent on huge graphs.
	 */
	private static final int MAX_DEPTH = 160;

	private final MessageDigest md;
	/**
	 * Identity, not equals, so that two equal but distinct nodes are both walked, and cycles end
	 * at the first revisit.
	 */
	private final IdentityHashMap<Object, Integer> seen = new IdentityHashMap<>();
	private int budget = MAX_NODES;
	private String failure;

	RingSignature() {
		try {
			this.md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	boolean failed() { return failure != null; }

	String failure() { return failure; }

	/** The first failure is kept. */
	void fail(String why) {
		// Later failures often follow from the first one, which is the most useful to log.
		if (failure == null) failure = why;
	}

	void tag(char c) { md.update((byte) c); }

	void number(long v) {
		// Little-endian, always 8 bytes, so every number has a fixed width in the hash.
		for (int i = 0; i < 8; i++) md.update((byte) (v >>> (8 * i)));
	}

	void str(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		// Length prefix: "ab"+"c" and "a"+"bc" give different signatures.
		number(b.length);
		md.update(b);
	}

	void bytes(byte[] b) {
		number(b.length);
		md.update(b);
	}

	String hex() {
		byte[] d = md.digest();
		StringBuilder sb = new StringBuilder(d.length * 2);
		for (byte x : d) {
			sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
		}
		return sb.toString();
	}

	/** Adds one value to the signature; every type is handled here or fails the signature. */
	void obj(Object o, int depth) {
		if (failure != null) return;
		// The budget falls by one per call, including leaves and repeated references; 600,000
		// calls in all.
		if (--budget < 0 || depth > MAX_DEPTH) {
			fail("graph too large or too deep");
			return;
		}
		if (o == null) { tag('0'); return; }
		if (o instanceof String s) { tag('s'); str(s); return; }
		if (o instanceof Boolean b) { tag('b'); number(b ? 1 : 0); return; }
		// All integral types share one tag and are added as a long.
		if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte || o instanceof Character) {
			tag('i');
			// An Integer 5 and a Long 5 add the same bytes; the tag does not tell them apart.
			number(o instanceof Character c ? c.charValue() : ((Number) o).longValue());
			return;
		}
		// Raw bits are used, so 0.0 and -0.0, or NaNs with different payloads, give different
		// keys.
		if (o instanceof Float f) { tag('f'); number(Float.floatToRawIntBits(f)); return; }
		if (o instanceof Double d) { tag('d'); number(Double.doubleToRawLongBits(d)); return; }
		if (o instanceof Enum<?> e) { tag('e'); str(e.getDeclaringClass().getName()); str(e.name()); return; }

		String cn = o.getClass().getName();

		// Registry keys and identifiers enter by their string form.
		if (cn.equals("net.minecraft.resources.ResourceKey") || cn.equals("net.minecraft.resources.Identifier")) {
			tag('k');
			str(o.toString());
			return;
		}
		// Only the class of the End-island density function enters the key; its fields are not walked.
		if (cn.equals("net.minecraft.world.level.levelgen.DensityFunctions$EndIslandDensityFunction")) {
			tag('E');
			str(cn);
			return;
		}

		// A node seen before is added as a reference to its first occurrence instead of walked again.
		Integer ordinal = seen.get(o);
		if (ordinal != null) {
			tag('^');
			number(ordinal);
			return;
		}
		// The ordinal is the insertion index, so a reference is repeatable only when the graph is
		// walked in the same order.
		seen.put(o, seen.size());

		try {
			if (o instanceof Holder<?> h) {
				tag('H');
				java.util.Optional<?> key = h.unwrapKey();
				str(key.isPresent() ? key.get().toString() : "direct");
				// A keyed holder of a value outside level generation and util is identified by its key
				// alone; otherwise the value is walked too.
				String vn = h.value().getClass().getName();
				// A keyed registry entry from another package is taken to be fixed by its key;
				// direct holders always have their values walked.
				if (vn.startsWith(LEVELGEN) || vn.startsWith("net.minecraft.util.") || key.isEmpty()) obj(h.value(), depth + 1);
				return;
			}
			if (o instanceof java.util.Optional<?> opt) {
				tag('?');
				if (opt.isPresent()) obj(opt.get(), depth + 1); else tag('0');
				return;
			}
			// Sets are excluded because their iteration order is not stable; one reaching this
			// point fails as an unknown class.
			if (o instanceof List<?> || (o instanceof Collection<?> && !(o instanceof Set<?>))) {
				Collection<?> c = (Collection<?>) o;
				tag('L');
				number(c.size());
				for (Object x : c) obj(x, depth + 1);
				return;
			}
			if (o.getClass().isArray()) {
				tag('A');
				int n = java.lang.reflect.Array.getLength(o);
				number(n);
				if (o instanceof float[] fa) for (float x : fa) number(Float.floatToRawIntBits(x));
				else if (o instanceof double[] da) for (double x : da) number(Double.doubleToRawLongBits(x));
				else if (o instanceof int[] ia) for (int x : ia) number(x);
				else if (o instanceof long[] la) for (long x : la) number(x);
				else if (o instanceof byte[] ba) md.update(ba);
				else if (o instanceof Object[] oa) for (Object x : oa) obj(x, depth + 1);
				else fail("array of " + o.getClass().getComponentType());
				return;
			}
			if (o.getClass().isRecord()) {
				// Records are walked through their accessors, but only Minecraft's and Mojang's own.
				if (!(cn.startsWith("net.minecraft.") || cn.startsWith("com.mojang."))) {
					fail("record of another mod: " + cn);
					return;
				}
				tag('R');
				str(cn);
				// getRecordComponents lists components in declaration order, so the hash is stable
				// for a given record class.
				for (RecordComponent rc : o.getClass().getRecordComponents()) {
					str(rc.getName());
					Method m = rc.getAccessor();
					m.setAccessible(true);
					obj(m.invoke(o), depth + 1);
				}
				return;
			}
			if (cn.startsWith(LEVELGEN) || cn.startsWith("net.minecraft.util.")) {
				tag('C');
				str(cn);
				for (Class<?> k = o.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
					if (!(k.getName().startsWith(LEVELGEN) || k.getName().startsWith("net.minecraft.util."))) {
						// a superclass from another package could hold state that is not walked
						fail("superclass outside the level generation: " + k.getName());
						return;
					}
					for (Field field : k.getDeclaredFields()) {
						// Transient fields are skipped and so never reach the key.
						if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) continue;
						str(field.getName());
						field.setAccessible(true);
						obj(field.get(o), depth + 1);
					}
				}
				return;
			}
			fail("unknown class " + cn);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
			fail(ex.toString());
		}
	}

}
