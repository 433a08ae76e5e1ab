package com.evtetec.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Checks a mixin class against its target class: every field and method named by
 * {@code @Shadow}, {@code @Accessor} and {@code @Invoker} must exist on the target, every
 * injector's target methods must exist, and a strict {@code INVOKE} {@code @At} must name a
 * call that occurs inside one of those methods.
 */
public final class MixinCompat
{
    /** A checked mixin: why it cannot be applied ({@code null} = applicable) plus what was checked. */
    public record Result(String problem, int shadows, int injectors)
    {
        public boolean compatible()
        {
            return this.problem == null;
        }
    }

    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    private static final String AT = "Lorg/spongepowered/asm/mixin/injection/At;";
    /** The injector annotations whose {@code method} names live targets. */
    private static final String[] INJECTORS = {
            "Lorg/spongepowered/asm/mixin/injection/Inject;",
            "Lorg/spongepowered/asm/mixin/injection/Redirect;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArg;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyArgs;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyVariable;",
            "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;",
            "Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;",
            "Lcom/llamalad7/mixinextras/injector/WrapWithCondition;",
            "Lcom/llamalad7/mixinextras/injector/ModifyExpressionValue;",
            "Lcom/llamalad7/mixinextras/injector/ModifyReceiver;",
            "Lcom/llamalad7/mixinextras/injector/ModifyReturnValue;",
            "Lcom/llamalad7/mixinextras/injector/wrapmethod/WrapMethod;",
    };

    private MixinCompat() {}

    /**
     * Checks a mixin class against its target and reports everything it references that the
     * target lacks.
     */
    public static Result check(ClassNode target, ClassNode mixin)
    {
        // an interface target with a class mixin does not apply either
        if ((target.access & Opcodes.ACC_INTERFACE) != 0 && (mixin.access & Opcodes.ACC_INTERFACE) == 0) {
            return new Result("the target is an interface here and the mixin is a class", 0, 0);
        }

        List<String> missing = new ArrayList<>();
        int shadows = 0;
        int injectors = 0;

        for (MethodNode m : mixin.methods) {
            AnnotationNode shadow = find(m.visibleAnnotations, m.invisibleAnnotations, SHADOW);
            // Only private shadows are checked; a shadow with aliases or a prefix is skipped by
            // plainShadow.
            if (shadow != null && (m.access & Opcodes.ACC_PRIVATE) != 0 && plainShadow(shadow)) {
                shadows++;
                if (!hasMethod(target, m.name, m.desc)) {
                    missing.add("method " + m.name + m.desc);
                }
            }
        }
        for (FieldNode f : mixin.fields) {
            AnnotationNode shadow = find(f.visibleAnnotations, f.invisibleAnnotations, SHADOW);
            if (shadow != null && (f.access & Opcodes.ACC_PRIVATE) != 0 && plainShadow(shadow)) {
                shadows++;
                if (!hasField(target, f.name, f.desc)) {
                    missing.add("field " + f.name + " " + f.desc);
                }
            }
        }
        // @Accessor reads/writes a field, @Invoker calls a method: their value names are targets
        for (MethodNode m : mixin.methods) {
            AnnotationNode acc = find(m.visibleAnnotations, m.invisibleAnnotations, ACCESSOR);
            AnnotationNode inv = find(m.visibleAnnotations, m.invisibleAnnotations, INVOKER);
            if (acc != null && value(acc, "value") instanceof String field && !field.isEmpty()) {
                shadows++;
                Type[] args = Type.getArgumentTypes(m.desc);
                // A setter takes the field as its one argument; a getter returns it. A no-argument
                // void method would yield "V" and never match.
                String want = args.length == 1 ? args[0].getDescriptor() : Type.getReturnType(m.desc).getDescriptor();
                if (!hasField(target, field, want)) {
                    missing.add("@Accessor field " + field + " " + want
                            + (hasFieldNamed(target, field) ? " (the field exists with another type)" : ""));
                }
            } else if (inv != null && value(inv, "value") instanceof String method && !method.isEmpty()) {
                shadows++;
                if (!hasMethod(target, method, m.desc)) {
                    missing.add("@Invoker method " + method + m.desc);
                }
            }
        }
        // methods carrying an injector name their targets; a strict INVOKE @At has to occur inside one
        for (MethodNode m : mixin.methods) {
            for (String injector : INJECTORS) {
                AnnotationNode inj = find(m.visibleAnnotations, m.invisibleAnnotations, injector);
                if (inj == null) continue;
                // require = 0 marks an optional injection: it is allowed to match nothing at all
                Object require = value(inj, "require");
                // A missing require means the default is used, so the injection is checked.
                if (require instanceof Integer r && r == 0) continue;
                injectors++;
                List<MethodNode> candidates = new ArrayList<>();
                Object methods = value(inj, "method");
                // method is stored as a list of strings by ASM; any other shape is skipped.
                if (methods instanceof List<?> specs) {
                    for (Object spec : specs) {
                        if (!(spec instanceof String s)) continue;
                        List<MethodNode> found = find(target, s);
                        if (found.isEmpty()) {
                            missing.add("injector target method " + s);
                        }
                        candidates.addAll(found);
                    }
                }
                for (AnnotationNode at : ats(inj)) {
                    Object kind = value(at, "value");
                    Object tgt = value(at, "target");
                    // The call is checked only when at least one target method was found, so a
                    // missing target is not also reported as a missing call.
                    if ("INVOKE".equals(kind) && tgt instanceof String t && !candidates.isEmpty() && !invokes(candidates, t)) {
                        missing.add("call " + t + " inside " + methods);
                    }
                }
            }
        }
        return new Result(missing.isEmpty() ? null : String.join("; ", missing), shadows, injectors);
    }

