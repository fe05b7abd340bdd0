/*
 * Builds the chat status texts for server start, stop, join, leave and the online list in the
 * language held by the shared static field lang. Every method reads that field when called, so
 * changing it switches all later messages at once.
 */
package org.talvato.MCV.mcv.lang;

import java.util.List;

import net.minecraft.class_3222;

public class Lang {


    /**
     * Every switch below is an exhaustive switch expression with no default, so adding a constant
     * here stops compilation until each method gets a case.
     */
    public enum Language { JP, EN, CN }

    // 現在の言語設定
    public static Language lang = Language.JP;

    public static String serverStarted() {
        return switch (lang) {
            case JP -> "✅ サーバーが起動しました";
            case EN -> "✅ Server started";
            case CN -> "✅ 服务器已启动";
        };
    }

    public static String serverStopped() {
        return switch (lang) {
            case JP -> "🛑 サーバーが停止しました";
            case EN -> "🛑 Server stopped";
            case CN -> "🛑 服务器已停止";
        };
    }

    public static String joined(String name) {
        return switch (lang) {
            case JP -> "🟩 " + name + " が参加しました";
            case EN -> "🟩 " + name + " joined the server";
            case CN -> "🟩 " + name + " 加入了服务器";
        };
    }

    /**
     * sec is printed as given, so 125 yields "Stay: 125s" in English.
     */
    public static String left(String name, long sec) {
        return switch (lang) {
            case JP -> "🟥 " + name + " が退出しました（滞在時間: " + sec + "秒）";
            case EN -> "🟥 " + name + " left the server (Stay: " + sec + "s)";
            case CN -> "🟥 " + name + " 离开了服务器（停留时间: " + sec + "秒）";
        };
    }

    /**
     * An empty list returns only the no-players text; otherwise a header with the count is
     * followed by one bullet line per entry, in list order.
     */
    public static String online(List<class_3222> players) {
        if (players.isEmpty()) {
            return switch (lang) {
                case JP -> "オンラインのプレイヤーはいません";
                case EN -> "No players online";
                case CN -> "当前无人在线";
            };
        }
        StringBuilder sb = new StringBuilder(
                switch (lang) {
                    case JP -> "オンラインプレイヤー (" + players.size() + "人):";
                    case EN -> "Online players (" + players.size() + "):";
                    case CN -> "在线玩家 (" + players.size() + "):";
                }
        );
        // Each name starts with its own newline, so two entries give the header and then two
        // bullet lines, with no trailing newline.
        players.forEach(p -> sb.append("\n• ").append(p.method_5477().getString()));
        return sb.toString();
    }
}
