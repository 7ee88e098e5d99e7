// Stand-in for the Paper API: the server as the plugin sees it.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Player getPlayer(UUID uuid);

    OfflinePlayer getOfflinePlayer(UUID uuid);

    Collection<? extends Player> getOnlinePlayers();
}
