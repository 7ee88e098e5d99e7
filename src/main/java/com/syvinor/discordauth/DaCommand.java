/*
 * Handles the /da admin command and its tab completion: the first argument picks reload, status or
 * unlink, and the second, where needed, names a player. Every reply text comes from
 * authService.tr, keyed by a message id and filled from a placeholder map, in the language
 * resolved for the sender. Reload goes to the plugin's reloadAll, while status and unlink go to
 * the auth service by nickname. The class keeps no state beyond the three collaborators set in the
 * constructor.
 */
package com.syvinor.discordauth;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class DaCommand implements CommandExecutor, TabCompleter {
        /**
         * Formats approval times as wall-clock text in the server's default zone, on a 24-hour
         * clock; for example approvedAt 0 shows as 1970-01-01 00:00:00 on a server running in UTC.
         * The formatter is immutable, so one shared instance serves every call.
         */
        private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

        private final DiscordAuthPlugin plugin;
        private final AuthService authService;
        private final LocalizationManager localizationManager;

        public DaCommand(
            DiscordAuthPlugin plugin,
            AuthService authService,
            LocalizationManager localizationManager
        ) {
                this.plugin = plugin;
                this.authService = authService;
                this.localizationManager = localizationManager;
        }

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
                String language = localizationManager.resolveSenderLanguage(sender);
                if (args.length == 0) {
                        sender.sendMessage(ChatColor.YELLOW + authService.tr(language, "command.usage_root"));
                        return true;
                }

                // Lowercasing with Locale.ROOT makes subcommands case-insensitive without
                // locale-specific case rules, so RELOAD and Reload both reach the reload case.
                String subCommand = args[0].toLowerCase(Locale.ROOT);
                switch (subCommand) {
                        case "reload" -> {
                                // Runs the plugin's full reload synchronously, before the
                                // confirmation is sent.
                                plugin.reloadAll();
                                sender.sendMessage(ChatColor.GREEN + authService.tr(language, "command.reload_ok"));
                                return true;
                        }
                        case "status" -> {
                                // A missing nickname gets the status usage hint rather than an
                                // error; any arguments after the second are ignored.
                                if (args.length < 2) {
                                        sender.sendMessage(ChatColor.RED + authService.tr(language, "command.usage_status"));
                                        return true;
                                }
                                String nickname = args[1];
                                // ifPresentOrElse sends either the full status block or a single
                                // not-found line that echoes the nickname as typed.
                                authService.getStatusByNickname(nickname).ifPresentOrElse(
                                                linkInfo -> {
                                                        // Epoch milliseconds are converted once, before the
                                                        // five status lines, which are sent in a fixed
                                                        // order: nickname, UUID, Discord id, state, approval
                                                        // time.
                                                        String approvedAt = TIME_FORMATTER.format(Instant.ofEpochMilli(linkInfo.approvedAt()));
                                                        sender.sendMessage(ChatColor.GREEN + authService.tr(
                                                                        language,
                                                                        "command.status_nick",
                                                                        Map.of("nick", linkInfo.nickname())
                                                        ));
                                                        sender.sendMessage(ChatColor.GRAY + authService.tr(
                                                                        language,
                                                                        "command.status_uuid",
                                                                        Map.of("uuid", linkInfo.uuid().toString())
                                                        ));
                                                        sender.sendMessage(ChatColor.GRAY + authService.tr(
                                                                        language,
                                                                        "command.status_discord_id",
                                                                        Map.of("discord_id", linkInfo.discordId())
                                                        ));
                                                        sender.sendMessage(ChatColor.GRAY + authService.tr(
                                                                        language,
                                                                        "command.status_state",
                                                                        Map.of("state", linkInfo.status())
                                                        ));
                                                        sender.sendMessage(ChatColor.GRAY + authService.tr(
                                                                        language,
                                                                        "command.status_when",
                                                                        Map.of("time", approvedAt)
                                                        ));
                                                },
                                                () -> sender.sendMessage(ChatColor.YELLOW + authService.tr(
                                                                language,
                                                                "command.status_not_found",
                                                                Map.of("nick", nickname)
                                                ))
                                );
                                return true;
                        }
                        case "unlink" -> {
                                if (args.length < 2) {
                                        sender.sendMessage(ChatColor.RED + authService.tr(language, "command.usage_unlink"));
                                        return true;
                                }
                                String nickname = args[1];
                                // The auth service reports only whether a link was removed; false
                                // leads to the not-found reply rather than an error.
                                boolean removed = authService.unlinkByNickname(nickname);
                                if (removed) {
                                        sender.sendMessage(ChatColor.GREEN + authService.tr(
                                                        language,
                                                        "command.unlink_ok",
                                                        Map.of("nick", nickname)
                                        ));
                                } else {
                                        sender.sendMessage(ChatColor.YELLOW + authService.tr(
                                                        language,
                                                        "command.unlink_not_found",
                                                        Map.of("nick", nickname)
                                        ));
                                }
                                return true;
                        }
                        // Unknown subcommands get the same root usage text as a bare /da.
                        default -> {
                                sender.sendMessage(ChatColor.YELLOW + authService.tr(language, "command.usage_root"));
                                return true;
                        }
                }
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
                // While the first word is typed, suggests the subcommands that start with the
                // lowercased input; for example st gives [status], and an empty word gives all
                // three.
                if (args.length == 1) {
                        List<String> variants = List.of("reload", "status", "unlink");
                        String prefix = args[0].toLowerCase(Locale.ROOT);
                        return variants.stream().filter(value -> value.startsWith(prefix)).toList();
                }

                // Player names are offered only as the second word of status or unlink, matched
                // case-insensitively on the prefix. Only online players are listed, so an offline
                // player's name has to be typed in full.
                if (args.length == 2 && ("status".equalsIgnoreCase(args[0]) || "unlink".equalsIgnoreCase(args[0]))) {
                        String prefix = args[1].toLowerCase(Locale.ROOT);
                        List<String> names = new ArrayList<>();
                        plugin.getServer().getOnlinePlayers().forEach(player -> {
                                if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                                        // The name is added in its original case, so typing ste
                                        // can suggest Steve.
                                        names.add(player.getName());
                                }
                        });
                        return names;
                }

                // Other positions get an empty list rather than null, which in Bukkit stops the
                // default online-player name completion.
                return List.of();
        }
}
