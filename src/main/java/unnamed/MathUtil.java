package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resource reading, fixed-point trigonometry and string helpers for CLDC, which lacks them.
 */
public final class MathUtil {
  /**
   * sin of 0..90 degrees scaled by 1024; the other quadrants are mirrored from it.
   */
  private static final short[] SIN_TABLE = new short[91];

  static {
    for(int d = 0; d <= 90; d++) {
      // All angles here are 0..90, so the value is never negative and +0.5 before the cast rounds
      // to nearest, e.g. sin 30° gives 512.0 → 512. The peak 1024 fits a short.
      SIN_TABLE[d] = (short)(Math.sin(Math.toRadians(d)) * 1024 + 0.5);
    }
  }

  /**
   * Reads a whole classpath resource. path starts with "/". Returns null when it is missing or
   * unreadable.
   */
  public static byte[] readResource(String path) {
    InputStream in = MathUtil.class.getResourceAsStream(path);
    if(in == null) {
      return null;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      // read returns -1 at end of stream, which ends the loop.
      while((count = in.read(buffer)) > 0) {
        out.write(buffer, 0, count);
      }
      return out.toByteArray();
    } catch(IOException e) {
      return null;
    } finally {
      try {
        // Closing in finally releases the stream on the normal path and on IOException alike. A
        // failing close is ignored, so it never replaces the result.
        in.close();
      } catch(IOException e) {
      }
    }
  }

  /**
   * sin(degrees) * 1024 for any int angle, e.g. sin(-90) = -1024, sin(390) = 512.
   */
  public static int sin(int degrees) {
    // Java's % keeps the dividend's sign: -90 % 360 is -90, so 360 is added to give 270.
    int d = degrees % 360;
    if(d < 0) {
      d += 360;
    }
    if(d <= 90) {
      return SIN_TABLE[d];
    }
    if(d <= 180) {
      // Second quadrant mirrors the first: sin 150° = SIN_TABLE[30] = 512.
      return SIN_TABLE[180 - d];
    }
    if(d <= 270) {
      // Third quadrant is the first negated: sin 210° = -SIN_TABLE[30] = -512.
      return -SIN_TABLE[d - 180];
    }
    return -SIN_TABLE[360 - d];
  }

  /**
   * cos(degrees) * 1024. The angle is reduced first so the +90 cannot overflow.
   */
  public static int cos(int degrees) {
    // e.g. cos(0) = sin(90) = 1024 and cos(180) = sin(270) = -1024.
    return sin(degrees % 360 + 90);
  }

  /**
   * Replaces every occurrence of from in text with to. An empty from leaves text unchanged.
   */
  public static String replace(String text, String from, String to) {
    // indexOf with an empty pattern finds a match at start every time, so the loop below would
    // never end.
    if(from.length() == 0) {
      return text;
    }
    StringBuffer result = new StringBuffer();
    int start = 0;
    int found;
    while((found = text.indexOf(from, start)) >= 0) {
      result.append(text.substring(start, found)).append(to);
      // The search resumes after the match, so matches never overlap and the inserted text is not
      // searched again: replace("aaa", "aa", "b") is "ba".
      start = found + from.length();
    }
    return result.append(text.substring(start)).toString();
  }
}
