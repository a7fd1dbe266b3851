/*
 * Tracks a per-player violation level keyed by UUID, raising it on each violation up to a
 * configured cap and letting it fall back over time toward a configured floor. Decay is lazy:
 * addViolation and getVL apply it before reading, and tickDecay applies it to each entry while
 * dropping entries whose last violation is over 600000 ms old, which cleanup also does without
 * decaying. getMatchingActions reads action maps from config and returns those whose threshold the
 * current level reaches, highest threshold first. Settings are read from the plugin's
 * ConfigManager on every call.
 */
package com.example.paperchatlimiter.manager;

import com.example.paperchatlimiter.PaperChatLimiter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VLManager {

    private final PaperChatLimiter plugin;
    /**
     * Entries are created by computeIfAbsent in addViolation and setLastTriggeredThreshold;
     * readers treat a missing UUID as level 0.
     */
    private final Map<UUID, VLEntry> violations = new ConcurrentHashMap<>();

    public VLManager(PaperChatLimiter plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        violations.clear();
    }

    /**
     * Decay is applied before the increase, so time owed since the last decay is credited first:
     * level 10, one due period of 3, increase 5, max 20 gives 10, then 7, then 12, which is
     * returned.
     */
    public int addViolation(UUID uuid) {
        VLEntry entry = violations.computeIfAbsent(uuid, k -> new VLEntry());
        int increase = plugin.getConfigManager().getVLIncreasePerViolation();
        int max = plugin.getConfigManager().getVLMax();
        applyDecay(entry);
        entry.addVL(increase, max);
        entry.updateLastViolation();
        return entry.getVL();
    }

    public int getVL(UUID uuid) {
        VLEntry entry = violations.get(uuid);
        if (entry == null) return 0;
        applyDecay(entry);
        return entry.getVL();
    }

    public int getTotalViolations(UUID uuid) {
        VLEntry entry = violations.get(uuid);
        return entry == null ? 0 : entry.getTotalViolations();
    }

    public void reset(UUID uuid) {
        violations.remove(uuid);
    }

    /**
     * Subtracts amount once per whole interval since the last decay, never going below minVL.
     */
    private void applyDecay(VLEntry entry) {
        ConfigManager cfg = plugin.getConfigManager();
        if (!cfg.isVLEnabled()) return;

        int interval = cfg.getVLDecayInterval();
        int amount = cfg.getVLDecayAmount();
        int minVL = cfg.getVLDecayMinVL();

        // A non-positive interval or amount turns decay off, which also keeps the division below
        // from dividing by zero.
        if (interval <= 0 || amount <= 0) return;
        if (entry.getVL() <= minVL) {
            // Nothing decays at the minimum, so the time spent there is not owed later.
            entry.updateLastDecayTime();
            return;
        }

        long now = System.currentTimeMillis();
        long elapsed = now - entry.getLastDecayTime();
        long intervalMs = interval * 1000L;

        if (elapsed < intervalMs) return;

        // Integer division drops the partial period: interval 30 s, amount 2, level 9 and 75 s
        // elapsed give 2 periods and level 5, and since the decay time is reset to now the
        // leftover 15 s is not carried over.
        int periods = (int) (elapsed / intervalMs);
        entry.decay(amount * periods, minVL);
        entry.updateLastDecayTime(now);
    }

    /**
     * Does nothing while the feature is off, unlike cleanup. A removed entry loses its level,
     * total count and last triggered threshold.
     */
    public void tickDecay() {
        ConfigManager cfg = plugin.getConfigManager();
        if (!cfg.isVLEnabled()) return;

        long now = System.currentTimeMillis();
        violations.entrySet().removeIf(e -> {
            VLEntry entry = e.getValue();
            if (now - entry.getLastViolationTime() > 600000) {
                return true;
            }
            applyDecay(entry);
            return false;
        });
    }

    /**
     * The level is decayed first and a threshold equal to the level matches, so thresholds 5, 10
     * and 20 at level 12 yield the actions for 10 and then 5.
     */
    public List<VLAction> getMatchingActions(UUID uuid) {
        ConfigManager cfg = plugin.getConfigManager();
        if (!cfg.isVLEnabled()) return List.of();

        List<Map<?, ?>> actionConfigs = cfg.getVLActions();
        if (actionConfigs.isEmpty()) return List.of();

        int vl = getVL(uuid);
        List<VLAction> matched = new ArrayList<>();

        for (Map<?, ?> raw : actionConfigs) {
            int threshold = getInt(raw, "vl-threshold", -1);
            // A missing, unparseable or negative threshold reads as -1 and skips the entry.
            if (threshold < 0) continue;
            if (vl < threshold) continue;

            String action = getString(raw, "action", "none");
            long duration = parseDuration(raw, "duration", 300L);
            List<String> commands = getStringList(raw, "commands");

            matched.add(new VLAction(threshold, action, duration, commands));
        }

        matched.sort((a, b) -> Integer.compare(b.threshold(), a.threshold()));

        return matched;
    }

    public int getLastTriggeredThreshold(UUID uuid) {
        VLEntry entry = violations.get(uuid);
        return entry == null ? 0 : entry.getLastTriggeredThreshold();
    }

    /**
     * An entry created here gets its creation time as last violation time, so it is pruned after
     * 600000 ms like any other.
     */
    public void setLastTriggeredThreshold(UUID uuid, int threshold) {
        VLEntry entry = violations.computeIfAbsent(uuid, k -> new VLEntry());
        entry.setLastTriggeredThreshold(threshold);
    }

    public void cleanup() {
        long now = System.currentTimeMillis();
        violations.entrySet().removeIf(e ->
                now - e.getValue().getLastViolationTime() > 600000
        );
    }

    /**
     * Numbers are truncated by intValue, so 7.9 gives 7. Strings must parse as whole integers, and
     * anything else gives def.
     */
    private int getInt(Map<?, ?> map, String key, int def) {
        Object val = map.get(key);
        if (val instanceof Number number) return number.intValue();
        if (val instanceof String text) {
            try {
                return Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
                return def;
            }
        }
        return def;
    }

    private String getString(Map<?, ?> map, String key, String def) {
        Object val = map.get(key);
        if (val instanceof String text) return text;
        return def;
    }

    /**
     * A single string becomes a one-element list. Non-string items inside a list are dropped, and
     * a missing key gives an empty list.
     */
    private List<String> getStringList(Map<?, ?> map, String key) {
        Object val = map.get(key);
        if (val instanceof List<?> list) {
            List<String> result = new ArrayList<>();
            for (Object item : list) {
                if (item instanceof String text) result.add(text);
            }
            return result;
        }
        if (val instanceof String text) {
            return List.of(text);
        }
        return List.of();
    }

    /**
     * Returns seconds, or -1 for the permanent keywords. For example, "2h" gives 7200, "90" gives
     * 90, and "1.5h" or "abc" gives def.
     */
    private long parseDuration(Map<?, ?> map, String key, long def) {
        // A bare number in the config is read as seconds, like a string with no suffix.
        String durationStr = map.get(key) instanceof Number number
                ? number.toString() : getString(map, key, String.valueOf(def));
        if (durationStr == null || durationStr.isBlank()) return def;

        // These comparisons use the text before it is trimmed.
        if ("永久".equals(durationStr) || "permanent".equalsIgnoreCase(durationStr) || "-1".equals(durationStr)) {
            return -1;
        }

        // Only one trailing unit letter is read, after trimming and lower-casing, so "5M" means
        // 300 seconds.
        long multiplier = 1;
        String numPart = durationStr.trim().toLowerCase();
        if (numPart.endsWith("s")) {
            multiplier = 1;
            numPart = numPart.substring(0, numPart.length() - 1);
        } else if (numPart.endsWith("m")) {
            multiplier = 60;
            numPart = numPart.substring(0, numPart.length() - 1);
        } else if (numPart.endsWith("h")) {
            multiplier = 3600;
            numPart = numPart.substring(0, numPart.length() - 1);
        } else if (numPart.endsWith("d")) {
            multiplier = 86400;
            numPart = numPart.substring(0, numPart.length() - 1);
        } else if (numPart.endsWith("w")) {
            multiplier = 604800;
            numPart = numPart.substring(0, numPart.length() - 1);
        }

        try {
            long value = Long.parseLong(numPart);
            // The result is capped at 315360000 seconds, and negative values pass through, so
            // "-5m" gives -300.
            return Math.min(value * multiplier, 315360000L);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean isEnabled() {
        return plugin.getConfigManager().isVLEnabled();
    }

    /**
     * Both timestamps start at creation, so a fresh entry owes no decay.
     */
    public static class VLEntry {
        private int vl = 0;
        private int totalViolations = 0;
        private long lastViolationTime;
        private long lastDecayTime;
        private int lastTriggeredThreshold = 0;

        public VLEntry() {
            this.lastViolationTime = System.currentTimeMillis();
            this.lastDecayTime = System.currentTimeMillis();
        }

        /**
         * The total is counted even when the level is already at max.
         */
        public void addVL(int amount, int max) {
            this.vl = Math.min(this.vl + amount, max);
            this.totalViolations++;
        }

        public void decay(int amount, int min) {
            this.vl = Math.max(this.vl - amount, min);
        }

        public int getVL() {
            return vl;
        }

        public int getTotalViolations() {
            return totalViolations;
        }

        public long getLastViolationTime() {
            return lastViolationTime;
        }

        public long getLastDecayTime() {
            return lastDecayTime;
        }

        public int getLastTriggeredThreshold() {
            return lastTriggeredThreshold;
        }

        public void updateLastViolation() {
            this.lastViolationTime = System.currentTimeMillis();
        }

        public void updateLastDecayTime() {
            this.lastDecayTime = System.currentTimeMillis();
        }

        public void updateLastDecayTime(long time) {
            this.lastDecayTime = time;
        }

        public void setLastTriggeredThreshold(int threshold) {
            this.lastTriggeredThreshold = threshold;
        }
    }

    /**
     * duration is in seconds, or -1 when permanent.
     */
    public record VLAction(int threshold, String action, long duration, List<String> commands) {}
}
