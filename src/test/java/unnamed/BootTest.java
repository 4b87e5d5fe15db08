/*
 * Boots the MIDlet once through Phone and follows the start of a session: loading, the sound
 * question answered YES, the cover and the title menu, then state 6 on entry 19, declined once and
 * then accepted. Along the way it checks that every load step ran, that texts, fonts and images
 * exist, and that the game thread really leaves run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
  @Test
  public void bootsToTitleMenuWithEverythingLoadedThenExits() throws Exception {
    Phone.boot();
    assertEquals(240, Phone.canvas.getWidth());
    assertEquals(320, Phone.canvas.getHeight());
    Phone.waitState(3);
    // The load counter equals its total by the time the sound question (state 3) shows, so every
    // resource step has run before it.
    assertEquals(GameCanvas.loadTotal, GameCanvas.loadProgress);
    assertEquals("YES", GameCanvas.texts[1]);
    for(int font = 0; font < 6; ++font) {
      assertNotNull(ScreenRenderer.fonts[font]);
    }
    assertNotNull(ScreenRenderer.lqaResources[14]);
    assertNotNull(ScreenRenderer.pngImages[24]);
    assertTrue(ScreenRenderer.maxVisibleRows > 0);
    Phone.soft(true);
    Phone.waitState(2);
    Phone.key(javax.microedition.lcdui.Canvas.FIRE);
    Phone.waitState(5);
    // YES: the menu music plays (into the audio device stand-in).
    assertEquals(0, GameState.currentTrack);
    assertEquals(-1, GameCanvas.menu.id);
    assertEquals(9, GameCanvas.menu.size());

    // From the title menu, entry 19 leads to state 6; the right soft key goes back to state 5 and
    // the second visit is answered with the left soft key.
    Phone.choose(19);
    Phone.waitState(6);
    Phone.soft(false);
    Phone.waitState(5);
    Phone.choose(19);
    Phone.waitState(6);
    // YES ends the game thread, so no tick follows the key.
    Phone.canvas.keyPressed(-6);
    // Read straight after keyPressed, with no tick waited, so running must already be false when
    // the key handler returns.
    assertFalse(Phone.midlet.running);
    // The game thread leaves GameMIDlet.run after notifyDestroyed.
    Phone.waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> stack.length > 0
        && java.util.Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("com.raldania.MRE.GameMIDlet") && frame.getMethodName().equals("run"))), 5000);
  }
}
