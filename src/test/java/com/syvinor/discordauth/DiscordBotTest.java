package com.syvinor.discordauth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bot's start against the stand-in Discord, its slash command and the Discord user's language. */
class DiscordBotTest {
    /**
     * JUnit gives each test a fresh temporary folder, so no config.yml or data.db carries over
     * from another test.
     */
    @TempDir
    Path folder;

    @Test
    void botRegistersTheCommandPostsThePanelAndEditsItOnTheNextStart() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            String printed = standIns.await("Discord bot connected.");
            assertTrue(printed.contains("[Discord] slash command registered: /da (post, reset)"), printed);
            assertTrue(printed.contains("[Discord #auth] DiscordAuth: **Minecraft server access**"), printed);

            printed = standIns.run("da reload").await("Discord bot connected.");
            assertTrue(printed.contains("[Discord #auth] (edited) DiscordAuth: **Minecraft server access**"), printed);
            // The second start must edit the existing message; a plain new post line would mean a
            // second panel in the channel.
            assertFalse(printed.contains("[Discord #auth] DiscordAuth:"), printed);

            // Clicking the panel's survey button opens the form, and the expected text lists every
            // field id, its label and whether it is required, in order.
            standIns.run("discord click admin da_survey")
                    .await("opened for admin: code \"Code from the game\" (required), why \"Why do you want to join?\" (required), "
                            + "plans \"What do you plan to do on the server?\" (required), nick \"Minecraft nickname\", extra \"Anything else?\"");
        }
    }

    @Test
    void slashPostEditsThePanelForAnAdministratorOnly() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            // eve joins Discord without the Administrator permission, so post is answered with a
            // refusal that only she sees.
            standIns.run("discord join eve").run("discord slash eve post")
                    .await("[Discord #auth, only eve sees] DiscordAuth: You need the Administrator permission.");
            String printed = standIns.run("discord slash admin post").await("[Discord #auth] (edited) DiscordAuth: **Minecraft");
            assertTrue(printed.contains("[Discord #auth, only admin sees] DiscordAuth: Posting the survey panel..."), printed);
            // An unknown subcommand name gets an answer rather than being ignored.
            standIns.run("discord slash admin frob").await("only admin sees] DiscordAuth: Unknown subcommand.");
        }
    }

    @Test
    void slashResetUnlinksALinkedUserAndAnswersNotFoundForOthers() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            // link whitelists Steve and approves the link for bob, so the reset below has
            // something to remove.
            standIns.link("Steve", "bob");
            standIns.run("discord join eve").run("discord slash admin reset eve").await("only admin sees] DiscordAuth: That user has no link.");
            String printed = standIns.run("discord slash admin reset bob").await("[Steve] title: Link your Discord");
            assertTrue(printed.contains("only admin sees] DiscordAuth: The user has been unlinked."), printed);
            assertTrue(printed.contains("[Server] Steve removed from the whitelist"), printed);
            standIns.run("da status Steve").await("No link found for Steve.");
        }
    }

    @Test
    void aWrongTokenLeavesAuthOff() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            Path config = standIns.dataFolder().toPath().resolve("config.yml");
            // Only the token changes; the reload then fails to log the bot in, and the join below
            // shows that auth stays off rather than blocking players.
            Files.writeString(config, Files.readString(config).replace("standin-bot-token", "wrong-token"));
            standIns.run("da reload").await("Failed to start Discord bot");
            String printed = standIns.run("join Steve").settle(300);
            assertFalse(printed.contains("[Steve] title"), printed);
            // "Unknown command", not the lock message, shows the command reached the server, so
            // Steve is not blocked.
            standIns.run("say Steve /spawn").await("Unknown command.");
        }
    }

    @Test
    void aDiscordUserIsAnsweredInTheirLanguage() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            // The third word of "discord join" sets the user's locale: ru gets the Russian form
            // title, and pt-BR gets the Portuguese refusal.
            standIns.run("discord join bob ru").run("discord click bob da_survey").await("form \"Анкета для доступа\" opened for bob");
            standIns.run("discord join joao pt-BR").run("discord slash joao post")
                    .await("only joao sees] DiscordAuth: Você precisa da permissão de Administrador.");
        }
    }

    @Test
    void stopDisablesThePluginAndShutsTheBotDown() throws Exception {
        // No try-with-resources here, because the test stops the server itself and then only has
        // to stop Discord.
        StandIns standIns = StandIns.withDiscord(folder, "");
        standIns.run("join Steve").await("[Steve] title");
        standIns.server.stop();
        // Both lines are read in one await window, so the plugin's disable and the bot going
        // offline both follow the server stop.
        assertTrue(standIns.await("[Discord] the bot DiscordAuth is offline").contains("DiscordAuth disabled."));
        standIns.discord.stop();
    }
}
