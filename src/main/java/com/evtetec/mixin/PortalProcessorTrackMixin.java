package com.evtetec.mixin;

import com.evtetec.opt.PortalPrefetch;
import com.evtetec.opt.PortalTrackHolder;

import net.minecraft.world.entity.PortalProcessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives each {@link PortalProcessor} its own {@link PortalPrefetch.Track}, exposed through
 * {@link PortalTrackHolder}, so {@link PortalPrefetch} can keep per-processor state without a global map.
 */
@Mixin(PortalProcessor.class)
public class PortalProcessorTrackMixin implements PortalTrackHolder {
  /**
   * Created with each processor, so track state lives and dies with its processor.
   */
  @Unique private final PortalPrefetch.Track evteTec$track = new PortalPrefetch.Track();

  @Override
  public PortalPrefetch.Track evteTec$portalTrack() {
    return evteTec$track;
  }
}
