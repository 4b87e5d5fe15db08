package unnamed;

/**
 * Race rules shared by the screens: the gear table, the start delay of the wheel icon, which
 * object frames stand tall, and the 13 championship bonuses (see ScreenRenderer.getBonusLabels).
 */
public final class RaceResults {
  /**
   * Top speed of each manual gear; entry 0 is neutral.
   */
  public static int[] gearTopSpeeds = {0, 60, 95, 130, 165, 200};
  /**
   * Race ticks before the wheel icon shows: one second after GO.
   */
  public static int startDelay = 80;
  /**
   * Indexed by bonus kind 0..12, parallel to bonusShown and bonusRewards; all three must keep 13
   * entries.
   */
  public static boolean[] bonusEarned = new boolean[13];
  public static boolean[] bonusShown = new boolean[13];
  /**
   * Credits paid for each earned kind; all 13 earned together come to 3350.
   */
  public static int[] bonusRewards = {500, 200, 150, 150, 300, 250, 100, 100, 200, 200, 300, 400, 500};

  /**
   * Trees, tyre stacks, hay bales and cones (frames 3 to 7) stand up and crash a bike.
   */
  public static boolean isTallObject(short frame) {
    // Both ends are included.
    return frame >= 3 && frame <= 7;
  }
}
