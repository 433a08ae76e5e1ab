package com.evtetec.terrain.mixin;

import com.evtetec.terrain.MacroCache;

import java.util.List;

/**
 * Cache of unbound entry actions for MacroFunction.MacroEntry.instantiate, keyed by the
 * substituted command string. The miss {@code original.call(...)} is the untouched vanilla
 * body. fastutil LinkedHashMap is NOT thread-safe - every access is {@code synchronized}.
 * The cache is cleared when the dispatcher changes. Any fault in the cache path is
 * fail-open, so it falls back to the vanilla call.
 */
@org.spongepowered.asm.mixin.Mixin(targets = "net/minecraft/commands/functions/MacroFunction$MacroEntry")
public abstract class MacroEntryCacheMixin<T extends net.minecraft.commands.ExecutionCommandSource<T>> {

    @org.spongepowered.asm.mixin.Shadow @org.spongepowered.asm.mixin.Final
    private net.minecraft.commands.functions.StringTemplate template;

    @org.spongepowered.asm.mixin.Unique private com.mojang.brigadier.CommandDispatcher<T> evteTec$lastDispatcher;
    @org.spongepowered.asm.mixin.Unique private it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap<String, net.minecraft.commands.execution.UnboundEntryAction<T>> evteTec$entryCache;

    @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(
            method = "instantiate(Ljava/util/List;Lcom/mojang/brigadier/CommandDispatcher;Lnet/minecraft/resources/Identifier;)Lnet/minecraft/commands/execution/UnboundEntryAction;",
            require = 0)
    private net.minecraft.commands.execution.UnboundEntryAction<T> evteTec$entryCacheInstantiate(
            final List<String> values,
            final com.mojang.brigadier.CommandDispatcher<T> dispatcher,
            final net.minecraft.resources.Identifier topId,
            final com.llamalad7.mixinextras.injector.wrapoperation.Operation<net.minecraft.commands.execution.UnboundEntryAction<T>> original) {
        // With the cache inactive or no dispatcher there is no key to check against, so the
        // vanilla body runs untouched.
        if (!MacroCache.active() || dispatcher == null) return original.call(values, dispatcher, topId);
        String cmd;
        try {
            // a substitution failure falls back to the vanilla call, which reproduces it
            cmd = this.template.substitute(values);
            // Lookup and dispatcher bookkeeping happen under one lock so a concurrent caller
            // cannot see a half-cleared cache.
            synchronized (this) {
                final var cache = this.evteTec$entryCache;
                if (cache != null && this.evteTec$lastDispatcher == dispatcher) {
                    // A hit is moved to the end, keeping insertion order as recency order for the
                    // eviction below.
                    final var hit = cache.getAndMoveToLast(cmd);
                    if (hit != null) {
                        MacroCache.ENTRY_HITS.increment();
                        return hit;
                    }
                } else if (cache != null) {
                    // Actions parsed against an older dispatcher must not be reused, so the whole
                    // cache is dropped.
                    cache.clear(); // dispatcher changed
                    this.evteTec$lastDispatcher = dispatcher;
                } else {
                    this.evteTec$lastDispatcher = dispatcher;
                }
            }
            MacroCache.ENTRY_MISSES.increment();
        } catch (final Throwable t) {
            MacroCache.failOpen(t);
            return original.call(values, dispatcher, topId);
        }
        // Parsing runs outside the lock so slow parses do not block other threads.
        final var action = original.call(values, dispatcher, topId);
        // Null results are never cached, and a cache switched off meanwhile is not refilled.
        if (action == null || !MacroCache.active()) return action;
        try {
            synchronized (this) {
                // only store if the dispatcher did not change while we were parsing
                if (this.evteTec$lastDispatcher == dispatcher) {
                    var cache = this.evteTec$entryCache;
                    if (cache == null) {
                        // Created lazily on first store, so entries never instantiated cost no
                        // map.
                        cache = new it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap<>(16, 0.5f);
                        this.evteTec$entryCache = cache;
                    }
                    // Bounded at 1024 entries; the first entry is the least recently used, since
                    // hits and stores move keys to the end.
                    if (cache.size() >= 1024) {
                        cache.removeFirst();
                    }
                    cache.putAndMoveToLast(cmd, action);
                }
            }
        } catch (final Throwable t) {
            // A failure while storing only loses the cache entry; the parsed action is still
            // returned.
            MacroCache.failOpen(t);
        }
        return action;
    }
}
