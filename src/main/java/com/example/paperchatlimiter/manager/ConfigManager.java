/*
 * Holds every setting that the other managers read and rebuilds them all from config.yml whenever
 * reload runs; the constructor calls it once, so the getters hold values as soon as construction
 * finishes. reload re-reads the file from disk and fills in defaults, then runs one loader per
 * section in a fixed order. Each loader copies its values into fields and raises or lowers
 * out-of-range numbers to a floor. loadLang passes the language code on to LangManager. getMessage
 * combines two sources: a string under config.yml messages wins over the language file, and
 * {prefix} is resolved through the same lookup.
 */
package com.example.paperchatlimiter.manager;

import com.example.paperchatlimiter.PaperChatLimiter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * 配置管理器
 * 统一读取和管理 config.yml 中的所有配置项，
 * 管理外部语言文件加载，提供类型安全的访问方法。
 */
public class ConfigManager {

    /**
     * Supplies the configuration file that reload reads and is handed on to LangManager.
     */
    private final PaperChatLimiter plugin;
    /**
     * Created once and kept across reloads; only its contents change, through loadLang.
     */
    private final LangManager langManager;
    private FileConfiguration config;

    // ===== 语言设置 =====
    private String langCode;

    // ===== 冷却设置 =====
    private int cooldownSeconds;
    private int duplicateCooldownSeconds;
    private boolean showCooldownMessage;

    // ===== 重复消息检测设置 =====
    private int spamThreshold;
    private int duplicateWindowSeconds;
    private boolean spamIgnoreCase;
    private boolean spamTrimMessage;
    private boolean spamIgnoreSpecialChars;

    // ===== 禁言设置 =====
    private int muteDurationSeconds;
    private boolean warnBeforeMute;
    private int warnCount;
    private int warnCooldownSeconds;
    private boolean persistOffline;
    private String muteCustomCommand;

    // ===== 禁言升级设置 =====
    private boolean escalationEnabled;
    private double escalationFactor;
    private long escalationMaxDuration;

    // ===== 权限控制 =====
    private boolean bypassEnabled;
    private String bypassCooldown;
    private String bypassSpam;
    private String bypassMute;

    // ===== 通知设置 =====
    private boolean logToConsole;
    private boolean notifyAdmins;
    private String adminPrefix;

    // ===== 消息覆盖 =====
    private final Map<String, String> configOverrides = new HashMap<>();

    // ===== 违规等级 (VL) 配置 =====
    private boolean vlEnabled;
    private int vlIncreasePerViolation;
    private int vlMax;
    private int vlDecayInterval;
    private int vlDecayAmount;
    private int vlDecayMinVL;
    private List<Map<?, ?>> vlActions;

    // ===== 命令设置（来自 config.yml commands 节点） =====
    private String mainCommand;
    private List<String> commandAliases;

    /**
     * The LangManager must exist before reload runs, because loadLang calls it.
     */
    public ConfigManager(PaperChatLimiter plugin) {
        this.plugin = plugin;
        this.langManager = new LangManager(plugin);
        reload();
    }

    /**
     * 重新加载所有配置
     */
    public void reload() {
        // Reading from disk first means edits made since the last load are picked up; getConfig is
        // called afterwards so the field holds the freshly read object.
        plugin.reloadConfig();
        config = plugin.getConfig();

        // 确保默认值存在（逐个填充缺失项）
        config.options().copyDefaults(true);
        // 配置文件不存在时保存默认配置
        plugin.saveDefaultConfig();

        // loadLang runs first, so the language file is ready before later steps. The other loaders
        // only read config and could run in any order.
        loadLang();
        loadCooldown();
        loadSpam();
        loadMute();
        loadEscalation();
        loadVL();
        loadBypass();
        loadNotification();
        loadConfigOverrides();
        loadCommands();
    }

    // ===== 加载各独立配置段 =====

    private void loadLang() {
        // A missing key yields zh_cn through the default. An empty or blank value is caught by the
        // check below and also becomes zh_cn.
        this.langCode = config.getString("lang", "zh_cn");
        if (this.langCode == null || this.langCode.isBlank()) {
            this.langCode = "zh_cn";
        }
        langManager.reload(this.langCode);
    }

