// Stand-in for the Paper server API (not Paper): a console server that loads plugin jars from
// plugins/ and lets a person join players, chat and type commands. See the README for its lines.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File root;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<Command, JavaPlugin> commandOwners = new HashMap<>();
    private final Thread mainThread = Thread.currentThread();

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public void sendMessage(Component message) { print(plain(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    /** A server whose plugins/ folder lies in root and which prints everything to out. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(jar);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // The main thread runs the console lines and a tick every 50 ms (20 ticks a second).
        long nextTick = System.currentTimeMillis() + 50;
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (line != null && !server.run(line)) break;
            if (System.currentTimeMillis() >= nextTick) {
                server.tick();
                nextTick += 50;
            }
        }
        System.exit(0);
    }

    /** Loads a plugin jar (or classes folder) as the server does, enables it and returns it. */
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, Server.class.getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        YamlConfiguration yaml;
        try (InputStream in = descriptor.openStream()) {
            yaml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        for (Command command : description.getCommands()) {
            commandOwners.put(command, plugin);
            commands.put(command.getName(), command);
            for (String alias : command.getAliases()) commands.put(alias.toLowerCase(), command);
        }
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Runs one console line; returns false after stop. */
    public boolean run(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        String name = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "stop" -> {
                plugins.forEach(JavaPlugin::onDisable);
                return false;
            }
            case "join" -> {
                String[] permissions = words.length > 2 ? words[2].split(" ") : new String[0];
                players.put(name, new Player(this, name, Arrays.asList(permissions)));
                print(name + " joined the game");
            }
            case "quit" -> {
                Player player = players.get(name);
                if (player != null) removePlayer(player);
            }
            case "chat" -> {
                Player player = players.get(name);
                String text = words.length > 2 ? words[2] : "";
                if (player == null) {
                    print("No player " + name);
                } else if (text.startsWith("/")) {
                    dispatchCommand(player, text.substring(1));
                } else {
                    chat(player, text);
                }
            }
            case "tab" -> {
                Player player = players.get(name);
                if (player != null && words.length > 2) tabComplete(player, words[2]);
            }
            case "" -> { }
            default -> dispatchCommand(console, line.trim());
        }
        return true;
    }

    /** Advances the scheduler by one tick. */
    public void tick() {
        scheduler.tick();
    }

    private void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        // As on Paper, the chat event is handled off the main thread; the server waits for it.
        Thread chatThread = new Thread(() -> pluginManager.callEvent(event));
        chatThread.start();
        try {
            chatThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (event.isCancelled()) return;
        String line = "<" + player.getName() + "> " + text;
        for (Player other : getOnlinePlayers()) other.sendMessage(line);
        console.sendMessage(line);
    }

    private void tabComplete(Player player, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) return;
        List<String> suggestions = commandOwners.get(command).onTabComplete(
                player, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[tab " + player.getName() + "] " + (suggestions == null ? "" : String.join(" ", suggestions)));
    }

    /** Removes a player who quit or was kicked and fires PlayerQuitEvent. */
    public void removePlayer(Player player) {
        // The player leaves the online list before PlayerQuitEvent fires, so quit handlers cannot
        // find them by name; on Paper the player is still online during that event.
        players.remove(player.getName());
        pluginManager.callEvent(new PlayerQuitEvent(player));
        print(player.getName() + " left the game");
    }

    /** Prints a line to the console, colour codes removed. */
    public void print(String text) {
        out.println(text.replaceAll("§.", ""));
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ==================== what the plugin calls ====================

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandSender getConsoleSender() { return console; }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    /** True on the thread that built the server, which runs its lines and ticks. */
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public Player getPlayerExact(String name) {
        // Lookup is by exact, case-sensitive name here, unlike Bukkit, whose getPlayerExact
        // ignores case.
        return players.get(name);
    }

    public void broadcast(Component message) {
        for (Player player : getOnlinePlayers()) player.sendMessage(message);
        console.sendMessage(message);
    }

    /**
     * Runs a command as the sender. A command that no plugin declares stands for one of the
     * server's own and is only printed as run.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            print("[command] " + commandLine);
            // An undeclared command is printed and reported as handled; Bukkit's dispatchCommand
            // returns false when no command matches.
            return true;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!commandOwners.get(command).onCommand(sender, command, words[0], args)) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
        return true;
    }
}
