/*
 * Draws the item collection screens from GameCanvas statics, with the screen chosen by
 * GameCanvas.state: 13 shows totals over a scrolling list of 18 items, 16 shows one item in
 * detail, and 17 shows one text line. All state is static, so the constructor only stores the
 * canvas and resets the scroll positions. moveUp, moveDown and reset change selectedIndex and
 * targetScrollY. On every paint of state 13, paintList eases scrollY toward the target, re-centres
 * the target on the selected row, clamps scrollY, and then draws the rows, a colour-cycling
 * highlight and a scroll bar. drawX, drawY and textBuffer are scratch values shared by all paint
 * methods.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemListRenderer {
    private static GameCanvas canvas;
    /**
     * Highlight colours indexed by frameCounter % 6, so the selected row's fill steps through
     * these six and repeats.
     */
    private static final int[] palette = {0xffe262, 0xbe9e4e, 0x887e60, 0x606c90, 0x887e60, 0xbe9e4e};

    // Scroll positions
    private static int listX = 15;
    private static int defaultListX = 15;
    private static int scrollY = 30;
    private static int targetScrollY = 30;

    // Selection
    public static int selectedIndex = 0;

    // Draw positions
    private static int drawX = 0;
    private static int drawY = 0;

    // String buffer
    public static StringBuffer textBuffer = new StringBuffer();

    /**
     * Viewport height below y=30, so rows are clipped to y 30..202.
     */
    private static final int LIST_VIEW_HEIGHT = 172;
    private static final int LIST_ITEM_HEIGHT = 32;
    private static final int LIST_TOTAL_HEIGHT = 576;       // 18 * 32
    /**
     * Rows are drawn only where their parts fall in y 30..200, and scrollY is kept at or above 200
     * - 576 = -376 so the last row never rises above this edge.
     */
    private static final int LIST_BOTTOM = 200;

    public ItemListRenderer(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        listX = defaultListX;
        scrollY = targetScrollY;
    }

    public static void reset() {
        selectedIndex = 0;
        scrollY = 30;
        targetScrollY = 30;
    }

    public static void moveUp() {
        // paintList overwrites targetScrollY from selectedIndex on its next run, so this offset
        // lasts only until then.
        targetScrollY += 30;
        selectedIndex = Math.max(0, selectedIndex - 1);
    }

    public static void moveDown() {
        targetScrollY -= 30;
        // 17 is the last of the 18 rows.
        selectedIndex = Math.min(selectedIndex + 1, 17);
    }

    // Gameplay screens
    public static void paint(Graphics g) {
        // Any other state draws nothing here.
        switch (GameCanvas.state) {
            case 13: paintInfo(g); break;
            case 16: paintDetail(g, selectedIndex); break;
            case 17: ScreenRenderer.fonts[0].drawText(g, GameCanvas.texts[28].toCharArray(), 2, 318, 68); break;
        }
    }

    private static void paintDetail(Graphics g, int selectedItemIdx) {
        ScreenRenderer.drawTrophyFrame(g, 5, 5, 230, 300);

        g.setColor(0);
        // The clip spans x 7..227 while the bar spans x 11..229, so the bar's right end is cut at
        // x=227.
        g.setClip(7, 10, 220, ScreenRenderer.fontTitleHeight + 6);
        g.fillRoundRect(7 + 4, 10 + 1, 220 - 2, ScreenRenderer.fontTitleHeight + 4, 10, 10);
        ScreenRenderer.fonts[0].drawText(g, GameCanvas.texts[107].toCharArray(), 115, 12, Graphics.TOP | Graphics.HCENTER);

        drawX = 240 / 2;
        drawY = 35;

        // 아이템 이름/설명
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(20, 50, 240 - 20, 50);
        g.drawLine(20, 50 + 35, 240 - 20, 50 + 35);
        g.setColor(0x666666);
        g.setStrokeStyle(Graphics.SOLID);
        g.drawLine(20, 50 + 110, 240 - 20, 50 + 110);
        // Layout traced from drawY=35: the name is at 35, a 200x30 description block at 55, the
        // icon at 102, the value at 115 and the obtained or missing text at 130.
        ScreenRenderer.fonts[0].drawText(g, GameCanvas.itemNames[selectedItemIdx].toCharArray(), drawX, drawY, Graphics.TOP | Graphics.HCENTER);
        drawY += 20;
        ScreenRenderer.fonts[2].drawTextBlock(g, GameCanvas.itemDescriptions[selectedItemIdx].toCharArray(), 20, drawY, 200, 30, Graphics.TOP | Graphics.HCENTER);
        drawY += 45;

        if (GameCanvas.itemObtained[selectedItemIdx]) {
            // The second argument is 1 for an obtained item and 0 otherwise, and the current time
            // drives the animation.
            ScreenRenderer.lqaResources[14].drawAnimation(g, 1, System.currentTimeMillis(), drawX, drawY + 2, true);
        } else {
            ScreenRenderer.lqaResources[14].drawAnimation(g, 0, System.currentTimeMillis(), drawX, drawY + 2, true);
        }
        drawY += 15;

        // textBuffer is shared and static, so each use clears it first.
        textBuffer.setLength(0);
        textBuffer.append(GameCanvas.itemValues[selectedItemIdx]);
        textBuffer.append(" ");
        textBuffer.append(GameCanvas.texts[57]);
        ScreenRenderer.fonts[0].drawText(g, textBuffer.toString().toCharArray(), drawX, drawY, Graphics.TOP | Graphics.HCENTER);
        drawY += 15;

        if (GameCanvas.itemObtained[selectedItemIdx]) {
            textBuffer.setLength(0);
            textBuffer.append(GameCanvas.texts[108]);
            ScreenRenderer.fonts[0].drawText(g, textBuffer.toString().toCharArray(), drawX, drawY, Graphics.TOP | Graphics.HCENTER);
        } else {
            textBuffer.setLength(0);
            textBuffer.append(GameCanvas.texts[109]);
            ScreenRenderer.fonts[0].drawText(g, textBuffer.toString().toCharArray(), drawX, drawY, Graphics.TOP | Graphics.HCENTER);
        }

        drawX = 20;
        // The footer starts at y=210, with rules at 230 and 280, the count row at 240 and the gold
        // row at 252.
        drawY = 130 + 80;
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.setStrokeStyle(Graphics.SOLID);
        g.drawLine(20, drawY + 20, 220, drawY + 20);
        g.drawLine(20, drawY + 70, 220, drawY + 70);
        ScreenRenderer.fonts[0].drawText(g, GameCanvas.texts[110].toCharArray(), 120, drawY, Graphics.TOP | Graphics.HCENTER);

        drawY += 30;
        textBuffer.setLength(0);
        textBuffer.append(GameCanvas.collectedCount);
        textBuffer.append("/");
        // The total is fixed at 18, the length of the item arrays used by paintList.
        textBuffer.append(18);
        ScreenRenderer.fonts[2].drawText(g, GameCanvas.texts[111].toCharArray(), drawX, drawY, Graphics.TOP | Graphics.LEFT);
        ScreenRenderer.fonts[2].drawText(g, textBuffer.toString().toCharArray(), 240 - drawX, drawY, Graphics.TOP | Graphics.RIGHT);

        drawY += 12;
        textBuffer.setLength(0);
        textBuffer.append(GameCanvas.goldAmount);
        textBuffer.append("/5000");
        ScreenRenderer.fonts[2].drawText(g, GameCanvas.texts[112].toCharArray(), drawX, drawY, Graphics.TOP | Graphics.LEFT);
        ScreenRenderer.fonts[2].drawText(g, textBuffer.toString().toCharArray(), 240 - drawX, drawY, Graphics.TOP | Graphics.RIGHT);
    }

    private static void paintInfo(Graphics g) {
        ScreenRenderer.drawTrophyFrame(g, 5, 5, 240 - 10, 320 - 20);
        int centerX = 240 / 2;
        g.setColor(0);
        g.setClip(7, 10, 220, ScreenRenderer.fontTitleHeight + 6);
        g.fillRoundRect(7 + 4, 10 + 1, 220 - 2, ScreenRenderer.fontTitleHeight + 4, 10, 10);
        ScreenRenderer.fonts[0].drawText(g, GameCanvas.texts[14].toCharArray(), centerX - 5, 10 + 2, Graphics.TOP | Graphics.HCENTER);

        drawX = 20;
        // 320 - 48 - 50 = 222, so the block is clipped to y 222..294, with rules at 222 and 284
        // and text rows at 230 and 244.
        drawY = 320 - 48 - 50;
        g.setClip(drawX, drawY, 240 - 40, 72);
        g.setColor(0xffffff);
        g.setStrokeStyle(Graphics.SOLID);
        g.drawLine(drawX, drawY, drawX + 240 - 40, drawY);
        g.drawLine(drawX, drawY + 62, drawX + 240 - 40, drawY + 62);

        drawY += 8;
        textBuffer.setLength(0);
        textBuffer.append(GameCanvas.collectedCount);
        textBuffer.append("/");
        textBuffer.append(18);
        ScreenRenderer.fonts[2].drawText(g, GameCanvas.texts[111].toCharArray(), drawX, drawY, Graphics.TOP | Graphics.LEFT);
        ScreenRenderer.fonts[2].drawText(g, textBuffer.toString().toCharArray(), drawX + 240 - 40, drawY, Graphics.TOP | Graphics.RIGHT);

        drawY += 14;
        textBuffer.setLength(0);
        textBuffer.append(GameCanvas.goldAmount);
        textBuffer.append("/5000");
        ScreenRenderer.fonts[2].drawText(g, GameCanvas.texts[112].toCharArray(), drawX, drawY, Graphics.TOP | Graphics.LEFT);
        ScreenRenderer.fonts[2].drawText(g, textBuffer.toString().toCharArray(), drawX + 240 - 40, drawY, Graphics.TOP | Graphics.RIGHT);
        // paintList sets its own clip for every row, so the clip set above does not limit the
        // list.
        paintList(g);
    }

    private static void paintList(Graphics g) {
        // 부드러운 스크롤
        // Eases scrollY toward targetScrollY by a third of the gap per frame, at least 1 pixel,
        // e.g. gap 90 moves 30, then 20.
        int vel = targetScrollY - scrollY;
        if (vel != 0) {
            // The step never exceeds the gap, so scrollY never overshoots; a gap of 2 closes in
            // two 1-pixel steps.
            int d = Math.max(1, Math.abs(vel / 3));
            if (Math.abs(vel) < d) {
                scrollY = targetScrollY;
            } else if (vel > 0) {
                scrollY += d;
            } else if (vel < 0) {
                scrollY -= d;
            }
        }
        // Keeps the selected row at the anchor 30 + 86 - 17 = 99, from above or below it.
        if (targetScrollY + LIST_ITEM_HEIGHT * selectedIndex < 30 + LIST_VIEW_HEIGHT / 2 - 17) {
            // Both branches amount to targetScrollY = 99 - 32 * selectedIndex, e.g. index 5 gives
            // -61 and index 0 gives 99.
            targetScrollY += 30 + LIST_VIEW_HEIGHT / 2 - 17 - targetScrollY - LIST_ITEM_HEIGHT * selectedIndex;
        } else if (targetScrollY + LIST_ITEM_HEIGHT * selectedIndex > 30 + LIST_VIEW_HEIGHT / 2 - 17) {
            targetScrollY -= targetScrollY + LIST_ITEM_HEIGHT * selectedIndex - (30 + LIST_VIEW_HEIGHT / 2 - 17);
        }
        // Only the drawn position is clamped, not the target. At index 17 the target is 99 - 544 =
        // -445, but scrollY is held at -376, and the list top never sits below y=30.
        if (scrollY > 30) scrollY = 30;
        if (scrollY + LIST_TOTAL_HEIGHT < LIST_BOTTOM) {
            scrollY = LIST_BOTTOM - LIST_TOTAL_HEIGHT;
        }

        drawX = listX;
        drawY = scrollY;

        for (int i = 0; i < 18; i++) {
            // Every row part is clipped to the 200x172 viewport, which starts at y=30.
            g.setClip(drawX, 30, 200, LIST_VIEW_HEIGHT);
            if (i == selectedIndex) {
                g.setColor(palette[GameCanvas.frameCounter % 6]);
                g.fillRect(drawX, drawY, 200, 21);
            }
            // Each part is tested against its own reference y, so a partly visible row can show
            // some parts and not others. For example, at drawY=25 the name is skipped, but the
            // separator (45) and the value (30) still draw.
            if (30 <= drawY + 20 && drawY + 20 <= LIST_BOTTOM) {
                g.setColor(0xffffff);
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawLine(drawX, drawY + LIST_ITEM_HEIGHT - 10, drawX + 240 - 40, drawY + LIST_ITEM_HEIGHT - 10);
            }
            if (30 <= drawY && drawY <= LIST_BOTTOM) {
                if (GameCanvas.itemDiscovered[i]) {
                    ScreenRenderer.fontMenu.drawText(g, GameCanvas.itemNames[i].toCharArray(), drawX + 2, drawY + 2, Graphics.TOP | Graphics.LEFT, 150);
                } else {
                    // An undiscovered item shows texts[113] instead of its name, and its
                    // description is left out below.
                    ScreenRenderer.fontMenu.drawText(g, GameCanvas.texts[113].toCharArray(), drawX + 2, drawY + 2, Graphics.TOP | Graphics.LEFT, 150);
                }
            }
            if (30 <= drawY + 5 && drawY + 5 <= LIST_BOTTOM) {
                // The icon appears only for an item that is obtained but not used, while the value
                // is always drawn right-aligned at drawX+198.
                if (GameCanvas.itemObtained[i] && !GameCanvas.itemUsed[i]) {
                    ScreenRenderer.lqaResources[14].drawAnimation(g, 0, System.currentTimeMillis(), drawX + 200 - 40, drawY + ScreenRenderer.moneyIconHeight - 6, true);
                }
                ScreenRenderer.fontMenu.drawText(g, Integer.toString(GameCanvas.itemValues[i]).toCharArray(), drawX + 200 - 2, drawY + 6, Graphics.RIGHT | Graphics.TOP);
            }
            if (30 <= drawY + 5 && drawY + 5 <= LIST_BOTTOM) {
                if (GameCanvas.itemDiscovered[i]) {
                    ScreenRenderer.fonts[2].drawText(g, GameCanvas.itemDescriptions[i].toCharArray(), drawX + 4, drawY + 12, Graphics.TOP | Graphics.LEFT, 142);
                }
            }
            drawY += LIST_ITEM_HEIGHT;
        }

        // 스크롤 바
        g.setColor(0xac6318);
        g.setStrokeStyle(Graphics.SOLID);
        g.setClip(220, 30 + 2, 5, LIST_VIEW_HEIGHT);
        g.drawRect(220, 30 + 2, 4, LIST_VIEW_HEIGHT - 2);
        // Multiplying before dividing keeps the fraction: index 9 gives 170*288/576 = 85. Index 17
        // gives 160, which is capped at 120 so the 50-pixel thumb ends at y=202.
        g.fillRect(221, 30 + 2 + Math.min(LIST_VIEW_HEIGHT - 52, (LIST_VIEW_HEIGHT - 2) * (LIST_ITEM_HEIGHT * selectedIndex) / LIST_TOTAL_HEIGHT), 3, 50);
    }
}
