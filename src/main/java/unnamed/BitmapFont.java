package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixel font read from a .ssf file. Layout (big-endian): "SSF\0", u8 height, u8 spacing, u8 slot
 * count n, n s32 RGB colours for slots 1..n, s16 glyph count, per glyph u16 char, s16 x in the
 * strip and u8 width, then s16 strip width and strip width * height bytes, one colour slot per
 * pixel row by row, slot 0 transparent. The file must hold a space glyph.
 */
public class BitmapFont {
  /**
   * The canvas size, kept by GameCanvas.sizeChanged: 320x240 while the phone is turned.
   */
  public static int screenWidth = 240;
  public static int screenHeight = 320;

  /**
   * Cell height in pixels; a line takes height + spacing.
   */
  public int height;
  public int spacing;
  private int[] colors;
  private int[][] palettes;
  private int palette;
  private Image[] images;
  private byte[] pixels;
  private int stripWidth;
  private short[] glyphX;
  private byte[] glyphWidth;
  /**
   * Glyph index for each char below 128; lower case and unknown chars are already mapped.
   */
  private short[] glyphIndex = new short[128];
  private int spaceGlyph;

  /**
   * Each palette is a list of (slot << 24) | 0xRRGGBB entries replacing the colour of that slot.
   */
  public BitmapFont(byte[] data, int[][] palettes) {
    this.palettes = palettes;
    images = new Image[palettes == null ? 1 : palettes.length + 1];
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      // Any other header is rejected as bad data.
      if(in.readInt() != 0x53534600) {
        throw new IOException();
      }
      height = in.readUnsignedByte();
      spacing = in.readUnsignedByte();
      // Slot 0 is transparent and takes no colour from the file, so the array has n + 1 entries
      // and colors[0] stays unused.
      colors = new int[in.readUnsignedByte() + 1];
      for(int slot = 1; slot < colors.length; slot++) {
        colors[slot] = in.readInt();
      }
      int count = in.readShort();
      glyphX = new short[count];
      glyphWidth = new byte[count];
      for(int c = 0; c < 128; c++) {
        glyphIndex[c] = -1;
      }
      for(int g = 0; g < count; g++) {
        char c = in.readChar();
        glyphX[g] = in.readShort();
        glyphWidth[g] = in.readByte();
        // Glyphs for chars 128 and up are read but cannot be reached: glyph() draws those chars as
        // a space.
        if(c < 128) {
          glyphIndex[c] = (short)g;
        }
      }
      stripWidth = in.readShort();
      pixels = new byte[stripWidth * height];
      in.readFully(pixels);
    } catch(IOException e) {
      // Data that ends early fails here too, since a read past the end throws an EOFException.
      throw new IllegalArgumentException("Bad SSF data");
    }
    // The space glyph must exist: its index is the fallback for every char without a glyph.
    spaceGlyph = glyphIndex[' '];
    for(int c = 0; c < 128; c++) {
      if(glyphIndex[c] < 0) {
        // A lower-case letter without a glyph takes its upper-case one: 'a' (97) uses 'A' (65).
        glyphIndex[c] = c >= 'a' && c <= 'z' && glyphIndex[c - 32] >= 0 ? glyphIndex[c - 32] : (short)spaceGlyph;
      }
    }
  }

  /**
   * 0 = the font's own colours, p = palettes[p - 1]; anything else falls back to 0.
   */
  public void setPalette(int p) {
    // images has one more slot than palettes, as index 0 is the font's own colours.
    palette = p > 0 && p < images.length ? p : 0;
  }

  /**
   * Advance of one character: glyph width plus one pixel gap.
   */
  public int charWidth(char c) {
    return glyphWidth[glyph(c)] + 1;
  }

  public int textWidth(char[] text) {
    return width(text, 0, text.length);
  }

  /**
   * One line at x, y placed by a MIDP anchor mask (0 = TOP|LEFT, BASELINE acts as BOTTOM). Like
   * drawTextArea and drawTextBlock it ignores the caller's clip: it draws on the whole screen and
   * leaves the clip set to the whole screen.
   */
  public void drawText(Graphics g, char[] text, int x, int y, int anchor) {
    drawText(g, text, x, y, anchor, Integer.MAX_VALUE);
  }

  /**
   * As drawText, keeping only the leading characters that fit in maxWidth pixels.
   */
  public void drawText(Graphics g, char[] text, int x, int y, int anchor, int maxWidth) {
    int end = 0;
    int w = 0;
    // Only whole characters are kept; Integer.MAX_VALUE keeps them all.
    while(end < text.length && w + charWidth(text[end]) <= maxWidth) {
      w += charWidth(text[end++]);
    }
    fullClip(g);
    // With space 0, HCENTER centres the text on x and RIGHT ends it at x.
    drawLine(g, text, 0, end, alignX(x, 0, w, anchor), alignY(y, 0, height, anchor));
  }

  /**
   * Word-wraps text to width and draws up to maxLines lines from line firstLine. The block is
   * placed vertically around y by the anchor, each line horizontally within x..x + width.
   * areaHeight is not used: maxLines bounds the block.
   */
  public void drawTextArea(Graphics g, char[] text, int x, int y, int width, int areaHeight, int anchor, int firstLine, int maxLines) {
    int[] lines = wrap(text, width);
    // With firstLine past the end, count is negative: nothing is drawn, and blockHeight gives 0.
    int count = Math.min(lines[0] - firstLine, maxLines);
    fullClip(g);
    drawLines(g, text, lines, firstLine, count, x, alignY(y, 0, blockHeight(count), anchor), width, anchor);
  }

  /**
   * Word-wraps text into the rectangle, placing the lines in it by the anchor. Lines that do not
   * fit in areaHeight are dropped.
   */
  public void drawTextBlock(Graphics g, char[] text, int x, int y, int width, int areaHeight, int anchor) {
    int[] lines = wrap(text, width);
    // The last line needs no spacing below it. With height 10, spacing 2 and area 34, (34 + 2) /
    // 12 = 3 lines fit, 34 px tall.
    int count = Math.min(lines[0], (areaHeight + spacing) / (height + spacing));
    fullClip(g);
    drawLines(g, text, lines, 0, count, x, alignY(y, areaHeight, blockHeight(count), anchor), width, anchor);
  }

  /**
   * Word-wraps text beside a scroll bar and draws it shifted up by scrollPos inside the
   * rectangle (clipped to it), then leaves the clip set to the whole screen. Returns scrollPos
   * clamped to the scrollable range.
   */
  public int drawScrollText(Graphics g, char[] text, int x, int y, int width, int areaHeight, int anchor, int scrollPos, int barWidth, int barColor) {
    int wrapWidth = width - barWidth - 2;
    int[] lines = wrap(text, wrapWidth);
    int textHeight = blockHeight(lines[0]);
    // maxScroll is 0 when the text fits, and then no bar is drawn.
    int maxScroll = Math.max(0, textHeight - areaHeight);
    scrollPos = Math.max(0, Math.min(scrollPos, maxScroll));
    g.setClip(x, y, width, areaHeight);
    // Drawing starts at the first line touching the top edge. The + 2 covers the lines cut at the
    // top and at the bottom.
    int line = Math.min(lines[0], scrollPos / (height + spacing));
    drawLines(g, text, lines, line, Math.min(lines[0] - line, areaHeight / (height + spacing) + 2), x, y - scrollPos + line * (height + spacing), wrapWidth, anchor);
    if(maxScroll > 0) {
      int barX = x + width - barWidth;
      // The thumb matches the visible share of the text, never under 3 px: area 100 and text 400
      // give 98 * 100 / 400 = 24.
      int thumb = Math.max(3, (areaHeight - 2) * areaHeight / textHeight);
      g.setColor(barColor);
      g.drawRect(barX, y, barWidth - 1, areaHeight - 1);
      // The thumb's top moves from y + 1 at scroll 0 to y + 1 + areaHeight - 2 - thumb at
      // maxScroll.
      g.fillRect(barX + 1, y + 1 + (areaHeight - 2 - thumb) * scrollPos / maxScroll, barWidth - 2, thumb);
    }
    fullClip(g);
    return scrollPos;
  }

  private static void fullClip(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  private int glyph(char c) {
    return c < 128 ? glyphIndex[c] : spaceGlyph;
  }

  private int width(char[] text, int start, int end) {
    int w = 0;
    for(int i = start; i < end; i++) {
      w += charWidth(text[i]);
    }
    return w;
  }

  private int blockHeight(int lines) {
    // n lines have n - 1 gaps between them.
    return lines <= 0 ? 0 : lines * (height + spacing) - spacing;
  }

  private static int alignX(int x, int space, int w, int anchor) {
    if((anchor & Graphics.HCENTER) != 0) {
      // An odd difference loses its half pixel to integer division.
      return x + (space - w) / 2;
    }
    return (anchor & Graphics.RIGHT) != 0 ? x + space - w : x;
  }

  private static int alignY(int y, int space, int h, int anchor) {
    if((anchor & Graphics.VCENTER) != 0) {
      return y + (space - h) / 2;
    }
    // BASELINE is placed like BOTTOM.
    return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y + space - h : y;
  }

  /**
   * Draws count wrapped lines from line first, the first one with its top at y.
   */
  private void drawLines(Graphics g, char[] text, int[] lines, int first, int count, int x, int y, int width, int anchor) {
    for(int i = 0; i < count; i++) {
      int start = lines[1 + 2 * (first + i)];
      int end = lines[2 + 2 * (first + i)];
      drawLine(g, text, start, end, alignX(x, width, width(text, start, end), anchor), y + i * (height + spacing));
    }
  }

  private void drawLine(Graphics g, char[] text, int start, int end, int x, int y) {
    Image image = image();
    for(int i = start; i < end; i++) {
      int glyph = glyph(text[i]);
      // The space glyph is never drawn; it only moves x on.
      if(glyph != spaceGlyph) {
        // Transform 0 is Sprite.TRANS_NONE.
        g.drawRegion(image, glyphX[glyph], 0, glyphWidth[glyph], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
      x += glyphWidth[glyph] + 1;
    }
  }

  /**
   * Splits text at spaces and '\n' into lines no wider than width; a word longer than a line is
   * cut. Returns {count, start0, end0, start1, end1, ...}.
   */
  private int[] wrap(char[] text, int width) {
    // 9 ints hold four lines. The array doubles when the next pair would not fit.
    int[] lines = new int[9];
    int pos = 0;
    while(pos < text.length) {
      int i = pos;
      int w = 0;
      int space = -1;
      while(i < text.length && text[i] != '\n') {
        int cw = charWidth(text[i]);
        // i > pos keeps at least one char on each line, even if it is wider than width, so pos
        // always moves on.
        if(w + cw > width && i > pos) {
          break;
        }
        if(text[i] == ' ') {
          space = i;
        }
        w += cw;
        i++;
      }
      int end = i;
      // i + 1 skips the '\n'; at the end of the text it just ends the loop.
      int next = i + 1;
      if(i < text.length && text[i] != '\n') {
        // Wrapped: break at the overflowing space, else at the last space, else cut the word.
        if(text[i] != ' ') {
          if(space > pos) {
            end = space;
            next = space + 1;
          } else {
            // The cut char starts the next line.
            next = i;
          }
        }
        while(next < text.length && text[next] == ' ') {
          next++;
        }
      }
      // Trailing spaces are trimmed from what is drawn; leading spaces after a '\n' stay.
      while(end > pos && text[end - 1] == ' ') {
        end--;
      }
      // The next pair goes at 2 * count + 1 and 2 * count + 2.
      if(lines.length < 2 * lines[0] + 3) {
        int[] grown = new int[lines.length * 2];
        System.arraycopy(lines, 0, grown, 0, lines.length);
        lines = grown;
      }
      lines[2 * lines[0] + 1] = pos;
      lines[2 * lines[0] + 2] = end;
      lines[0]++;
      pos = next;
    }
    return lines;
  }

  /**
   * Strip of all glyphs in the current palette's colours, built on first use.
   */
  private Image image() {
    if(images[palette] == null) {
      int[] rgb = new int[colors.length];
      System.arraycopy(colors, 0, rgb, 0, colors.length);
      if(palette > 0) {
        int[] entries = palettes[palette - 1];
        for(int i = 0; i < entries.length; i++) {
          // >>> 24 takes the top byte as a slot from 0 to 255. Slots the font does not have are
          // ignored.
          int slot = entries[i] >>> 24;
          if(slot < rgb.length) {
            rgb[slot] = entries[i] & 0xFFFFFF;
          }
        }
      }
      int[] argb = new int[pixels.length];
      for(int i = 0; i < pixels.length; i++) {
        if(pixels[i] != 0) {
          // Slot 0 pixels stay 0, fully transparent; every other pixel is made opaque.
          argb[i] = 0xFF000000 | rgb[pixels[i]];
        }
      }
      // Built once per palette and kept, so switching palettes is cheap after the first draw.
      images[palette] = Image.createRGBImage(argb, stripWidth, height, true);
    }
    return images[palette];
  }
}
