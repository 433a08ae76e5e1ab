package com.evtetec.opt;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Accounting of the mixins listed in the mixin configs, read from the configs and the mixin classes inside the jar.
 *
 * The verification is structural: the targets the mixin declares via its `@Mixin` annotation and the handlers
 * this mod put there via the `evteTec$` prefix. For every target class that loads here, there has to be a method or field that
 * contains the name of each handler. It only catches absence.
 *
 * A mixin without any handler carrying the prefix (accessors, invokers, handlers with other names) is counted but not verified.
 */
public final class MixinAudit {

	private static final String[] CONFIGS = {
		"structure_omg_optimization.mixins.json",
		"terrain_opt.mixins.json",
	};

	/**
	 * The regex reads only the first "package" key; a config without one is skipped entirely, and
	 * its mixins are not counted.
	 */
	private static final Pattern PACKAGE = Pattern.compile("\"package\"\\s*:\\s*\"([^\"]+)\"");
	/**
	 * Each list body ends at the first ']', so a list holding a nested array would be cut short;
	 * entries are taken from the three list names only.
	 */
	private static final Pattern LIST = Pattern.compile("\"(mixins|client|server)\"\\s*:\\s*\\[([^\\]]*)\\]");
	private static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");

	private MixinAudit() {}

	public static List<String> run() {
		List<String> out = new ArrayList<>();
		int mixins = 0;
		int ok = 0;
		int bad = 0;
		int noHandlers = 0;
		int declined = 0;
		for (String cfg : CONFIGS) {
			// The leading slash makes the lookup relative to the root of the classpath, not to
			// this package.
			String json = read("/" + cfg);
			if (json == null) continue;
			Matcher pm = PACKAGE.matcher(json);
			if (!pm.find()) continue;
			String pkg = pm.group(1);
			Matcher lm = LIST.matcher(json);
			while (lm.find()) {
				Matcher q = QUOTED.matcher(lm.group(2));
				while (q.find()) {
					mixins++;
					String cls = pkg + "." + q.group(1);
					// The declined check comes before reading the class, so a declined mixin is
					// never inspected or counted as bad.
					String why = MixinDecisions.declinedReason(cls);
					if (why != null) {
						// A plugin declined this mixin on purpose: reported as a decision, not as a problem.
						out.add("  -  " + q.group(1) + ": not applied by design (" + why + ")");
						declined++;
						continue;
					}
					Info info = inspect(cls);
					if (info == null) {
						out.add("  ?  " + q.group(1) + ": mixin class not readable");
						bad++;
						continue;
					}
					if (info.handlers.isEmpty()) {
						// Mixins of accessors/invokers or of another prefix: counted, not verified here.
						noHandlers++;
						continue;
					}
					List<String> missing = new ArrayList<>();
					List<String> notLoaded = new ArrayList<>();
					for (String target : info.targets) {
						// A target that does not load here is only recorded in notLoaded, and its
						// handlers are not checked against it.
						Set<String> have = membersOf(target, notLoaded);
						if (have == null) continue;
						for (String h : info.handlers) {
							boolean found = false;
							for (String m : have) {
								// Substring match, not equality: a target member passes when its
								// name contains the handler name, which accepts names that have
								// been decorated around the handler's name.
								if (m.contains(h)) {
									found = true;
									break;
								}
							}
							if (!found) missing.add(simple(target) + "." + h);
						}
					}
					Collections.sort(missing);
					// Any unloadable target sends the mixin to the side/version line, which counts
					// it in neither ok nor bad, even if other targets were missing handlers.
					if (!notLoaded.isEmpty()) {
						out.add("  -  " + q.group(1) + ": target not on this side/version: " + notLoaded);
						continue;
					}
					if (missing.isEmpty()) {
						ok++;
						out.add("  ok " + q.group(1) + ": " + info.handlers.size() + " handler(s) in " + simpleAll(info.targets));
					} else {
						bad++;
						out.add("  MISSING " + q.group(1) + ": " + missing);
					}
				}
			}
		}
		// The summary goes in at index 0 so it heads the report, and it can only be built once all
		// configs have been counted.
		out.add(0, "[Structure OMG audit] " + mixins + " mixin classes, " + ok + " verified in their targets, " + bad + " with a problem, "
				+ noHandlers + " without handlers of their own (accessors / terrain mixins with their own names)"
				+ ", " + declined + " declined by a plugin on purpose (game version twin, another mod present, adapter target absent)");
		return out;
	}

	/** Names of the target's declared methods and fields. Null if the class does not load here; the target is then
	 *  added to {@code notLoaded}. */
	private static Set<String> membersOf(String target, List<String> notLoaded) {
		try {
			// Passing false keeps static initialisers from running, so the audit does not trigger
			// class setup on the targets.
			Class<?> k = Class.forName(target, false, MixinAudit.class.getClassLoader());
			Set<String> names = new LinkedHashSet<>();
			for (Method m : k.getDeclaredMethods()) names.add(m.getName());
			for (Field f : k.getDeclaredFields()) names.add(f.getName());
			return names;
		} catch (Throwable t) {
			notLoaded.add(simple(target));
			return null;
		}
	}

	private static String simple(String cls) {
		int i = cls.lastIndexOf('.');
		// With no dot, lastIndexOf gives -1, and the whole name is returned.
		return cls.substring(i + 1);
	}

	private static List<String> simpleAll(List<String> targets) {
		List<String> r = new ArrayList<>();
		for (String t : targets) r.add(simple(t));
		return r;
	}

	private static String read(String resource) {
		try (InputStream in = MixinAudit.class.getResourceAsStream(resource)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static final class Info {
		final List<String> targets = new ArrayList<>();
		final List<String> handlers = new ArrayList<>();
	}

	private static Info inspect(String mixinClass) {
		// The class bytes are read as a resource so the mixin class itself is never loaded, which
		// would not be allowed for mixin classes.
		try (InputStream in = MixinAudit.class.getResourceAsStream("/" + mixinClass.replace('.', '/') + ".class")) {
			if (in == null) return null;
			Info info = new Info();
			new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
				@Override
				public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
					// Only the Mixin annotation matters; returning null makes ASM skip every other
					// annotation.
					if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
					return new AnnotationVisitor(Opcodes.ASM9) {
						@Override
						public AnnotationVisitor visitArray(String name) {
							return new AnnotationVisitor(Opcodes.ASM9) {
								@Override
								public void visit(String n, Object value) {
									// Class literals in value/targets arrive as Type; string
									// entries are used only from "targets" and are given in
									// internal form, hence the slash replacement.
									if (value instanceof Type t) {
										info.targets.add(t.getClassName());
									} else if (value instanceof String s && "targets".equals(name)) {
										info.targets.add(s.replace('/', '.'));
									}
								}
							};
						}
					};
				}

				@Override
				public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
					// Only methods are collected; fields with the prefix are not treated as
					// handlers.
					if (name.startsWith("evteTec$")) info.handlers.add(name);
					return null;
				}
			}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			return info;
		} catch (Exception e) {
			return null;
		}
	}
}
