/*
 * Checks the rules under the jobs directly, mostly by reading managers off a plugin started in a
 * Host. It covers VL action durations, duration text, message normalising and colour codes,
 * clamping of out-of-range config values, and the language fallback.
 */
package com.example.paperchatlimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.paperchatlimiter.manager.ConfigManager;
import com.example.paperchatlimiter.manager.MuteManager;
import com.example.paperchatlimiter.manager.VLManager;
import com.example.paperchatlimiter.util.MessageUtil;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on. */
class RulesTest {

    @TempDir
    Path dir;

    @Test
    void durationSpellingsInVlActions() throws Exception {
        String[] durations = {"\"30s\"", "\"2M\"", "\"1h\"", "\"2D\"", "\"1W\"", "\"90\"", "permanent", "PERMANENT",
                "永久", "\"-1\"", "45", "\"1.5h\"", "\"9999w\"", "-1"};
        // increase-per-violation 100 lets one violation pass all fourteen thresholds, so
        // getMatchingActions returns every action and each duration can be read by its threshold.
        StringBuilder config = new StringBuilder("vl:\n  increase-per-violation: 100\n  actions:\n");
        for (int i = 0; i < durations.length; i++) {
            config.append("    - {vl-threshold: ").append(i + 1).append(", duration: ").append(durations[i]).append("}\n");
        }
        VLManager vl = new Host(dir, config.toString()).plugin.getVLManager();
        UUID uuid = UUID.randomUUID();
        vl.addViolation(uuid);
        Map<Integer, Long> parsed = vl.getMatchingActions(uuid).stream()
                .collect(Collectors.toMap(VLManager.VLAction::threshold, VLManager.VLAction::duration));
        // Units ignore case ("2M" is 120 s) and a bare number counts as seconds. permanent, 永久 and
        // -1 all give -1. "1.5h" is not understood and gives 300. "9999w" gives 315360000 s (3650
        // days), far below 9999 weeks.
        assertEquals(Map.ofEntries(Map.entry(1, 30L), Map.entry(2, 120L), Map.entry(3, 3600L), Map.entry(4, 172800L),
                Map.entry(5, 604800L), Map.entry(6, 90L), Map.entry(7, -1L), Map.entry(8, -1L), Map.entry(9, -1L),
                Map.entry(10, -1L), Map.entry(11, 45L), Map.entry(12, 300L), Map.entry(13, 315360000L), Map.entry(14, -1L)), parsed);
    }

    @Test
    void formatDuration() {
        assertEquals("0 秒", MuteManager.formatDuration(0));
        assertEquals("永久", MuteManager.formatDuration(-1));
        assertEquals("1 小时 2 分钟 5 秒", MuteManager.formatDuration(3725));
        // 90061 s is a day, an hour, a minute and a second, yet the text stops at minutes, while
        // 3725 s keeps its seconds.
        assertEquals("1 天 1 小时 1 分钟", MuteManager.formatDuration(90061));
    }

    @Test
    void normalizeAndColorize() {
        // With all three options on, case, the star and the outer spaces all go; with all off, the
        // text comes back untouched, spaces included.
        assertEquals("hi", MessageUtil.normalize("  Hi ★ ", true, true, true));
        assertEquals("  Hi ★ ", MessageUtil.normalize("  Hi ★ ", false, false, false));

        Component hex = MessageUtil.colorize("&#ff8800Hi &aX");
        assertEquals("Hi X", PlainTextComponentSerializer.plainText().serialize(hex));
        // "&#ff8800" sets a hex colour on the first child, and "&a" is read as a legacy code;
        // neither shows in the plain text.
        assertEquals(TextColor.color(0xff8800), hex.children().get(0).color());
        assertEquals(Component.empty(), MessageUtil.colorize(null));
    }

    @Test
    void configValuesAreClamped() throws Exception {
        ConfigManager cfg = new Host(dir, """
                cooldown: {seconds: -5, duplicate-seconds: -1}
                spam: {same-message-threshold: 0, duplicate-window-seconds: 0}
                mute: {warn-count: -1, escalation: {factor: 0.5, max-duration-seconds: -1}}
                vl: {increase-per-violation: 0, max-vl: 0, decay: {interval-seconds: 0, amount: 0, min-vl: -1}}
                """).plugin.getConfigManager();
        // Negative cooldowns become 0. The spam threshold, window, VL step, max VL, decay interval
        // and amount rise from 0 to 1. warn-count and min-vl rise from -1 to 0.
        assertEquals(List.of(0, 0, 1, 1, 0, 1, 1, 1, 1, 0), List.of(cfg.getCooldownSeconds(),
                cfg.getDuplicateCooldownSeconds(), cfg.getSpamThreshold(), cfg.getDuplicateWindowSeconds(),
                cfg.getWarnCount(), cfg.getVLIncreasePerViolation(), cfg.getVLMax(), cfg.getVLDecayInterval(),
                cfg.getVLDecayAmount(), cfg.getVLDecayMinVL()));
        // A factor below 1 is raised to 1.0, and a max duration of -1 comes back as 0.
        assertEquals(1.0, cfg.getEscalationFactor());
        assertEquals(0L, cfg.getEscalationMaxDuration());
    }

    @Test
    void unknownLanguageFallsBackAndMissingKeysAreMarked() throws Exception {
        ConfigManager cfg = new Host(dir, "lang: xx_yy\n").plugin.getConfigManager();
        // xx_yy has no language file, so the Chinese text is used; the prefix is already filled in
        // and the & codes are left raw.
        assertEquals("&7[&cChatLimiter&7] &r&c你没有权限执行此命令。", cfg.getMessage("no-permission"));
        assertEquals("&c[missing: nope]", cfg.getMessage("nope"));
    }
}