    private void loadCooldown() {
        this.cooldownSeconds = config.getInt("cooldown.seconds", 1);
        // Negative values become 0. For example, seconds: -5 is stored as 0, which turns the
        // speaking cooldown off.
        if (cooldownSeconds < 0) cooldownSeconds = 0;

        this.duplicateCooldownSeconds = config.getInt("cooldown.duplicate-seconds", 3);
        if (duplicateCooldownSeconds < 0) duplicateCooldownSeconds = 0;

        this.showCooldownMessage = config.getBoolean("cooldown.show-cooldown-message", true);
    }

    private void loadSpam() {
        this.spamThreshold = config.getInt("spam.same-message-threshold", 3);
        // The threshold has a floor of 1, so 0 or a negative value is stored as 1.
        if (spamThreshold < 1) spamThreshold = 1;

        this.duplicateWindowSeconds = config.getInt("spam.duplicate-window-seconds", 60);
        // The window has a floor of one second.
        if (duplicateWindowSeconds < 1) duplicateWindowSeconds = 1;

        this.spamIgnoreCase = config.getBoolean("spam.ignore-case", true);
        this.spamTrimMessage = config.getBoolean("spam.trim-message", true);
        this.spamIgnoreSpecialChars = config.getBoolean("spam.ignore-special-chars", false);
    }

    private void loadMute() {
        // The duration is stored as read, with no floor applied.
        this.muteDurationSeconds = config.getInt("mute.duration-seconds", 300);
        this.warnBeforeMute = config.getBoolean("mute.warn-before-mute", true);
        this.warnCount = config.getInt("mute.warn-count", 2);
        // A negative warn count becomes 0.
        if (warnCount < 0) warnCount = 0;

        this.warnCooldownSeconds = config.getInt("mute.warn-cooldown-seconds", 1);
        this.persistOffline = config.getBoolean("mute.persist-offline", true);
        this.muteCustomCommand = config.getString("mute.custom-command", "");
    }

    private void loadEscalation() {
        this.escalationEnabled = config.getBoolean("mute.escalation.enabled", true);
        this.escalationFactor = config.getDouble("mute.escalation.factor", 2.0);
        // The factor has a floor of 1.0, so a configured 0.5 is stored as 1.0.
        if (escalationFactor < 1.0) escalationFactor = 1.0;

        this.escalationMaxDuration = config.getLong("mute.escalation.max-duration-seconds", 86400L);
        // A negative cap becomes 0; the default cap is 86400 seconds.
        if (escalationMaxDuration < 0) escalationMaxDuration = 0;
    }

    private void loadBypass() {
        this.bypassEnabled = config.getBoolean("bypass.enabled", false);
        this.bypassCooldown = config.getString("bypass.permissions.cooldown", "chatlimiter.bypass.cooldown");
        this.bypassSpam = config.getString("bypass.permissions.spam", "chatlimiter.bypass.spam");
        this.bypassMute = config.getString("bypass.permissions.mute", "chatlimiter.bypass.mute");
    }

    private void loadNotification() {
        this.logToConsole = config.getBoolean("notification.log-to-console", true);
        this.notifyAdmins = config.getBoolean("notification.notify-admins", true);
        this.adminPrefix = config.getString("notification.admin-prefix", "&7[&cChatLimiter&7] &r");
    }

    private void loadVL() {
        this.vlEnabled = config.getBoolean("vl.enabled", true);
        this.vlIncreasePerViolation = config.getInt("vl.increase-per-violation", 5);
        // Each VL number below has its own floor: increase, max, interval and amount cannot go
        // below 1, and min-vl cannot go below 0.
        if (vlIncreasePerViolation < 1) vlIncreasePerViolation = 1;
        this.vlMax = config.getInt("vl.max-vl", 100);
        if (vlMax < 1) vlMax = 1;
        this.vlDecayInterval = config.getInt("vl.decay.interval-seconds", 30);
        if (vlDecayInterval < 1) vlDecayInterval = 1;
        this.vlDecayAmount = config.getInt("vl.decay.amount", 1);
        if (vlDecayAmount < 1) vlDecayAmount = 1;
        this.vlDecayMinVL = config.getInt("vl.decay.min-vl", 1);
        if (vlDecayMinVL < 0) vlDecayMinVL = 0;
        // Each list element is one raw YAML map, left uninterpreted here.
        this.vlActions = config.getMapList("vl.actions");
    }

