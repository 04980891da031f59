/*
 * Draws the companion HUD each frame from the shared CompanionHudState: a centred update notice at
 * the top, a balance line with floating gain and loss lines at the bottom right, a combat stats
 * line under it, a performance line at the top right, and a hit popup below the screen centre.
 * Each element gets its own push and pop of the pose matrix. Inside it the element is translated
 * to its anchor and then scaled. Widths are measured unscaled and multiplied by the scale, which
 * is what keeps right-aligned and centred text in place.
 */
package dev.fugu.companion.fabric.client;

import dev.fugu.companion.client.BalanceDeltaAnimator;
import dev.fugu.companion.client.CompanionHudState;
import dev.fugu.companion.client.DamagePopupDisplay;
import dev.fugu.companion.client.HudRendererModel;
import dev.fugu.companion.client.MoneyHudDisplay;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public final class MoneyHudOverlay {
	private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("fugu", "money_hud");
	/** HUDの各行で共通利用するARGB色。 */
	private static final int GOLD = 0xFFE8A838;
	private static final int STATS = 0xFF7EC8E3;
	private static final int DELTA_POS = 0xFF55FF55;
	private static final int DELTA_NEG = 0xFFFF5555;
	private static final int PERF_GRAY = 0xFFAAAAAA;
	/** HUDを画面端から離す共通余白。 */
	private static final int MARGIN = 6;
	/** 所持金→戦績へ縦に並べる間隔。 */
	private static final int FLOAT_BASE_OFFSET = 10;
	/** 所持金行の画面下端からの距離。 */
	private static final int BALANCE_FROM_BOTTOM = 72;
	/** HUD文字の描画スケール。 */
	private static final float TEXT_SCALE = 0.75f;

	private MoneyHudOverlay() {
	}

	public static void register() {
		HudElementRegistry.addLast(HUD_ID, MoneyHudOverlay::extractRenderState);
	}

	private static void extractRenderState(GuiGraphicsExtractor context, DeltaTracker tickCounter) {
		CompanionHudState hud = CompanionHudState.get();
		// The state is ticked once per render call, before any value is read, so every line below
		// sees the same updated state.
		hud.tick();
		Minecraft client = Minecraft.getInstance();
		Font font = client.font;
		// Popup and delta timing use wall-clock milliseconds, not the partial tick from
		// tickCounter.
		long now = System.currentTimeMillis();
		int sw = client.getWindow().getGuiScaledWidth();
		int sh = client.getWindow().getGuiScaledHeight();
		// 所持金・戦績行は画面右下を基準に配置する。
		int balanceY = sh - BALANCE_FROM_BOTTOM;

		String stats = hud.combatStatsLine(now);
		boolean money = hud.isMoneyEnabled();
		boolean showMoney = money && hud.hasMoneyAmount();
		HudRendererModel model = hud.model();
		boolean perf = hud.isPerformanceDisplayEnabled() && model.isPerformanceVisible();
		String hit = hud.lastDamagePopup(now);
		String update = hud.clientUpdateNotice();
		// When every element is off or empty, the method returns before touching the pose stack.
		if (!showMoney && stats.isEmpty() && !perf && hit.isEmpty() && update.isEmpty()) {
			return;
		}
		Matrix3x2fStack pose = context.pose();

		if (!update.isEmpty()) {
			int noticeColor = 0xFFFFD24A;
			// Example: a notice 200 px wide at scale 0.75 is 150 px, so on a 480 px wide screen it
			// starts at x = 165.
			int noticeWidth = Math.round(font.width(update) * TEXT_SCALE);
			pose.pushMatrix();
			pose.translate((sw - noticeWidth) / 2.0f, MARGIN);
			pose.scale(TEXT_SCALE, TEXT_SCALE);
			context.text(font, update, 0, 0, noticeColor, true);
			pose.popMatrix();
		}

		if (showMoney) {
			// This is fixed to false, so the animator here always gets the full-motion variant.
			boolean reduceMotion = false;
			String balanceLine = MoneyHudDisplay.formatBalanceLine(model.balanceText());
			int balanceWidth = Math.round(font.width(balanceLine) * TEXT_SCALE);
			// Right-aligns the line. Example: balance text 80 px unscaled is 60 px scaled, so on a
			// 427 px screen x = 427 - 6 - 60 = 361.
			int balanceX = sw - MARGIN - balanceWidth;
			pose.pushMatrix();
			pose.translate(balanceX, balanceY);
			pose.scale(TEXT_SCALE, TEXT_SCALE);
			for (BalanceDeltaAnimator.Line line : hud.deltaLines()) {
				float progress = line.progress(now);
				int baseRgb = line.rainbow()
						? BalanceDeltaAnimator.rainbowRgb(now)
						: (line.positive() ? DELTA_POS : DELTA_NEG);
				int alpha = BalanceDeltaAnimator.floatAlpha(progress, reduceMotion, line.rainbow());
				int color = BalanceDeltaAnimator.colorWithAlpha(baseRgb, alpha);
				// 差分行は上へ漂いながら薄くなる。
				float offsetY = BalanceDeltaAnimator.floatOffsetY(progress, reduceMotion, line.rainbow());
				int lineW = font.width(line.text());
				// Inside the scaled frame, coordinates are in unscaled font units, so subtracting
				// raw widths right-aligns each delta line with the balance line.
				int x = font.width(balanceLine) - lineW;
				// The animator offset is divided by the scale so it moves in screen pixels. The
				// base sits 10 units (7.5 px) above the balance line. Example: offsetY 6 becomes
				// 8, giving y = -2.
				int y = -FLOAT_BASE_OFFSET + (int) (offsetY / TEXT_SCALE);
				context.text(font, line.text(), x, y, color, true);
			}
			// The balance text is drawn after the delta lines, so it sits over any that overlap
			// it.
			context.text(font, balanceLine, 0, 0, GOLD, true);
			pose.popMatrix();
		}
		if (!stats.isEmpty()) {
			int statsWidth = Math.round(font.width(stats) * TEXT_SCALE);
			pose.pushMatrix();
			// This uses money rather than showMoney, so the 10 px gap is kept whenever money
			// display is enabled, even when no amount is shown.
			pose.translate(sw - MARGIN - statsWidth, balanceY + (money ? FLOAT_BASE_OFFSET : 0));
			pose.scale(TEXT_SCALE, TEXT_SCALE);
			context.text(font, stats, 0, 0, STATS, true);
			pose.popMatrix();
		}
		if (perf) {
			String perfText = model.performanceText();
			int perfWidth = Math.round(font.width(perfText) * TEXT_SCALE);
			pose.pushMatrix();
			pose.translate(sw - MARGIN - perfWidth, MARGIN);
			pose.scale(TEXT_SCALE, TEXT_SCALE);
			context.text(font, perfText, 0, 0, PERF_GRAY, true);
			pose.popMatrix();
		}
		if (!hit.isEmpty()) {
			String shown = DamagePopupDisplay.format(hit);
			// format can return an empty string for a non-empty popup; nothing is drawn then.
			if (!shown.isEmpty()) {
				float scale = DamagePopupDisplay.hudScale(hit);
				int hitColor = DamagePopupDisplay.hudArgb(hit);
				int hitWidth = Math.round(font.width(shown) * scale);
				pose.pushMatrix();
				// The popup is centred horizontally, 16 px below the vertical middle, at the scale
				// DamagePopupDisplay picks for it.
				pose.translate((sw - hitWidth) / 2.0f, sh / 2.0f + 16);
				pose.scale(scale, scale);
				context.text(font, shown, 0, 0, hitColor, true);
				pose.popMatrix();
			}
		}
	}
}
