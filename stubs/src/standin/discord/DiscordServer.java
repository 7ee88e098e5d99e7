// Stand-in for Discord's servers (not reachable here): the REST routes and the gateway that
// DiscordAuth's JDA calls use, on loopback, with one guild holding one text channel, three roles
// and the members that joined from the console. It keeps messages, DMs and roles in memory and
// prints what Discord users would see. JSON goes through JDA's own DataObject and DataArray.
package standin.discord;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class DiscordServer {
    public static final String TOKEN = "standin-bot-token";
    public static final String GUILD_ID = "100000000000000001";
    public static final String CHANNEL_ID = "100000000000000002";
    public static final String BOT_ROLE_ID = "100000000000000003";
    public static final String AUTO_ROLE_ID = "100000000000000004";
    private static final String API_PATH = "/api/v10/";
    private static final int EPHEMERAL = 64;

    private final PrintStream out;
    private final AtomicLong idCounter = new AtomicLong();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, DataObject> messages = new LinkedHashMap<>();
    private final Map<String, String> ephemeralTo = new HashMap<>();
    private final Map<String, Interaction> interactions = new HashMap<>();
    private final Map<String, DataObject> openForms = new HashMap<>();
    private final User bot;
    private DataArray commands = DataArray.empty();
    private final ExecutorService httpThreads = Executors.newFixedThreadPool(4);
    private HttpServer http;
    private Gateway gateway;

    public DiscordServer(PrintStream out) {
        this.out = out;
        bot = addUser("DiscordAuth", "100000000000000010", "en-US");
        bot.roles.add(BOT_ROLE_ID);
        addUser("admin", "100000000000000011", "en-US");
    }

    public void start(int restPort, int gatewayPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        http.createContext(API_PATH, this::handleHttp);
        http.setExecutor(httpThreads);
        http.start();
        gateway = new Gateway(new InetSocketAddress("127.0.0.1", gatewayPort));
        gateway.setReuseAddr(true);
        gateway.start();
        gateway.started.await();
        if (gateway.failure != null) {
            throw gateway.failure;
        }
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        httpThreads.shutdownNow();
        gateway.stop(1000);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API_PATH;
    }

    public String gatewayUrl() {
        return "ws://127.0.0.1:" + gateway.getPort() + "/";
    }

    public List<String> configValues() {
        return List.of(
                "discord.bot_token: \"" + TOKEN + "\"",
                "discord.guild_id: \"" + GUILD_ID + "\"",
                "discord.channel_id: \"" + CHANNEL_ID + "\"",
                "discord.api_url: \"" + apiUrl() + "\"",
                "discord.gateway_url: \"" + gatewayUrl() + "\"",
                "advanced.auto_role_id: \"" + AUTO_ROLE_ID + "\"   (the role \"Linked\"; the bot's role is " + BOT_ROLE_ID + ")");
    }

    public synchronized String userId(String name) {
        User user = users.get(name.toLowerCase());
        return user == null ? null : user.id;
    }

    /** One console line after "discord". */
    public synchronized void console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        User user = words.length > 1 ? users.get(words[1].toLowerCase()) : null;
        String rest = words.length > 2 ? words[2] : "";
        if ("join".equals(words[0]) && words.length > 1) {
            if (user == null) {
                user = addUser(words[1], null, rest.isBlank() ? "en-US" : rest.trim());
            }
            print("[Discord] " + user.name + " is in the guild (locale " + user.locale + ")");
            return;
        }
        if (user == null) {
            print("[Discord] unknown user; first: discord join <user> [locale]");
            return;
        }
        switch (words[0]) {
            case "click" -> click(user, rest);
            case "form" -> submitForm(user, rest);
            case "slash" -> slash(user, rest.split("\\s+"));
            case "dms" -> {
                user.dmsOpen = !"off".equalsIgnoreCase(rest.trim());
                print("[Discord] " + user.name + "'s DMs are " + (user.dmsOpen ? "open" : "closed"));
            }
            default -> print("[Discord] commands: join, click, form, slash, dms");
        }
    }

    // --- console actions: interactions sent to the bot ---

    /**
     * Presses the newest matching button the user can see. A full custom id that only stands in a
     * message the user cannot see is pressed anyway, as a forged click would be, to try the
     * bot's check of who clicked.
     */
    private void click(User user, String customId) {
        List<String> ids = new ArrayList<>(messages.keySet());
        for (int i = 2 * ids.size() - 1; i >= 0 && !customId.isBlank(); i--) {
            DataObject message = messages.get(ids.get(i % ids.size()));
            boolean visible = visibleTo(message, user);
            if (i >= ids.size() ? !visible : visible) {
                continue;
            }
            for (DataObject button : buttons(message)) {
                String id = button.getString("custom_id", "");
                if (visible ? id.startsWith(customId) : id.equals(customId)) {
                    print("[Discord] " + user.name + " presses \"" + button.getString("label", "") + "\""
                            + (visible ? "" : " in a message they cannot see"));
                    DataObject data = DataObject.empty().put("custom_id", id).put("component_type", 2);
                    sendInteraction(user, 3, message.getString("channel_id"), data, message);
                    return;
                }
            }
        }
        print("[Discord] " + user.name + " sees no button " + customId);
    }

    private void submitForm(User user, String values) {
        DataObject form = openForms.remove(user.id);
        if (form == null) {
            print("[Discord] no form is open for " + user.name);
            return;
        }
        String[] answers = values.split("\\|", -1);
        DataArray rows = DataArray.empty();
        DataArray inputs = form.getArray("components");
        for (int i = 0; i < inputs.length(); i++) {
            DataObject input = inputs.getObject(i).getArray("components").getObject(0);
            rows.add(DataObject.empty().put("type", 1).put("components", DataArray.empty().add(DataObject.empty()
                    .put("type", 4)
                    .put("custom_id", input.getString("custom_id"))
                    .put("value", i < answers.length ? answers[i] : ""))));
        }
        print("[Discord] " + user.name + " sends the form \"" + form.getString("title", "") + "\"");
        DataObject data = DataObject.empty().put("custom_id", form.getString("custom_id")).put("components", rows);
        sendInteraction(user, 5, form.getString("channel_id"), data, null);
    }

    /**
     * Always sends the first registered command, whatever its name, with the first word as its
     * subcommand and an optional user option. On Discord the user picks among all registered
     * commands.
     */
    private void slash(User user, String[] words) {
        if (commands.isEmpty()) {
            print("[Discord] no slash command is registered");
            return;
        }
        DataObject sub = DataObject.empty().put("name", words[0]).put("type", 1);
        DataObject data = DataObject.empty()
                .put("id", commands.getObject(0).getString("id"))
                .put("name", commands.getObject(0).getString("name"))
                .put("type", 1)
                .put("guild_id", GUILD_ID)
                .put("options", DataArray.empty().add(sub));
        User target = words.length > 1 ? users.get(words[1].toLowerCase()) : null;
        if (target != null) {
            sub.put("options", DataArray.empty().add(DataObject.empty().put("name", "user").put("type", 6).put("value", target.id)));
            data.put("resolved", DataObject.empty().put("users", DataObject.empty().put(target.id, target.json())));
        }
        print("[Discord] " + user.name + " runs /" + data.getString("name") + " " + String.join(" ", words));
        sendInteraction(user, 2, CHANNEL_ID, data, null);
    }

    private void sendInteraction(User user, int type, String channelId, DataObject data, DataObject message) {
        Interaction interaction = new Interaction(nextId(), UUID.randomUUID().toString(), user, channelId,
                message == null ? null : message.getString("id"));
        interactions.put(interaction.id, interaction);
        // app_permissions is one fixed value whatever the channel or user, whereas Discord reports
        // the bot's permissions computed for that channel.
        DataObject payload = DataObject.empty()
                .put("id", interaction.id)
                .put("application_id", bot.id)
                .put("type", type)
                .put("token", interaction.token)
                .put("version", 1)
                .put("channel_id", channelId)
                .put("locale", user.locale)
                .put("data", data)
                .put("app_permissions", "8")
                .put("entitlements", DataArray.empty());
        if (message != null) {
            payload.put("message", message);
        }
        if (CHANNEL_ID.equals(channelId)) {
            payload.put("guild_id", GUILD_ID)
                    .put("guild_locale", "en-US")
                    .put("guild", DataObject.empty().put("id", GUILD_ID).put("locale", "en-US").put("features", DataArray.empty()))
                    .put("channel", textChannel())
                    .put("member", user.member())
                    .put("context", "0")
                    .put("authorizing_integration_owners", DataObject.empty().put("0", GUILD_ID));
        } else {
            payload.put("channel", DataObject.empty().put("id", channelId).put("type", 1)
                            .put("recipients", DataArray.empty().add(bot.json())))
                    .put("user", user.json())
                    .put("context", "1")
                    .put("authorizing_integration_owners", DataObject.empty().put("0", GUILD_ID));
        }
        gateway.dispatch("INTERACTION_CREATE", payload);
    }

    // --- REST ---

    private void handleHttp(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(API_PATH.length()).split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Interaction callbacks and their webhook routes are authorized by the interaction's token.
        boolean interaction = "interactions".equals(path[0]) || "webhooks".equals(path[0]);
        Reply reply;
        if (!interaction && !("Bot " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply = error(401, 0, "401: Unauthorized");
        } else {
            synchronized (this) {
                try {
                    reply = route(exchange.getRequestMethod(), path, body.isEmpty() ? null : body, exchange.getRequestURI().getQuery());
                } catch (RuntimeException exception) {
                    exception.printStackTrace(out);
                    reply = error(400, 50035, "Invalid Form Body");
                }
            }
        }
        byte[] bytes = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        // Replies carry no rate-limit headers, unlike Discord, so a client never has to wait on a
        // bucket here.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    private Reply route(String method, String[] p, String body, String query) {
        String route = method + " " + String.join("/", p).replaceAll("\\d{5,}", "{id}")
                .replaceAll("^(webhooks|interactions)/\\{id}/[^/]+", "$1/{id}/{token}");
        switch (route) {
            case "GET users/@me":
                return ok(bot.json().put("verified", true).put("mfa_enabled", false));
            case "GET users/{id}": {
                User user = byId(p[1]);
                return user == null ? error(404, 10013, "Unknown User") : ok(user.json());
            }
            case "POST users/@me/channels": {
                User user = byId(DataObject.fromJson(body).getString("recipient_id"));
                return user == null ? error(404, 10013, "Unknown User") : ok(dmChannel(user));
            }
            case "PUT applications/{id}/guilds/{id}/commands":
                return ok(registerCommands(DataArray.fromJson(body)));
            case "GET channels/{id}/messages":
                return ok(history(p[1], query));
            case "GET channels/{id}/messages/{id}": {
                DataObject message = messages.get(p[3]);
                return message == null || !message.getString("channel_id").equals(p[1]) ? unknownMessage() : ok(message);
            }
            case "POST channels/{id}/messages":
                return postMessage(p[1], DataObject.fromJson(body));
            // Unlike Discord, the message is found by its id alone. The channel id in the path is
            // not checked against the message's channel.
            case "PATCH channels/{id}/messages/{id}": {
                DataObject message = messages.get(p[3]);
                return message == null ? unknownMessage() : ok(edit(message, DataObject.fromJson(body)));
            }
            case "DELETE channels/{id}/messages/{id}":
            // The webhook token in the path is never checked. "@original" is looked up as a
            // literal message id, so it gives Unknown Message, where Discord would delete the
            // interaction's first response.
            case "DELETE webhooks/{id}/{token}/messages/{id}": {
                DataObject message = messages.remove(p[p.length - 1]);
                if (message == null) {
                    return unknownMessage();
                }
                print(where(message) + " message deleted: " + message.getString("content", ""));
                return new Reply(204, null);
            }
            case "GET guilds/{id}/members/{id}": {
                User user = byId(p[3]);
                return user == null ? error(404, 10007, "Unknown Member") : ok(user.member());
            }
            // Any role id is accepted and no hierarchy or permission check is made. Discord
            // answers 10011 Unknown Role for an id not in the guild, and 403 when the bot's
            // highest role is not above it.
            case "PUT guilds/{id}/members/{id}/roles/{id}": {
                User user = byId(p[3]);
                if (user == null) {
                    return error(404, 10007, "Unknown Member");
                }
                user.roles.add(p[5]);
                print("[Discord] " + user.name + " now has the role " + roleName(p[5]));
                return new Reply(204, null);
            }
            case "POST interactions/{id}/{token}/callback":
                return callback(p[1], p[2], DataObject.fromJson(body));
            default:
                print("[Discord] unhandled request " + method + " " + String.join("/", p));
                return error(404, 0, "404: Not Found");
        }
    }

    private Reply callback(String interactionId, String token, DataObject body) {
        // Interactions never expire here, while Discord needs a callback within a few seconds. The
        // entry is removed on its first callback, so a second one gets 10062 here, where Discord
        // reports 40060 (already acknowledged).
        Interaction interaction = interactions.remove(interactionId);
        if (interaction == null || !interaction.token.equals(token)) {
            return error(404, 10062, "Unknown interaction");
        }
        DataObject data = body.optObject("data").orElseGet(DataObject::empty);
        switch (body.getInt("type")) {
            case 4 -> {
                DataObject message = store(interaction.channelId, data);
                if ((data.getInt("flags", 0) & EPHEMERAL) != 0) {
                    ephemeralTo.put(message.getString("id"), interaction.user.id);
                }
                show(message, "");
            }
            case 7 -> {
                DataObject message = messages.get(interaction.messageId);
                if (message == null) {
                    return unknownMessage();
                }
                edit(message, data);
            }
            case 9 -> {
                openForms.put(interaction.user.id, data.put("channel_id", interaction.channelId));
                List<String> fields = new ArrayList<>();
                data.getArray("components").stream(DataArray::getObject).forEach(row -> {
                    DataObject input = row.getArray("components").getObject(0);
                    fields.add(input.getString("custom_id") + " \"" + input.getString("label") + "\""
                            + (input.getBoolean("required", true) ? " (required)" : ""));
                });
                print("[Discord] form \"" + data.getString("title") + "\" opened for " + interaction.user.name + ": "
                        + String.join(", ", fields));
            }
            // Only response types 4, 7 and 9 are handled. Deferred responses (5 and 6) and the
            // other types that Discord accepts get 400 here.
            default -> {
                return error(400, 50035, "Invalid Form Body");
            }
        }
        return new Reply(204, null);
    }

    private DataArray registerCommands(DataArray requested) {
        DataArray registered = DataArray.empty();
        for (int i = 0; i < requested.length(); i++) {
            DataObject command = requested.getObject(i);
            registered.add(DataObject.empty()
                    .put("id", nextId())
                    .put("application_id", bot.id)
                    .put("guild_id", GUILD_ID)
                    .put("version", nextId())
                    .put("type", command.getInt("type", 1))
                    .put("name", command.getString("name"))
                    .put("description", command.getString("description", ""))
                    .put("options", command.optArray("options").orElseGet(DataArray::empty)));
            String subcommands = command.optArray("options").orElseGet(DataArray::empty).stream(DataArray::getObject)
                    .map(option -> option.getString("name")).collect(Collectors.joining(", "));
            print("[Discord] slash command registered: /" + command.getString("name") + " (" + subcommands + ")");
        }
        commands = registered;
        return registered;
    }

    private DataArray history(String channelId, String query) {
        // Only limit is read: before, after and around are ignored, and limit has no upper bound,
        // whereas Discord caps it at 100.
        int limit = query != null && query.matches(".*limit=\\d+.*") ? Integer.parseInt(query.replaceAll(".*limit=(\\d+).*", "$1")) : 50;
        List<DataObject> found = messages.values().stream()
                .filter(message -> message.getString("channel_id").equals(channelId)
                        && !ephemeralTo.containsKey(message.getString("id")))
                .collect(Collectors.toList());
        DataArray newestFirst = DataArray.empty();
        for (int i = found.size() - 1; i >= 0 && newestFirst.length() < limit; i--) {
            newestFirst.add(found.get(i));
        }
        return newestFirst;
    }

    private Reply postMessage(String channelId, DataObject body) {
        User recipient = users.values().stream().filter(user -> channelId.equals(user.dmChannelId)).findFirst().orElse(null);
        if (!CHANNEL_ID.equals(channelId) && recipient == null) {
            return error(404, 10003, "Unknown Channel");
        }
        if (recipient != null && !recipient.dmsOpen) {
            print("[Discord] a DM to " + recipient.name + " was refused: their DMs are closed");
            return error(403, 50007, "Cannot send messages to this user");
        }
        DataObject message = store(channelId, body);
        show(message, "");
        return ok(message);
    }

    private DataObject store(String channelId, DataObject body) {
        DataObject message = DataObject.empty()
                .put("id", nextId())
                .put("type", 0)
                .put("channel_id", channelId)
                .put("author", bot.json())
                .put("content", body.getString("content", ""))
                .put("components", body.optArray("components").orElseGet(DataArray::empty))
                .put("timestamp", OffsetDateTime.now().toString())
                .put("edited_timestamp", null)
                .put("flags", body.getInt("flags", 0))
                .put("tts", false)
                .put("pinned", false)
                .put("mention_everyone", false)
                .put("mentions", DataArray.empty())
                .put("mention_roles", DataArray.empty())
                .put("attachments", DataArray.empty())
                .put("embeds", DataArray.empty());
        if (CHANNEL_ID.equals(channelId)) {
            message.put("guild_id", GUILD_ID);
        }
        messages.put(message.getString("id"), message);
        return message;
    }

    private DataObject edit(DataObject message, DataObject body) {
        body.opt("content").ifPresent(content -> message.put("content", content));
        body.optArray("components").ifPresent(components -> message.put("components", components));
        message.put("edited_timestamp", OffsetDateTime.now().toString());
        show(message, " (edited)");
        return message;
    }

    private DataObject dmChannel(User user) {
        if (user.dmChannelId == null) {
            user.dmChannelId = nextId();
        }
        return DataObject.empty().put("id", user.dmChannelId).put("type", 1).put("last_message_id", null)
                .put("recipients", DataArray.empty().add(user.json()));
    }

    // --- gateway ---

    private DataObject guild() {
        DataArray members = DataArray.empty();
        users.values().forEach(user -> members.add(user.member()));
        return DataObject.empty()
                .put("id", GUILD_ID)
                .put("name", "Stand-in Guild")
                .put("owner_id", userId("admin"))
                .put("unavailable", false)
                .put("member_count", members.length())
                .put("members", members)
                .put("roles", DataArray.empty()
                        .add(role(GUILD_ID, "@everyone", 0, "68608"))
                        .add(role(AUTO_ROLE_ID, "Linked", 1, "0"))
                        .add(role(BOT_ROLE_ID, "DiscordAuth", 2, "8")))
                .put("channels", DataArray.empty().add(textChannel()))
                .put("threads", DataArray.empty())
                .put("guild_scheduled_events", DataArray.empty())
                .put("emojis", DataArray.empty())
                .put("stickers", DataArray.empty())
                .put("voice_states", DataArray.empty())
                .put("presences", DataArray.empty())
                .put("features", DataArray.empty())
                .put("afk_timeout", 300)
                .put("preferred_locale", "en-US");
    }

    private static DataObject role(String id, String name, int position, String permissions) {
        return DataObject.empty().put("id", id).put("name", name).put("position", position).put("permissions", permissions)
                .put("color", 0).put("hoist", false).put("managed", false).put("mentionable", false);
    }

    private static DataObject textChannel() {
        return DataObject.empty().put("id", CHANNEL_ID).put("type", 0).put("guild_id", GUILD_ID).put("name", "auth")
                .put("position", 0).put("nsfw", false).put("permission_overwrites", DataArray.empty());
    }

    private final class Gateway extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);
        private final Set<WebSocket> identified = new LinkedHashSet<>();
        private volatile Exception failure;
        /**
         * One counter serves every connection, while Discord numbers each session's dispatches on
         * their own. A second identified connection therefore sees gaps in its sequence numbers.
         */
        private long sequence;

        Gateway(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            send(connection, DataObject.empty().put("op", 10).put("d", DataObject.empty().put("heartbeat_interval", 41250)));
        }

        @Override
        public void onMessage(WebSocket connection, String text) {
            DataObject payload = DataObject.fromJson(text);
            synchronized (DiscordServer.this) {
                switch (payload.getInt("op")) {
                    case 1 -> send(connection, DataObject.empty().put("op", 11));
                    case 2 -> identify(connection, payload.getObject("d"));
                    // A resume is always refused with an invalid session marked not resumable, so
                    // the client must identify again. Discord resumes a live session and replays
                    // the events it missed.
                    case 6 -> send(connection, DataObject.empty().put("op", 9).put("d", false));
                    default -> {
                    }
                }
            }
        }

        private void identify(WebSocket connection, DataObject data) {
            if (!TOKEN.equals(data.getString("token", "").replaceFirst("^Bot ", ""))) {
                print("[Discord] a bot tried to connect with a wrong token");
                connection.close(4004, "Authentication failed.");
                return;
            }
            identified.add(connection);
            sendDispatch(connection, "READY", DataObject.empty()
                    .put("v", 10)
                    .put("user", bot.json().put("verified", true))
                    .put("guilds", DataArray.empty().add(DataObject.empty().put("id", GUILD_ID).put("unavailable", true)))
                    .put("session_id", UUID.randomUUID().toString())
                    .put("resume_gateway_url", gatewayUrl())
                    .put("private_channels", DataArray.empty())
                    .put("application", DataObject.empty().put("id", bot.id).put("flags", 0)));
            sendDispatch(connection, "GUILD_CREATE", guild());
            print("[Discord] the bot " + bot.name + " is online");
        }

        void dispatch(String type, DataObject data) {
            identified.removeIf(WebSocket::isClosed);
            identified.forEach(connection -> sendDispatch(connection, type, data));
        }

        private void sendDispatch(WebSocket connection, String type, DataObject data) {
            send(connection, DataObject.empty().put("op", 0).put("t", type).put("s", ++sequence).put("d", data));
        }

        private void send(WebSocket connection, DataObject payload) {
            if (connection.isOpen()) {
                connection.send(payload.toString());
            }
        }

        @Override
        public void onClose(WebSocket connection, int code, String reason, boolean remote) {
            synchronized (DiscordServer.this) {
                if (identified.remove(connection)) {
                    print("[Discord] the bot " + bot.name + " is offline");
                }
            }
        }

        @Override
        public void onError(WebSocket connection, Exception exception) {
            if (connection == null) {
                failure = exception;
                started.countDown();
            }
        }
    }

    // --- state and printing ---

    private User addUser(String name, String id, String locale) {
        User user = new User(id == null ? nextId() : id, name, locale);
        users.put(name.toLowerCase(), user);
        return user;
    }

    private User byId(String id) {
        return users.values().stream().filter(user -> user.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Keeps the snowflake layout of a millisecond time above bit 22. The low 22 bits are one
     * running counter in place of Discord's worker, process and increment fields, so ids from one
     * instance never repeat until that counter wraps.
     */
    private String nextId() {
        return String.valueOf(((System.currentTimeMillis() - 1420070400000L) << 22) | (idCounter.incrementAndGet() & 0x3FFFFF));
    }

    private boolean visibleTo(DataObject message, User user) {
        String id = message.getString("id");
        String channelId = message.getString("channel_id");
        return CHANNEL_ID.equals(channelId) ? ephemeralTo.getOrDefault(id, user.id).equals(user.id) : channelId.equals(user.dmChannelId);
    }

    private static List<DataObject> buttons(DataObject message) {
        List<DataObject> buttons = new ArrayList<>();
        message.getArray("components").stream(DataArray::getObject)
                .forEach(row -> row.optArray("components").orElseGet(DataArray::empty).stream(DataArray::getObject).forEach(buttons::add));
        return buttons;
    }

    private void show(DataObject message, String note) {
        String buttons = buttons(message).stream()
                .map(button -> button.getString("label", "") + ": " + button.getString("custom_id", ""))
                .collect(Collectors.joining(" | "));
        print(where(message) + note + " " + bot.name + ": " + message.getString("content", "")
                + (buttons.isEmpty() ? "" : " [" + buttons + "]"));
    }

    private String where(DataObject message) {
        String channelId = message.getString("channel_id");
        if (!CHANNEL_ID.equals(channelId)) {
            return users.values().stream().filter(user -> channelId.equals(user.dmChannelId))
                    .map(user -> "[Discord DM to " + user.name + "]").findFirst().orElse("[Discord DM]");
        }
        String only = ephemeralTo.get(message.getString("id"));
        return only == null ? "[Discord #auth]" : "[Discord #auth, only " + byId(only).name + " sees]";
    }

    private String roleName(String id) {
        return AUTO_ROLE_ID.equals(id) ? "Linked" : BOT_ROLE_ID.equals(id) ? "DiscordAuth" : id;
    }

    private void print(String line) {
        out.println(line);
    }

    private static Reply ok(Object body) {
        return new Reply(200, body.toString());
    }

    private static Reply unknownMessage() {
        return error(404, 10008, "Unknown Message");
    }

    private static Reply error(int status, int code, String message) {
        return new Reply(status, DataObject.empty().put("code", code).put("message", message).toString());
    }

    private record Reply(int status, String body) {
    }

    private record Interaction(String id, String token, User user, String channelId, String messageId) {
    }

    private final class User {
        private final String id;
        private final String name;
        private final String locale;
        private final Set<String> roles = new LinkedHashSet<>();
        private boolean dmsOpen = true;
        private String dmChannelId;

        User(String id, String name, String locale) {
            this.id = id;
            this.name = name;
            this.locale = locale;
        }

        DataObject json() {
            return DataObject.empty().put("id", id).put("username", name).put("global_name", null).put("discriminator", "0")
                    .put("avatar", null).put("bot", this == bot).put("public_flags", 0);
        }

        /**
         * Every member reports the same fixed join time, whereas Discord gives the moment each
         * member joined.
         */
        DataObject member() {
            return DataObject.empty().put("user", json()).put("roles", DataArray.fromCollection(roles))
                    .put("joined_at", "2024-01-01T00:00:00+00:00").put("deaf", false).put("mute", false)
                    .put("flags", 0).put("pending", false);
        }
    }
}
