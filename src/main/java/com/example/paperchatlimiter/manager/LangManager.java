/*
 * Builds a flat key-to-text table for one language. The built-in YAML in the jar loads first, then
 * a same-named file in the plugin's lang folder overwrites individual keys. reload clears the
 * table and repeats both steps. The getters read from it: getMessage fills in {prefix} and reports
 * missing keys, and getRawMessage returns the text untouched.
 */
package com.example.paperchatlimiter.manager;

import com.example.paperchatlimiter.PaperChatLimiter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 语言管理器
 * 负责加载 JAR 内置语言文件和 data folder 外部语言文件，
 * 支持内容热重载，提供消息查询接口。
 */
public class LangManager {

    private final PaperChatLimiter plugin;
    /**
     * Keys are full dotted paths, so nested YAML entries such as a.b are stored under the single
     * key a.b.
     */
    private final Map<String, String> messages = new HashMap<>();
    private String currentLang;

    private static final String DEFAULT_LANG = "zh_cn";

    public LangManager(PaperChatLimiter plugin) {
        this.plugin = plugin;
    }

    /**
     * 加载指定语言
     * 先加载 JAR 内置语言文件，再用 data folder 中的同名文件覆盖
     *
     * @param lang 语言代码（如 zh_cn, en_us）
     */
    public void reload(String lang) {
        // Null or blank falls back to zh_cn. Clearing first stops keys from a previously loaded
        // language lingering after a switch.
        this.currentLang = (lang == null || lang.isBlank()) ? DEFAULT_LANG : lang;
        messages.clear();

        // 先加载 JAR 内置语言文件
        loadFromJar(currentLang);

        // 如果 data folder 也存在同名的外部文件，覆盖内置
        loadFromDataFolder(currentLang);

        // The count is taken after both sources are merged, so overwritten keys are counted once.
        plugin.getLogger().info("已加载语言: " + currentLang + " (" + messages.size() + " 条消息)");
    }

    private void loadFromJar(String lang) {
        String resourcePath = "lang/" + lang + ".yml";
        try (InputStream in = plugin.getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) {
                // 回退到默认语言
                plugin.getLogger().warning("内置语言文件缺失: " + resourcePath + "，回退至 " + DEFAULT_LANG);
                // If zh_cn is missing from the jar, the equality check stops the fallback from
                // calling itself again. currentLang still keeps the requested code.
                if (!lang.equals(DEFAULT_LANG)) {
                    loadFromJar(DEFAULT_LANG);
                }
                return;
            }
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            // getKeys(true) walks every depth; only string leaves are stored, so section nodes are
            // skipped.
            for (String key : yaml.getKeys(true)) {
                if (yaml.isString(key)) {
                    messages.put(key, yaml.getString(key));
                }
            }
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().severe("读取内置语言文件失败: " + resourcePath + " - " + e.getMessage());
        }
    }

    private void loadFromDataFolder(String lang) {
        File langDir = new File(plugin.getDataFolder(), "lang");
        // The first run only creates the folder and copies the defaults, then returns without
        // reading them. The jar copy already loaded covers that run.
        if (!langDir.exists()) {
            langDir.mkdirs();
            saveDefaultLangFiles(langDir);
            return;
        }
        File langFile = new File(langDir, lang + ".yml");
        if (!langFile.exists()) return;

        // Values read here overwrite built-in entries key by key, so a partial user file changes
        // only the keys it defines.
        YamlConfiguration userYaml = YamlConfiguration.loadConfiguration(langFile);
        for (String key : userYaml.getKeys(true)) {
            if (userYaml.isString(key)) {
                messages.put(key, userYaml.getString(key));
            }
        }
    }

    private void saveDefaultLangFiles(File langDir) {
        // Only zh_cn and en_us are copied, and an existing file is never overwritten.
        for (String lang : new String[]{"zh_cn", "en_us"}) {
            File target = new File(langDir, lang + ".yml");
            if (!target.exists()) {
                try (InputStream in = plugin.getClass().getClassLoader()
                        .getResourceAsStream("lang/" + lang + ".yml")) {
                    if (in != null) {
                        Files.copy(in, target.toPath());
                    }
                } catch (IOException e) {
                    plugin.getLogger().warning("无法复制语言文件: " + lang + ".yml");
                }
            }
        }
    }

    /**
     * 获取消息文本（支持 {prefix} 占位符）
     */
    public String getMessage(String key) {
        String msg = messages.get(key);
        // A missing key is logged and shown as a visible placeholder, instead of returning null to
        // callers.
        if (msg == null) {
            plugin.getLogger().warning("语言键缺失: " + key + " (语言: " + currentLang + ")");
            return "&c[missing: " + key + "]";
        }
        // The prefix is taken from the same table, so a user file that defines prefix changes
        // every message that uses {prefix}.
        return msg.replace("{prefix}", getPrefix());
    }

    /**
     * 获取消息并替换自定义占位符（支持成对替换）
     */
    public String getMessage(String key, String... replacements) {
        String msg = getMessage(key);
        if (replacements != null) {
            // Pairs work as in ConfigManager: the element at i is replaced by the one at i+1, and
            // an odd last element is ignored.
            for (int i = 0; i < replacements.length - 1; i += 2) {
                msg = msg.replace(replacements[i], replacements[i + 1]);
            }
        }
        return msg;
    }

    /**
     * 获取原始消息（不替换任何占位符）
     */
    public String getRawMessage(String key) {
        String msg = messages.get(key);
        // Unlike getMessage, this logs nothing for a missing key.
        return msg != null ? msg : "&c[missing: " + key + "]";
    }

    /**
     * 获取消息前缀
     */
    public String getPrefix() {
        // A built-in default applies when no loaded file defines prefix.
        return messages.getOrDefault("prefix", "&7[&cChatLimiter&7] &r");
    }

    /**
     * 获取当前语言代码
     */
    public String getCurrentLang() {
        return currentLang;
    }
}
