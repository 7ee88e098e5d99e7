// Stand-in for the Paper API: a player known to the server, online or not.
package org.bukkit;

public interface OfflinePlayer {
    boolean isWhitelisted();

    void setWhitelisted(boolean value);
}
