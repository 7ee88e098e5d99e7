/*
 * Tests the path of a player with no link. It covers the six-character code shown on join in the
 * title, action bar and chat, the reminders and code renewal, and which commands a blocked player
 * may use. It also covers how the Discord survey form checks its answers and code, and what
 * confirm and cancel do with and without moderation. Forms are sent through the private helper at
 * the end, which joins the Discord user and opens the survey before submitting "|"-separated
 * answers.
 */
package com.syvinor.discordauth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An unlinked player's code, blocked commands, reminders, and the survey from form to confirm. */
class SurveyFlowTest {
    @TempDir
    Path folder;

    @Test
    void anUnlinkedPlayerGetsACodeEverywhereAndAReminder() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            // await stops on the invite line, and the asserts that follow expect the other join
            // messages in the same window.
            String printed = standIns.run("join Steve").await("[Steve] chat: [Open Discord: https://discord.gg/your-invite] -> https://discord.gg/your-invite");
            String code = standIns.find("Your code: ([A-Z0-9]{6})");
            assertTrue(printed.contains("[Steve] title: Link your Discord | subtitle: Your code: " + code), printed);
            assertTrue(printed.contains("[Steve] action bar: Code " + code), printed);
            assertTrue(printed.contains("[Steve] chat: You can't play until you link Discord. Join https://discord.gg/your-invite, "
                    + "press the survey button and enter the code " + code), printed);
            assertTrue(printed.contains("[Steve] chat: Click the link below to join our Discord:"), printed);

