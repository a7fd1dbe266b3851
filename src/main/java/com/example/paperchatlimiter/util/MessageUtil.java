package com.example.paperchatlimiter.util;

import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

/**
 * 消息处理工具类
 * 提供颜色代码转换、消息发送等功能
 */
public final class MessageUtil {

    /** 十六进制颜色代码的正则表达式模式 */
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");

    /**
     * 私有构造函数，防止实例化
     */
    private MessageUtil() {
        throw new UnsupportedOperationException("工具类不可实例化");
    }

    /**
     * 将颜色代码转换为Component
     * 支持以下格式：
     * - &#RRGGBB 十六进制颜色代码
     * - &x 传统颜色代码
     *
     * @param text 待转换的文本
     * @return 转换后的Component对象
     */
    public static Component colorize(String text) {
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }

        // Hex codes must be expanded before '&' is swapped, or the pattern would no longer match.
        // For example, "&#ff8800" becomes "§x§f§f§8§8§0§0".
        String processed = HEX_PATTERN.matcher(text).replaceAll(match -> {
            String hex = match.group(1);
            StringBuilder sb = new StringBuilder("§x");
            for (char c : hex.toCharArray()) {
                sb.append('§').append(c);
            }
            return sb.toString();
        });

        // Every '&' becomes '§', including ones the text meant literally.
        return LegacyComponentSerializer.legacySection()
                .deserialize(processed.replace('&', '§'));
    }

    /**
     * 向命令发送者发送消息
     *
     * @param sender 命令发送者
     * @param message 消息内容
     */
    public static void send(CommandSender sender, String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        sender.sendMessage(colorize(message));
    }

    /**
     * 向命令发送者发送Component消息
     *
     * @param sender 命令发送者
     * @param component 消息组件
     */
    public static void send(CommandSender sender, Component component) {
        sender.sendMessage(component);
    }

    /**
     * 去除特殊字符，仅保留中文、英文和常用标点
     *
     * @param message 原始消息
     * @return 处理后的消息
     */
    public static String stripSpecialChars(String message) {
        // \w covers ASCII letters, digits and underscore only, so other non-CJK letters such as
        // accented ones are removed.
        return message.replaceAll("[^\\w\\s\u4e00-\u9fff,.!?;:\\-()\\[\\]{}\"'<>]", "");
    }

    /**
     * 消息标准化处理
     *
     * @param message 原始消息
     * @param ignoreCase 是否忽略大小写
     * @param trim 是否去除首尾空格
     * @param ignoreSpecial 是否忽略特殊字符
     * @return 标准化后的消息
     */
    public static String normalize(String message, boolean ignoreCase, boolean trim, boolean ignoreSpecial) {
        // The message must be non-null. Stripping runs before trimming, so "★ hi" ends up as "hi".
        String result = message;

        if (ignoreSpecial) {
            result = stripSpecialChars(result);
        }

        if (trim) {
            result = result.trim();
        }

        if (ignoreCase) {
            result = result.toLowerCase();
        }

        return result;
    }
}
