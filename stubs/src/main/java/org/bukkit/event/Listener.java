// Part of the stand-in for the Paper server (see README): a holder of event handlers.
package org.bukkit.event;

public interface Listener {
}
