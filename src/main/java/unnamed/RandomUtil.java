package unnamed;

import java.util.Random;

/**
 * One shared random generator for the whole game.
 */
public final class RandomUtil {
  private static final Random RANDOM = new Random();

  /**
   * Random int in [min, max). Returns min when the range is empty.
   */
  public static int range(int min, int max) {
    // Also keeps nextInt from a bound of zero or less, which it rejects.
    if(max <= min) {
      return min;
    }
    // e.g. range(2, 5) gives 2, 3 or 4.
    return min + RANDOM.nextInt(max - min);
  }
}
