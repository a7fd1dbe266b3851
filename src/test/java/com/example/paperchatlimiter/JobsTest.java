/*
 * Runs the plugin end to end through the stub server. Each test builds a Host, feeds it join,
 * chat, tab and command lines, and checks the printed text, so the expected strings fix the
 * default Chinese messages, the config keys and the order of warnings, mutes and VL actions. "[to
 * Name]" marks what a player received, and "[command] ..." marks a command the plugin ran but does
 * not own. Several tests reuse one Host across runs, so plugin state carries over from one run to
 * the next.
 */
package com.example.paperchatlimiter;

import static com.example.paperchatlimiter.Host.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of the plugin, through the stand-in server as players and the console use it. */
class JobsTest {

    /** No chat cooldown, so repeats reach duplicate and spam detection at once. */
    private static final String FAST = "cooldown: {seconds: 0, duplicate-seconds: 0}\n";

    /**
     * JUnit gives each test a fresh empty folder, so config files and saved mutes never pass
     * between tests; a second, independent server goes in a subfolder.
     */
    @TempDir
    Path dir;

    @Test
    void enableWritesTheDataFolderAndARestartKeepsIt() throws Exception {
        Host host = new Host(dir, null);
        Path data = dir.resolve("plugins/PaperChatLimiter");
        assertTrue(Files.exists(data.resolve("lang/zh_cn.yml")));
        assertTrue(Files.exists(data.resolve("lang/en_us.yml")));
        Files.writeString(data.resolve("config.yml"), "# edited\n", StandardOpenOption.APPEND);
        host.run("stop");

        // stop ran onDisable, and this server enables on the same folder. The appended marker must
        // survive, so enabling leaves an existing config.yml as it is.
        new Host(dir, null);
        assertTrue(Files.readString(data.resolve("config.yml")).endsWith("# edited\n"));
        assertTrue(Files.exists(data.resolve("lang/en_us.yml")));
    }

    @Test
    void chatCooldownBlocksTheSecondMessage() throws Exception {
        // With the default config the second line falls inside the chat cooldown, so it is
        // cancelled and nobody sees it, while Steve gets the wait notice.
        String out = new Host(dir, null).run("join Steve", "chat Steve hello", "chat Steve again");
        assertPrinted(out, "[to Steve] <Steve> hello", "[to Steve] [ChatLimiter] 发言太快了，请等待");
        assertFalse(out.contains("<Steve> again"));
    }

    @Test
    void duplicateCooldownBlocksTheSameMessageOnly() throws Exception {
        Host host = new Host(dir, "cooldown: {seconds: 0, duplicate-seconds: 30}\n");
        // Only the duplicate cooldown is on. "HI" is blocked as a copy of "hi", so under the
        // default settings the comparison ignores case, while "other" goes through.
        String out = host.run("join Steve", "chat Steve hi", "chat Steve HI", "chat Steve other");
        assertPrinted(out, "<Steve> hi", "[to Steve] [ChatLimiter] 请勿重复发送相同的消息", "<Steve> other");
        assertFalse(out.contains("<Steve> HI"));
    }

    @Test
    void repeatsAreWarnedThenMutedOnTheDefaultPath() throws Exception {
        Host host = new Host(dir, FAST + "vl: {enabled: false}\n"
                + "mute: {warn-cooldown-seconds: 0, custom-command: \"tempmute {player} {duration-seconds}\"}\n");
        // Admin holds chatlimiter.notify and gets the staff notices. Three identical lines bring
        // Steve a warning and then the default five-minute mute, and {duration-seconds} in the
        // custom command becomes 300.
        String out = host.run("join Steve", "join Admin chatlimiter.notify",
                "chat Steve hi", "chat Steve hi", "chat Steve hi");
        assertPrinted(out,
                "[to Steve] [ChatLimiter] Steve，请不要刷屏！警告 1/2",
                "[to Admin] [ChatLimiter] Steve 收到刷屏警告 1/2。",
                "[to Admin] [ChatLimiter] Steve 触发了刷屏检测（重复 2 次）。",
                "[to Steve] [ChatLimiter] 你因刷屏被禁言 5 分钟。",
                "[to Admin] [ChatLimiter] Steve 已被禁言 5 分钟。",
                "[command] tempmute Steve 300");

        Host three = new Host(dir.resolve("three"), FAST + "spam: {same-message-threshold: 3}\nvl: {enabled: false}\n");
        out = three.run("join Steve", "chat Steve hi", "chat Steve hi", "chat Steve hi");
        // With same-message-threshold 3 the first two copies are still broadcast; counting the
        // pieces split on the chat line checks that exactly two reached Steve.
        assertEquals(2, out.split("\\[to Steve] <Steve> hi").length - 1, out);
        assertPrinted(out, "[to Steve] [ChatLimiter] Steve，请不要刷屏！警告 1/2");
    }

