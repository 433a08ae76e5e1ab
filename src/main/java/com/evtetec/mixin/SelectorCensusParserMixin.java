/*
 * When the census is on, records the text of each selector after it has been parsed. The
 * selector's name is the input from the parser's start position up to the reader's cursor after
 * parse returns.
 */
package com.evtetec.mixin;

import com.mojang.brigadier.StringReader;
import com.evtetec.opt.SelectorCensus;

import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.commands.arguments.selector.EntitySelectorParser;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Names each parsed selector by the input text it was parsed from. */
@Mixin(EntitySelectorParser.class)
public abstract class SelectorCensusParserMixin {

    @Shadow @Final private StringReader reader;
    @Shadow private int startPosition;

    @Inject(method = "parse()Lnet/minecraft/commands/arguments/selector/EntitySelector;", at = @At("RETURN"), require = 0)
    private void evteTec$censusName(final CallbackInfoReturnable<EntitySelector> cir) {
        if (!SelectorCensus.on) {
            return;
        }
        // After parse returns, the cursor sits just past the end of the selector text.
        final int end = this.reader.getCursor();
        final String all = this.reader.getString();
        // If the positions do not form a valid range within the input, no name is recorded.
        if (this.startPosition < 0 || this.startPosition > end || end > all.length()) {
            return;
        }
        // For the input "tp @a[tag=x] ~ ~ ~" with start 3 and cursor 12, the name is "@a[tag=x]".
        SelectorCensus.name(cir.getReturnValue(), all.substring(this.startPosition, end));
    }
}
