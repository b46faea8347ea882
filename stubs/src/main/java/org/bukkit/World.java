// Part of the stand-in for the Paper server (see README): one World object a world name.
package org.bukkit;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;

    public World(String name) {
        this.name = name;
        this.environment = name.endsWith("_nether") ? Environment.NETHER : name.endsWith("_the_end") ? Environment.THE_END : Environment.NORMAL;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
}
