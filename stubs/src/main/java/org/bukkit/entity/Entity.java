// Part of the stand-in for the Paper server (see README): what can be hurt.
package org.bukkit.entity;

public interface Entity {
}
