// Stand-in for the game (Minecraft): PathNavigation, a mob's path and when it is planned again.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

public class PathNavigation {
    protected final Mob mob;
    protected Path path;
    protected boolean hasDelayedRecomputation;
    protected long timeLastRecompute;
    private Node target;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** The stand-in plans a straight line of nodes from the mob's block to the target. */
    public boolean moveTo(double x, double y, double z, double speed) {
        target = new Node((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        path = plan();
        // Never false here, since plan always gives a path; the game's gives false when none is
        // found, and speed is ignored.
        return path != null;
    }

    private Path plan() {
        BlockPos from = mob.blockPosition();
        int steps = Math.max(Math.abs(target.x - from.getX()), Math.abs(target.z - from.getZ()));
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 1 : i / (double) steps;
            nodes.add(new Node((int) Math.round(from.getX() + t * (target.x - from.getX())), target.y,
                    (int) Math.round(from.getZ() + t * (target.z - from.getZ()))));
        }
        return new Path(nodes);
    }

    public Path getPath() { return path; }

    public boolean isDone() { return path == null || path.isDone(); }

    public void stop() { path = null; }

    /** Whether a block change at pos can touch the path: within its remaining length of the midpoint of mob and end. */
    public boolean shouldRecomputePath(BlockPos pos) {
        if (hasDelayedRecomputation || isDone()) return false;
        Node end = path.getEndNode();
        double cx = (end.x + mob.getX()) / 2, cy = (end.y + mob.getY()) / 2, cz = (end.z + mob.getZ()) / 2;
        double dx = pos.getX() + 0.5 - cx, dy = pos.getY() + 0.5 - cy, dz = pos.getZ() + 0.5 - cz;
        double r = path.getNodeCount() - path.getNextNodeIndex();
        return dx * dx + dy * dy + dz * dz < r * r;
    }

    /** Plans again, at most once in 20 ticks; sooner, the recompute is marked as delayed. */
    public void recomputePath() {
        long now = ((ServerLevel) mob.level()).getGameTime();
        if (now - timeLastRecompute < 20) {
            hasDelayedRecomputation = true;
            return;
        }
        timeLastRecompute = now;
        path = target == null ? null : plan();
        hasDelayedRecomputation = false;
    }
}