    @Test
    void vlActionsActAsTheVlRises() throws Exception {
        Host host = new Host(dir, FAST + """
                vl:
                  actions:
                    - {vl-threshold: 5, action: warn}
                    - {vl-threshold: 10, action: broadcast, duration: "30s"}
                    - {vl-threshold: 15, action: "command:say {player} {vl} {total}"}
                    - {vl-threshold: 20, action: kick, commands: ["note {player} {duration} {duration-seconds}"]}
                    - {vl-threshold: 25, action: mute, duration: "2m"}
                """);
        // Five identical lines give four violations at the default +5 each, so VL passes 5, 10, 15
        // and 20. At 15, {vl} is 15 and {total} is 3. At 20, Steve is kicked and {duration} falls
        // back to five minutes (300 s). After he rejoins, one more "hi" still counts, reaching 25
        // and the two-minute mute, so VL and the repeat history outlive the kick.
        String out = host.run("join Steve", "join Alex", "chat Steve hi", "chat Steve hi", "chat Steve hi",
                "chat Steve hi", "chat Steve hi")
                + host.run("join Steve", "chat Steve hi", "paperchatlimiter vl Steve");
        assertPrinted(out,
                "[to Steve] [ChatLimiter] Steve，请不要刷屏！警告 2/VL:5",
                "[to Alex] [ChatLimiter] Steve 因刷屏被禁言 30 秒。",
                "[command] say Steve 15 3",
                "Steve was kicked: 你已被自动踢出 (VL 违规)",
                "[command] note Steve 5 分钟 300",
                "[to Steve] [ChatLimiter] 你因刷屏被禁言 2 分钟。",
                "当前 VL: 25 / 100");
    }

    @Test
    void eachThresholdActsOnceEvenWhenOneViolationPassesTwo() throws Exception {
        Host host = new Host(dir, FAST + "vl: {increase-per-violation: 10, actions: "
                + "[{vl-threshold: 5, action: warn}, {vl-threshold: 10, action: broadcast}]}\n");
        // The second "hi" lifts VL from 0 to 10 in one step, past both 5 and 10. Only the
        // broadcast for 10 runs, and the warn for 5 is skipped.
        String first = host.run("join Steve", "chat Steve hi", "chat Steve hi");
        assertPrinted(first, "[to Steve] [ChatLimiter] Steve 因刷屏被禁言 5 分钟。");
        assertFalse(first.contains("请不要刷屏"), first);

        // The next violation takes VL to 20, past no new threshold, so nothing fires and the last
        // triggered threshold stays 10.
        String next = host.run("chat Steve hi", "paperchatlimiter vl Steve");
        assertFalse(next.contains("因刷屏被禁言") || next.contains("请不要刷屏"), next);
        assertPrinted(next, "当前 VL: 20 / 100", "上次触发阈值: 10");
    }

    @Test
    void mutedChatIsBlockedUnlessBypassed() throws Exception {
        Host host = new Host(dir, "cooldown: {seconds: 60, duplicate-seconds: 0}\nvl: {enabled: false}\n"
                + "mute: {warn-before-mute: false, duration-seconds: -1}\nbypass: {enabled: true}\n");
        // Steve skips the 60 s cooldown, so his second "hi" reaches spam detection. With no
        // warning step and duration -1, that mutes him for good. After he rejoins with
        // chatlimiter.bypass.mute, he is heard again. Alex also skips spam checks, so all three
        // copies of "a" are broadcast.
        String out = host.run("join Steve chatlimiter.bypass.cooldown", "chat Steve hi", "chat Steve hi",
                "chat Steve muted", "quit Steve", "join Steve chatlimiter.bypass.mute", "chat Steve through",
                "join Alex chatlimiter.bypass.cooldown chatlimiter.bypass.spam",
                "chat Alex a", "chat Alex a", "chat Alex a");
        assertPrinted(out, "[to Steve] [ChatLimiter] 你因刷屏被永久禁言。", "[to Steve] [ChatLimiter] 你已被永久禁言。",
                "<Steve> through");
        assertFalse(out.contains("<Steve> muted"));
        assertEquals(3, out.split("\\[to Alex] <Alex> a").length - 1, out);
    }

    @Test
    void muteOutlastsARestart() throws Exception {
        String config = FAST + "vl: {enabled: false}\nmute: {warn-before-mute: false}\n";
        new Host(dir, config).run("join Steve", "chat Steve hi", "chat Steve hi", "stop");

        // The second server reads the same folder, so the earlier config and the saved mute still
        // apply. Some seconds have passed, so the text shows 4 minutes plus seconds, which the
        // substring check allows.
        String out = new Host(dir, null).run("join Steve", "chat Steve again");
        assertPrinted(out, "[to Steve] [ChatLimiter] 你正在被禁言，剩余 4 分钟");
        assertFalse(out.contains("<Steve> again"));
    }

    @Test
    void vlDecaysPerIntervalDownToTheMinimum() throws Exception {
        Host host = new Host(dir, FAST + "vl: {actions: [], decay: {interval-seconds: 1, amount: 2, min-vl: 2}}\n");
        host.run("join Steve", "chat Steve hi", "chat Steve hi");
        // The two lines gave one violation, VL 5, and one one-second interval takes off 2, leaving
        // 3.
        Thread.sleep(1100);
        assertPrinted(host.run("paperchatlimiter vl Steve"), "当前 VL: 3 / 100");
        // The next decay would give 1, but min-vl holds it at 2.
        Thread.sleep(1100);
        assertPrinted(host.run("paperchatlimiter vl Steve"), "当前 VL: 2 / 100");
        Thread.sleep(2100);
        // More intervals leave VL at 2, so the new repeat adds 5 and gives 7.
        assertPrinted(host.run("chat Steve hi", "paperchatlimiter vl Steve"), "当前 VL: 7 / 100");
    }

