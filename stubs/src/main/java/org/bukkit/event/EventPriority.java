// Part of the stand-in for the Paper server (see README): the order handlers run in, lowest first.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
