/*
 * Filters chat from an async event at the lowest priority, applying checks in a fixed order: mute,
 * then the general cooldown, then the duplicate-message cooldown, then repeat-spam detection. The
 * first check that fails cancels the message and returns. A message that passes updates the
 * cooldown manager's last-message time and record, and stores its repeat count here. Spam is
 * routed to the VL action framework when it is enabled, and otherwise to a path that warns and
 * then mutes. Per-player state lives in concurrent maps because chat events arrive off the main
 * thread, and kicks and console commands are scheduled back onto the main thread.
 */
package com.example.paperchatlimiter.listener;

import com.example.paperchatlimiter.PaperChatLimiter;
import com.example.paperchatlimiter.manager.ConfigManager;
import com.example.paperchatlimiter.manager.CooldownManager;
import com.example.paperchatlimiter.manager.MuteManager;
import com.example.paperchatlimiter.manager.VLManager;
import com.example.paperchatlimiter.util.MessageUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class ChatListener implements Listener {

    private final PaperChatLimiter plugin;
    private final ConfigManager cfg;
    private final CooldownManager cooldown;
    private final MuteManager mute;
    private final VLManager vl;

    /**
     * Warnings issued by the default spam path; cleared whenever the player is muted or quits.
     */
    private final Map<UUID, WarningCount> warnTracker = new ConcurrentHashMap<>();
    /**
     * Time of the last warning in milliseconds, used to rate-limit warnings so rapid spam does not
     * burn through the warning count at once.
     */
    private final Map<UUID, Long> lastWarnTime = new ConcurrentHashMap<>();
    /** How many times in a row the player's last recorded message was sent inside the window. */
    private final Map<UUID, Integer> repeatCounts = new ConcurrentHashMap<>();

    /**
     * The plugin's managers must already exist, because they are captured here once. A config
     * reload keeps the same ConfigManager object, so these references stay valid after a reload.
     */
    public ChatListener(PaperChatLimiter plugin) {
        this.plugin = plugin;
        this.cfg = plugin.getConfigManager();
        this.cooldown = plugin.getCooldownManager();
        this.mute = plugin.getMuteManager();
        this.vl = plugin.getVLManager();
    }

    /**
     * Bypass needs both the global bypass switch and the specific permission; with the switch off,
     * no permission helps.
     */
    private boolean canBypass(Player player, String permission) {
        return cfg.isBypassEnabled() && player.hasPermission(permission);
    }

    /**
     * LOWEST priority runs this before other handlers, so later listeners already see the
     * cancellation.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // 1. 禁言检查
        if (mute.isMuted(uuid)) {
            // The event is cancelled first and un-cancelled only for bypassers, who then return
            // early and skip the cooldown and spam checks entirely.
            event.setCancelled(true);
            if (canBypass(player, cfg.getBypassMute())) {
                event.setCancelled(false);
                return;
            }
            if (mute.isPermanentMute(uuid)) {
                player.sendMessage(MessageUtil.colorize(cfg.getMessage("while-muted-permanent")));
            } else {
                String remaining = mute.getRemainingTime(uuid);
                // A null remaining time is shown as "?" rather than failing the replace.
                String msg = cfg.getMessage("while-muted").replace("{duration}", remaining != null ? remaining : "?");
                player.sendMessage(MessageUtil.colorize(msg));
            }
            return;
        }

        // 2. 普通冷却检查
        long pendingCooldown = cooldown.getCooldownRemaining(uuid, cfg.getCooldownSeconds());
        // Remaining time is in milliseconds and is shown as whole seconds plus one, e.g. 1500 ms
        // shows 2 and 2000 ms shows 3, so a positive wait never shows as 0.
        if (pendingCooldown > 0 && !canBypass(player, cfg.getBypassCooldown())) {
            event.setCancelled(true);
            if (cfg.isShowCooldownMessage()) {
                String msg = cfg.getMessage("cooldown").replace("{time}", String.valueOf(pendingCooldown / 1000 + 1));
                player.sendMessage(MessageUtil.colorize(msg));
            }
            return;
        }

        // 3. 重复消息冷却
        String message = getPlainText(event.message());
        // Blank messages are neither cancelled nor recorded, so they leave cooldowns and repeat
        // counts untouched.
        if (message == null || message.isBlank()) return;

        // The same three flags are used for every normalization here, so the current and previous
        // messages are compared on equal terms.
        String normalized = MessageUtil.normalize(message,
                cfg.isSpamIgnoreCase(), cfg.isSpamTrimMessage(), cfg.isSpamIgnoreSpecialChars());

        long duplicateCooldown = cooldown.getDuplicateCooldownRemaining(
                uuid, message, cfg.getDuplicateCooldownSeconds(),
                cfg.isSpamIgnoreCase(), cfg.isSpamTrimMessage(), cfg.isSpamIgnoreSpecialChars());
        // The duplicate cooldown is skipped with the general cooldown bypass permission; there is
        // no separate one.
        if (duplicateCooldown > 0 && !canBypass(player, cfg.getBypassCooldown())) {
            event.setCancelled(true);
            if (cfg.isShowCooldownMessage()) {
                String msg = cfg.getMessage("cooldown-duplicate").replace("{time}", String.valueOf(duplicateCooldown / 1000 + 1));
                player.sendMessage(MessageUtil.colorize(msg));
            }
            return;
        }

        // 4. 刷屏检测
        int duplicateCount = 1;
        // Repeats count only against the last message that passed. Cancelled messages are never
        // recorded, so the window is measured from that passed message: with a 5 s window, a
        // repeat at 4200 ms is compared and one at 5200 ms is not.
        CooldownManager.MessageRecord lastRecord = cooldown.getLastMessageRecord(uuid);
        if (lastRecord != null && !canBypass(player, cfg.getBypassSpam())) {
            long windowMs = cfg.getDuplicateWindowSeconds() * 1000L;
            long timeDiff = System.currentTimeMillis() - lastRecord.timestamp();
            if (timeDiff <= windowMs) {
                String lastNormalized = MessageUtil.normalize(lastRecord.message(),
                        cfg.isSpamIgnoreCase(), cfg.isSpamTrimMessage(), cfg.isSpamIgnoreSpecialChars());
                if (normalized.equals(lastNormalized)) {
                    // Worked example with threshold 3: the first message stores count 1, an
                    // identical second one stores 2, and the third reaches 3 and is handled as
                    // spam. Because it is not recorded, a fourth identical message inside the
                    // window also reaches 3.
                    duplicateCount = getDuplicateCount(uuid, normalized);
                    if (duplicateCount >= cfg.getSpamThreshold()) {
                        cancelAndHandleSpam(event, player, uuid, normalized, duplicateCount);
                        return;
                    }
                }
            }
        }

        // 5. 消息通过，更新冷却
        cooldown.updateLastMessageTime(uuid);
        // Overwrites the last record and count; a different message, or a repeat outside the
        // window, stores 1 and restarts the run.
        cooldown.recordMessage(uuid, message);
        repeatCounts.put(uuid, duplicateCount);
    }

    /**
     * Cancels the spam message, then either applies VL actions or falls back to the default
     * warn-then-mute path; admins get the spam notice on both paths.
     */
    private void cancelAndHandleSpam(AsyncChatEvent event, Player player, UUID uuid, String normalized, int duplicateCount) {
        event.setCancelled(true);

        // 优先走 VL 单独框架
        if (cfg.isVLEnabled()) {
            // The violation is added before actions are looked up, so the matching actions reflect
            // the VL including this message.
            int newVL = vl.addViolation(uuid);
            logToConsole("&e" + player.getName() + " &7刷屏 VL: &c" + newVL);
            List<VLManager.VLAction> actions = vl.getMatchingActions(uuid);
            if (actions.isEmpty()) {
                // VL 启用但无匹配规则时走默认行为
                handleDefaultSpamAction(player, uuid, duplicateCount);
            } else {
                executeVLActions(player, uuid, actions, duplicateCount);
            }
        } else {
            // 未启用 VL 时走默认行为
            handleDefaultSpamAction(player, uuid, duplicateCount);
        }

        notifyAdmins(player, "spam", "{count}", String.valueOf(duplicateCount));
    }

    /**
     * Worked example with warn count 3 and a 10 s warn cooldown: spam warns 1 of 3, spam within 10
     * s of that warning is only cancelled, later spam warns 2 of 3, and the next spam after
     * another 10 s reaches 3 and mutes. The mute clears the warning state.
     */
    private void handleDefaultSpamAction(Player player, UUID uuid, int duplicateCount) {
        if (cfg.isWarnBeforeMute()) {
            long now = System.currentTimeMillis();
            long lastWarn = lastWarnTime.getOrDefault(uuid, 0L);
            int warnCooldownMs = cfg.getWarnCooldownSeconds() * 1000;
            if (now - lastWarn >= warnCooldownMs) {
                WarningCount warningCount = warnTracker.computeIfAbsent(uuid, k -> new WarningCount());
                warningCount.increment();
                if (warningCount.getCount() >= cfg.getWarnCount()) {
                    executeMute(player, uuid, cfg.getMuteDurationSeconds());
                    notifyAdmins(player, "mute", "{duration}", MuteManager.formatDuration(cfg.getMuteDurationSeconds()));
                } else {
                    String msg = cfg.getMessage("spam-warning")
                            .replace("{player}", player.getName())
                            .replace("{count}", String.valueOf(warningCount.getCount()))
                            .replace("{max}", String.valueOf(cfg.getWarnCount()));
                    player.sendMessage(MessageUtil.colorize(msg));
                    lastWarnTime.put(uuid, now);
                    notifyAdmins(player, "warn", "{count}", String.valueOf(warningCount.getCount()), "{max}", String.valueOf(cfg.getWarnCount()));
                }
            }
        } else {
            // Without warnings the first spam mutes immediately; this branch sends no separate
            // admin mute notice.
            executeMute(player, uuid, cfg.getMuteDurationSeconds());
        }
    }

    /**
     * Only actions above the last triggered threshold run, and that value is raised after each
     * one, so each threshold fires once until it is lowered. With last 5 and thresholds 3, 5, 10,
     * only 10 runs. List order matters: after 10, a later entry at 8 is skipped.
     */
    private void executeVLActions(Player player, UUID uuid, List<VLManager.VLAction> actions, int duplicateCount) {
        int lastTriggered = vl.getLastTriggeredThreshold(uuid);
        for (VLManager.VLAction action : actions) {
            if (action.threshold() <= lastTriggered) continue;

            // VL and total are read per action so command placeholders use the current values.
            int vlVal = vl.getVL(uuid);
            int total = vl.getTotalViolations(uuid);

            // Built-in action names match case-insensitively, but the "command:" prefix below must
            // be lowercase.
            switch (action.action().toLowerCase()) {
                case "warn" -> {
                    // For VL warnings, {count} is the repeat count and {max} shows the threshold
                    // as "VL:n" instead of the configured warn count.
                    send(player, "spam-warning", "{player}", player.getName(), "{count}", String.valueOf(duplicateCount), "{max}", "VL:" + action.threshold());
                }
                case "mute" -> {
                    executeMute(player, uuid, action.duration());
                    notifyAdmins(player, "mute", "{duration}", MuteManager.formatDuration(action.duration()));
                }
                case "kick" -> {
                    // The server kicks only on the main thread, so this waits for the next tick.
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                            player.kick(MessageUtil.colorize("&c你已被自动踢出 (VL 违规)")));
                }
                case "broadcast" -> {
                    String msg = cfg.getMessage("mute-broadcast")
                            .replace("{player}", player.getName())
                            .replace("{duration}", MuteManager.formatDuration(action.duration()));
                    plugin.getServer().broadcast(MessageUtil.colorize(msg));
                }
                default -> {
                    // 支持 command:xxx 格式
                    if (action.action().startsWith("command:")) {
                        // Drops the eight-character "command:" prefix before filling placeholders.
                        String cmd = action.action().substring(8)
                                .replace("{player}", player.getName())
                                .replace("{uuid}", uuid.toString())
                                .replace("{vl}", String.valueOf(vlVal))
                                .replace("{total}", String.valueOf(total));
                        dispatchCommand(cmd);
                    }
                }
            }

            // 执行 commands 列表（可叠加）
            if (action.commands() != null && !action.commands().isEmpty()) {
                // The commands list runs in addition to the main action, with the duration
                // placeholders added.
                for (String cmd : action.commands()) {
                    String processed = cmd.replace("{player}", player.getName())
                            .replace("{uuid}", uuid.toString())
                            .replace("{vl}", String.valueOf(vlVal))
                            .replace("{total}", String.valueOf(total))
                            .replace("{duration}", MuteManager.formatDuration(action.duration()))
                            .replace("{duration-seconds}", String.valueOf(action.duration()));
                    dispatchCommand(processed);
                }
            }

            // Recorded only after the action and its commands have been dispatched.
            vl.setLastTriggeredThreshold(uuid, action.threshold());
            lastTriggered = action.threshold();
        }
    }

    /**
     * Blank commands are skipped. Others run as the console on the next main-thread tick, because
     * this code is reached from the async chat event.
     */
    private void dispatchCommand(String command) {
        if (command == null || command.isBlank()) return;
        plugin.getServer().getScheduler().runTask(plugin, () ->
                plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command));
    }

    /**
     * A negative duration selects the permanent-mute message. Clearing the warning state means a
     * later spam cycle after the mute starts from zero warnings.
     */
    private void executeMute(Player player, UUID uuid, long duration) {
        mute.mutePlayer(player, duration);
        warnTracker.remove(uuid);
        lastWarnTime.remove(uuid);

        if (duration < 0) {
            player.sendMessage(MessageUtil.colorize(cfg.getMessage("spam-muted-permanent")));
        } else {
            String msg = cfg.getMessage("spam-muted").replace("{duration}", MuteManager.formatDuration(duration));
            player.sendMessage(MessageUtil.colorize(msg));
        }

        // The optional custom command is filled with the same placeholders and dispatched on the
        // main thread like VL commands.
        String customCmd = cfg.getMuteCustomCommand();
        if (customCmd != null && !customCmd.isBlank()) {
            String cmd = customCmd
                    .replace("{player}", player.getName())
                    .replace("{uuid}", uuid.toString())
                    .replace("{duration}", MuteManager.formatDuration(duration))
                    .replace("{duration-seconds}", String.valueOf(duration));
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmd));
        }
        logToConsole("&e" + player.getName() + " &7因刷屏被禁言 " + (duration < 0 ? "永久" : MuteManager.formatDuration(duration)));
    }

    /**
     * Replacements are read as key/value pairs; a trailing odd key is ignored because the loop
     * stops before the last index. An unknown type returns before the console log.
     */
    private void notifyAdmins(Player offender, String type, String... replacements) {
        if (cfg.isNotifyAdmins()) {
            String msg = null;
            switch (type) {
                case "spam" -> msg = cfg.getMessage("admin-notify-spam").replace("{player}", offender.getName());
                case "mute" -> msg = cfg.getMessage("admin-notify-mute").replace("{player}", offender.getName());
                case "warn" -> msg = cfg.getMessage("admin-notify-warn").replace("{player}", offender.getName());
            }
            if (msg == null) return;
            for (int i = 0; i < replacements.length - 1; i += 2) {
                msg = msg.replace(replacements[i], replacements[i + 1]);
            }
            Component component = MessageUtil.colorize(msg);
            for (Player admin : plugin.getServer().getOnlinePlayers()) {
                // The offender is left out even when they hold the notify permission.
                if (admin.hasPermission("chatlimiter.notify") && !admin.equals(offender)) {
                    admin.sendMessage(component);
                }
            }
        }
        if (cfg.isLogToConsole()) {
            // The same console line is written for spam, mute and warn notices, converted to
            // section-sign codes for the logger.
            plugin.getLogger().warning("§e" + offender.getName() + " §7触发了刷屏检测 - " + LegacyComponentSerializer.legacySection().serialize(MessageUtil.colorize(cfg.getMessage("prefix")).append(Component.text("详见控制台"))));
        }
    }

    private void logToConsole(String message) {
        if (cfg.isLogToConsole()) {
            plugin.getLogger().warning(LegacyComponentSerializer.legacySection().serialize(MessageUtil.colorize(message)));
        }
    }

    /**
     * Same key/value replacement rule as notifyAdmins, applied to any message key.
     */
    private void send(Player player, String msgKey, String... replacements) {
        String msg = cfg.getMessage(msgKey);
        for (int i = 0; i < replacements.length - 1; i += 2) {
            msg = msg.replace(replacements[i], replacements[i + 1]);
        }
        player.sendMessage(MessageUtil.colorize(msg));
    }

    private int getDuplicateCount(UUID uuid, String normalized) {
        CooldownManager.MessageRecord lastRecord = plugin.getCooldownManager().getLastMessageRecord(uuid);
        // When the normalized last record matches, this message extends its run of repeats.
        if (lastRecord == null) return 1;
        String lastNormalized = MessageUtil.normalize(lastRecord.message(),
                cfg.isSpamIgnoreCase(), cfg.isSpamTrimMessage(), cfg.isSpamIgnoreSpecialChars());
        // A missing stored count counts as 1, so the first repeat yields 2.
        if (normalized.equals(lastNormalized)) return repeatCounts.getOrDefault(uuid, 1) + 1;
        return 1;
    }

    private String getPlainText(Component component) {
        // A null component becomes the empty string, which the caller then treats as blank.
        if (component == null) return "";
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only warning state is dropped on quit; repeat counts, mutes and VL persist.
        UUID uuid = event.getPlayer().getUniqueId();
        warnTracker.remove(uuid);
        lastWarnTime.remove(uuid);
    }

    /**
     * A mutable counter, so incrementing after computeIfAbsent updates the map entry without
     * another put.
     */
    private static class WarningCount {
        private int count = 0;
        void increment() { count++; }
        int getCount() { return count; }
    }
}
