/*
 * Fixed values the HUD side expects: the currency id, both contract versions, a minor-unit scale
 * of 2 (12345 minor units show as 123.45), a 5-second stale limit and a 1.5-second damage pop.
 */
package dev.fugu.companion.bridge;

/** Fugu Companion Bridge Java-side HUD contract constants. */
public final class CompanionHudContracts {
  /** Currency id shown on the HUD. */
  public static final String CURRENCY_ID = "fugu_coin";
  /** Expected amount contract version. */
  public static final int AMOUNT_CONTRACT_VERSION = 1;
  /** Expected display metadata version. */
  public static final int DISPLAY_METADATA_VERSION = 1;
  /** Minor units scale for FUGU_COIN display. */
  public static final int CURRENCY_SCALE = 2;
  /** HUD stale threshold. */
  public static final long STALE_AFTER_MILLIS = 5000L;
  /** Damage pop duration. */
  public static final long DAMAGE_POP_MILLIS = 1500L;

  private CompanionHudContracts() {}
}
