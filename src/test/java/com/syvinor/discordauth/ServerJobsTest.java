/*
 * Tests the plugin with blank Discord settings, where no bot starts and nobody is blocked. The
 * tests cover the files written on first start, the /da subcommands at the console and in game,
 * and tab completion. They also cover how the reply language follows the player's locale, the
 * default_language setting and the files in the data folder's lang directory.
 */
package com.syvinor.discordauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that need no Discord: start, /da at the console and in game, languages. */
class ServerJobsTest {
    @TempDir
    Path folder;

    @Test
    void startWithIncompleteDiscordSettingsWritesItsFilesWarnsAndBlocksNobody() throws Exception {
        // withoutDiscord writes no config.yml, so the plugin writes its bundled one with an empty
        // bot_token.
        try (StandIns standIns = StandIns.withoutDiscord(folder)) {
            String printed = standIns.await("DiscordAuth enabled.");
            assertTrue(printed.contains("WARNING] [DiscordAuth] Discord config is incomplete."), printed);
            File data = standIns.dataFolder();
            assertTrue(Files.readString(new File(data, "config.yml").toPath()).contains("bot_token: \"\""));
            assertTrue(new File(data, "data.db").isFile());
            // One file per bundled language is copied out; sorting makes the check independent of
            // the order that File.list returns.
            String[] langs = new File(data, "lang").list();
            Arrays.sort(langs);
            assertEquals("[de.yml, en.yml, es.yml, fr.yml, pt-br.yml, ru.yml]", Arrays.toString(langs));

            // With the config incomplete, Steve gets no code title and his commands run normally.
            printed = standIns.run("join Steve").settle(300);
            assertFalse(printed.contains("[Steve] title"), printed);
            standIns.run("say Steve /spawn").await("[Steve] chat: Unknown command.");
        }
    }

    @Test
    void daRepliesWithUsageAndNotFoundAndReloads() throws Exception {
        try (StandIns standIns = StandIns.withoutDiscord(folder)) {
            standIns.run("da").await("Usage: /da <reload|status|unlink> [nick]");
            standIns.run("da frobnicate").await("Usage: /da <reload|status|unlink> [nick]");
            standIns.run("da status").await("Usage: /da status <nick>");
            standIns.run("da unlink").await("Usage: /da unlink <nick>");
            // Subcommand names match in any case, and words after the nick are ignored.
            standIns.run("da STATUS Nobody extra").await("No link found for Nobody.");
            standIns.run("da unlink Nobody").await("No link found for Nobody.");
            standIns.run("da reload").await("DiscordAuth reloaded.");
        }
    }

    @Test
    void tabCompletesSubcommandsAndOnlinePlayerNames() throws Exception {
        try (StandIns standIns = StandIns.withoutDiscord(folder)) {
            // The second word of "tab" is the sender. The trailing space asks for completions of
            // an empty first argument, which gives every subcommand.
            standIns.run("tab console da ").await("completions: [reload, status, unlink]");
            standIns.run("tab console da s").await("completions: [status]");
            standIns.run("join Steve").run("join Alex");
            // Alex is online too, but only names starting with "st" are offered, and the
            // subcommand matches as Unlink in capitals.
            standIns.run("tab Steve da Unlink st").await("completions: [Steve]");
            // reload takes no nick, so nothing is completed after it.
            standIns.run("tab console da reload st").await("completions: []");
        }
    }

    @Test
    void repliesFollowThePlayerLocaleAndDataFolderFilesOverrideBundledTexts() throws Exception {
        try (StandIns standIns = StandIns.withoutDiscord(folder)) {
            // ru_ru gets Russian, pt_PT gets the "Uso" text rather than English, and the unknown
            // xx_yy locale falls back to English.
            standIns.run("join Ivan ru_ru").run("say Ivan /da").await("[Ivan] chat: Использование: /da <reload|status|unlink> [ник]");
            standIns.run("join Joao pt_PT").run("say Joao /da status").await("[Joao] chat: Uso: /da status <nick>");
            standIns.run("join Hans xx_yy").run("say Hans /da unlink").await("[Hans] chat: Usage: /da unlink <nick>");

            Path en = standIns.dataFolder().toPath().resolve("lang/en.yml");
            // The override gives a new reload_ok and a blank usage_root. The reload shows the new
            // text, while /da still shows the bundled usage, so the blank line does not replace
            // it.
            Files.writeString(en, "command:\n  reload_ok: \"Reloaded from the data folder.\"\n  usage_root: \"\"\n");
            standIns.run("da reload").await("Reloaded from the data folder.");
            standIns.run("da").await("Usage: /da <reload|status|unlink> [nick]");

            Path config = standIns.dataFolder().toPath().resolve("config.yml");
            // The console's replies follow default_language, so after this reload they come in
            // Russian.
            Files.writeString(config, Files.readString(config).replace("default_language: en", "default_language: ru_RU"));
            standIns.run("da reload").run("da").await("Использование: /da <reload|status|unlink> [ник]");
        }
    }
}