    /** {@code @Shadow} with aliases or a prefix names something else on purpose: left to the mixin engine. */
    private static boolean plainShadow(AnnotationNode shadow)
    {
        // Absent keys read as null, so a shadow that sets neither is plain.
        return value(shadow, "aliases") == null && value(shadow, "prefix") == null;
    }

    private static AnnotationNode find(List<AnnotationNode> a, List<AnnotationNode> b, String desc)
    {
        for (List<AnnotationNode> list : Arrays.asList(a, b)) {
            if (list == null) continue;
            for (AnnotationNode an : list) {
                if (desc.equals(an.desc)) return an;
            }
        }
        return null;
    }

    private static Object value(AnnotationNode an, String key)
    {
        if (an.values == null) return null;
        // ASM stores annotation values as alternating name and value entries: [name0, value0,
        // name1, value1, ...].
        for (int i = 0; i + 1 < an.values.size(); i += 2) {
            if (key.equals(an.values.get(i))) return an.values.get(i + 1);
        }
        return null;
    }

    /** The {@code @At} values of an injector ({@code at = @At(...)} or a list of them). */
    private static List<AnnotationNode> ats(AnnotationNode inj)
    {
        List<AnnotationNode> out = new ArrayList<>();
        Object at = value(inj, "at");
        if (at instanceof AnnotationNode an && AT.equals(an.desc)) {
            out.add(an);
        } else if (at instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof AnnotationNode an && AT.equals(an.desc)) {
                    out.add(an);
                }
            }
        }
        return out;
    }

    private static boolean hasMethod(ClassNode c, String name, String desc)
    {
        for (MethodNode m : c.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) return true;
        }
        return false;
    }

    private static boolean hasFieldNamed(ClassNode c, String name)
    {
        for (FieldNode f : c.fields) {
            if (f.name.equals(name)) return true;
        }
        return false;
    }

    private static boolean hasField(ClassNode c, String name, String desc)
    {
        for (FieldNode f : c.fields) {
            if (f.name.equals(name) && f.desc.equals(desc)) return true;
        }
        return false;
    }

    /**
     * Resolves an injector's {@code method} spec against the target: an owner prefix up to
     * {@code ;} and a trailing {@code :} are stripped, and a descriptor, when given, must match.
     */
    private static List<MethodNode> find(ClassNode c, String spec)
    {
        String name = spec;
        String desc = null;
        // "tick(Z)V" splits into name "tick" and desc "(Z)V"; without '(' every overload matches.
        int p = spec.indexOf('(');
        if (p >= 0) {
            name = spec.substring(0, p);
            desc = spec.substring(p);
        }
        // "Lowner;tick" keeps only "tick" after the first ';'.
        int semi = name.indexOf(';');
        if (semi >= 0) {
            name = name.substring(semi + 1);
        }
        if (name.endsWith(":")) {
            name = name.substring(0, name.length() - 1);
        }
        List<MethodNode> out = new ArrayList<>();
        for (MethodNode m : c.methods) {
            if (m.name.equals(name) && (desc == null || m.desc.equals(desc))) {
                out.add(m);
            }
        }
        return out;
    }

    private static boolean invokes(List<MethodNode> methods, String target)
    {
        // targets of the form Lowner;name(desc) name their call in full; anything else
        // is not ours to judge.
        int semi = target.indexOf(';');
        int paren = target.indexOf('(');
        // A target with no 'L' owner, no ';' or no '(' after it is accepted, so only fully written
        // calls can fail the check.
        if (!target.startsWith("L") || semi < 0 || paren < semi) return true;
        // "Lpkg/Owner;call(I)V" gives owner "pkg/Owner", name "call" and desc "(I)V", the forms a
        // MethodInsnNode holds.
        String owner = target.substring(1, semi);
        String name = target.substring(semi + 1, paren);
        if (name.endsWith(":")) {
            name = name.substring(0, name.length() - 1);
        }
        String desc = target.substring(paren);
        for (MethodNode m : methods) {
            // Abstract and native methods have no instructions to search.
            if (m.instructions == null) continue;
            for (AbstractInsnNode i : m.instructions) {
                if (i instanceof MethodInsnNode mi
                        && mi.owner.equals(owner) && mi.name.equals(name) && mi.desc.equals(desc)) {
                    return true;
                }
            }
        }
        return false;
    }
}