            // Rejoining shows the same code, so a still-valid code survives a quit.
            standIns.run("quit Steve").run("join Steve").await("Your code: " + code);
            standIns.run("join Alex").await("[Alex] title");
            // Chat from a blocked player brings the action bar reminder back.
            standIns.run("say Alex hi").await("[Alex] action bar: Code");
        }
    }

    @Test
    void anExpiredCodeIsReplacedAndThePlayerTold() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            standIns.run("join Steve").await("Your code");
            String code = standIns.find("Your code: ([A-Z0-9]{6})");
            // Codes are expired in the database instead of waiting out their lifetime.
            standIns.expireCodes();
            standIns.run("say Steve waiting").await("[Steve] chat: Your code has expired. Your new code is ");
            String fresh = standIns.find("Your new code is ([A-Z0-9]{6})");
            // The replacement must differ from the expired code, and the lock message then names
            // the new one.
            assertNotEquals(code, fresh);
            standIns.run("say Steve /spawn").await("fill the survey in Discord with the code " + fresh);
        }
    }

    @Test
    void aBlockedPlayerMayOnlyUseDaAndTheAllowedCommands() throws Exception {
        // The allowed entry is padded and capitalised, and the checks below show it still matches
        // /login.
        try (StandIns standIns = StandIns.withDiscord(folder, "  allowed_commands_before_auth: [\" /Login \"]\n")) {
            standIns.run("join Steve").await("Your code");
            String code = standIns.find("Your code: ([A-Z0-9]{6})");
            String printed = standIns.run("say Steve /spawn").await("[Steve] chat: [Open Discord");
            assertTrue(printed.contains("[Steve] chat: Commands are locked until you fill the survey in Discord with the code " + code), printed);
            // The command is cancelled before the server looks it up, so no "Unknown command"
            // appears.
            assertFalse(printed.contains("Unknown command"), printed);
            // /da passes without being in the allowed list, even in capitals.
            standIns.run("say Steve /DA").await("[Steve] chat: Usage: /da");
            // /login with arguments passes and reaches the server, which has no such command.
            standIns.run("say Steve /login now").await("[Steve] chat: Unknown command.");
            // /data starts with "da" and /loginx with "login", yet both stay locked, so matching
            // is on the whole command word.
            standIns.run("say Steve /data get entity Steve").await("Commands are locked");
            standIns.run("say Steve /loginx").await("Commands are locked");
        }
    }

    @Test
    void theFormAnswersBlankAnswersUnknownAndUsedOrExpiredCodes() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            standIns.run("join Steve").await("Your code");
            String code = standIns.find("Your code: ([A-Z0-9]{6})");
            standIns.run("discord join bob").run("discord form bob x").await("no form is open for bob");
            // Answers made only of spaces count as blank.
            form(standIns, "bob", code + "|   |plans||").await("only bob sees] DiscordAuth: Please answer both required questions.");
            form(standIns, "bob", "ZZZZZZ|why|plans||").await("only bob sees] DiscordAuth: Unknown code. Check the code shown in the game.");
            // Spaces and lower case around the code are accepted, and the confirm button carries
            // the code in upper case.
            form(standIns, "bob", " " + code.toLowerCase() + " |why|plans||").await("[Confirm: da_confirm:" + code);
            standIns.expireCodes();
            // After expiry the same code gets the expired-or-used reply, not the unknown-code
            // reply.
            form(standIns, "bob", code + "|why|plans||").await("only bob sees] DiscordAuth: This code has expired or was already used.");
        }
    }

    @Test
    void confirmWhitelistsTellsAndUnblocksThePlayerAndGivesTheRole() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            standIns.link("Steve", "bob");
            // link already waited for "Access granted"; this waits for the role set by
            // auto_role_id in StandIns.withDiscord.
            String printed = standIns.await("bob now has the role Linked");
            assertTrue(printed.contains("[Server] Steve added to the whitelist"), printed);
            assertTrue(printed.contains("only bob sees] DiscordAuth: Done! Steve is now whitelisted."), printed);
            standIns.run("say Steve /spawn").await("[Steve] chat: Unknown command.");
            // A second confirm finds the code already used.
            standIns.run("discord click bob da_confirm").await("only bob sees] DiscordAuth: This code has expired or was already used.");
            standIns.run("da status steve").await("Status: APPROVED");
        }
    }

    @Test
    void cancelAndAConfirmWithoutAFormChangeNothing() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            standIns.run("join Steve").await("Your code");
            String code = standIns.find("Your code: ([A-Z0-9]{6})");
            form(standIns, "bob", code + "|why|plans|Builder|").await("da_confirm:");
            // Cancel keeps bob's submitted answers, since his later confirm still succeeds.
            standIns.run("discord click bob da_cancel").await("only bob sees] DiscordAuth: Cancelled.");
            // eve never sent a form for this code, so her confirm is refused and Steve stays
            // blocked.
            standIns.run("discord join eve").run("discord click eve da_confirm:" + code)
                    .await("only eve sees] DiscordAuth: Send the survey with this code first.");
            standIns.run("say Steve /spawn").await("Commands are locked");
            standIns.run("discord click bob da_confirm").await("DiscordAuth: Done! Steve is now whitelisted.");
        }
    }

    @Test
    void underModerationTheLinkIsPendingAndThePlayerStaysBlocked() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "  moderation_enabled: true\n")) {
            standIns.run("join Steve").await("Your code");
            String code = standIns.find("Your code: ([A-Z0-9]{6})");
            form(standIns, "bob", code + "|why|plans||").await("da_confirm:");
            // With moderation on, confirm stores a pending link and leaves the whitelist alone.
            String printed = standIns.run("discord click bob da_confirm").await("only bob sees] DiscordAuth: Thanks! Your request is waiting for a moderator.");
            assertFalse(printed.contains("whitelist"), printed);
            standIns.run("da status Steve").await("Status: PENDING");
            standIns.run("say Steve /spawn").await("Commands are locked");
        }
    }

    /**
     * Each call rejoins Discord and reopens the survey. It returns without waiting, so the caller
     * awaits the reply it expects.
     */
    private static StandIns form(StandIns standIns, String user, String answers) throws Exception {
        standIns.run("discord join " + user).run("discord click " + user + " da_survey").await("opened for " + user);
        return standIns.run("discord form " + user + " " + answers);
    }
}
