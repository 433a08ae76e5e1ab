/*
 * Keeps a running count of stored tickets whose type keeps the dimension active, so
 * shouldKeepDimensionActive can answer from that count instead of walking every chunk's ticket
 * list. The count is built by a full recount when the two-map constructor returns. It is then
 * adjusted on each successful addTicket or removeTicket and on each predicate match inside
 * removeTicketIf. The first cached answer is checked against a full scan, and, when verification
 * is enabled, every interval-th call after that too. Any disagreement switches this instance to
 * the normal scan from then on, and OmgOpt counters record answers, true results, verifications
 * and mismatches.
 */
package com.evtetec.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.evtetec.EvteTecOptimization;
import com.evtetec.opt.OmgOpt;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.server.level.Ticket;
import net.minecraft.world.level.TicketStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TicketStorage.class)
public class TicketStorageActiveTicketsMixin {
    @Shadow
    private Long2ObjectOpenHashMap<List<Ticket>> tickets;

    /**
     * Number of stored tickets whose type keeps the dimension active; the removal hooks never take
     * it below zero.
     */
    @Unique
    private int evteTec$keepingTickets = 0;

    /**
     * Set only after the constructor recount, so if that hook does not apply (require = 0 allows
     * it to match nothing), the cache never answers and the normal method always runs.
     */
    @Unique
    private boolean evteTec$counted = false;

    /**
     * Marks that the one-time comparison of counter against full scan has been done.
     */
    @Unique
    private boolean evteTec$selfChecked = false;

    /**
     * Calls since the last verification scan; reset to 0 each time one runs.
     */
    @Unique
    private int evteTec$verifyTicks = 0;

    /**
     * Only ever set to true, so after one mismatch this instance never uses the counter again.
     */
    @Unique
    private boolean evteTec$useScanning = false;

    @Inject(method = "<init>(Lit/unimi/dsi/fastutil/longs/Long2ObjectOpenHashMap;Lit/unimi/dsi/fastutil/longs/Long2ObjectOpenHashMap;)V", at = @At("RETURN"), require = 0)
    private void evteTec$initCount(Long2ObjectOpenHashMap<List<Ticket>> oldTickets, Long2ObjectOpenHashMap<List<Ticket>> newTickets, CallbackInfo ci) {
        // The counter covers tickets that are already in the map when the constructor returns;
        // adds and removes after this adjust it.
        evteTec$recount();
        evteTec$counted = true;
    }

    @Inject(method = "addTicket(JLnet/minecraft/server/level/Ticket;)Z", at = @At("RETURN"), require = 0)
    private void evteTec$onAddTicket(long packedChunkPos, Ticket ticket, CallbackInfoReturnable<Boolean> cir) {
        // Counts only when addTicket reports true, so a rejected add leaves the counter unchanged;
        // null is treated like false.
        if (cir.getReturnValue() != null && cir.getReturnValue() && evteTec$keeps(ticket)) {
            evteTec$keepingTickets++;
        }
    }

    @Inject(method = "removeTicket(JLnet/minecraft/server/level/Ticket;)Z", at = @At("RETURN"), require = 0)
    private void evteTec$onRemoveTicket(long packedChunkPos, Ticket ticket, CallbackInfoReturnable<Boolean> cir) {
        // The greater-than-zero check keeps the counter from going negative if removals outnumber
        // counted adds.
        if (cir.getReturnValue() != null && cir.getReturnValue() && evteTec$keeps(ticket) && evteTec$keepingTickets > 0) {
            evteTec$keepingTickets--;
        }
    }

    @WrapOperation(
            method = "removeTicketIf(Lnet/minecraft/world/level/TicketStorage$TicketPredicate;Lit/unimi/dsi/fastutil/longs/Long2ObjectOpenHashMap;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/TicketStorage$TicketPredicate;test(Lnet/minecraft/server/level/Ticket;J)Z"),
            require = 0
    )
    private boolean evteTec$trackRemovedActiveTicket(TicketStorage.TicketPredicate predicate, Ticket ticket, long packedChunkPos, Operation<Boolean> original) {
        // A true predicate result is taken as that ticket being removed by removeTicketIf, so it
        // is counted off the same way as a direct removeTicket.
        boolean removed = original.call(predicate, ticket, packedChunkPos);
        if (removed && evteTec$keeps(ticket) && evteTec$keepingTickets > 0) {
            evteTec$keepingTickets--;
        }
        return removed;
    }

    @Inject(method = "shouldKeepDimensionActive()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void evteTec$shouldKeepDimensionActive(CallbackInfoReturnable<Boolean> cir) {
        if (!OmgOpt.ticketActiveCache || evteTec$useScanning || !evteTec$counted) {
            return;
        }
        boolean result = evteTec$keepingTickets > 0;
        if (!evteTec$selfChecked) {
            evteTec$selfChecked = true;
            boolean scan = evteTec$vanillaScan();
            // On a mismatch the method returns without setting a value, so the normal scan answers
            // this call and every later one.
            if (result != scan) {
                EvteTecOptimization.LOGGER.warn("[ticket-active] first check: counter says {} but the vanilla scan says {}; the full scan stays in charge on this TicketStorage", result, scan);
                evteTec$useScanning = true;
                OmgOpt.TICKET_ACTIVE_MISMATCH.incrementAndGet();
                return;
            }
        }
        OmgOpt.TICKET_ACTIVE_COUNT.incrementAndGet();
        if (result) {
            OmgOpt.TICKET_ACTIVE_TRUE.incrementAndGet();
        }
        // Post-increment timing, for example with an interval of 100: calls see 0 through 99 and
        // skip, the 101st call sees 100 and verifies, and the count resets, so a scan runs once
        // every 101 calls.
        if (OmgOpt.ticketActiveVerify && evteTec$verifyTicks++ >= OmgOpt.ticketActiveVerifyInterval) {
            evteTec$verifyTicks = 0;
            boolean scan = evteTec$vanillaScan();
            if (result != scan) {
                EvteTecOptimization.LOGGER.warn("[ticket-active] verify mismatch: fast={} slow={}, falling back to full scan on this TicketStorage", result, scan);
                evteTec$useScanning = true;
                OmgOpt.TICKET_ACTIVE_MISMATCH.incrementAndGet();
                // The scan result is returned for this call because the counter has just been
                // shown to be wrong.
                cir.setReturnValue(scan);
                cir.cancel();
                return;
            }
            OmgOpt.TICKET_ACTIVE_VERIFIED.incrementAndGet();
        }
        cir.setReturnValue(result);
        cir.cancel();
    }

    @Unique
    private static boolean evteTec$keeps(Ticket ticket) {
        // A null ticket or a ticket with a null type never counts as keeping the dimension active.
        return ticket != null && ticket.getType() != null && ticket.getType().shouldKeepDimensionActive();
    }

    @Unique
    private void evteTec$recount() {
        int count = 0;
        // Visits every ticket in every chunk's list, so the cost grows with the total ticket
        // count; it runs only at construction.
        for (List<Ticket> ticketList : tickets.values()) {
            for (Ticket ticket : ticketList) {
                if (evteTec$keeps(ticket)) {
                    count++;
                }
            }
        }
        evteTec$keepingTickets = count;
    }

    @Unique
    private boolean evteTec$vanillaScan() {
        // Returns on the first matching ticket, which gives the answer the counter is compared
        // against.
        for (List<Ticket> ticketList : tickets.values()) {
            for (Ticket ticket : ticketList) {
                if (evteTec$keeps(ticket)) {
                    return true;
                }
            }
        }
        return false;
    }
}
