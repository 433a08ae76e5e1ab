/*
 * Decides whether an entity uses the standard tag lookup path: its class must inherit typeHolder
 * from Entity and is(TagKey) from TypedInstance, cached per class, and the entity's typeHolder
 * must be the same object as its type's built-in registry holder. Any error counts as
 * non-standard.
 */
package com.evtetec.opt;

import net.minecraft.core.TypedInstance;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public final class EntityTagLookupCheck {

    private static final ClassValue<Boolean> CLASS_OK = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return type.getMethod("typeHolder").getDeclaringClass() == Entity.class
                    && type.getMethod("is", TagKey.class).getDeclaringClass() == TypedInstance.class;
            } catch (Throwable t) {
                return Boolean.FALSE;
            }
        }
    };

    private EntityTagLookupCheck() { }

    public static boolean classStandard(Class<?> entityClass) {
        return CLASS_OK.get(entityClass);
    }

    public static boolean standard(Entity entity) {
        try {
            return CLASS_OK.get(entity.getClass())
                && entity.getType().builtInRegistryHolder() == entity.typeHolder();
        } catch (Throwable t) {
            return false;
        }
    }
}
