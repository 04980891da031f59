/*
 * Shows the slot odds lines from CompanionHudState as a small text panel, only while no screen is
 * open. measureIfVisible wraps the lines to a width tied to the screen size and returns the
 * panel's scaled size together with the wrapped rows. The render callback calls it every frame and
 * asks HudLayoutCalculator where to place the panel. It then draws the rows at scale 0.70,
 * colouring each by its leading text. Because measureIfVisible is public, the same size can be
 * computed outside rendering.
 */
package dev.fugu.companion.fabric.client;

import dev.fugu.companion.client.CompanionHudState;
import dev.fugu.companion.client.HudLayoutCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * スロットオッズ情報をプレイヤーへ知らせる専用HUD要素。
 * 画面（GUI）を開いておらず、オッズ行がある時だけ表示する。
 */
public final class SlotOddsHudOverlay {
	private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("fugu", "slot_odds_hud");
	private static final int GOLD = 0xFFE8A838;
	private static final int BODY = 0xFFB8E0FF;
	private static final int MUTED = 0xFF8A8A8A;
	private static final int JACKPOT = 0xFFFFD24A;
	private static final float TEXT_SCALE = 0.70f;
	private static final int MARGIN = 4;

	private SlotOddsHudOverlay() {
	}

	public static void register() {
		HudElementRegistry.addLast(HUD_ID, SlotOddsHudOverlay::extractRenderState);
	}

	/** スロットHUDのパネル寸法（折り返し済み）。 */
	public record SlotPanel(int width, int height, List<String> wrappedLines) {
	}

	/**
	 * 現在のHUD状態と画面幅からスロットパネル寸法を算出する。
	 * 画面を開いている時・オッズ行が無い時は empty。
	 */
	public static Optional<SlotPanel> measureIfVisible(Minecraft client) {
		if (client == null || client.gui == null || client.gui.screen() != null) {
			return Optional.empty();
		}
		List<String> lines = CompanionHudState.get().slotOddsLines();
		if (lines.isEmpty()) {
			return Optional.empty();
		}
		Font font = client.font;
		int sw = client.getWindow().getGuiScaledWidth();
		// パネル幅は画面幅の1/3を基準に64〜220へ収める。
		int maxWidth = Math.max(64, Math.min(sw / 3, 220));
		// 縮小描画後の幅がmaxWidthに収まるよう、スケール前の幅に換算する。
		int maxCharsPx = (int) (maxWidth / TEXT_SCALE);
		List<String> wrapped = wrap(font, lines, maxCharsPx);
		int rowH = 10;
		// Each row takes 10 unscaled units. Example: 5 rows give 50 × 0.7 = 35 px.
		int panelH = Math.round(wrapped.size() * rowH * TEXT_SCALE);
		int maxLineW = 0;
		for (String line : wrapped) {
			maxLineW = Math.max(maxLineW, font.width(line));
		}
		// The width is the widest wrapped row after scaling, kept between 24 and maxWidth.
		int panelW = Math.min(maxWidth, Math.max(24, Math.round(maxLineW * TEXT_SCALE)));
		return Optional.of(new SlotPanel(panelW, panelH, wrapped));
	}

	private static void extractRenderState(GuiGraphicsExtractor context, DeltaTracker tickCounter) {
		Minecraft client = Minecraft.getInstance();
		Optional<SlotPanel> panelOpt = measureIfVisible(client);
		if (panelOpt.isEmpty()) {
			return;
		}
		SlotPanel panel = panelOpt.get();
		Font font = client.font;
		int sw = client.getWindow().getGuiScaledWidth();
		int sh = client.getWindow().getGuiScaledHeight();
		// Only the slotOdds position from the computed layout is used here.
		HudLayoutCalculator.Layout layout = HudLayoutCalculator.compute(sw, sh, false, false,
			true, panel.width(), panel.height());
		int x = layout.slotOdds().x();
		int y = layout.slotOdds().y();
		int rowH = 10;
		Matrix3x2fStack pose = context.pose();
		pose.pushMatrix();
		pose.translate(x, y);
		pose.scale(TEXT_SCALE, TEXT_SCALE);
		int row = 0;
		for (String line : panel.wrappedLines()) {
			// Rows step by the same 10 units used for panelH, so the drawn height matches the
			// measured height.
			context.text(font, line, 0, row, colorFor(line), true);
			row += rowH;
		}
		pose.popMatrix();
	}

	private static List<String> wrap(Font font, List<String> lines, int maxFontPx) {
		List<String> out = new ArrayList<>();
		// font.width()ベースで表示幅を判定する。
		int cap = Math.max(24, maxFontPx);
		for (String line : lines) {
			if (font.width(line) <= cap) {
				out.add(line);
				continue;
			}
			// 1文字ずつ追加し幅超過で改行する。
			StringBuilder cur = new StringBuilder();
			// The loop walks by code point so surrogate pairs stay together. A row is broken only
			// when it is non-empty, so a single glyph wider than the cap still gets its own row
			// and the loop always advances.
			for (int i = 0; i < line.length();) {
				int cp = line.codePointAt(i);
				String ch = new String(Character.toChars(cp));
				if (!cur.isEmpty() && font.width(cur.toString() + ch) > cap) {
					out.add(cur.toString());
					cur.setLength(0);
				}
				cur.append(ch);
				i += Character.charCount(cp);
			}
			if (!cur.isEmpty()) {
				out.add(cur.toString());
			}
		}
		return out;
	}

	/**
	 * Prefixes are checked in order and the first match wins; any other line, including an empty
	 * one, gets BODY.
	 */
	private static int colorFor(String line) {
		if (line.startsWith("スロット") || line.startsWith("RTP")) {
			return GOLD;
		}
		if (line.startsWith("—") || line.startsWith("※")) {
			return MUTED;
		}
		if (line.startsWith("トーテム") || line.startsWith("金")) {
			return JACKPOT;
		}
		return BODY;
	}
}
