package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Flat-colour sprite read from a .lqa file: frames are filled rectangles with an anchor offset, a
 * collision box and one ARGB colour per palette; animations are lists of (frame, dx, dy, ms).
 * Layout (big-endian): "LQA\0", u8 palettes, s16 frames, per frame s16 offX, offY, width, height,
 * boxWidth, boxHeight, boxOffset and one s32 ARGB per palette, then s16 animations, per animation
 * s16 steps and per step s16 frame, dx, dy, ms.
 */
public class LqaSprite {
  private short[] offsetX;
  private short[] offsetY;
  private short[] width;
  private short[] height;
  private short[] boxWidth;
  private short[] boxHeight;
  private short[] boxOffset;
  private int[] color;
  /**
   * Per animation, 4 shorts per step: frame, dx, dy, duration in ms.
   */
  private short[][] steps;
  private int[] totalTime;

  public LqaSprite(byte[] data) {
    this(data, 0);
  }

  /**
   * palette picks one colour variant of the file; an index it does not have falls back to 0.
   */
  public LqaSprite(byte[] data, int palette) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      // The "LQA\0" magic read as one big-endian int.
      if(in.readInt() != 0x4C514100) {
        throw new IOException();
      }
      int palettes = in.readUnsignedByte();
      if(palette < 0 || palette >= palettes) {
        palette = 0;
      }
      int frames = in.readShort();
      offsetX = new short[frames];
      offsetY = new short[frames];
      width = new short[frames];
      height = new short[frames];
      boxWidth = new short[frames];
      boxHeight = new short[frames];
      boxOffset = new short[frames];
      color = new int[frames];
      for(int f = 0; f < frames; f++) {
        offsetX[f] = in.readShort();
        offsetY[f] = in.readShort();
        width[f] = in.readShort();
        height[f] = in.readShort();
        boxWidth[f] = in.readShort();
        boxHeight[f] = in.readShort();
        boxOffset[f] = in.readShort();
        // Every palette's colour is read so the stream stays aligned with the next frame; only the
        // chosen one is kept.
        for(int p = 0; p < palettes; p++) {
          int argb = in.readInt();
          if(p == palette) {
            color[f] = argb;
          }
        }
      }
      int anims = in.readShort();
      steps = new short[anims][];
      totalTime = new int[anims];
      for(int a = 0; a < anims; a++) {
        steps[a] = new short[in.readShort() * 4];
        for(int i = 0; i < steps[a].length; i++) {
          steps[a][i] = in.readShort();
        }
        // Sums every fourth short, the step durations: steps of 100 and 50 ms give a total of 150.
        for(int i = 3; i < steps[a].length; i += 4) {
          totalTime[a] += steps[a][i];
        }
      }
    } catch(IOException e) {
      // Truncated data ends in an EOFException and is reported here too.
      throw new IllegalArgumentException("Bad LQA data");
    }
  }

  public int getFrameWidth(int frame) {
    return width[frame];
  }

  public int getFrameHeight(int frame) {
    return height[frame];
  }

  public int getBoxWidth(int frame) {
    return boxWidth[frame];
  }

  public int getBoxHeight(int frame) {
    return boxHeight[frame];
  }

  /**
   * Vertical offset of the collision box from the top of the frame.
   */
  public int getBoxOffset(int frame) {
    return boxOffset[frame];
  }

  /**
   * Fills the frame rectangle at x, y plus the frame's anchor offset, within the current clip.
   * Unknown, empty and fully transparent frames draw nothing.
   */
  public void drawFrame(Graphics g, int frame, int x, int y) {
    // A top byte of zero means fully transparent; otherwise only the RGB part is used, since
    // fillRect draws opaque.
    if(frame < 0 || frame >= width.length || width[frame] <= 0 || height[frame] <= 0 || (color[frame] >>> 24) == 0) {
      return;
    }
    g.setColor(color[frame] & 0xFFFFFF);
    g.fillRect(x + offsetX[frame], y + offsetY[frame], width[frame], height[frame]);
  }

  /**
   * Draws the step of animation anim shown time ms after it started. With loop the time wraps;
   * without it the last step holds. Negative time shows the first step.
   */
  public void drawAnimation(Graphics g, int anim, long time, int x, int y, boolean loop) {
    if(anim < 0 || anim >= steps.length || steps[anim].length == 0) {
      return;
    }
    short[] list = steps[anim];
    if(time < 0) {
      time = 0;
    } else if(loop && totalTime[anim] > 0) {
      // With a total of 150 ms, time 320 wraps to 20. A total of 0 skips the wrap and avoids
      // dividing by zero.
      time %= totalTime[anim];
    }
    int i = 0;
    // Never steps past the last entry, so time beyond the total holds the last step when not
    // looping.
    while(i + 4 < list.length && time >= list[i + 3]) {
      time -= list[i + 3];
      i += 4;
    }
    // Step offsets are added to the caller's position before the frame's own anchor offset.
    drawFrame(g, list[i], x + list[i + 1], y + list[i + 2]);
  }
}
