// Part of the stand-in for the Paper server (see README): a position in a world.
package org.bukkit;

public class Location {
    private final World world;
    private final double x, y, z;

    public Location(World world, double x, double y, double z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    /**
     * Unlike Bukkit, which throws when the two worlds differ, this stub ignores the worlds.
     */
    public double distance(Location o) { return Math.sqrt((x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z)); }
    @Override public Location clone() { return new Location(world, x, y, z); }
    @Override public String toString() { return world.getName() + " " + x + " " + y + " " + z; }
}
