// Stand-in for a Paper server (the host program, not rebuilt): loads the plugin named by
// plugin.yml into <folder>/plugins/<name>, ticks a main thread 20 times a second for tasks and
// console lines, runs async tasks on other threads, hands events to @EventHandler methods, keeps
// the online players and the whitelist, and prints what each player sees.
package standin.paper;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Serves one plugin from a single process: console lines and player actions queue onto a 20-tick
 * main loop, which turns them into events, commands and tab completions, while scheduler calls
 * feed that loop or a thread pool. Unlike Paper, only the plugin named by plugin.yml is loaded,
 * and commands are found by their declared names alone, with no aliases or permission checks.
 */
public final class PaperServer implements Server, PluginManager, BukkitScheduler {
    private final File folder;
    private final PrintStream out;
    private final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Set<UUID> whitelist = ConcurrentHashMap.newKeySet();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final MainThreadTasks tasks = new MainThreadTasks();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = message -> print(message);
    private JavaPlugin plugin;
    private Thread mainThread;
    private volatile boolean running;

    public PaperServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    public JavaPlugin start() throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            map.keySet().forEach(command -> commands.put(command.toString(), new PluginCommand(command.toString())));
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), logger(name), commands);
        print("[Server] Enabling " + name + " " + description.get("version"));
        plugin.onEnable();
        running = true;
        mainThread = new Thread(this::tickLoop, "Server thread");
        mainThread.start();
        return plugin;
    }

    public void stop() throws InterruptedException {
        running = false;
        mainThread.join();
        plugin.onDisable();
        async.shutdownNow();
        print("[Server] Stopped.");
    }

    /** Runs one console line on the main thread; the future completes when it has run. */
    public CompletableFuture<Void> console(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        runTask(plugin, () -> {
            try {
                handleLine(line);
            } finally {
                done.complete(null);
            }
        });
        return done;
    }

    private void handleLine(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> join(words);
            case "quit" -> withPlayer(words, player -> disconnect(player, " left the game"));
            case "say" -> {
                String[] parts = line.trim().split("\\s+", 3);
                withPlayer(words, player -> say(player, parts.length > 2 ? parts[2] : ""));
            }
            case "tab" -> {
                String[] parts = line.split(" ", 3);
                CommandSender sender = parts.length > 1 && !"console".equals(parts[1]) ? online(parts[1]) : console;
                if (sender != null && parts.length > 2) {
                    print("[Server] completions: " + complete(sender, parts[2]));
                }
            }
            default -> dispatch(console, line);
        }
    }

    private void join(String[] words) {
        if (words.length < 2 || online(words[1]) != null) {
            print("[Server] usage: join <name> [locale] [ip], for a player who is not online");
            return;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, uuid, words[1],
                words.length > 2 ? words[2] : "en_us", words.length > 3 ? words[3] : "127.0.0.1");
        names.put(uuid, words[1]);
        online.put(uuid, player);
        print("[Server] " + words[1] + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    private void withPlayer(String[] words, java.util.function.Consumer<StandInPlayer> action) {
        StandInPlayer player = words.length > 1 ? online(words[1]) : null;
        if (player == null) {
            print("[Server] no such player online");
            return;
        }
        action.accept(player);
    }

    private void say(StandInPlayer player, String text) {
        if (!text.startsWith("/")) {
            print("<" + player.getName() + "> " + text);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        callEvent(event);
        if (!event.isCancelled()) {
            // Dispatches the text as typed, so a handler that rewrites the event's message has no
            // effect here, unlike Paper, which runs the message left in the event.
            dispatch(player, text.substring(1));
        }
    }

    void disconnect(StandInPlayer player, String how) {
        if (online.remove(player.getUniqueId()) != null) {
            print("[Server] " + player.getName() + how);
            callEvent(new PlayerQuitEvent(player));
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // The executor's boolean result is dropped, whereas Bukkit's PluginCommand sends the
        // command's usage message when it returns false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private List<String> complete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null || words.length < 2) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private StandInPlayer online(String name) {
        return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    void print(String line) {
        out.println(line.replaceAll("\u00a7.", ""));
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                print("[" + time + " " + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // --- the API the plugin calls ---

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = online.get(uuid);
        if (player != null) {
            return player;
        }
        return new OfflinePlayer() {
            @Override
            public boolean isWhitelisted() {
                return PaperServer.this.isWhitelisted(uuid);
            }

            @Override
            public void setWhitelisted(boolean value) {
                PaperServer.this.setWhitelisted(uuid, value);
            }
        };
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    boolean isWhitelisted(UUID uuid) {
        return whitelist.contains(uuid);
    }

    void setWhitelisted(UUID uuid, boolean value) {
        if (value ? whitelist.add(uuid) : whitelist.remove(uuid)) {
            print("[Server] " + names.getOrDefault(uuid, uuid.toString()) + (value ? " added to" : " removed from") + " the whitelist");
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Priority and ignoreCancelled on @EventHandler are not read, so handlers run in
        // registration order and also see cancelled events, whereas Bukkit orders them by priority
        // and can skip cancelled ones; the owner argument is ignored too.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    private void callEvent(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    print("[Server] Could not pass " + event.getClass().getSimpleName() + " to the plugin");
                    (exception.getCause() != null ? exception.getCause() : exception).printStackTrace(out);
                }
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return tasks.add(task, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        return tasks.add(task, Math.max(1, delay), Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
        Task handle = new Task(task, 0, 0);
        async.execute(() -> handle.run(out));
        return handle;
    }

    private void tickLoop() {
        while (running) {
            long started = System.nanoTime();
            tasks.tick(out);
            long sleep = 50 - (System.nanoTime() - started) / 1_000_000;
            try {
                Thread.sleep(Math.max(1, sleep));
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;

        Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void run(PrintStream out) {
            if (cancelled) {
                return;
            }
            try {
                runnable.run();
            } catch (RuntimeException | Error exception) {
                out.println("[Server] A task threw an exception:");
                exception.printStackTrace(out);
            }
        }
    }

    /** Tasks for the main thread; added from any thread, run and rescheduled on the main thread. */
    private static final class MainThreadTasks {
        private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
        private final List<Task> scheduled = new ArrayList<>();
        private volatile long currentTick;

        Task add(Runnable runnable, long delay, long period) {
            Task task = new Task(runnable, currentTick + delay, period);
            incoming.add(task);
            return task;
        }

        void tick(PrintStream out) {
            currentTick++;
            for (Task task; (task = incoming.poll()) != null; ) {
                scheduled.add(task);
            }
            for (Task task : List.copyOf(scheduled)) {
                if (task.cancelled) {
                    scheduled.remove(task);
                } else if (task.nextTick <= currentTick) {
                    task.run(out);
                    if (task.period > 0) {
                        task.nextTick += task.period;
                    } else {
                        scheduled.remove(task);
                    }
                }
            }
        }
    }
}