    /**
     * 加载 config.yml 中 messages 节点的覆盖消息
     * 这些消息会优先于语言文件使用
     */
    private void loadConfigOverrides() {
        // Clearing first makes keys deleted from config.yml stop overriding after a reload.
        configOverrides.clear();
        if (!config.isConfigurationSection("messages")) {
            return;
        }
        for (String key : config.getConfigurationSection("messages").getKeys(false)) {
            // Only direct children of messages that hold strings are kept; nested sections and
            // numbers are skipped.
            if (config.isString("messages." + key)) {
                configOverrides.put(key, config.getString("messages." + key));
            }
        }
    }

    private void loadCommands() {
        this.mainCommand = config.getString("commands.main", "chatlimiter");
        // Holds the aliases listed under commands.aliases.
        this.commandAliases = config.getStringList("commands.aliases");
    }

    // ===== 消息获取 =====

    /**
     * 获取消息文本（支持 {prefix} 占位符）
     * 优先从 config.yml messages 覆盖中读取，其次从语言文件
     */
    public String getMessage(String key) {
        // 优先使用 config.yml 中的覆盖
        if (configOverrides.containsKey(key)) {
            String override = configOverrides.get(key);
            // The prefix override is returned raw. Resolving {prefix} inside the prefix itself
            // would recurse forever.
            if ("prefix".equals(key)) {
                return override;
            }
            // The nested call finds the prefix the same way, from an override if one exists,
            // otherwise from the language file.
            return override.replace("{prefix}", getMessage("prefix"));
        }
        // 使用语言文件
        return langManager.getMessage(key);
    }

    /**
     * 获取消息文本并替换自定义占位符（支持成对替换）
     */
    public String getMessage(String key, String... replacements) {
        String msg = getMessage(key);
        if (replacements != null) {
            // Arguments are used as target and replacement pairs. For example, ("{time}", "5",
            // "{x}") replaces only {time} with 5, and the unpaired trailing "{x}" is ignored.
            for (int i = 0; i < replacements.length - 1; i += 2) {
                msg = msg.replace(replacements[i], replacements[i + 1]);
            }
        }
        return msg;
    }

    // ===== Getter 方法 =====

    public String getLangCode() { return langCode; }
    public LangManager getLangManager() { return langManager; }

    public int getCooldownSeconds() { return cooldownSeconds; }
    public int getDuplicateCooldownSeconds() { return duplicateCooldownSeconds; }
    public boolean isShowCooldownMessage() { return showCooldownMessage; }

    public int getSpamThreshold() { return spamThreshold; }
    public int getDuplicateWindowSeconds() { return duplicateWindowSeconds; }
    public boolean isSpamIgnoreCase() { return spamIgnoreCase; }
    public boolean isSpamTrimMessage() { return spamTrimMessage; }
    public boolean isSpamIgnoreSpecialChars() { return spamIgnoreSpecialChars; }

    public int getMuteDurationSeconds() { return muteDurationSeconds; }
    public boolean isWarnBeforeMute() { return warnBeforeMute; }
    public int getWarnCount() { return warnCount; }
    public int getWarnCooldownSeconds() { return warnCooldownSeconds; }
    public boolean isPersistOffline() { return persistOffline; }
    public String getMuteCustomCommand() { return muteCustomCommand; }

    public boolean isEscalationEnabled() { return escalationEnabled; }
    public double getEscalationFactor() { return escalationFactor; }
    public long getEscalationMaxDuration() { return escalationMaxDuration; }

    // ===== VL Getter =====
    public boolean isVLEnabled() { return vlEnabled; }
    public int getVLIncreasePerViolation() { return vlIncreasePerViolation; }
    public int getVLMax() { return vlMax; }
    public int getVLDecayInterval() { return vlDecayInterval; }
    public int getVLDecayAmount() { return vlDecayAmount; }
    public int getVLDecayMinVL() { return vlDecayMinVL; }
    /**
     * Holds the list read by loadVL, refreshed on each reload.
     */
    public List<Map<?, ?>> getVLActions() { return vlActions; }

    public boolean isBypassEnabled() { return bypassEnabled; }
    public String getBypassCooldown() { return bypassCooldown; }
    public String getBypassSpam() { return bypassSpam; }
    public String getBypassMute() { return bypassMute; }

    public boolean isLogToConsole() { return logToConsole; }
    public boolean isNotifyAdmins() { return notifyAdmins; }
    public String getAdminPrefix() { return adminPrefix; }

    public String getMainCommand() { return mainCommand; }
    public List<String> getCommandAliases() { return commandAliases; }

    /**
     * 获取当前 FileConfiguration
     */
    public FileConfiguration getConfig() {
        // Returns the object loaded by the last reload.
        return config;
    }
}
