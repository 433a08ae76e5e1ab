package com.evtetec.mixin;

import com.evtetec.opt.BrainBufferPool;
import com.evtetec.opt.OmgOpt;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.schedule.Activity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brain.tickEachRunningBehavior takes its running behaviours from a pooled list instead of a new
 * list each tick; the list goes back to the pool after the loop. The switch is only changed on the
 * server thread, between ticks, so the take and the release always pair.
 */
@Mixin(Brain.class)
public abstract class BrainTickMixin<E extends LivingEntity> {

    /**
     * The game's priority map, walked here directly instead of through getRunningBehaviors.
     */
    @Shadow @Final private Map<Integer, Map<Activity, Set<BehaviorControl<? super E>>>> availableBehaviorsByPriority;

    @WrapOperation(method = "tickEachRunningBehavior", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/ai/Brain;getRunningBehaviors()Ljava/util/List;"),
            require = 0)
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<BehaviorControl<? super E>> evteTec$pooledRunning(Brain<E> brain,
            Operation<List<BehaviorControl<? super E>>> original) {
        // With the switch off the game builds its own new list, and the tail hook releases
        // nothing.
        if (!OmgOpt.brainBehaviorReuse) return original.call(brain);
        // The pooled list is only valid until the tail of tickEachRunningBehavior, where it goes
        // back to the pool. It must not be kept.
        ObjectArrayList<BehaviorControl<?>> running = BrainBufferPool.acquire();
        // The same walk as the game's getRunningBehaviors, in the same order.
        for (Map<Activity, Set<BehaviorControl<? super E>>> byActivity : availableBehaviorsByPriority.values()) {
            for (Set<BehaviorControl<? super E>> behaviors : byActivity.values()) {
                for (BehaviorControl<? super E> behavior : behaviors) {
                    // Only RUNNING behaviours, as in the game's list.
                    if (behavior.getStatus() == Behavior.Status.RUNNING) running.add(behavior);
                }
            }
        }
        OmgOpt.BRAIN_TICK_REUSED.incrementAndGet();
        // Raw cast: the pool holds BehaviorControl<?>. Generics are erased, so this is the same
        // list object.
        return (List) running;
    }

    @Inject(method = "tickEachRunningBehavior", at = @At("TAIL"), require = 0)
    private void evteTec$releasePooled(ServerLevel level, E entity, CallbackInfo ci) {
        // Checks the same switch as the take did, so one release follows each take.
        if (OmgOpt.brainBehaviorReuse) BrainBufferPool.release();
    }
}
