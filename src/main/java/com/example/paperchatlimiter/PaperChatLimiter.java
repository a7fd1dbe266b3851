/*
 * Runs a Paper chat-limiting plugin whose enable step builds the config, cooldown, mute and VL
 * managers and then registers a chat listener that reads them through the getters. It restores
 * saved mutes and starts a repeating main-thread task that lets VL decay. The disable step saves
 * mutes. One command dispatches on its first argument to reload, show VL, unmute or reset an
 * online player. Every subcommand and all tab completions are gated by the single permission
 * "chatlimiter.reload".
 */
package com.example.paperchatlimiter;

import com.example.paperchatlimiter.listener.ChatListener;
import com.example.paperchatlimiter.manager.ConfigManager;
import com.example.paperchatlimiter.manager.CooldownManager;
import com.example.paperchatlimiter.manager.MuteManager;
import com.example.paperchatlimiter.manager.VLManager;
import com.example.paperchatlimiter.util.MessageUtil;

import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.jetbrains.annotations.NotNull;

public class PaperChatLimiter extends JavaPlugin {

    private ConfigManager configManager;
    private CooldownManager cooldownManager;
    private MuteManager muteManager;
    private VLManager vlManager;

    @Override
    public void onEnable() {
        // Writes the bundled config to disk if it is absent, so the ConfigManager built next
        // always has a file to read.
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        cooldownManager = new CooldownManager();
        muteManager = new MuteManager(this);
        vlManager = new VLManager(this);

        // Must come after all four managers are assigned, because the listener's constructor
        // copies them from the getters once and would otherwise keep nulls.
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);

        // 恢复禁言状态
        muteManager.loadMutedPlayers();

        // 启动 VL 自动递减任务
        startVLDecayTask();

        getLogger().info("§aPaperChatLimiter 已启用，版本 " + getDescription().getVersion());
    }

    @Override
    public void onDisable() {
        // Guards the case where enabling failed before the mute manager was assigned, since
        // disable can still be called then.
        if (muteManager != null) {
            muteManager.saveMutedPlayers();
        }
        getLogger().info("§cPaperChatLimiter 已禁用");
    }

    private void startVLDecayTask() {
        // A BukkitRunnable timer runs on the main server thread, so tickDecay is not called
        // concurrently with itself; periods are in ticks, at 20 ticks per second.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (vlManager != null) {
                    vlManager.tickDecay();
                }
            }
        }.runTaskTimer(this, 60L, 300L); // 首次3秒后执行，之后每15秒
    }

    // ==================== 命令处理 ====================
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // A bare command prints the version and help lines and reports success, so the server does
        // not print a usage message.
        if (args.length == 0) {
            MessageUtil.send(sender, configManager.getMessage("prefix") + "&6PaperChatLimiter v" + getDescription().getVersion());
            sender.sendMessage("§7/paperchatlimiter reload §8- §f重载配置");
            sender.sendMessage("§7/paperchatlimiter vl <玩家> §8- §f查看玩家 VL");
            sender.sendMessage("§7/paperchatlimiter unmute <玩家> §8- §f解除禁言");
            sender.sendMessage("§7/paperchatlimiter reset <玩家> §8- §f重置 VL");
            return true;
        }

        if (args[0].equalsIgnoreCase("reload") || args[0].equalsIgnoreCase("rl")) {
            if (!sender.hasPermission("chatlimiter.reload")) {
                MessageUtil.send(sender, configManager.getMessage("no-permission"));
                return true;
            }
            reloadPluginConfig();
            MessageUtil.send(sender, configManager.getMessage("config-reloaded"));
            getLogger().info("§a配置已重载 (by " + sender.getName() + ")");
            return true;
        }

        // Viewing VL reuses the reload permission; there is no separate read permission.
        if (args[0].equalsIgnoreCase("vl") || args[0].equalsIgnoreCase("violation")) {
            if (!sender.hasPermission("chatlimiter.reload")) {
                MessageUtil.send(sender, configManager.getMessage("no-permission"));
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage("§7用法: /paperchatlimiter vl <玩家名>");
                return true;
            }
            // getPlayerExact matches only an online player with that exact name, so these
            // subcommands cannot act on offline players even if they have stored VL or mute state.
            Player target = getServer().getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage("§c玩家 " + args[1] + " 不在线。");
                return true;
            }
            UUID uuid = target.getUniqueId();
            int vlVal = vlManager.getVL(uuid);
            int total = vlManager.getTotalViolations(uuid);
            int lastThreshold = vlManager.getLastTriggeredThreshold(uuid);
            boolean muted = muteManager.isMuted(uuid);
            sender.sendMessage("§7======= §6VL 信息 §7=======");
            sender.sendMessage("§7玩家: §f" + target.getName());
            sender.sendMessage("§7当前 VL: §e" + vlVal + " §7/ " + configManager.getVLMax());
            sender.sendMessage("§7累计违规: §c" + total);
            sender.sendMessage("§7上次触发阈值: §b" + lastThreshold);
            sender.sendMessage("§7禁言状态: " + (muted ? "§c是" : "§a否"));
            return true;
        }

        if (args[0].equalsIgnoreCase("unmute")) {
            if (!sender.hasPermission("chatlimiter.reload")) {
                MessageUtil.send(sender, configManager.getMessage("no-permission"));
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage("§7用法: /paperchatlimiter unmute <玩家名>");
                return true;
            }
            Player target = getServer().getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage("§c玩家 " + args[1] + " 不在线。");
                return true;
            }
            muteManager.unmutePlayer(target.getUniqueId());
            sender.sendMessage("§a已解除 " + target.getName() + " 的禁言。");
            return true;
        }

        if (args[0].equalsIgnoreCase("reset")) {
            if (!sender.hasPermission("chatlimiter.reload")) {
                MessageUtil.send(sender, configManager.getMessage("no-permission"));
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage("§7用法: /paperchatlimiter reset <玩家名>");
                return true;
            }
            Player target = getServer().getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage("§c玩家 " + args[1] + " 不在线。");
                return true;
            }
            // Reset clears VL and then also lifts any mute, so one command returns the player to a
            // clean state.
            vlManager.reset(target.getUniqueId());
            muteManager.unmutePlayer(target.getUniqueId());
            sender.sendMessage("§a已重置 " + target.getName() + " 的 VL 和禁言状态。");
            return true;
        }

        // Returning false for an unknown subcommand lets the server show the usage text declared
        // for the command.
        return false;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // First argument completes to subcommand names; second argument completes to online player
        // names, which matches the online-only lookup used by the subcommands.
        if (args.length == 1 && sender.hasPermission("chatlimiter.reload")) {
            return List.of("reload", "rl", "vl", "unmute", "reset");
        }
        if (args.length == 2 && sender.hasPermission("chatlimiter.reload")) {
            return getServer().getOnlinePlayers().stream().map(Player::getName).toList();
        }
        return List.of();
    }

    /**
     * Order matters: the server's cached config is re-read first so that configManager.reload sees
     * new values, then cooldowns are cleared, VL settings are reloaded and mutes are read back
     * from storage.
     */
    public void reloadPluginConfig() {
        reloadConfig();
        configManager.reload();
        cooldownManager.cleanup();
        vlManager.reload();
        muteManager.loadMutedPlayers();
    }

    // ==================== Getters ====================
    public ConfigManager getConfigManager() { return configManager; }
    public CooldownManager getCooldownManager() { return cooldownManager; }
    public MuteManager getMuteManager() { return muteManager; }
    public VLManager getVLManager() { return vlManager; }
}
