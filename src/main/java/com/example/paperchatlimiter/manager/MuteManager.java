/*
 * Tracks chat mutes as UUID to end-time entries in a concurrent map. An end time of -1 means
 * permanent; any other value is an absolute time in epoch milliseconds. Expired entries are
 * removed lazily, whenever a query finds them. When persist-offline is enabled, every mute and
 * unmute rewrites muted-players.yml from the whole map, and loadMutedPlayers restores the map from
 * that file. formatDuration turns a second count into readable text.
 */
package com.example.paperchatlimiter.manager;

import com.example.paperchatlimiter.PaperChatLimiter;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * 禁言管理器
 * 负责禁言数据的内存管理、离线数据持久化、禁言时长查询。
 */
public class MuteManager {

    private final PaperChatLimiter plugin;
    /**
     * Shared by all queries; expired entries stay here until a lookup or save meets them.
     */
    private final Map<UUID, MuteEntry> mutedPlayers = new ConcurrentHashMap<>();
    private File muteFile;
    private YamlConfiguration muteConfig;

    public MuteManager(PaperChatLimiter plugin) {
        this.plugin = plugin;
    }

    /**
     * 禁言玩家
     *
     * @param player 被禁言的玩家
     * @param duration 禁言时长（秒）
     */
    public void mutePlayer(Player player, long duration) {
        UUID uuid = player.getUniqueId();
        long endTime;
        // Example: a duration of 300 gives an end time of now + 300000 ms. Any negative duration
        // gives -1.
        if (duration < 0) {
            // 永久禁言: 使用 -1 表示
            endTime = -1;
        } else {
            endTime = System.currentTimeMillis() + (duration * 1000L);
        }
        mutedPlayers.put(uuid, new MuteEntry(endTime));

        // 持久化离线禁言
        if (plugin.getConfigManager().isPersistOffline()) {
            // The whole file is written on every mute, not just the new entry.
            saveMutedPlayers();
        }
    }

    /**
     * 解除玩家禁言
     *
     * @param uuid 玩家UUID
     */
    public void unmutePlayer(UUID uuid) {
        mutedPlayers.remove(uuid);

        // 更新持久化文件
        if (plugin.getConfigManager().isPersistOffline()) {
            saveMutedPlayers();
        }
    }

    /**
     * 检查玩家是否正在被禁言
     *
     * @param uuid 玩家UUID
     * @return 是否被禁言
     */
    public boolean isMuted(UUID uuid) {
        MuteEntry entry = mutedPlayers.get(uuid);

        if (entry == null) {
            return false;
        }

        // 永久禁言
        if (entry.endTime() < 0) {
            return true;
        }

        // 判断是否已过期
        if (System.currentTimeMillis() >= entry.endTime()) {
            // Removing on read keeps the map from holding stale entries. The file is not rewritten
            // here.
            mutedPlayers.remove(uuid);
            return false;
        }
        return true;
    }

    /**
     * 获取禁言剩余时间（格式化字符串）
     *
     * @param uuid 玩家UUID
     * @return 格式化的剩余时间字符串，未禁言或永久禁言返回 null
     */
    public String getRemainingTime(UUID uuid) {
        MuteEntry entry = mutedPlayers.get(uuid);
        if (entry == null) {
            return null;
        }

        // 永久禁言
        if (entry.endTime() < 0) {
            // Returns null both when there is no mute and when the mute is permanent, so callers
            // must use isPermanentMute to tell these apart.
            return null;
        }

        long remainingMs = entry.endTime() - System.currentTimeMillis();
        if (remainingMs <= 0) {
            mutedPlayers.remove(uuid);
            return null;
        }

        // Division truncates. For example, 1999 ms left shows as 1 second.
        long seconds = remainingMs / 1000;
        return formatDuration(seconds);
    }

    /**
     * 获取禁言剩余秒数
     *
     * @param uuid 玩家UUID
     * @return 剩余秒数，永久禁言返回 -1，未禁言返回 0
     */
    public long getRemainingSeconds(UUID uuid) {
        MuteEntry entry = mutedPlayers.get(uuid);
        if (entry == null) {
            return 0;
        }
        if (entry.endTime() < 0) {
            return -1;
        }
        long remainingMs = entry.endTime() - System.currentTimeMillis();
        if (remainingMs <= 0) {
            // An expired entry is removed and reported as 0, the same value as for no mute.
            mutedPlayers.remove(uuid);
            return 0;
        }
        return remainingMs / 1000;
    }

    /**
     * 是否为永久禁言
     */
    public boolean isPermanentMute(UUID uuid) {
        MuteEntry entry = mutedPlayers.get(uuid);
        return entry != null && entry.endTime() < 0;
    }

    /**
     * 从文件加载离线禁言数据
     */
    public void loadMutedPlayers() {
        if (!plugin.getConfigManager().isPersistOffline()) {
            return;
        }

        // The file is only read when it exists; otherwise the current map is kept unchanged.
        muteFile = new File(plugin.getDataFolder(), "muted-players.yml");
        if (!muteFile.exists()) {
            return;
        }

        muteConfig = YamlConfiguration.loadConfiguration(muteFile);
        // Clearing happens only after the file is found, so loaded entries replace the in-memory
        // state.
        mutedPlayers.clear();

        for (String key : muteConfig.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                // If end-time is missing, 0 is stored. That is a past time, so the entry expires
                // on its first check.
                long endTime = muteConfig.getLong(key + ".end-time");
                mutedPlayers.put(uuid, new MuteEntry(endTime));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("无效的 UUID 条目: " + key);
            }
        }
    }

    /**
     * 保存禁言数据到文件
     */
    public void saveMutedPlayers() {
        if (!plugin.getConfigManager().isPersistOffline()) {
            return;
        }

        if (muteFile == null) {
            muteFile = new File(plugin.getDataFolder(), "muted-players.yml");
        }

        // A fresh YAML object means unmuted players vanish from the file, rather than lingering
        // from the previous contents.
        muteConfig = new YamlConfiguration();

        for (Map.Entry<UUID, MuteEntry> entry : mutedPlayers.entrySet()) {
            String key = entry.getKey().toString();
            MuteEntry me = entry.getValue();
            // 跳过已过期的条目
            if (me.endTime() >= 0 && System.currentTimeMillis() >= me.endTime()) {
                // Expired timed mutes are left out of the file. Permanent entries, with a negative
                // end time, are always written.
                continue;
            }
            muteConfig.set(key + ".end-time", me.endTime());
        }

        try {
            muteConfig.save(muteFile);
        } catch (IOException e) {
            plugin.getLogger().severe("无法保存禁言数据: " + e.getMessage());
        }
    }

    /**
     * 格式化秒数为可读时间字符串
     */
    public static String formatDuration(long seconds) {
        if (seconds < 0) return "永久";

        // Example: 90061 seconds is 1 day, 1 hour, 1 minute and 1 second. Because days is
        // non-zero, the seconds are omitted and the result is "1 天 1 小时 1 分钟".
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append(" 天 ");
        if (hours > 0) sb.append(hours).append(" 小时 ");
        if (minutes > 0) sb.append(minutes).append(" 分钟 ");
        if (secs > 0 && days == 0) sb.append(secs).append(" 秒");

        String result = sb.toString().trim();
        // An input of 0 leaves the builder empty, so an explicit "0 秒" is returned.
        return result.isEmpty() ? "0 秒" : result;
    }

    /**
     * 禁言条目
     */
    public record MuteEntry(long endTime) {}
}
