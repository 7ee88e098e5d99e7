/*
 * Tests the login confirmation for players who already have a link. On rejoin the plugin sends a
 * DM with allow and deny buttons and keeps commands locked. The request ends by a click, a quit, a
 * timeout or a DM that cannot be delivered. The /da status and unlink commands on a link are
 * covered too. Each confirmation test first links Steve to bob through StandIns.link and then
 * quits Steve, so the next join is that of a returning linked player.
 */
package com.syvinor.discordauth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A linked player's login, allowed or denied from a Discord DM, and the admin commands on a link. */
class LoginConfirmationTest {
    /** The offline-mode UUID the stand-in server gives Steve. */
    private static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path folder;

    @Test
    void allowFreesThePlayerAndTheDecisionDmIsEditedThenDeleted() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            standIns.link("Steve", "bob").run("quit Steve");
            // The second join argument sets the locale and the third the address. The checks
            // follow that IP into the title chat line, the DM and the lock message.
            String printed = standIns.run("join Steve en_us 10.1.2.3").await("[Discord DM to bob] DiscordAuth: Login attempt");
            assertTrue(printed.contains("[Steve] title: Confirm your login | subtitle: Check your Discord DMs"), printed);
            assertTrue(printed.contains("[Steve] chat: We sent a Discord message to confirm this login from 10.1.2.3. You have 120 seconds."), printed);
            assertTrue(printed.contains("as **Steve** (" + STEVE + ") from IP 10.1.2.3."), printed);
            // While the request is pending, the lock message names the login IP instead of a
            // survey code.
            standIns.run("say Steve /spawn").await("[Steve] chat: Commands are locked until you allow this login (IP 10.1.2.3) in Discord.");

            // After allow, the DM is edited to the outcome and then deleted; the 1-second
            // dm_cleanup_seconds from StandIns.withDiscord makes the deletion come soon.
            standIns.run("discord click bob da_login_allow").await("[Steve] chat: Login confirmed. Welcome back!");
            standIns.await("[Discord DM to bob] (edited) DiscordAuth: Login allowed.");
            standIns.await("[Discord DM to bob] message deleted: Login allowed.");
            standIns.run("say Steve /spawn").await("Unknown command.");
        }
    }

    @Test
    void denyKicksAndAnotherUsersClickIsRefused() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            standIns.link("Steve", "bob").run("quit Steve").run("join Steve").await("[Discord DM to bob]");
            // find scans all output and keeps the last match, here the twelve-character request id
            // on the deny button in bob's DM.
            String requestId = standIns.find("da_login_deny:([A-Z0-9]{12})");
            // eve's click names bob's request explicitly. The refusal is written into bob's DM,
            // and Steve stays locked.
            standIns.run("discord join eve").run("discord click eve da_login_deny:" + requestId)
                    .await("[Discord DM to bob] (edited) DiscordAuth: This login request belongs to another account.");
            standIns.run("say Steve /spawn").await("Commands are locked");

            // Rejoining creates a new request, so bob's deny now applies to a live one.
            standIns.run("quit Steve").run("join Steve").await("[Discord DM to bob]");
            String printed = standIns.run("discord click bob da_login_deny").await("[Server] Steve was kicked");
            assertTrue(printed.contains("[Steve] kicked: This login was denied from Discord."), printed);
            standIns.await("(edited) DiscordAuth: Login denied. The player has been kicked.");
        }
    }

    @Test
    void quitDropsThePendingRequest() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            standIns.link("Steve", "bob").run("quit Steve").run("join Steve").await("[Discord DM to bob]");
            // Quitting drops the request before bob clicks, so allow edits the DM to say the
            // request is gone instead of freeing anyone.
            standIns.run("quit Steve").run("discord click bob da_login_allow")
                    .await("(edited) DiscordAuth: This login request no longer exists.");
        }
    }

    @Test
    void noAnswerInTimeKicks() throws Exception {
        // These lines are appended under the advanced section that StandIns.withDiscord opens,
        // hence the two-space indent.
        try (StandIns standIns = StandIns.withDiscord(folder, "  login_confirmation:\n    timeout_seconds: 1\n")) {
            standIns.link("Steve", "bob").run("quit Steve");
            String printed = standIns.run("join Steve").await("[Discord DM to bob]");
            // The message shows 15 seconds although 1 was configured; the test then waits for the
            // kick, and await's 30-second limit covers that time.
            assertTrue(printed.contains("You have 15 seconds."), printed);
            standIns.await("[Steve] kicked: The login was not confirmed in time.");
        }
    }

    @Test
    void aDmThatCannotBeDeliveredKicks() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            // "discord dms bob off" makes bob refuse DMs, so the confirmation cannot be sent and
            // the join ends in a kick.
            standIns.link("Steve", "bob").run("quit Steve").run("discord dms bob off");
            standIns.run("join Steve").await("[Steve] kicked: We could not send you a Discord message to confirm this login.");
        }
    }

    @Test
    void withoutLoginConfirmationALinkedPlayerJustPlays() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "  login_confirmation:\n    enabled: false\n")) {
            standIns.link("Steve", "bob").run("quit Steve");
            // settle gives the plugin half a second to act; the absence of a title shows the
            // linked player was not blocked.
            String printed = standIns.run("join Steve").settle(500);
            assertFalse(printed.contains("[Steve] title"), printed);
            standIns.run("say Steve /spawn").await("Unknown command.");
        }
    }

    @Test
    void statusShowsTheLinkAndUnlinkGivesAnOnlinePlayerANewCode() throws Exception {
        try (StandIns standIns = StandIns.withDiscord(folder, "")) {
            standIns.link("Steve", "bob");
            // STEVE in capitals still finds the link, and unlink below uses lower case, so name
            // lookups here ignore case.
            String printed = standIns.run("da status STEVE").await("Linked at: ");
            assertTrue(printed.contains("Player: Steve\nUUID: " + STEVE), printed);
            assertTrue(printed.contains("Discord ID: " + standIns.discord.userId("bob") + "\nStatus: APPROVED"), printed);

            // Unlinking an online player removes him from the whitelist and blocks him again at
            // once with a new code title.
            printed = standIns.run("da unlink steve").await("[Steve] title: Link your Discord");
            assertTrue(printed.contains("steve has been unlinked."), printed);
            assertTrue(printed.contains("[Server] Steve removed from the whitelist"), printed);
            standIns.run("say Steve /spawn").await("Commands are locked");
        }
    }
}
