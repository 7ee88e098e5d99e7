package com.syvinor.discordauth;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.discord.DiscordServer;
import standin.paper.PaperServer;

/**
 * Starts the plugin in the stand-in Paper server, with or without the stand-in Discord, as the
 * launcher does, and reads what they print.
 */
final class StandIns implements AutoCloseable {
    /**
     * A StringBuffer, because the servers print from their own threads while the test thread reads
     * it.
     */
    private final StringBuffer output = new StringBuffer();
    private final PrintStream out = new PrintStream(new OutputStream() {
        @Override
        public void write(int b) {
            // A single byte goes through the array write, so both paths record and echo alike.
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) {
            String text = new String(bytes, offset, length, StandardCharsets.UTF_8);
            output.append(text);
            System.out.print(text);
        }
    }, true, StandardCharsets.UTF_8);
    final Path folder;
    final DiscordServer discord;
    final PaperServer server;
    /**
     * Buffer length at the last run; await and settle read from here on.
     */
    private int mark;

    private StandIns(Path folder, boolean withDiscord, String config) throws Exception {
        this.folder = folder;
        discord = withDiscord ? new DiscordServer(out) : null;
        String yaml = config;
        // Discord is started before the config is written, because its API and gateway URLs go
        // into config.yml.
        if (discord != null) {
            discord.start(0, 0);
            // The connection settings come first, and the caller's config is appended after them.
            yaml = "discord:\n"
                    + "  bot_token: \"" + DiscordServer.TOKEN + "\"\n"
                    + "  guild_id: \"" + DiscordServer.GUILD_ID + "\"\n"
                    + "  channel_id: \"" + DiscordServer.CHANNEL_ID + "\"\n"
                    + "  api_url: \"" + discord.apiUrl() + "\"\n"
                    + "  gateway_url: \"" + discord.gatewayUrl() + "\"\n"
                    + config;
        }
        // An empty yaml, which only withoutDiscord passes, writes no config.yml and leaves the
        // plugin to create its own.
        if (!yaml.isEmpty()) {
            Files.createDirectories(dataFolder().toPath());
            Files.writeString(dataFolder().toPath().resolve("config.yml"), yaml);
        }
        // The server starts last, so it reads the config written above.
        server = new PaperServer(folder.toFile(), out);
        server.start();
    }

    /** The plugin alone, with the bundled config.yml and its blank Discord settings. */
    static StandIns withoutDiscord(Path folder) throws Exception {
        return new StandIns(folder, false, "");
    }

    /** The plugin and the stand-in Discord, waiting until the bot is connected. */
    static StandIns withDiscord(Path folder, String advancedConfig) throws Exception {
        // Every Discord test gets the auto role and a 1-second DM cleanup; advancedConfig lines
        // must be indented two spaces to fall under advanced.
        StandIns standIns = new StandIns(folder, true, "advanced:\n  auto_role_id: \"" + DiscordServer.AUTO_ROLE_ID + "\"\n"
                + "  login_confirmation:\n    dm_cleanup_seconds: 1\n" + advancedConfig);
        // The mark is still 0 here, so this wait sees everything printed since start.
        standIns.await("Discord bot connected.");
        return standIns;
    }

    File dataFolder() {
        return folder.resolve("plugins/DiscordAuth").toFile();
    }

    /** Runs a console line ("discord ..." goes to the stand-in Discord); later awaits read from here on. */
    StandIns run(String line) throws Exception {
        // The mark is set before the line is sent, so no output caused by it is missed.
        mark = output.length();
        if (line.startsWith("discord ")) {
            // Discord lines are sent without waiting, unlike server lines, whose future is waited
            // on with get.
            discord.console(line.substring("discord ".length()));
        } else {
            server.console(line).get();
        }
        return this;
    }

    /** Waits until everything printed since the last run contains the text, and returns it. */
    String await(String text) throws InterruptedException {
        // 300 tries with 100 ms sleeps give about 30 seconds before the test fails.
        for (int i = 0; i < 300; i++) {
            String since = output.substring(mark);
            if (since.contains(text)) {
                return since;
            }
            Thread.sleep(100);
        }
        // fail throws, so the return is never reached; returning its result lets the method end
        // without a dummy value.
        return fail("Not printed: " + text + "\n--- printed since the last command:\n" + output.substring(mark));
    }

    /** Waits a while and returns everything printed since the last run. */
    String settle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        return output.substring(mark);
    }

    String find(String regex) {
        // Scans all output, not just since the mark, and keeps the first group of the last match,
        // or null when nothing matches.
        Matcher matcher = Pattern.compile(regex).matcher(output);
        String found = null;
        while (matcher.find()) {
            found = matcher.group(1);
        }
        return found;
    }

    /** Joins the player and links them to the Discord user through the survey. */
    StandIns link(String player, String discordUser) throws Exception {
        run("join " + player).await("Your code");
        // The six-character code is read from the player's title line.
        String code = find("\\[" + player + "\\] title: .*?: ([A-Z0-9]{6})");
        run("discord join " + discordUser).run("discord click " + discordUser + " da_survey").await("opened for " + discordUser);
        // Form answers are separated by "|": the code, the two required answers, then the empty
        // nick and extra fields.
        run("discord form " + discordUser + " " + code + "|to play|to build||").await("da_confirm:");
        run("discord click " + discordUser + " da_confirm").await("[" + player + "] chat: Access granted");
        return this;
    }

    /**
     * Sets every code's expiry to 0 directly in the plugin's SQLite file, so the plugin's next
     * check treats all codes as expired.
     */
    void expireCodes() throws Exception {
        String url = "jdbc:sqlite:" + new File(dataFolder(), "data.db").getAbsolutePath();
        try (Connection connection = DriverManager.getConnection(url);
             PreparedStatement statement = connection.prepareStatement("UPDATE codes SET expires_at = ?")) {
            statement.setLong(1, 0L);
            statement.executeUpdate();
        }
    }

    @Override
    public void close() throws Exception {
        // The server stops first, so the plugin can shut its bot down while Discord is still up.
        server.stop();
        if (discord != null) {
            discord.stop();
        }
    }
}
