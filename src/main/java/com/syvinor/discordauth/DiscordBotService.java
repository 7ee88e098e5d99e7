/*
 * Runs a JDA Discord bot that carries a survey-and-link flow and login approvals for a Bukkit
 * plugin. A panel message in one channel has a button that opens a modal form. The form's answers
 * go to AuthService, and ephemeral confirm/cancel buttons finish the survey. Login approval
 * requests go to users as DMs with allow/deny buttons, and an admin-only /da slash command reposts
 * the panel or unlinks a user. startAsync shuts down any old instance and builds a new one on a
 * Bukkit async task; the volatile jda field is set only after the gateway is ready. Runtime auth
 * is switched on only after that, and every method that needs the bot returns early while the
 * field is null. Button ids carry their own state: the prefix chooses the handler and the suffix
 * holds the request id or survey code.
 */
package com.syvinor.discordauth;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;
import net.dv8tion.jda.api.interactions.components.ActionRow;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.interactions.components.text.TextInput;
import net.dv8tion.jda.api.interactions.components.text.TextInputStyle;
import net.dv8tion.jda.api.interactions.modals.Modal;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;

import org.bukkit.Bukkit;

/**
 * Adds itself as the JDA event listener in startBlocking, so the three interaction overrides
 * receive events only from the instance built there.
 */
public final class DiscordBotService extends ListenerAdapter {
    private static final String PANEL_BUTTON_ID = "da_survey";
    private static final String MODAL_ID = "da_modal";
    /**
     * Confirm and cancel button ids are this prefix followed by the survey code returned from
     * submitSurvey; onButtonInteraction strips the prefix with substring to get the code back.
     */
    private static final String CONFIRM_PREFIX = "da_confirm:";
    private static final String CANCEL_PREFIX = "da_cancel:";
    /**
     * Login button ids are the prefix plus the request id, so a click in a DM maps back to its
     * AuthService request without any local lookup table.
     */
    private static final String LOGIN_ALLOW_PREFIX = "da_login_allow:";
    private static final String LOGIN_DENY_PREFIX = "da_login_deny:";
    /**
     * Key under which the panel message id is stored in DatabaseManager state, so a restart edits
     * the same message instead of posting a new one.
     */
    private static final String PANEL_STATE_KEY = "panel_message_id";
    /**
     * Uses the JVM's default zone, so the expiry time shown in a login DM is server local time,
     * not the user's.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter
        .ofPattern("yyyy-MM-dd HH:mm:ss")
        .withZone(ZoneId.systemDefault());

    private final DiscordAuthPlugin plugin;
    private final DatabaseManager databaseManager;
    private final AuthService authService;
    private final LocalizationManager localizationManager;
    /**
     * True while a start task is queued or running; a second startAsync in that window returns at
     * once, so two starts never build instances side by side.
     */
    private final AtomicBoolean startStopLock = new AtomicBoolean(false);

    /**
     * Volatile so interaction handlers and async tasks on other threads see the instance that
     * startBlocking publishes or that shutdownInternal clears.
     */
    private volatile JDA jda;

    public DiscordBotService(DiscordAuthPlugin plugin, DatabaseManager databaseManager, AuthService authService,
                             LocalizationManager localizationManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.authService = authService;
        this.localizationManager = localizationManager;
    }

    /**
     * Returns false only when the bot is not running; true means the DM was queued, not delivered.
     * Delivery is asynchronous, and a failure at any of the three steps (user lookup, opening the
     * DM channel, sending) reports the request id to handleLoginRequestDeliveryFailed.
     */
    public boolean sendLoginApprovalRequest(AuthService.LoginApprovalRequest request) {
        JDA localJda = jda;
        if (localJda == null) {
            return false;
        }

        String language = request.language();
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("nick", safe(request.nickname()));
        placeholders.put("uuid", request.uuid().toString());
        placeholders.put("ip", safe(request.ipAddress()));
        // expiresAt is epoch milliseconds, turned into an Instant and shown in server local time.
        placeholders.put("expires_at", TIME_FORMATTER.format(Instant.ofEpochMilli(request.expiresAt())));

        localJda.retrieveUserById(request.discordId()).queue(
            user -> user.openPrivateChannel().queue(
                channel -> channel.sendMessage(tr(language, "discord.login.request", placeholders))
                    .addActionRow(
                        Button.success(LOGIN_ALLOW_PREFIX + request.requestId(), tr(language, "discord.button.login_allow")),
                        Button.danger(LOGIN_DENY_PREFIX + request.requestId(), tr(language, "discord.button.login_deny"))
                    )
                    .queue(
                        success -> {
                        },
                        error -> authService.handleLoginRequestDeliveryFailed(request.requestId())
                    ),
                error -> authService.handleLoginRequestDeliveryFailed(request.requestId())
            ),
            error -> authService.handleLoginRequestDeliveryFailed(request.requestId())
        );
        return true;
    }