    @Test
    void mainCommandShowsVersionAndUsage() throws Exception {
        assertPrinted(new Host(dir, null).run("paperchatlimiter"), "PaperChatLimiter v1.0.0",
                "/paperchatlimiter reload - 重载配置", "/paperchatlimiter vl <玩家> - 查看玩家 VL",
                "/paperchatlimiter unmute <玩家> - 解除禁言", "/paperchatlimiter reset <玩家> - 重置 VL");
    }

    @Test
    void reloadAppliesTheFileAndNeedsPermission() throws Exception {
        Host host = new Host(dir, null);
        // Steve holds no permissions; a chat line starting with / is run as his command.
        assertPrinted(host.run("join Steve", "chat Steve /paperchatlimiter reload"),
                "[to Steve] [ChatLimiter] 你没有权限执行此命令。");
        // The file now holds only lang: en_us. After reload the messages are in English while the
        // cooldown falls back to its default, so "b" is still blocked.
        Files.writeString(dir.resolve("plugins/PaperChatLimiter/config.yml"), "lang: en_us\n");
        assertPrinted(host.run("paperchatlimiter reload", "chat Steve a", "chat Steve b"),
                "[ChatLimiter] Configuration reloaded.", "[to Steve] [ChatLimiter] You are chatting too fast.");
    }

    @Test
    void vlCommandShowsThePlayersState() throws Exception {
        Host host = new Host(dir, FAST);
        String out = host.run("join Steve", "chat Steve hi", "chat Steve hi",
                "paperchatlimiter vl Steve", "paperchatlimiter vl", "paperchatlimiter vl Nobody");
        assertPrinted(out, "当前 VL: 5 / 100", "累计违规: 1", "上次触发阈值: 5", "禁言状态: 否",
                "用法: /paperchatlimiter vl <玩家名>", "玩家 Nobody 不在线。");
    }

    @Test
    void unmuteAndResetLetThePlayerChat() throws Exception {
        Host host = new Host(dir, FAST + "vl: {actions: []}\nmute: {warn-before-mute: false}\n");
        host.run("join Steve", "chat Steve hi", "chat Steve hi");
        // After unmute "x" goes through; the next identical "x" is a new repeat and brings a new
        // mute.
        assertPrinted(host.run("paperchatlimiter unmute Steve", "chat Steve x"), "已解除 Steve 的禁言。", "<Steve> x");
        assertPrinted(host.run("chat Steve x"), "你因刷屏被禁言");
        // reset clears the mute and the VL together, so "y" passes and VL reads 0.
        assertPrinted(host.run("paperchatlimiter reset Steve", "chat Steve y", "paperchatlimiter vl Steve"),
                "已重置 Steve 的 VL 和禁言状态。", "<Steve> y", "当前 VL: 0 / 100");
    }

    @Test
    void unknownSubcommandShowsTheUsage() throws Exception {
        assertPrinted(new Host(dir, null).run("paperchatlimiter foo"), "/paperchatlimiter [reload|vl|unmute|reset] [玩家]");
    }

    @Test
    void tabCompletesForReloadHoldersOnly() throws Exception {
        String out = new Host(dir, null).run("join Admin chatlimiter.reload", "join Steve",
                "tab Admin paperchatlimiter ", "tab Admin paperchatlimiter vl ", "tab Steve paperchatlimiter ");
        // The typed lines end in a space, which the stub keeps as an empty last argument. Names
        // follow join order. Steve's line must end right after the prefix, so he gets no
        // suggestions.
        assertPrinted(out, "[tab Admin] reload rl vl unmute reset", "[tab Admin] Admin Steve",
                "[tab Steve] " + System.lineSeparator());
    }

    @Test
    void languageFileAndOverridesApply() throws Exception {
        Path lang = dir.resolve("plugins/PaperChatLimiter/lang/en_us.yml");
        Files.createDirectories(lang.getParent());
        // This en_us.yml exists before the first start and defines only cooldown. It stays in use,
        // yet reload still prints the English "Configuration reloaded.", so keys missing from the
        // file are still found.
        Files.writeString(lang, "cooldown: \"{prefix}Slow down, {time} s\"\n");
        // messages.no-permission in config.yml replaces the language text for that key.
        Host host = new Host(dir, "lang: en_us\nmessages: {no-permission: \"{prefix}Nope\"}\n");
        String out = host.run("join Steve", "chat Steve /paperchatlimiter reload", "chat Steve a", "chat Steve b",
                "paperchatlimiter reload");
        assertPrinted(out, "[to Steve] [ChatLimiter] Nope", "[to Steve] [ChatLimiter] Slow down, ",
                "[ChatLimiter] Configuration reloaded.");
    }
}
