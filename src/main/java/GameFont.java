import javax.microedition.lcdui.Graphics;

/**
 * Draws the engine's texts by id in the canvas font and overlay colour.
 */
class GameFont {
    void drawText(Graphics g, int textId, int x, int y, int anchor) {
        g.setFont(GameCanvas.font);
        g.setColor(GameCanvas.overlayColor);
        // textId indexes COD3.texts, so 3 draws "Paused". An id past the table throws.
        g.drawString(COD3.texts[textId], x, y, anchor);
    }
}
