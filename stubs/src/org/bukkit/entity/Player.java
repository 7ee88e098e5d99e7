// Stand-in for the Paper API: an online player. Chat components, titles and the action bar come
// from Adventure's Audience, as on Paper.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender, Audience {
    UUID getUniqueId();

    String getName();

    String getLocale();

    InetSocketAddress getAddress();

    void kick(Component reason);
}
