/*
 * Collects the packets sent to one player's connection on the current thread and sends them
 * together. beginBatch binds a batch to the player's Connection, queuePacket diverts matching
 * sends into it, and finishBatch or cleanup hands them to Batch.flush. The batch sits in a
 * ThreadLocal, so only sends made on the thread that began it are captured. Flush writes every
 * packet on the channel's event loop and then flushes once. If the channel is closed or the task
 * cannot be scheduled, each listener gets a failed future instead.
 */
package com.evtetec.chunk;

import com.evtetec.mixin.ConnectionChannelAccessor;
import com.evtetec.mixin.ServerCommonPacketListenerAccessor;
import com.evtetec.opt.OmgOpt;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.lang.reflect.Proxy;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/**
 * Coalesces packet delivery at Netty's Channel level while a per-thread batch is active.
 *
 * <p>Packets queued during a batch are written to the channel together on its event loop
 * and flushed once, instead of one flush per packet.</p>
 */
public final class NettyChunkBatcher {

    /**
     * One deferred send: the packet, an optional listener that is told the write's outcome, and
     * the caller's flush flag as given to queuePacket.
     */
    public record PacketEntry(Packet<?> packet, ChannelFutureListener listener, boolean flush) {}

    /**
     * Pending packets for one connection, kept in the order they were queued.
     */
    private static final class Batch {
        final Connection connection;
        final List<PacketEntry> packets = new ArrayList<>(64);

        Batch(Connection connection) {
            this.connection = connection;
        }

        void flush() {
            // An empty batch does nothing, so it never touches the channel and never counts as a
            // coalesced batch.
            if (packets.isEmpty()) return;
            Channel channel = ((ConnectionChannelAccessor) connection).evteTec$getChannel();
            // A missing or closed channel means nothing is written, but every listener is still
            // completed with a failure so callers waiting on a send are not left hanging.
            if (channel == null || !channel.isOpen()) {
                ClosedChannelException cce = new ClosedChannelException();
                for (PacketEntry entry : packets) {
                    if (entry.listener() != null) {
                        // Each listener call is wrapped on its own, so one listener that throws
                        // does not stop the others from being told.
                        try {
                            // Without a channel, listeners get a minimal already-failed future
                            ChannelFuture future = channel != null ? channel.newFailedFuture(cce) : (ChannelFuture) Proxy.newProxyInstance(
                                    ChannelFuture.class.getClassLoader(),
                                    new Class[]{ChannelFuture.class},
                                    (proxy, method, args) -> {
                                        // The proxy reports done, not successful and not
                                        // cancelled, with cce as the cause; every other method
                                        // returns null.
                                        String name = method.getName();
                                        if ("isSuccess".equals(name)) return false;
                                        if ("cause".equals(name)) return cce;
                                        if ("isDone".equals(name)) return true;
                                        if ("isCancelled".equals(name)) return false;
                                        if ("channel".equals(name)) return null;
                                        return null;
                                    });
                            entry.listener().operationComplete(future);
                        } catch (Throwable ignored) { }
                    }
                }
                packets.clear();
                return;
            }

            // Copy, then clear, because the task below may run later on the event loop; the copy
            // is owned by that task alone.
            final List<PacketEntry> toSend = new ArrayList<>(packets);
            packets.clear();

            OmgOpt.NETTY_BATCHES_COALESCED.incrementAndGet();

            Runnable task = () -> {
                try {
                    for (PacketEntry entry : toSend) {
                        if (entry.listener() != null) {
                            // Only sends with a listener get a real future; the rest use the void
                            // promise, which never reports back.
                            ChannelFuture future = channel.write(entry.packet());
                            future.addListener(entry.listener());
                        } else {
                            channel.write(entry.packet(), channel.voidPromise());
                        }
                    }
                    // One flush after all the writes is the whole point of the batch: for 30
                    // queued packets this is one flush instead of 30.
                    channel.flush();
                } catch (Throwable t) {
                    try {
                        // A write failure goes into the channel pipeline's exception handling
                        // rather than back to the thread that queued the packets.
                        channel.pipeline().fireExceptionCaught(t);
                    } catch (Throwable ignored) { }
                }
            };

            try {
                // Already on the event loop, the task runs inline; otherwise it is queued, and by
                // then the caller's thread has moved on.
                if (channel.eventLoop().inEventLoop()) {
                    task.run();
                } else {
                    channel.eventLoop().execute(task);
                }
            } catch (Throwable t) {
                // Reached when the event loop rejects the task; the scheduling error becomes the
                // cause passed to each listener.
                ClosedChannelException cce = new ClosedChannelException();
                cce.initCause(t);
                for (PacketEntry entry : toSend) {
                    if (entry.listener() != null) {
                        try {
                            entry.listener().operationComplete(channel.newFailedFuture(cce));
                        } catch (Throwable ignored) { }
                    }
                }
            }
        }
    }

    /**
     * At most one open batch per thread, bound to a single connection.
     */
    private static final ThreadLocal<Batch> CURRENT_BATCH = new ThreadLocal<>();

    private NettyChunkBatcher() {}

    public static void beginBatch(ServerPlayer player) {
        // When coalescing is off or there is no live connection, no batch starts and queuePacket
        // returns false for these sends.
        if (!OmgOpt.nettyChunkCoalesce || player == null || player.connection == null) return;
        Connection conn = ((ServerCommonPacketListenerAccessor) player.connection).evteTec$getConnection();
        if (conn == null || !conn.isConnected()) return;

        // An unfinished earlier batch on this thread is flushed first, so its packets go out
        // before any of the new batch.
        Batch existing = CURRENT_BATCH.get();
        if (existing != null) {
            try {
                existing.flush();
            } finally {
                CURRENT_BATCH.remove();
            }
        }
        CURRENT_BATCH.set(new Batch(conn));
    }

    public static boolean queuePacket(Connection connection, Packet<?> packet,
                                      ChannelFutureListener listener, boolean flush) {
        if (!OmgOpt.nettyChunkCoalesce || connection == null || packet == null) {
            return false;
        }
        Batch batch = CURRENT_BATCH.get();
        // Identity match on the connection: sends to any other connection return false and are
        // left to the caller.
        if (batch != null && batch.connection == connection) {
            batch.packets.add(new PacketEntry(packet, listener, flush));
            return true;
        }
        return false;
    }

    public static void finishBatch(ServerPlayer player) {
        Batch batch = CURRENT_BATCH.get();
        if (batch == null) return;

        // remove runs in finally, so even if flush throws, the thread does not keep a stale batch
        // that would capture later sends.
        try {
            batch.flush();
        } finally {
            CURRENT_BATCH.remove();
        }
    }

    /**
     * Flushes and drops whatever batch this thread still holds; it does nothing when none is open.
     */
    public static void cleanup() {
        Batch batch = CURRENT_BATCH.get();
        if (batch != null) {
            try {
                batch.flush();
            } finally {
                CURRENT_BATCH.remove();
            }
        }
    }
}
