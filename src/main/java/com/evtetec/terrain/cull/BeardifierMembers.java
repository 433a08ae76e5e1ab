package com.evtetec.terrain.cull;

import com.evtetec.terrain.TerrainOpt;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.levelgen.Beardifier;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Detects fields that other mods have added to Beardifier.
 */
public final class BeardifierMembers {
	/**
	 * Null until the first call computes it; a concurrent first call may compute it twice, with
	 * the same result.
	 */
	private static volatile Boolean foreign;

	private BeardifierMembers() {
	}

	/**
	 * True when Beardifier declares fields that are neither in its class file
	 * nor ours. Computed once.
	 */
	public static boolean foreignFields() {
		Boolean f = foreign;
		if (f == null) {
			f = compute();
			foreign = f;
			if (f) {
				TerrainOpt.LOG.info("TerrainOpt: Beardifier carries fields of other mods, air-cell culling stays off");
			}
		}
		return f;
	}

	/**
	 * Compares the declared fields against those of the class file; any
	 * failure counts as foreign.
	 */
	private static boolean compute() {
		// The class file is read through Beardifier's own loader, so the baseline names match the
		// runtime class names.
		try (InputStream in = Beardifier.class.getClassLoader()
				.getResourceAsStream(Beardifier.class.getName().replace('.', '/') + ".class")) {
			if (in == null) {
				return true;
			}
			Set<String> baseline = new HashSet<>();
			// Only the field declarations are needed, so code and debug attributes are skipped.
			new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
				@Override
				public FieldVisitor visitField(int access, String name, String descriptor, String signature,
						Object value) {
					baseline.add(name);
					return null;
				}
			}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG);
			for (Field f : Beardifier.class.getDeclaredFields()) {
				// Fields whose names contain omg$ are this mod's own and do not count as foreign.
				if (!baseline.contains(f.getName()) && !f.getName().contains("omg$")) {
					return true;
				}
			}
			return false;
		} catch (Throwable t) {
			// A failure to read or parse the class counts as foreign, which keeps culling off.
			return true;
		}
	}
}
