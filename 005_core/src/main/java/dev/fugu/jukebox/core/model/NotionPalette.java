/*
 * Non-instantiable holder of ARGB color constants and corner radii. The top byte of each int is
 * alpha, so 0xFF means fully opaque. The only partly transparent value is HUD_BG, with alpha 0xEB
 * (about 92% opacity), which lets the panel show some of what lies behind it.
 */
package dev.fugu.jukebox.core.model;

/**
 * 配色・形状トークン集。ARGB 整数定数と角丸半径のみ。
 */
public final class NotionPalette {
    /**
     * The private constructor keeps the class a constants-only namespace.
     */
    private NotionPalette() {
    }

    // ── サーフェス ──
    // キャンバス: 温かい淡灰 (#F6F5F4)
    public static final int CANVAS = 0xFFF6F5F4;
    // カード面: 白
    public static final int CARD = 0xFFFFFFFF;
    // ── テキスト / インク ──
    // 本文インク (near-black #1A1A1A・純黒は使わない)
    public static final int INK = 0xFF1A1A1A;
    // 最暗インク
    public static final int INK_STRONG = 0xFF000000;
    // 控えめテキスト
    public static final int MUTED = 0xFF757575;

    // ── 罫線 ──
    public static final int HAIRLINE = 0xFFE5E3DF;

    // ── アクセント ──
    // アクセント青
    public static final int ACCENT_BLUE = 0xFF0075DE;
    // ホバー時の深い青
    public static final int ACCENT_BLUE_HOVER = 0xFF005BAB;
    // 水色のハイライト背景
    public static final int SKY_TINT = 0xFFE6F3FE;

    // ── 意味 ──
    public static final int SUCCESS = 0xFF1AAE39;
    /**
     * The status colors keep full alpha like the rest, so they draw solid over any surface.
     */
    public static final int WARNING = 0xFFDD5B00;
    public static final int DANGER = 0xFFE03E3E;
    // 半透明 HUD 背面パネル
    public static final int HUD_BG = 0xEBFFFFFF;

    // ── 形状 ──
    // カード角丸半径
    public static final int CARD_RADIUS = 12;

    // ── 補助アクセント ──
    /** 黒鉛色 */
    public static final int GRAPHITE = 0xFF615D59;
    /** 金黄色 */
    public static final int MARIGOLD = 0xFFFFB110;
    /** サンゴ色 */
    public static final int CORAL = 0xFFF64932;

    // ── ボタン形状 ──
    /** ボタン角丸半径 */
    public static final int BUTTON_RADIUS = 8;
    /** 入力欄・リスト項目角丸半径 */
    public static final int SMALL_RADIUS = 4;
}
