/*
 * Checks that MixinCompat.check accepts a mixin against a class tree that holds every member the
 * mixin needs, and refuses it once a needed field or injector target method has been removed from
 * that tree. Both sides are read as ASM ClassNode trees and changed in memory, and the test
 * asserts the Result's compatible(), problem() and shadows() for each case.
 */
package com.evtetec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/** The compat check the plugin runs before a mixin is applied to the installed class. */
class MixinCompatTest {

    @Test
    void aTargetLackingAShadowedMemberOrAnInjectorTargetIsRefused() throws IOException {
        // The untouched Connection tree must fit with exactly one shadowed member counted, and
        // problem() serves as the assertion message so a failure shows the reason.
        ClassNode mixin = read("com/evtetec/mixin/ConnectionCoalesceMixin");
        ClassNode connection = read("net/minecraft/network/Connection");
        MixinCompat.Result fits = MixinCompat.check(connection, mixin);
        assertTrue(fits.compatible(), fits.problem());
        assertEquals(1, fits.shadows());

        // Only the in-memory tree loses the field, and the expected problem gives kind, name and
        // JVM descriptor ("I" is int).
        connection.fields.removeIf(f -> f.name.equals("sentPackets"));
        MixinCompat.Result lacking = MixinCompat.check(connection, mixin);
        assertFalse(lacking.compatible());
        assertEquals("field sentPackets I", lacking.problem());

        ClassNode server = read("net/minecraft/server/MinecraftServer");
        server.methods.removeIf(m -> m.name.equals("tickServer"));
        // Only the prefix of the problem is asserted, so the message may carry more after the
        // method name.
        MixinCompat.Result noTarget = MixinCompat.check(server, read("com/evtetec/mixin/MobPathingMixin"));
        assertFalse(noTarget.compatible());
        assertTrue(noTarget.problem().startsWith("injector target method tickServer"), noTarget.problem());
    }

    /** The class file as a tree, read as a resource so a mixin class is never loaded. */
    private static ClassNode read(String internalName) throws IOException {
        // A class file that is not on the test classpath gives a null stream, and readAllBytes
        // then throws a NullPointerException.
        try (InputStream in = MixinCompatTest.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            ClassNode node = new ClassNode();
            // SKIP_FRAMES leaves stack map frames out of the tree.
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_FRAMES);
            return node;
        }
    }
}
