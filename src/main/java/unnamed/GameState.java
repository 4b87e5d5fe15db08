package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: one looping track at a time. Track 0 is the menu music, 1 the race music.
 * currentTrack is -1 while nothing plays. A phone without audio only leaves the game silent.
 */
public final class GameState {
  public static int currentTrack = -1;
  private static Player player;
  private static final String[] trackFiles = {"/menu.wav", "/race.wav"};

  /**
   * Starts a track unless it already plays; nothing plays at volume 0.
   */
  public static void play(int track) {
    if(track == currentTrack || track == -1) {
      return;
    }
    // Closes the old track before the volume check, so switching at volume 0 leaves silence
    // instead of the old track looping on.
    stop(currentTrack);
    if(GameCanvas.volume == 0) {
      return;
    }
    try {
      player = Manager.createPlayer(new ByteArrayInputStream(MathUtil.readResource(trackFiles[track])), "audio/x-wav");
      player.realize();
      // Probed on every new player, since setVolume relies on this flag.
      SoundSettings.volumeSupported = player.getControl("VolumeControl") != null;
      setVolume(GameCanvas.volume);
      player.setLoopCount(-1);
      player.start();
      // Set only after start succeeds; on failure it stays -1, so a later call with the same track
      // tries again.
      currentTrack = track;
    } catch(Exception e) {
      System.out.println("Sound off: " + e);
      player = null;
    }
  }

  public static void stop(int track) {
    // Stopping a track that is not the current one does nothing.
    if(track == -1 || track != currentTrack) {
      return;
    }
    try {
      player.close();
    } catch(Exception e) {
    }
    player = null;
    currentTrack = -1;
  }

  public static void setVolume(int volume) {
    if(player != null && SoundSettings.volumeSupported) {
      ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
    }
  }
}
