/*
 * Stand-in for MicroEmulator 2.0.4's own sampled audio player, the class its Manager creates for a
 * WAV stream: the host's player offers no VolumeControl. This one plays the stream on a Java Sound
 * Clip and is its own VolumeControl. It is compiled with the tests and stands ahead of
 * microemu-midp on the test and start classpaths.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import org.microemu.MIDletBridge;

class SampledAudioPlayer implements Player, VolumeControl {
  private Clip clip;
  private String contentType;
  private int state = UNREALIZED;
  private int loopCount = 1;
  private int level = 100;
  private boolean muted;

  /**
   * Reads the whole stream into a Clip; false when the stream or the audio line fails.
   */
  public boolean open(InputStream stream, String type) {
    contentType = type;
    try {
      clip = AudioSystem.getClip();
      clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(stream)));
      return true;
    } catch(Exception e) {
      clip = null;
      return false;
    }
  }

  public void realize() throws MediaException {
    if(clip == null) {
      throw new MediaException("no audio line");
    }
    if(state == UNREALIZED) {
      state = REALIZED;
    }
  }

  public void prefetch() throws MediaException {
    realize();
    if(state == REALIZED) {
      state = PREFETCHED;
    }
  }

  /**
   * Plays loopCount times from where it stopped; -1 loops until stopped.
   */
  public void start() throws MediaException {
    prefetch();
    clip.loop(loopCount == -1 ? Clip.LOOP_CONTINUOUSLY : loopCount - 1);
    state = STARTED;
  }

  public void stop() {
    if(state == STARTED) {
      clip.stop();
      state = PREFETCHED;
    }
  }

  public void close() {
    if(clip != null) {
      clip.close();
    }
    state = CLOSED;
    MIDletBridge.removeMediaPlayer(this);
  }

  public void setLoopCount(int count) {
    loopCount = count;
  }

  public Control getControl(String name) {
    return name.equals("VolumeControl") || name.equals("javax.microedition.media.control.VolumeControl") ? this : null;
  }

  public Control[] getControls() {
    return new Control[] {this};
  }

  /**
   * Sets the Clip's gain: 100 is full, 0 silent, with the level's share of the amplitude between.
   */
  public int setLevel(int level) {
    this.level = Math.max(0, Math.min(100, level));
    if(clip != null && clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
      FloatControl gain = (FloatControl)clip.getControl(FloatControl.Type.MASTER_GAIN);
      float decibels = muted || this.level == 0 ? gain.getMinimum() : (float)(20 * Math.log10(this.level / 100.0));
      gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), decibels)));
    }
    return this.level;
  }

  public int getLevel() {
    return level;
  }

  public void setMute(boolean mute) {
    muted = mute;
    setLevel(level);
  }

  public boolean isMuted() {
    return muted;
  }

  public int getState() {
    return state;
  }

  public String getContentType() {
    return contentType;
  }

  public long getDuration() {
    return clip == null ? TIME_UNKNOWN : clip.getMicrosecondLength();
  }

  public long getMediaTime() {
    return clip == null ? TIME_UNKNOWN : clip.getMicrosecondPosition();
  }

  public long setMediaTime(long time) {
    clip.setMicrosecondPosition(time);
    return clip.getMicrosecondPosition();
  }

  /**
   * Keeps the PREFETCHED state, where JSR-135 moves a prefetched player back to REALIZED.
   */
  public void deallocate() {
    stop();
  }

  /**
   * Listeners are ignored, so no player events are ever delivered, unlike a JSR-135 Player.
   */
  public void addPlayerListener(PlayerListener listener) {
  }

  public void removePlayerListener(PlayerListener listener) {
  }
}
