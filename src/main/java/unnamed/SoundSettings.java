package unnamed;

/**
 * Set by GameState when the music player offers a VolumeControl. The volume page draws its bars
 * only then.
 */
public final class SoundSettings {
  /**
   * Stays false until GameState sets it, so a player without a VolumeControl never shows the bars.
   */
  public static boolean volumeSupported = false;
}
