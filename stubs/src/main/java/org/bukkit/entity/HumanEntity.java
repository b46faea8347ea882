// Part of the stand-in for the Paper server (see README): what can click in a panel.
package org.bukkit.entity;

public interface HumanEntity extends Entity {
}