    /**
     * An incomplete Discord config turns runtime auth off and logs, without taking the lock.
     */
    public void startAsync() {
        if (!authService.isDiscordConfigured()) {
            authService.setRuntimeAuthEnabled(false);
            plugin.getLogger().warning("Discord config is incomplete. Fill bot_token, guild_id and channel_id in config.yml");
            return;
        }

        // compareAndSet lets only one caller through until the async task releases the flag in its
        // finally block.
        if (!startStopLock.compareAndSet(false, true)) {
            return;
        }

        // Shuts down the old connection before building a new one, so a restart never leaves two
        // gateways open. The finally releases the lock even if something escapes startBlocking's
        // own catch blocks.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                shutdownInternal();
                startBlocking();
            } finally {
                startStopLock.set(false);
            }
        });
    }

    /**
     * Same as startAsync, because every start already shuts down the previous instance first.
     */
    public void restartAsync() {
        startAsync();
    }

    /**
     * Runs on the caller's thread and does not take startStopLock.
     */
    public void shutdown() {
        shutdownInternal();
    }

    public void postPanelNow() {
        // Runs asynchronously because upsertSurveyPanel blocks on complete() calls.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::upsertSurveyPanel);
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // Buttons without a custom id are ignored.
        String buttonId = event.getButton().getId();
        if (buttonId == null) {
            return;
        }

        // The locale's tag ("ru", "pt-BR") lets the service pick one of its languages for this user.
        String language = userLanguage(event.getUserLocale().getLocale());
        // The clicking user's id goes to approveLoginRequest, which can answer DISCORD_MISMATCH
        // when it differs from the request's account.
        if (buttonId.startsWith(LOGIN_ALLOW_PREFIX)) {
            String requestId = buttonId.substring(LOGIN_ALLOW_PREFIX.length());
            AuthService.LoginApprovalOutcome outcome = authService.approveLoginRequest(requestId, event.getUser().getId());
            completeLoginDecisionInteraction(event, language, outcome.status(), true);
            return;
        }

        if (buttonId.startsWith(LOGIN_DENY_PREFIX)) {
            String requestId = buttonId.substring(LOGIN_DENY_PREFIX.length());
            AuthService.LoginApprovalOutcome outcome = authService.denyLoginRequest(requestId, event.getUser().getId());
            completeLoginDecisionInteraction(event, language, outcome.status(), false);
            return;
        }

        // The text input ids "code", "why", "plans", "nick" and "extra" must match the value()
        // calls in onModalInteraction. The length limits are enforced by the Discord client, and
        // submitSurvey still checks required fields on its side.
        if (PANEL_BUTTON_ID.equals(buttonId)) {
            Modal modal = Modal.create(MODAL_ID, tr(language, "discord.modal.title"))
                .addActionRow(
                    TextInput.create("code", tr(language, "discord.modal.code.label"), TextInputStyle.SHORT)
                        .setPlaceholder(tr(language, "discord.modal.code.placeholder"))
                        .setRequired(true)
                        .setMinLength(AuthService.CODE_LENGTH)
                        .setMaxLength(12)
                        .build()
                )
                .addActionRow(
                    TextInput.create("why", tr(language, "discord.modal.why.label"), TextInputStyle.PARAGRAPH)
                        .setRequired(true)
                        .setMinLength(2)
                        .setMaxLength(500)
                        .build()
                )
                .addActionRow(
                    TextInput.create("plans", tr(language, "discord.modal.plans.label"), TextInputStyle.PARAGRAPH)
                        .setRequired(true)
                        .setMinLength(2)
                        .setMaxLength(500)
                        .build()
                )
                .addActionRow(
                    TextInput.create("nick", tr(language, "discord.modal.nick.label"), TextInputStyle.SHORT)
                        .setPlaceholder(tr(language, "discord.modal.nick.placeholder"))
                        .setRequired(false)
                        .setMaxLength(32)
                        .build()
                )
                .addActionRow(
                    TextInput.create("extra", tr(language, "discord.modal.extra.label"), TextInputStyle.PARAGRAPH)
                        .setRequired(false)
                        .setMaxLength(500)
                        .build()
                )
                .build();

            // Opening a modal has to be the interaction's first response, so nothing else is sent
            // here.
            event.replyModal(modal).queue();
            return;
        }

        if (buttonId.startsWith(CONFIRM_PREFIX)) {
            String code = buttonId.substring(CONFIRM_PREFIX.length());
            // The code comes from the button id that onModalInteraction built, so it is the one
            // the service returned for this user's form.
            AuthService.ConfirmOutcome outcome = authService.confirmSurvey(code, event.getUser().getId());

            switch (outcome.status()) {
                case APPROVED -> {
                    // Role assignment is queued separately and only on APPROVED; the reply below
                    // does not wait for it.
                    assignAutoRole(event.getUser().getId());
                    // A null nickname from the service falls back to "player" in the reply.
                    String nickname = outcome.nickname() == null ? "player" : outcome.nickname();
                    event.reply(tr(language, "discord.reply.approved", Map.of("nick", nickname)))
                        .setEphemeral(true)
                        .queue();
                }
                case PENDING_MODERATION -> event.reply(tr(language, "discord.reply.pending"))
                    .setEphemeral(true)
                    .queue();
                case CODE_NOT_FOUND -> event.reply(tr(language, "discord.reply.code_not_found"))
                    .setEphemeral(true)
                    .queue();
                case CODE_USED_OR_EXPIRED -> event.reply(tr(language, "discord.reply.code_expired"))
                    .setEphemeral(true)
                    .queue();
                case SURVEY_NOT_FOUND -> event.reply(tr(language, "discord.reply.survey_missing"))
                    .setEphemeral(true)
                    .queue();
                default -> {
                }
            }
            return;
        }

        // Cancel only sends an ephemeral notice; the code after the prefix is not read, and the
        // service is not called.
        if (buttonId.startsWith(CANCEL_PREFIX)) {
            event.reply(tr(language, "discord.reply.cancelled")).setEphemeral(true).queue();
        }
    }

    @Override
    public void onModalInteraction(ModalInteractionEvent event) {
        // Only this plugin's survey modal is handled; other modals fall through untouched.
        if (!MODAL_ID.equals(event.getModalId())) {
            return;
        }

        String language = userLanguage(event.getUserLocale().getLocale());
        // value() trims each answer and gives an empty string for missing optional fields, so
        // submitSurvey always gets non-null strings.
        String code = value(event, "code");
        String why = value(event, "why");
        String plans = value(event, "plans");
        String nick = value(event, "nick");
        String extra = value(event, "extra");

        AuthService.SubmitOutcome outcome = authService.submitSurvey(code, event.getUser().getId(), nick, why, plans, extra);

        switch (outcome.status()) {
            // The confirm text and both buttons go only to the submitting user. Each button embeds
            // outcome.code(), which the next click sends back through CONFIRM_PREFIX or
            // CANCEL_PREFIX.
            case OK -> event.reply(authService.getDiscordConfirmText(language))
                .addActionRow(
                    Button.success(CONFIRM_PREFIX + outcome.code(), tr(language, "discord.button.confirm")),
                    Button.danger(CANCEL_PREFIX + outcome.code(), tr(language, "discord.button.cancel"))
                )
                .setEphemeral(true)
                .queue();
            case REQUIRED_FIELDS_EMPTY -> event.reply(tr(language, "discord.reply.required_fields"))
                .setEphemeral(true)
                .queue();
            case CODE_NOT_FOUND -> event.reply(tr(language, "discord.reply.form_code_not_found"))
                .setEphemeral(true)
                .queue();
            case CODE_USED_OR_EXPIRED -> event.reply(tr(language, "discord.reply.form_code_expired"))
                .setEphemeral(true)
                .queue();
            default -> {
            }
        }
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Only the "da" command registered in registerSlashCommands is handled here.
        if (!"da".equals(event.getName())) {
            return;
        }

        String language = userLanguage(event.getUserLocale().getLocale());
        Member member = event.getMember();
        // getMember() is null outside a guild, so a DM use fails this check the same way a missing
        // Administrator permission does. This applies to every subcommand.
        if (member == null || !member.hasPermission(Permission.ADMINISTRATOR)) {
            event.reply(tr(language, "discord.reply.no_permission")).setEphemeral(true).queue();
            return;
        }

        String sub = event.getSubcommandName();
        if (sub == null) {
            event.reply(tr(language, "discord.reply.slash_usage")).setEphemeral(true).queue();
            return;
        }

        switch (sub) {
            case "post" -> {
                // The panel update blocks on REST calls, so it runs on an async task and the reply
                // is sent at once. "Posting" therefore means queued, not finished.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, this::upsertSurveyPanel);
                event.reply(tr(language, "discord.reply.posting")).setEphemeral(true).queue();
            }
            case "reset" -> {
                // The option is registered as required, but a missing mapping or user is still
                // answered with the usage text.
                OptionMapping option = event.getOption("user");
                if (option == null) {
                    event.reply(tr(language, "discord.reply.reset_usage")).setEphemeral(true).queue();
                    return;
                }

                User user = option.getAsUser();
                if (user == null) {
                    event.reply(tr(language, "discord.reply.reset_usage")).setEphemeral(true).queue();
                    return;
                }

                String discordId = user.getId();
                // unlinkByDiscordId reports whether a link existed, which picks the ok or
                // not-found reply.
                boolean removed = authService.unlinkByDiscordId(discordId);
                if (removed) {
                    event.reply(tr(language, "discord.reply.reset_ok")).setEphemeral(true).queue();
                } else {
                    event.reply(tr(language, "discord.reply.reset_not_found")).setEphemeral(true).queue();
                }
            }
            default -> event.reply(tr(language, "discord.reply.unknown_command")).setEphemeral(true).queue();
        }
    }

    /**
     * Blocks the calling thread in awaitReady, so it is only run from the async task in
     * startAsync. The field is assigned only after the instance is ready, because
     * registerSlashCommands and upsertSurveyPanel read it. Runtime auth is enabled last, after the
     * commands and the panel are set up. Any exception switches runtime auth off and is logged.
     */
    private void startBlocking() {
        String token = authService.getDiscordToken();
        try {
            JDABuilder builder = JDABuilder.createDefault(token)
                .enableIntents(GatewayIntent.GUILD_MEMBERS)
                .setMemberCachePolicy(MemberCachePolicy.ALL)
                .addEventListeners(this);
            // Blank URLs leave JDA on Discord's own API and gateway.
            String apiUrl = plugin.getConfig().getString("discord.api_url", "").trim();
            if (!apiUrl.isEmpty()) {
                builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
            }
            // A non-blank gateway URL replaces the gateway address through a
            // SessionControllerAdapter whose getGateway returns it.
            String gatewayUrl = plugin.getConfig().getString("discord.gateway_url", "").trim();
            if (!gatewayUrl.isEmpty()) {
                builder.setSessionController(new SessionControllerAdapter() {
                    @Override
                    public String getGateway() {
                        return gatewayUrl;
                    }
                });
            }
            // build() starts connecting, and awaitReady blocks until the session is ready or
            // throws InterruptedException.
            JDA localJda = builder.build();
            localJda.awaitReady();
            this.jda = localJda;

            registerSlashCommands();
            upsertSurveyPanel();
            authService.setRuntimeAuthEnabled(true);
            plugin.getLogger().info("Discord bot connected.");
        } catch (InterruptedException e) {
            authService.setRuntimeAuthEnabled(false);
            // Restores the interrupt flag that awaitReady cleared, so the scheduler thread still
            // sees the interruption.
            Thread.currentThread().interrupt();
            plugin.getLogger().warning("Discord startup interrupted.");
        } catch (Exception e) {
            authService.setRuntimeAuthEnabled(false);
            plugin.getLogger().severe("Failed to start Discord bot: " + e.getMessage());
        }
    }

    /**
     * Registers guild-scoped commands. updateCommands replaces all of this bot's commands in that
     * guild with the single "da" command. Descriptions use the default language because they are
     * set once for everyone, not per user.
     */
    private void registerSlashCommands() {
        JDA localJda = jda;
        if (localJda == null) {
            return;
        }

        Guild guild = localJda.getGuildById(authService.getGuildId());
        if (guild == null) {
            plugin.getLogger().warning("Guild not found by id: " + authService.getGuildId());
            return;
        }

        String language = localizationManager.defaultLanguage();
        SlashCommandData command = Commands
            .slash("da", tr(language, "discord.slash.root_desc"))
            .addSubcommands(
                new SubcommandData("post", tr(language, "discord.slash.post_desc")),
                new SubcommandData("reset", tr(language, "discord.slash.reset_desc"))
                    .addOption(OptionType.USER, "user", tr(language, "discord.slash.reset_user_desc"), true)
            );

        guild.updateCommands().addCommands(command).queue(
            success -> plugin.getLogger().info("Discord slash commands registered."),
            error -> plugin.getLogger().warning("Failed to register slash commands: " + error.getMessage())
        );
    }

    /**
     * Edits the existing panel when resolvePanelMessage finds one, or sends a new one otherwise,
     * and stores the message id either way. It uses blocking complete() calls, so it runs off the
     * server main thread. Failures are logged and leave the stored id as it was.
     */
    private void upsertSurveyPanel() {
        JDA localJda = jda;
        if (localJda == null) {
            return;
        }

        TextChannel channel = localJda.getTextChannelById(authService.getChannelId());
        if (channel == null) {
            plugin.getLogger().warning("Channel not found by id: " + authService.getChannelId());
            return;
        }

        String language = localizationManager.defaultLanguage();
        String panelText = authService.getDiscordPanelText(language);
        Button surveyButton = Button.primary(PANEL_BUTTON_ID, tr(language, "discord.button.survey"));

        try {
            Message panelMessage = resolvePanelMessage(channel, localJda.getSelfUser().getId());
            if (panelMessage != null) {
                panelMessage.editMessage(panelText)
                    .setComponents(ActionRow.of(surveyButton))
                    .complete();
                // Saving the id again after an edit also fixes the stored state when the message
                // was found by the history scan instead of by id.
                databaseManager.setState(PANEL_STATE_KEY, panelMessage.getId());
                return;
            }

            Message newMessage = channel.sendMessage(panelText)
                .setComponents(ActionRow.of(surveyButton))
                .complete();
            databaseManager.setState(PANEL_STATE_KEY, newMessage.getId());
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to post/update survey panel: " + e.getMessage());
        }
    }

    /**
     * Tries the stored id first; if that retrieve throws, for example because the message was
     * deleted, it scans the last 30 channel messages. There it takes the newest message by the bot
     * that carries the panel button. A null result makes the caller post a new panel.
     */
    private Message resolvePanelMessage(TextChannel channel, String selfUserId) {
        Optional<String> storedId = databaseManager.getState(PANEL_STATE_KEY);
        if (storedId.isPresent()) {
            try {
                return channel.retrieveMessageById(storedId.get()).complete();
            } catch (Exception ignored) {
            }
        }

        List<Message> recentMessages = channel.getHistory().retrievePast(30).complete();
        for (Message message : recentMessages) {
            // Messages from other authors are skipped, so a copied button from someone else is
            // never edited.
            if (!message.getAuthor().getId().equals(selfUserId)) {
                continue;
            }

            boolean hasPanelButton = message.getButtons().stream()
                .anyMatch(button -> PANEL_BUTTON_ID.equals(button.getId()));
            if (hasPanelButton) {
                return message;
            }
        }

        return null;
    }

    /**
     * An empty auto-role id turns role assignment off. A missing guild returns quietly, while a
     * missing role is logged.
     */
    private void assignAutoRole(String discordId) {
        String roleId = authService.getAutoRoleId();
        if (roleId.isEmpty()) {
            return;
        }

        JDA localJda = jda;
        if (localJda == null) {
            return;
        }

        Guild guild = localJda.getGuildById(authService.getGuildId());
        if (guild == null) {
            return;
        }

        Role role = guild.getRoleById(roleId);
        if (role == null) {
            plugin.getLogger().warning("Auto role not found by id: " + roleId);
            return;
        }

        // Fetches the member over REST instead of relying on the cache. Both the fetch and the
        // role grant are asynchronous, and their failures are only logged.
        guild.retrieveMemberById(discordId).queue(
            member -> guild.addRoleToMember(member, role).queue(
                success -> {
                },
                error -> plugin.getLogger().warning("Failed to assign auto-role: " + error.getMessage())
            ),
            error -> plugin.getLogger().warning("Failed to retrieve member for auto-role: " + error.getMessage())
        );
    }

    /**
     * Runtime auth is switched off first, and the field is cleared before shutdownNow, so
     * concurrent callers see null rather than an instance that is closing.
     */
    private void shutdownInternal() {
        authService.setRuntimeAuthEnabled(false);
        JDA local = jda;
        jda = null;
        if (local != null) {
            local.shutdownNow();
        }
    }

    /**
     * Missing or optional inputs become an empty string, and present ones are trimmed.
     */
    private String value(ModalInteractionEvent event, String id) {
        return Optional.ofNullable(event.getValue(id))
            .map(mapping -> mapping.getAsString().trim())
            .orElse("");
    }

    /**
     * This switch expression has no default, so adding a LoginApprovalStatus constant fails
     * compilation until it is handled here. PLAYER_OFFLINE after a deny click reads as a
     * successful deny; after an allow click it reads as an offline notice.
     */
    private String loginDecisionReply(String language, AuthService.LoginApprovalStatus status, boolean approveAction) {
        return switch (status) {
            case APPROVED -> tr(language, "discord.reply.login_allow_ok");
            case DENIED -> tr(language, "discord.reply.login_deny_ok");
            case REQUEST_NOT_FOUND -> tr(language, "discord.reply.login_request_not_found");
            case REQUEST_EXPIRED -> tr(language, "discord.reply.login_request_expired");
            case DISCORD_MISMATCH -> tr(language, "discord.reply.login_request_mismatch");
            case PLAYER_OFFLINE -> approveAction
                ? tr(language, "discord.reply.login_player_offline")
                : tr(language, "discord.reply.login_deny_ok");
        };
    }

    /**
     * Replaces the DM's text with the outcome and removes its buttons, so the request cannot be
     * clicked again. If that edit fails, the same text is sent as an ephemeral reply instead.
     */
    private void completeLoginDecisionInteraction(
        ButtonInteractionEvent event,
        String language,
        AuthService.LoginApprovalStatus status,
        boolean approveAction
    ) {
        String response = loginDecisionReply(language, status, approveAction);
        event.editMessage(response)
            .setComponents(List.of())
            .queue(
                ignored -> cleanupDecisionMessageLater(event.getMessage()),
                error -> event.reply(response).setEphemeral(true).queue()
            );
    }

    /**
     * The delay comes from config, defaults to 8 and is clamped at 0. A value of -5 becomes 0,
     * which turns deletion off, while 8 deletes the DM eight seconds after the edit. Both handlers
     * are empty, so a failed delete, such as on an already removed message, is silently dropped.
     */
    private void cleanupDecisionMessageLater(Message message) {
        int seconds = Math.max(0, plugin.getConfig().getInt("advanced.login_confirmation.dm_cleanup_seconds", 8));
        if (seconds == 0) {
            return;
        }
        message.delete().queueAfter(seconds, TimeUnit.SECONDS, success -> {
        }, ignored -> {
        });
    }

    /**
     * Maps a Discord locale tag to one of the service's languages.
     */
    private String userLanguage(String localeTag) {
        return authService.resolveDiscordLanguage(localeTag);
    }

    private String tr(String language, String key) {
        return authService.tr(language, key);
    }

    private String tr(String language, String key, Map<String, String> placeholders) {
        return authService.tr(language, key, placeholders);
    }

    /**
     * Gives the placeholder map an empty string instead of null for a missing nickname or IP
     * address.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }
}
