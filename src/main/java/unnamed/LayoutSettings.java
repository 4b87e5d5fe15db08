package unnamed;

/**
 * Soft key layout. Read once at start from the MIDlet property "Soft-Keys-Swapped"; when true,
 * every soft key label and action trades sides.
 */
public final class LayoutSettings {
  /**
   * Stays false unless the property is read as true.
   */
  public static boolean softKeysSwapped = false;
}
