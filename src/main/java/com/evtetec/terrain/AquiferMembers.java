package com.evtetec.terrain;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.levelgen.Aquifer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Tells a vanilla {@link Aquifer.NoiseBasedAquifer} apart from one that carries members added by
 * other code. The loaded class counts as vanilla-like only if each of its members is either in the
 * original class file or merged by one of the accepted mixins listed here. A class whose original
 * class file cannot be read is never trusted.
 */
public final class AquiferMembers {
    /** Mixins on {@link Aquifer.NoiseBasedAquifer} that this guard accepts. */
    private static final Set<String> ACCEPTED_MIXINS = Set.of(
            "com.ishland.c2me.opts.worldgen.vanilla.mixin.aquifer.MixinAquiferSamplerImpl",
            "com.evtetec.terrain.mixin.AquiferUniformMixin");

    private static final String MIXIN_MERGED = "org.spongepowered.asm.mixin.transformer.meta.MixinMerged";

    /** Cached verdict; the member set is fixed once the class is loaded. */
    private static volatile Boolean tableVerdict;
    private static final AtomicBoolean OFF_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean OK_LOGGED = new AtomicBoolean();

    private AquiferMembers() {}

    /** Whether the given aquifer is exactly the vanilla class with no foreign members. */
    public static boolean vanillaLike(Aquifer aquifer) {
        Class<?> c = aquifer.getClass();
        // The class is compared by identity, so subclasses fail this check as well.
        if (c != Aquifer.NoiseBasedAquifer.class) {
            // Subclasses and other implementations are never accepted.
            if (!OFF_LOGGED.get()) off("the aquifer object is " + c.getName()
                    + ", not " + Aquifer.NoiseBasedAquifer.class.getName()
                    + " (another mod replaced or wrapped it)");
            return false;
        }
        Boolean v = tableVerdict;
        if (v == null) {
            v = inspect();
            // A null result is not stored, so the next call inspects again.
            if (v == null) return false;    // inspection failed transiently - do not cache
            // Racing threads may each inspect and write, but they reach the same verdict, so the
            // last write is harmless.
            tableVerdict = v;
        }
        return v;
    }

    /**
     * Compares the members of the loaded class with those in its original class file.
     * Returns {@code null} when the inspection hit a {@link VirtualMachineError}.
     */
    private static Boolean inspect() {
        try {
            Class<?> c = Aquifer.NoiseBasedAquifer.class;
            Set<String> originalMethods = new HashSet<>(), originalFields = new HashSet<>();
            try (InputStream in = c.getClassLoader()
                    .getResourceAsStream(c.getName().replace('.', '/') + ".class")) {
                if (in == null) {
                    off("the original class file of " + c.getName()
                            + " cannot be read, so foreign members cannot be told from vanilla's");
                    return false;
                }
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    public FieldVisitor visitField(int access, String name, String descriptor,
                            String signature, Object value) {
                        originalFields.add(name + ":" + descriptor);
                        return null;
                    }
                    public MethodVisitor visitMethod(int access, String name, String descriptor,
                            String signature, String[] exceptions) {
                        originalMethods.add(name + descriptor);
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG);
            }

            List<String> foreign = new ArrayList<>();
            Set<String> accepted = new TreeSet<>();
            int acceptedMembers = 0;
            for (Method m : c.getDeclaredMethods()) acceptedMembers += classify(m,
                    m.getName() + MethodType.methodType(m.getReturnType(), m.getParameterTypes()).descriptorString(),
                    originalMethods, foreign, accepted);
            for (Constructor<?> k : c.getDeclaredConstructors()) acceptedMembers += classify(k,
                    "<init>" + MethodType.methodType(void.class, k.getParameterTypes()).descriptorString(),
                    originalMethods, foreign, accepted);
            for (Field f : c.getDeclaredFields()) acceptedMembers += classify(f,
                    f.getName() + ":" + f.getType().descriptorString(), originalFields, foreign, accepted);

            if (!foreign.isEmpty()) {
                off("the loaded " + c.getName() + " has members from other code: "
                        + String.join(", ", foreign.size() > 6 ? foreign.subList(0, 6) : foreign)
                        + (foreign.size() > 6 ? " (+" + (foreign.size() - 6) + " more)" : ""));
                return false;
            }
            if (OK_LOGGED.compareAndSet(false, true))
                TerrainOpt.LOG.info("TerrainOpt: aquifer guard: {} is vanilla-like, {} merged members, all from {}",
                        c.getName(), acceptedMembers, accepted.isEmpty() ? "no mixin" : accepted.toString());
            return true;
        } catch (VirtualMachineError e) {
            // Treated as transient: no verdict is cached, the caller falls back for now.
            return null;
        } catch (Throwable t) {
            off("the guard could not inspect the aquifer class (" + t + ")");
            return false;
        }
    }

    private static int classify(AnnotatedElement member, String key, Set<String> original,
            List<String> foreign, Set<String> accepted) {
        String mixin = mixinOf(member);
        boolean vanilla = original.contains(key);
        // A member with no MixinMerged annotation counts as foreign unless it appears in the
        // original class file.
        if (mixin == null) {
            if (!vanilla) foreign.add(key + " (not in the original class, not merged by Mixin)");
            return 0;
        }
        // The name may use slashes, so it is normalised before the lookup. An unreadable "?" never
        // matches and ends up foreign.
        if (ACCEPTED_MIXINS.contains(mixin.replace('/', '.'))) {
            accepted.add(mixin.substring(mixin.lastIndexOf('.') + 1));
            return 1;
        }
        foreign.add(key + " (merged by " + mixin + ")");
        return 0;
    }

    /** The mixin named by the member's MixinMerged annotation, {@code "?"} if unreadable, or {@code null} if absent. */
    private static String mixinOf(AnnotatedElement member) {
        for (Annotation a : member.getDeclaredAnnotations()) {
            Class<? extends Annotation> type = a.annotationType();
            // The annotation is matched by name, so the Mixin classes are not needed at compile
            // time.
            if (MIXIN_MERGED.equals(type.getName())) {
                try {
                    return String.valueOf(type.getMethod("mixin").invoke(a));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    return "?";
                }
            }
        }
        return null;
    }

    private static void off(String why) {
        // Only the first reason is logged, however many paths turn the fast path off.
        if (OFF_LOGGED.compareAndSet(false, true))
            TerrainOpt.LOG.info("TerrainOpt: aquifer fast path OFF, {} ("
                    + "computeSubstance is answered by the aquifer itself, as in vanilla)", why);
    }
}
