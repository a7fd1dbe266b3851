/*
 * Keeps, per player UUID, the time of their last chat message and their last message text, both in
 * memory. The two getters turn this into milliseconds left: one for the general cooldown, and one
 * only when the new message matches the last one after normalization. Callers record through
 * updateLastMessageTime and recordMessage, then check the getters against those records. cleanup
 * drops entries that have been idle for more than five minutes.
 */
package com.example.paperchatlimiter.manager;

import com.example.paperchatlimiter.util.MessageUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 冷却管理器
 * 追踪玩家发言冷却和重复消息冷却状态。
 */
public class CooldownManager {

    /**
     * Concurrent maps allow reads and writes from different threads without external locking.
     */
    private final Map<UUID, Long> lastMessageTime = new ConcurrentHashMap<>();
    private final Map<UUID, MessageRecord> lastMessages = new ConcurrentHashMap<>();

    /**
     * 获取玩家冷却剩余时间（毫秒）
     *
     * @param playerUuid 玩家UUID
     * @param cooldownSec 冷却秒数
     * @return 剩余毫秒数，0表示无冷却
     */
    public long getCooldownRemaining(UUID playerUuid, int cooldownSec) {
        Long last = lastMessageTime.get(playerUuid);
        if (last == null) return 0;
        long elapsed = System.currentTimeMillis() - last;
        // Example: with a 3-second cooldown and 1200 ms elapsed, 3000 - 1200 = 1800 ms remain.
        // Once elapsed reaches 3000, the max call returns 0.
        long cooldownMs = cooldownSec * 1000L;
        long remaining = cooldownMs - elapsed;
        return Math.max(remaining, 0);
    }

    /**
     * 更新玩家的上次发言时间
     */
    public void updateLastMessageTime(UUID playerUuid) {
        lastMessageTime.put(playerUuid, System.currentTimeMillis());
    }

    /**
     * 获取重复消息冷却剩余时间（毫秒）
     *
     * @param playerUuid 玩家UUID
     * @param message 当前消息
     * @param duplicateSec 重复消息冷却秒数
     * @param ignoreCase 是否忽略大小写
     * @param trim 是否去除空格
     * @param ignoreSpecial 是否忽略特殊字符
     * @return 剩余毫秒数，0表示可以发送
     */
    public long getDuplicateCooldownRemaining(UUID playerUuid, String message, int duplicateSec,
                                               boolean ignoreCase, boolean trim, boolean ignoreSpecial) {
        MessageRecord last = lastMessages.get(playerUuid);
        if (last == null) return 0;

        String currentNorm = normalizeMessage(message, ignoreCase, trim, ignoreSpecial);
        String lastNorm = normalizeMessage(last.message(), ignoreCase, trim, ignoreSpecial);

        // Different text after normalization means no duplicate cooldown applies, whatever the
        // timing.
        if (!currentNorm.equals(lastNorm)) return 0;

        // The duplicate timer counts from when the last message was recorded.
        long elapsed = System.currentTimeMillis() - last.timestamp();
        long cooldownMs = duplicateSec * 1000L;
        long remaining = cooldownMs - elapsed;
        return Math.max(remaining, 0);
    }

    /**
     * 记录玩家发送的消息
     */
    public void recordMessage(UUID playerUuid, String message) {
        // Replaces any earlier record, so only the latest message is compared.
        lastMessages.put(playerUuid, new MessageRecord(message, System.currentTimeMillis()));
    }

    /**
     * 获取玩家最后一条消息记录
     */
    public MessageRecord getLastMessageRecord(UUID playerUuid) {
        return lastMessages.get(playerUuid);
    }

    /**
     * 标准化消息内容用于重复检测
     */
    private static String normalizeMessage(String msg, boolean ignoreCase, boolean trim, boolean ignoreSpecial) {
        // The same normalization that spam detection uses, so both steps agree on what repeats.
        return MessageUtil.normalize(msg, ignoreCase, trim, ignoreSpecial);
    }

    /**
     * 清理过期的冷却记录
     */
    public void cleanup() {
        long now = System.currentTimeMillis();
        // After an entry is removed, the player counts as having no previous message, so both
        // getters return 0.
        long timeout = 5 * 60 * 1000L; // 5分钟未活动的记录将被清理

        lastMessageTime.entrySet().removeIf(e -> now - e.getValue() > timeout);
        lastMessages.entrySet().removeIf(e -> now - e.getValue().timestamp() > timeout);
    }

    /**
     * 消息记录
     */
    public record MessageRecord(String message, long timestamp) {}
}
