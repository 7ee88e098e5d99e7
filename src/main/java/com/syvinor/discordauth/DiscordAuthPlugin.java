/*
 * Starts and stops the DiscordAuth components in dependency order: config and localization, then
 * the database, then the auth and Discord bot services, the join listener, the /da command and a
 * repeating reminder task.
 */
package com.syvinor.discordauth;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class DiscordAuthPlugin extends JavaPlugin {
    private LocalizationManager localizationManager;
    private DatabaseManager databaseManager;
    private AuthService authService;
    private DiscordBotService discordBotService;
    private BukkitTask reminderTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        localizationManager = new LocalizationManager(this);
        localizationManager.initialize();

        databaseManager = new DatabaseManager(this);
        databaseManager.initialize();

        authService = new AuthService(this, databaseManager, localizationManager);
        discordBotService = new DiscordBotService(this, databaseManager, authService, localizationManager);
        // Lets the auth service ask the bot to send login approval requests.
        authService.setLoginApprovalNotifier(discordBotService::sendLoginApprovalRequest);

        Bukkit.getPluginManager().registerEvents(new PlayerAuthListener(authService), this);

        DaCommand daCommand = new DaCommand(this, authService, localizationManager);
        PluginCommand command = getCommand("da");
        // getCommand returns null when da is not declared in plugin.yml; the command then stays
        // unregistered.
        if (command != null) {
            command.setExecutor(daCommand);
            command.setTabCompleter(daCommand);
        }

        // Runs tickReminders on the main thread after 40 ticks and then every 40 ticks, about two
        // seconds at 20 ticks per second.
        reminderTask = Bukkit.getScheduler().runTaskTimer(this, authService::tickReminders, 40L, 40L);

        discordBotService.startAsync();
        getLogger().info("DiscordAuth enabled.");
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that failed before these fields were assigned.
        if (reminderTask != null) {
            reminderTask.cancel();
        }
        if (discordBotService != null) {
            discordBotService.shutdown();
        }
        getLogger().info("DiscordAuth disabled.");
    }

    public void reloadAll() {
        // Config is reread first, so the reloads that follow see the new values.
        reloadConfig();
        localizationManager.reload();
        authService.reloadFromConfig();
        discordBotService.restartAsync();
    }
}
