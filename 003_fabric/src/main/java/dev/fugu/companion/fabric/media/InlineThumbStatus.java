/*
 * Sorts a chat line into NONE, PROGRESS, RATE or FAILURE by exact comparison with fixed status
 * texts after trimming, so any other wording or extra text gives NONE.
 */
package dev.fugu.companion.fabric.media;

/**
 * インラインサムネの途中/失敗ステータス文字列の解釈（純粋ロジック・Minecraft非依存）。
 */
public final class InlineThumbStatus {
    /** 読み込み中のプレースホルダ文字列。 */
    public static final String LOADING = "読み込み中…";

    /** 表示失敗時のプレースホルダ文字列。 */
    public static final String FAILED = "画像を表示できません";

    /** ステータスの種類。 */
    public enum Kind { NONE, PROGRESS, RATE, FAILURE }

    private InlineThumbStatus() {}

    /**
     * text からステータス種類を判定。
     */
    public static Kind classify(String text) {
        if (text == null) return Kind.NONE;
        String line = text.trim();
        if (line.equals("画像を取得しています…") || line.equals("画像を開いています…")) return Kind.PROGRESS;
        if (line.equals("表示を送りました。開かないときは Companion を更新してください")) return Kind.PROGRESS;
        if (line.equals("画像の表示が多すぎます")) return Kind.RATE;
        if (line.equals("不明な画像") || line.equals("画像 id が不正")) return Kind.FAILURE;
        // Failure messages carrying a variable reason are matched by their fixed prefix and
        // closing bracket, and only up to 80 chars, so longer lines stay NONE.
        if (line.startsWith("表示できません（") && line.endsWith("）") && line.length() <= 80) return Kind.FAILURE;
        return Kind.NONE;
    }
}
