package com.evtetec.opt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.predicates.NbtPredicate;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** In-game before/after measurements of the entity predicate key filter, with the answers of
 *  the filter off and on compared. Returns lines that state the raw numbers. */
public final class NbtBench {
    private NbtBench() {}

    public static List<String> run(ServerLevel level, int n) {
        List<String> out = new ArrayList<>();
        // The three flags are saved here and restored in the finally block, so a failing pattern
        // or entity never leaves the filter or verifier switched for the rest of the server.
        boolean savedFilter = OmgOpt.nbtKeyFilter;
        boolean savedEnabled = NbtPredicateKeys.enabled;
        boolean savedVerify = OmgOpt.entityVerify;
        boolean bad = false;
        try {
            OmgOpt.entityVerify = false; // benchmark the cheap path, not the verifier
            // The filter only runs when both this and OmgOpt.nbtKeyFilter are set; time() toggles
            // the second per pass, so this one stays on throughout.
            NbtPredicateKeys.enabled = true;

            // Fresh entities of three kinds; the villagers get a profession and trades so
            // they carry data.
            List<Entity> villagers = new ArrayList<>();
            List<Entity> zombies = new ArrayList<>();
            List<Entity> cows = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                Villager villager = (Villager) EntityTypes.VILLAGER.create(level, EntitySpawnReason.COMMAND);
                villager.setVillagerData(villager.getVillagerData()
                        .withProfession(level.registryAccess(), VillagerProfession.FARMER).withLevel(2));
                MerchantOffers offers = new MerchantOffers();
                offers.add(new MerchantOffer(new ItemCost(Items.WHEAT, 20),
                        new ItemStack(Items.EMERALD), 16, 2, 0.05f));
                offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 1),
                        new ItemStack(Items.BREAD, 6), 16, 1, 0.05f));
                offers.add(new MerchantOffer(new ItemCost(Items.CARROT, 22),
                        new ItemStack(Items.EMERALD), 16, 2, 0.05f));
                villager.setOffers(offers);
                villagers.add(villager);
                zombies.add(EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND));
                cows.add(EntityTypes.COW.create(level, EntitySpawnReason.COMMAND));
            }

            // Two flat patterns the filter is expected to handle, and one nested pattern
            // it is not required to handle.
            String[] patterns = {
                "{Invulnerable:0b}",
                "{Health:20f}",
                "{Offers:{Recipes:[{}]}}",
            };
            // Starts at -1 and is raised before any continue, so it stays the pattern's index even
            // when a bad pattern is skipped.
            int nth = -1;
            for (String snbt : patterns) {
                nth++;
                NbtPredicate predicate;
                try {
                    predicate = new NbtPredicate(TagParser.parseCompoundFully(snbt));
                } catch (Exception e) {
                    out.add("nbtbench: bad pattern " + snbt);
                    continue;
                }
                // Time the same predicate with the filter off and on, on identical entities.
                for (Object[] kind : new Object[][]{{"villager", villagers}, {"zombie", zombies}, {"cow", cows}}) {
                    List<Entity> list = (List<Entity>) kind[1];
                    // One untimed pass per configuration (the filtered one also counts how many
                    // entities the filter handled), then interleaved timed passes.
                    boolean[] againA = new boolean[list.size()];
                    boolean[] againB = new boolean[list.size()];
                    // The untimed pass fills againA once and warms up both paths before any timing
                    // is kept.
                    time(predicate, list, false, againA);
                    long hitsBefore = OmgOpt.NBT_PRED_FILTERED.get();
                    time(predicate, list, true, againB);
                    // Counts only the filtered saves of this one pass, since the counter is global
                    // and keeps growing across patterns and kinds.
                    long handled = OmgOpt.NBT_PRED_FILTERED.get() - hitsBefore;
                    long off = 0;
                    long on = 0;
                    // The order off, on, on, off in each round gives both configurations the same
                    // average position, so drift while running does not favour either; each gets 4
                    // timed passes.
                    for (int round = 0; round < 2; round++) {
                        off += time(predicate, list, false, againA);
                        on += time(predicate, list, true, againB);
                        on += time(predicate, list, true, againB);
                        off += time(predicate, list, false, againA);
                    }
                    // The two lists were produced by two different configurations; they have to
                    // agree before the timings mean anything.
                    int mismatch = 0;
                    // Compares only the answers from the last pass of each configuration; earlier
                    // passes are overwritten.
                    for (int i = 0; i < againA.length; i++) {
                        if (againA[i] != againB[i]) {
                            mismatch++;
                        }
                    }

                    // Average microseconds per entity: nanoseconds over 4 passes times list size,
                    // over 1000. For example, 8,000,000 ns over 4 × 1000 entities prints 2.0 us.
                    // With n of 0, or off of 0, the numbers come out as NaN or infinity.
                    out.add(String.format("nbtbench %-9s %-52s off %8.1f us  on %8.1f us  (%+.1f %%)  answers equal: %s  filter handled %d of %d entities",
                            kind[0], snbt, off / (4.0 * list.size()) / 1000.0,
                            on / (4.0 * list.size()) / 1000.0,
                            (on - off) / (double) off * 100.0,
                            mismatch == 0 ? "yes" : ("NO, " + mismatch + " MISMATCHES"),
                            handled, list.size()));
                    if (mismatch != 0) {
                        bad = true;           // a differing answer must fail the run, not scroll by
                        OmgOpt.NBT_MISMATCH.addAndGet(mismatch);
                    }
                    // The first two patterns are exactly what the filter exists for; if it
                    // handled none of them, the filter is not applied.
                    if (nth < 2 && handled == 0) {
                        bad = true;
                        out.add("nbtbench: the filter did not handle a single entity for " + snbt + " - it is not applied");
                    }
                }
            }

            out.add("nbtbench RESULT: " + (bad ? "FAIL" : "PASS"));
        } finally {
            OmgOpt.nbtKeyFilter = savedFilter;
            NbtPredicateKeys.enabled = savedEnabled;
            OmgOpt.entityVerify = savedVerify;
        }
        return out;
    }

    /** Sets the filter, runs the predicate over every entity once and records the answers;
     *  returns the elapsed nanoseconds. */
    private static long time(NbtPredicate predicate, List<Entity> entities, boolean filter, boolean[] answers) {
        // The flag is set before the clock starts, so the switch itself is not timed.
        OmgOpt.nbtKeyFilter = filter;
        long t = System.nanoTime();
        for (int i = 0; i < answers.length; i++) {
            answers[i] = predicate.matches(entities.get(i));
        }
        return System.nanoTime() - t;
    }
}
