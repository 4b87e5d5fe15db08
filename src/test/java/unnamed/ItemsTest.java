/*
 * Checks item pickup: riding onto an item, the item list and detail screens, discovery at a
 * distance versus pickup up close, the 5000 gold cap and reloading the flags from storage. itemAt
 * scans the level's object triples, where item n is stored with frame n + 8, and gives the point 8
 * pixels right of and below its stored position, or null once the item is gone from the level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ItemsTest {
  /**
   * Where an item lies on the loaded level, or null once it is gone.
   */
  private static int[] itemAt(int item) {
    short[] objects = ScreenRenderer.objectData;
    for(int index = 0; index < objects.length; index += 3) {
      // Each triple is frame, x, y, so the scan steps by 3.
      if(objects[index] == item + 8) {
        return new int[] {objects[index + 1] + 8, objects[index + 2] + 8};
      }
    }
    return null;
  }

  @Test
  public void ridingOverAnItemCollectsIt() throws Exception {
    Phone.toTitleMenu();
    Phone.choose(4);
    Phone.soft(true);
    Phone.soft(true);
    Phone.waitState(8);
    int item = 0;
    // Takes the lowest-numbered item placed on this level.
    while(itemAt(item) == null) {
      ++item;
    }
    int[] spot = itemAt(item);
    int gold = GameCanvas.goldAmount;
    int count = GameCanvas.collectedCount;
    Phone.ride(bike -> spot, () -> GameCanvas.state == 17, 60000);
    assertTrue(GameCanvas.itemDiscovered[item] && GameCanvas.itemObtained[item]);
    assertEquals(count + 1, GameCanvas.collectedCount);
    // Gold grows by the item's value but is clipped at 5000.
    assertEquals(Math.min(5000, gold + GameCanvas.itemValues[item]), GameCanvas.goldAmount);
    assertEquals(null, itemAt(item));
    Phone.soft(true);
    assertEquals(8, GameCanvas.state);
    // An obtained item is not placed again.
    GameCanvas.loadLevel("mapa" + GameCanvas.optionSelections[GameCanvas.trackOption] + ".lev");
    assertEquals(null, itemAt(item));
    Phone.quitRace();
  }

  @Test
  public void itemListAndDetails() throws Exception {
    Phone.toTitleMenu();
    Phone.choose(21);
    Phone.waitState(13);
    // Twenty DOWN presses end on row 17, so the cursor stops there instead of wrapping; leaving
    // the list resets it to 0.
    for(int row = 0; row < 20; ++row) {
      Phone.key(Canvas.DOWN);
    }
    assertEquals(17, ItemListRenderer.selectedIndex);
    Phone.key(Canvas.UP);
    Phone.key(Canvas.FIRE);
    assertEquals(16, GameCanvas.state);
    Phone.soft(false);
    assertEquals(13, GameCanvas.state);
    Phone.soft(false);
    Phone.waitState(5);
    assertEquals(0, ItemListRenderer.selectedIndex);
  }

  @Test
  public void discoveryPickupCapAndStore() throws Exception {
    Phone.toTitleMenu();
    Phone.choose(4);
    Phone.key(Canvas.DOWN);
    Phone.key(Canvas.RIGHT);
    Phone.soft(true);
    Phone.soft(true);
    Phone.waitState(8);
    // The game stands still while the test moves the camera and the bike.
    Phone.canvas.hideNotify();
    Phone.ticks(2);
    int[] spot = itemAt(4);
    ScreenRenderer.cameraX = (short)(spot[0] - 120);
    ScreenRenderer.cameraY = (short)(spot[1] - 160);
    // At 100 pixels from the item it becomes discovered but is not taken; at 10 pixels the next
    // updateItems picks it up and opens state 17.
    GameCanvas.player.place(spot[0] + 100, spot[1]);
    ScreenRenderer.updateVisibleObjects();
    GameCanvas.updateItems();
    assertTrue(GameCanvas.itemDiscovered[4]);
    assertFalse(GameCanvas.itemObtained[4]);
    // 4990 plus the item's value passes 5000, so the result must be clipped to exactly 5000.
    GameCanvas.goldAmount = 4990;
    GameCanvas.player.place(spot[0] + 10, spot[1]);
    GameCanvas.updateItems();
    assertTrue(GameCanvas.itemObtained[4]);
    assertEquals(5000, GameCanvas.goldAmount);
    assertEquals(17, GameCanvas.state);
    Phone.canvas.showNotify();
    Phone.soft(true);
    // Clearing the flag in memory and calling loadItems shows that both flags were stored when the
    // item was taken.
    GameCanvas.itemObtained[4] = false;
    GameCanvas.loadItems();
    assertTrue(GameCanvas.itemObtained[4] && GameCanvas.itemDiscovered[4]);
    Phone.quitRace();
  }
}
