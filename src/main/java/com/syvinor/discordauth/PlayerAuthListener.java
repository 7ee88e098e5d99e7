/*
 * Passes player joins and quits to the shared AuthService and guards commands, keeping no state of
 * its own. The service alone decides who is blocked and which commands pass.
 */
package com.syvinor.discordauth;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands joins and quits to the service, and refuses a blocked player's commands except the ones
 * the service allows before auth.
 */
public final class PlayerAuthListener implements Listener {
    private final AuthService authService;

    public PlayerAuthListener(AuthService authService) {
        this.authService = authService;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        authService.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        authService.handleQuit(event.getPlayer());
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // The block check runs first, so an unblocked player's command is never matched against
        // the allowed commands.
        if (authService.isBlocked(player.getUniqueId()) && !authService.isCommandAllowed(event.getMessage())) {
            // Cancelling stops the server from running or reporting the command, which is why
            // tests see the lock message and no "Unknown command".
            event.setCancelled(true);
            authService.sendBlockedCommandMessage(player);
        }
    }
}
