package com.albedor;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * screenWidth and screenHeight are static and shared by every canvas. Each constructor overwrites
 * them with its own size.
 */
public abstract class BaseCanvas extends FullCanvas {

    public static int scale = 1;
    public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static int screenWidth = 176;
    public Graphics bufferGraphics = null;
    public static int screenHeight = 208;
    public Image background = null;
    public Command okCommand = null;
    public Command backCommand = null;
    public int textColor = 0x00FFFFFF;
    public int outlineColor = 0x00000000;
    public boolean visible = false;
    public String[] lines = null;
    public int lineIndex = 0;
    public int lineWidth = screenWidth;
    public int maxHeight = screenHeight;
    public int padding = 9;
    /**
     * Field initializers run before the constructor body, so lineWidth, maxHeight and
     * linesPerScreen are set again there from the canvas's own size. With a 13 px font, a 208 px
     * screen holds 208 / 13 = 16 lines.
     */
    public int linesPerScreen = screenHeight / font.getHeight();
    public int frame = 0;
    public int selectedIndex = 0;
    public int highlightColor = 0x00FFFFFF;
    public int menuCursor = 0;
    public int focusColor = 0x00FFFFFF;
    public int tick = 0;

    public BaseCanvas() {
        // Runs before the sizes are updated and before the subclass's field initializers, so an
        // override sees the old sizes and default subclass fields.
        init();
        screenWidth = getWidth();
        screenHeight = getHeight();
        lineWidth = screenWidth;
        maxHeight = screenHeight;
        linesPerScreen = screenHeight / font.getHeight();
    }

    public void init() {
    }

    /** Sets the left soft key's command; label is unused, as the keys are drawn as images. */
    public void setLeftSoftKey(String label, Command command, boolean show) {
        okCommand = command;
        visible = show;
    }

    /** Sets the right soft key's command; label is unused, as the keys are drawn as images. */
    public void setRightSoftKey(String label, Command command, boolean show) {
        backCommand = command;
        visible = show;
    }

    /*
     * Draws a string with an associated fully-synchronized outline, in the specified font and the given graphics object.<br>
     * You can specify the outlineColor color to be a negative number, in which case than the text will be just filled
     * in the textColor color.<br>
     * If textColor is also negative, this method does nothing at all.<br>
     */
    public void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int outlineColor, int textColor) {
        // The outline is four copies offset by one pixel. Black (0) counts as a colour, but any
        // colour with the top byte set is a negative int and is skipped.
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        if (textColor >= 0) {
            g.setColor(textColor);
            g.drawString(text, x, y, anchor);
        }
    }

    /** Draws a short overlay text in the bottom-left corner, with outline font. */
    public void drawLeftText(Graphics g, String text, boolean forceRedraw) {
        drawStatusText(g, text, true, forceRedraw);
    }

    /** Draws a short overlay text in the bottom-right corner, with outline font. */
    public void drawRightText(Graphics g, String text, boolean forceRedraw) {
        drawStatusText(g, text, false, forceRedraw);
    }

    /** Draws a short overlay text in a bottom corner, left or right, with outline font. */
    public void drawStatusText(Graphics g, String text, boolean alignLeft, boolean forceRedraw) {
        // Nothing is drawn unless forceRedraw is set, and null text is ignored.
        if (forceRedraw && text != null) {
            if (alignLeft) {
                // The one-pixel inset keeps the outline copies at x-1 and y+1 on screen.
                drawOutlinedString(g, text, 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT, this.outlineColor, this.textColor);

            } else {
                drawOutlinedString(g, text, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, this.outlineColor, this.textColor);
            }
        }
    }
}
