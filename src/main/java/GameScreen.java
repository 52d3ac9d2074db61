/*
 * Draws every screen of a mahjong client into a fixed 176×208 logical area centred on the real
 * canvas, and runs a thread that asks for a repaint about every 333 ms. paint picks one drawing
 * method from gameState.screenState, using previousScreen under the overlay state 999, and draws
 * into the inherited off-screen graphics when one exists before copying the inherited background
 * image to the screen. The drawing methods read much of their data from static MahjongCanvas
 * fields and the gameState instance, and they index a shared image table by fixed numbers, so
 * those images must be present before the matching screen paints. drawClippedImage,
 * drawSpriteFrame and drawSpriteSegmentRot cut sprites out of sheets by setting a clip, and many
 * helpers reset the clip to the full logical area afterwards, which later drawing relies on. Key
 * presses are stored in the static pendingKey or, in four in-game states, handed straight to the
 * game loop.
 */
import com.albedor.BaseCanvas;
import com.albedor.HttpLoader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run() is the repaint loop for gameThread, and the key handlers forward input to
 * GameMIDlet.instance.gameLoop. gameState starts as null, but paint, keyPressed, hideNotify and
 * the draw methods dereference it at once, so it has to be assigned before the canvas is shown or
 * a key arrives.
 */
public class GameScreen extends BaseCanvas implements Runnable
{
    /**
     * Indexed by MahjongCanvas.groupIndex, and in drawScrollingMessage by messageTheme, so both must
     * stay within 0..3. themeAccents below uses the same index for the darker stripe colour.
     */
    public static int[] themeColors = { 0x6699CC, 0x9800FF, 0xFF0000, 0x999933 };
    /**
     * drawPlayerPanel, drawPlayerPanelRow, drawRoundResult and drawStatsChart paint a themeColors
     * band next to a themeAccents band with one groupIndex, so an entry added to one array needs a
     * partner at the same position in the other.
     */
    public static int[] themeAccents = { 0x004C9A, 0x45008B, 0x990000, 0x1F5C00 };
    /**
     * These values define the logical drawing area. paint translates by half the difference
     * between the real canvas size and these values, so on a 240×320 canvas everything shifts by
     * (32, 56). A canvas smaller than 176×208 gives a negative shift, and the edges of the layout
     * fall outside it.
     */
    public static int logicalWidth = 176;
    public static int logicalHeight = 208;
    /**
     * The static finals below are computed once from the initial 176 and 208 when the class is
     * initialised. Reassigning logicalWidth or logicalHeight later does not move them:
     * softKeyRightX stays 174 and softKeyY stays 193.
     */
    public static final int softKeyRightX = logicalWidth - 1 - 1;
    public static final int softKeyY = logicalHeight - 1 - 14;
    MahjongCanvas gameState = null;
    Thread gameThread = null;
    /**
     * Both fonts are monospace. wrapText, drawTitleBar, drawConnecting and drawStatsChart measure
     * text with smallFont, so text drawn in a different font would not match the widths they
     * compute.
     */
    public static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // -999999 means that no key is waiting to be handled
    public static int pendingKey = -999999;
    public static final int centerX = logicalWidth / 2;
    /**
     * boardLeft is 8 and boardRight is 162. The 160-pixel board used by drawSimpleScreen and
     * drawFramedScreen is centred, and boardRight places its scrollbar against the board's right
     * edge.
     */
    public static final int boardLeft = (logicalWidth - 160) / 2;
    public static final int boardRight = boardLeft + 160 - 6;
    public static final int fullWidth = logicalWidth;
    public static final int fullHeight = logicalHeight;
    /**
     * rowHeight spaces the story list entries in drawStoryPanel. drawOptionChip uses its own fixed
     * 22 for the highlight box, so changing rowHeight alone changes only the spacing between
     * entries.
     */
    public static int rowHeight = 22;
    public static int panelWidth = 136;
    /**
     * dialogLeft 9 and dialogTop 82 centre the 158×44 box that drawDownloadDialog draws.
     */
    public static final int dialogLeft = (logicalWidth - 158) / 2;
    public static final int dialogTop = (logicalHeight - 44) / 2;
    /**
     * -1 marks the width of the connecting label as not yet measured. drawConnecting measures the
     * label once and reuses the width on every later frame.
     */
    public static int connectingWidth = -1;

    public void drawFrame(Graphics g, int x, int y, int sprw, int sprh)
    {
        g.setClip(0, 0, logicalWidth, logicalHeight);
        g.setColor(0x000000);
        g.drawRect(x + 1, y + 1, sprw - 1 - 2, sprh - 1 - 2);
        g.setColor(0xFFE2A5);
        g.drawRect(x + 2, y + 2, sprw - 4 - 1, sprh - 4 - 1);
        g.drawRect(x + 3, y + 3, sprw - 6 - 1, sprh - 6 - 1);
        g.setColor(0xF7CC73);
        g.drawRect(x + 4, y + 4, sprw - 8 - 1, sprh - 8 - 1);
    }

    /**
     * images[24] is read as a 2×2 sheet of corner pieces, and each quarter goes to one corner of
     * the box (dx, dy, sprw, sprh). The RIGHT and BOTTOM anchors pull the right and lower pieces
     * back inside the box edge. Callers draw this after drawFrame, so the pieces lie over the
     * border lines.
     */
    public void drawCorners(Graphics g, int dx, int dy, int sprw, int sprh)
    {
        int right = sprw + dx;
        int bottom = sprh + dy;
        drawClippedImage(g, MahjongCanvas.images[24], dx, dy, 0, 0, MahjongCanvas.images[24].getWidth() / 2, MahjongCanvas.images[24].getHeight() / 2, 0);
        drawClippedImage(g, MahjongCanvas.images[24], right, dy, MahjongCanvas.images[24].getWidth() / 2, 0, MahjongCanvas.images[24].getWidth() / 2, MahjongCanvas.images[24].getHeight() / 2, Graphics.RIGHT);
        drawClippedImage(g, MahjongCanvas.images[24], dx, bottom, 0, MahjongCanvas.images[24].getHeight() / 2, MahjongCanvas.images[24].getWidth() / 2, MahjongCanvas.images[24].getHeight() / 2, Graphics.BOTTOM);
        drawClippedImage(g, MahjongCanvas.images[24], right, bottom, MahjongCanvas.images[24].getWidth() / 2, MahjongCanvas.images[24].getHeight() / 2, MahjongCanvas.images[24].getWidth() / 2,
                MahjongCanvas.images[24].getHeight() / 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public static void drawTextList(Graphics g, String[] lines, int x, int y, int boxWidth, int boxHeight, int off, int maxLines, int[] highlightLine, boolean paged)
    {
        g.setColor(0xFFFFDD);
        g.fillRect(x, y, boxWidth, boxHeight);
        // An empty list still gets its background fill. Nothing else is drawn, and the clip is
        // left as it was.
        if (lines.length <= 0)
        {
            return;
        }
        int textX = x + 4;
        int textWidth = boxWidth - 8;
        int top = y;
        int clipHeight = boxHeight - 1;
        int lineY = 0;
        int[] lineOffsets = new int[lines.length];
        int first;
        int last;
        // Ranges past the end of lines are allowed, because the loop below also stops at
        // lines.length. A page beyond the last line draws only the background.
        if (paged)
        {
            first = maxLines * off;
            last = maxLines * (1 + off);
        }
        else
        {
            first = off * 2;
            last = first + maxLines;
        }
        lineOffsets[0] = 0;
        g.setFont(smallFont);
        // Text is clipped to the box inset by 4 pixels on each side and one pixel short of its
        // height, so long lines are cut off instead of running into the frame that callers draw
        // around the box.
        g.setClip(textX, top, textWidth, clipHeight);
        for (int line = first; line < last && line < lines.length; line++)
        {
            boolean highlighted = false;
            // This is a linear search. highlightLine may be empty, since drawFramedScreen and
            // drawDownloadDialog pass new int[0].
            for (int n = 0; n < highlightLine.length; n++)
            {
                if (line == highlightLine[n])
                {
                    highlighted = true;
                    break;
                }
            }
            if (highlighted)
            {
                // The highlight box starts one pixel left of the box and so reaches outside the
                // text clip. The clip is opened to the full area for the box and narrowed again
                // before the line's text is drawn on top.
                g.setClip(0, 0, logicalWidth, logicalHeight);
                drawBox(g, x - 1, top + lineY - 1, boxWidth, 14, 0xF7CC73, 0xFFF3CB);
                g.setClip(textX, top, textWidth, clipHeight);
            }
            g.setColor(0);
            g.drawString(lines[line], textX, top + lineY + 1, 0);
            // Each line takes 13 pixels. With the 118-pixel box that drawSimpleScreen and
            // drawFramedScreen use, the clip is 117 pixels high and nine lines fit, which matches
            // the 9 that drawFramedScreen passes.
            lineY += 13;
        }
        g.setClip(0, 0, logicalWidth, logicalHeight);
    }

    public static void drawBox(Graphics g, int dx, int dy, int boxWidth, int boxHeight, int borderColor, int fillColor)
    {
        // drawRect draws one pixel wider and taller than asked, so the -1 makes the outline cover
        // exactly boxWidth × boxHeight. The fill covers only the inside.
        g.setColor(borderColor);
        g.drawRect(dx, dy, boxWidth - 1, boxHeight - 1);
        g.setColor(fillColor);
        g.fillRect(dx + 1, dy + 1, boxWidth - 2, boxHeight - 2);
    }

    // Splits the text into lines no wider than maxWidth; real newlines and the two characters "\n" both break a line
    public static String[] wrapText(String text, int maxWidth)
    {
        // Only the empty string is special-cased, and it yields no lines. Any other text, even a
        // lone newline, yields at least one line. A null text throws here.
        if (text.equals(""))
        {
            return new String[0];
        }
        Font measure = GameScreen.smallFont;
        // lineCount starts at 1 because any non-empty text has a first line, and each break found
        // below adds one more.
        int lineCount = 1;
        // breaks[k] holds the index of the last character of line k-1, and the next line starts at
        // breaks[k] + 1. lineCount can reach text.length() + 1 and breaks[lineCount + 1] is set
        // last, so length + 3 slots always fit.
        int[] breaks = new int[text.length() + 3];
        breaks[0] = 0;
        int lineWidth = 0;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            // The width is measured for every character, newline markers included. It is only
            // added in the last two branches, so the markers themselves take no width.
            int charWidth = measure.charWidth(chars[i]);
            if (chars[i] == '\n')
            {
                breaks[lineCount] = i - 1;
                lineWidth = 0;
                lineCount++;
            }
            else if (chars[i] == '\\' && i + 1 < chars.length && chars[i + 1] == 'n')
            {
                breaks[lineCount] = i - 1;
                lineWidth = 0;
                lineCount++;
                // The extra step skips the 'n' of the two-character marker. The backslash becomes
                // the first character of the next line, and the backslash and the 'n' are stripped
                // together below.
                i++;
            }
            else if (lineWidth + charWidth > maxWidth)
            {
                // Wrapping is by character, not by word: the current character starts the new
                // line, and its width becomes that line's width. With maxWidth 20 and 6-pixel
                // characters, three characters fill 18 pixels, and the fourth (24 > 20) starts
                // line two.
                breaks[lineCount] = i - 1;
                lineWidth = charWidth;
                lineCount++;
            }
            else
            {
                lineWidth += charWidth;
            }
        }
        breaks[lineCount + 1] = text.length() - 1;
        // The result has exactly lineCount entries. Line i runs from breaks[i] + 1 to breaks[i +
        // 1]. The first line starts at 0, and the last line ends at the last character of the
        // text.
        String[] lines = new String[lineCount];
        for (int i = 0; i < lines.length; i++)
        {
            int start = 0;
            int end = text.length() - 1;
            if (i < lines.length - 1)
            {
                end = breaks[i + 1];
            }
            if (i > 0)
            {
                start = breaks[i] + 1;
            }
            // A line that begins with a newline marker got it from the break that started the
            // line. One marker is removed, either the single character or the two-character form.
            if (chars[start] == '\n')
            {
                start++;
            }
            else if (chars[start] == '\\' && start + 1 < chars.length && chars[start + 1] == 'n')
            {
                start += 2;
            }
            // Two markers in a row, or a marker at the very end, leave start past end. That case
            // becomes an empty line, so substring is never called with a start beyond its end.
            if (start > end)
            {
                lines[i] = "";
            }
            else
            {
                lines[i] = text.substring(start, end + 1);
            }
        }
        return lines;
    }

    /**
     * Paints one frame, but only when gameState.redrawNeeded is set. Otherwise it returns before
     * touching any graphics, so neither the buffer nor the screen changes and the dirty flags keep
     * their values.
     */
    public void paint(Graphics g)
    {
        if (!gameState.redrawNeeded) return;
        Graphics backG;
        // With an off-screen buffer from the base class, everything is drawn there and copied to
        // the screen at the end. Without one, the drawing goes straight to g.
        if (this.bufferGraphics != null)
        {
            backG = this.bufferGraphics;
        }
        else
        {
            backG = g;
        }
        // painting is raised for the whole frame. It is cleared after the try block, which
        // swallows exceptions, so a frame that fails while drawing does not leave the flag set.
        MahjongCanvas.painting = true;
        try
        {
            backG.setFont(smallFont);
            if (gameState.redrawNeeded)
            {
                backG.setColor(0xFFFFFF);
                // The whole real canvas is cleared to white, including the margins outside the
                // centred logical area.
                backG.fillRect(0, 0, screenWidth, screenHeight);
            }
            // From here on, coordinates are logical: the origin moves to the top-left of the
            // centred 176×208 area, and the clip is limited to that area.
            backG.translate((screenWidth - logicalWidth) / 2, (screenHeight - logicalHeight) / 2);
            backG.setClip(0, 0, logicalWidth, logicalHeight);
            if (gameState.redrawNeeded)
            {
                try
                {
                    // State 999 is an overlay dialog. The screen of previousScreen is drawn
                    // underneath, and the dialog is added after the switch.
                    switch (gameState.screenState == 999 ? gameState.previousScreen : gameState.screenState)
                    {
                        // State numbers not listed fall to default and leave only the white
                        // background. Several states share one drawing method, which then branches
                        // on screenState itself: drawPlayerPanel for 26, 40 and 73, drawSetupMenu
                        // for 22 and 201 to 203, drawStoryPortrait for 72, 75 and 76, and
                        // drawStoryBoard inside drawStoryText for 71.
                        case 0:
                            drawLogo(backG);
                            break;
                        case 1:
                            drawTitle(backG);
                            break;
                        case 2:
                            drawModeMenu(backG);
                            break;
                        case 3:
                            drawLoginScreen(backG);
                            break;
                        case 4:
                            drawFramedScreen(backG, "\u7279\u522b\u516c\u544a", gameState.dialogText, false, true);
                            break;
                        case 20:
                            drawOnlineBattle(backG);
                            break;
                        case 22:
                            drawSetupMenu(backG);
                            break;
                        case 24:
                            drawAccountScreen(backG);
                            break;
                        case 25:
                            drawSimpleScreen(backG, "\u6e38\u620f\u8d44\u8baf", true);
                            break;
                        case 26:
                            drawPlayerPanel(backG);
                            break;
                        case 27:
                            drawAbilityScreen(backG);
                            break;
                        case 30:
                            drawPlayerInfo(backG);
                            break;
                        case 33:
                            drawCharacterSelect(backG);
                            break;
                        case 36:
                            drawProfileEdit(backG);
                            break;
                        case 37:
                            drawPasswordChange(backG);
                            break;
                        case 38:
                            drawFramedScreen(backG, "\u4ea7\u54c1\u5e8f\u53f7", gameState.dialogText, true, true);
                            break;
                        case 40:
                        case 73:
                        case 200:
                            drawPlayerPanel(backG);
                            break;
                        case 41:
                        case 74:
                            // While waitTime is running and effectType is negative, nothing is
                            // drawn for these states. The frame then stays white apart from any
                            // chat overlay.
                            if (MahjongCanvas.waitTime <= 0)
                            {
                                drawGameTable(backG);
                            }
                            else if (MahjongCanvas.effectType >= 0)
                            {
                                // While waitTime is running, the table is drawn only when a
                                // result row is set, and that row is laid over the table at y 73.
                                drawGameTable(backG);
                                drawPlayerPanelRow(backG, 0, 73, logicalWidth, MahjongCanvas.effectType);
                            }
                            // The chat overlay is drawn after the table so it covers it.
                            // drawScrollingMessage also advances the chat timer, so the overlay
                            // only moves on frames that are actually painted.
                            if (MahjongCanvas.showChat) drawScrollingMessage(backG);
                            break;
                        case 60:
                            drawRoundResult(backG);
                            break;
                        case 71:
                        case 77:
                        case 78:
                            drawStoryText(backG);
                            break;
                        case 72:
                        case 75:
                        case 76:
                            drawStoryPortrait(backG);
                            break;
                        case 79:
                            drawStoryScreen(backG, MahjongCanvas.storyChoices);
                            break;
                        case 80:
                            drawStoryDownload(backG, gameState.storyNames);
                            break;
                        case 201:
                        case 202:
                        case 203:
                            drawSetupMenu(backG);
                            break;
                        case 300:
                            drawRanking(backG);
                            break;
                        case 400:
                            drawFramedScreen(backG, "\u6536\u8d39\u901a\u77e5", gameState.dialogText, true, true);
                            break;
                        case 401:
                            // The right soft key is hidden when there is no state to return to,
                            // which is marked by lastScreen 999.
                            drawFramedScreen(backG, "\u79bb\u5f00\u786e\u5b9a", gameState.messageText, true, MahjongCanvas.lastScreen != 999);
                            break;
                        case 402:
                            drawFramedScreen(backG, "\u79bb\u5f00\u786e\u5b9a", gameState.messageText, true, MahjongCanvas.lastScreen != 999);
                            break;
                        case 403:
                            // The left soft key is hidden for exactly one errorMessage text,
                            // compared as a whole string.
                            drawFramedScreen(backG, "\u7279\u522b\u516c\u544a", gameState.hintText, !gameState.errorMessage.equals("\u5bf9\u624b\u8fde\u7ebf\u5931\u8d25\uff01\u4f59\u4e0b\u73a9\u8005\u5f97\u80dc\u5e76\u53d6\u5f97\u4e09\u756a\u2026\u2026\u2026\u8fde\u7ebf\u4e2d\u2026\u2026\u2026"), false);
                            break;
                        case 500:
                            drawSimpleScreen(backG, "\u804a\u5929\u5ba4", false);
                            drawChatButton(backG);
                            break;
                        case 501:
                            drawFramedScreen(backG, "\u95f2\u804a", gameState.dialogText, true, true);
                            break;
                        case 511:
                            drawFramedScreen(backG, "\u5bf9\u6218\u9080\u8bf7", gameState.dialogText, true, true);
                            break;
                        case 512:
                            drawFramedScreen(backG, "\u73a9\u5bb6\u7559\u8a00", gameState.dialogText, false, true);
                            break;
                        case 513:
                            drawFramedScreen(backG, "\u5bf9\u6218\u8fdb\u5165", gameState.dialogText, true, true);
                            break;
                        case 514:
                            drawFramedScreen(backG, "\u5bf9\u6218\u53d6\u6d88", gameState.dialogText, false, true);
                            break;
                        case 515:
                            drawFramedScreen(backG, "\u53d6\u6d88\u5bf9\u6218", gameState.dialogText, true, true);
                            break;
                        default:
                            break;
                    }
                    // The overlay dialog is drawn last so it covers the screen beneath it.
                    // loginStatus picks its soft keys: 3001 hides the left key and shows the right
                    // one, 2001 shows both, and any other value shows only the left key.
                    if (gameState.screenState == 999)
                    {
                        drawFramedScreen(backG, "\u7279\u522b\u516c\u544a", gameState.hintText, MahjongCanvas.loginStatus != 3001, MahjongCanvas.loginStatus == 2001 || MahjongCanvas.loginStatus == 3001);
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
            }
            // The connecting label is skipped in state 41, although state 74 draws the same table
            // and still shows the label. A failure inside a screen's drawing has already been
            // printed by the inner catch, so this label, the debug text and the buffer copy still
            // run for that frame.
            if (gameState.busy && gameState.screenState != 41)
            {
                drawConnecting(backG);
            }
            // Undoing the translation and widening the clip puts the debug lines in real canvas
            // coordinates. On a canvas larger than the logical area, they land at the canvas's
            // top-left corner, outside the centred area.
            backG.translate(-backG.getTranslateX(), -backG.getTranslateY());
            backG.setClip(0, 0, screenWidth, screenHeight);
            // The debug overlay has six lines, one font height apart: the four ids from gameState,
            // the milliseconds since lastUpdateTime, the two HttpLoader timings, errorMessage, and
            // free and total heap in kilobytes.
            if (gameState.debugInfo)
            {
                backG.setColor(0xFFFF00);
                backG.setFont(this.font);
                backG.drawString("gid=" + gameState.matchId + "," + "rid=" + gameState.stateToken, 0, 0, Graphics.LEFT | Graphics.TOP);
                backG.drawString("sid=" + gameState.teamId + "," + "oid=" + gameState.opponentId, 0, this.font.getHeight(), Graphics.LEFT | Graphics.TOP);
                backG.drawString("lastsync=" + (System.currentTimeMillis() - gameState.lastUpdateTime), 0, this.font.getHeight() * 2, Graphics.LEFT | Graphics.TOP);
                backG.drawString("lat=" + HttpLoader.totalTime + "," + "bw:" + HttpLoader.lastTime, 0, this.font.getHeight() * 3, Graphics.LEFT | Graphics.TOP);
                backG.drawString("err=" + gameState.errorMessage, 0, this.font.getHeight() * 4, Graphics.LEFT | Graphics.TOP);
                long free = Runtime.getRuntime().freeMemory();
                long total = Runtime.getRuntime().totalMemory();
                backG.drawString("Memory = " + (free / 1024L) + "k /" + (total / 1024L) + "k", 0, this.font.getHeight() * 5, Graphics.LEFT | Graphics.TOP);
            }
            // These flags are cleared only when nothing threw out of the outer try. A thrown
            // exception skips both resets, so dirty and needsRepaint stay set.
            gameState.dirty = false;
            MahjongCanvas.needsRepaint = false;
        }
        catch (Exception ex)
        {
        }
        MahjongCanvas.painting = false;
        backG.setColor(0xFF0000);
        // This request-length and response-code tag is drawn in red on every painted frame,
        // independent of debugInfo, at whatever origin the graphics currently has.
        backG.drawString("[" + HttpLoader.requestLength + "/" + HttpLoader.responseCode + "]", 0, 0, Graphics.LEFT | Graphics.TOP);
        try
        {
            // Copies the inherited background image to the screen. The copy is wrapped in its own
            // try, so a failure here loses only this frame's copy.
            if (this.bufferGraphics != null)
            {
                g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Stores every key code in pendingKey. keyPressed and keyReleased are both synchronized on the
     * canvas, so these two handlers never run at the same time. In other states this class only
     * stores the code and never clears it.
     */
    public synchronized void keyPressed(int keyCode)
    {
        pendingKey = keyCode;
        // In these four states the game loop handles the key at once, and the sentinel is restored
        // so the same key is not handled a second time.
        if (gameState.screenState == 74 || gameState.screenState == 41 || gameState.screenState == 402 || gameState.screenState == 501)
        {
            GameMIDlet.instance.gameLoop.handleKey(keyCode);
            pendingKey = -999999;
        }
    }

    /**
     * Every release goes straight to the game loop in every screen state, unlike presses, which
     * are forwarded only in four states.
     */
    public synchronized void keyReleased(int keyCode)
    {
        GameMIDlet.instance.gameLoop.onKeyHeld(keyCode);
    }

    /**
     * Centres images[35] in the logical area: horizontally centred at x 88, with its top edge half
     * the spare height down.
     */
    public void drawLogo(Graphics g)
    {
        g.drawImage(MahjongCanvas.images[35], logicalWidth / 2, (logicalHeight - MahjongCanvas.images[35].getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
    }

    public void drawTitle(Graphics g)
    {
        g.drawImage(MahjongCanvas.images[11], 0, 0, 0);
        int tileW = MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]].getWidth();
        // One extra tile covers the remainder when 176 is not a multiple of the tile width. For a
        // 50-pixel tile, four tiles span 200 pixels, and the clip cuts off the rest.
        int tiles = logicalWidth / tileW + 1;
        // The tiles are drawn at y 0 but clipped to y 55 to 104, so only that band of each tile
        // image shows.
        g.setClip(0, 55, logicalWidth, 50);
        for (int i = 0; i < tiles; i++)
        {
            g.drawImage(MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]], tileW * i, 0, 0);
        }
        g.setClip(0, 0, logicalWidth, logicalHeight);
        g.drawImage(MahjongCanvas.images[36], 0, 14, 0);
        g.setColor(0);
        g.drawString("(c) Sample Studio All Right Reserved.", logicalWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
        g.drawString("version: 1.5.2", logicalWidth / 2, logicalHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
        // The start prompt blinks: frameCount % 3 < 1 holds on one frame in three, so with run()
        // pacing frames at about 333 ms the prompt shows roughly once per second. It stays hidden
        // while loadPending is set.
        if (!MahjongCanvas.loadPending && MahjongCanvas.frameCount % 3 < 1)
        {
            g.drawImage(MahjongCanvas.images[37], logicalWidth / 2, 171, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Draws the source rectangle of the image, honouring HCENTER/RIGHT/BOTTOM/VCENTER of the anchor and the screen edges
    public void drawClippedImage(Graphics g, Image image, int dx, int dy, int srcX, int srcY, int sprW, int sprH, int anchor)
    {
        // Requests larger than the image are cut to the image size before the anchor adjustments,
        // so centring and right alignment use the clamped size.
        if (sprH > image.getHeight())
        {
            sprH = image.getHeight();
        }
        if (sprW > image.getWidth())
        {
            sprW = image.getWidth();
        }
        // The anchor bits only shift dx and dy here; the final drawImage always uses anchor 0.
        // When both bits are given, HCENTER wins over RIGHT and BOTTOM wins over VCENTER.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
        {
            dx -= sprW / 2;
        }
        else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
        {
            dx -= sprW;
        }
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
        {
            dy -= sprH;
        }
        else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
        {
            dy -= sprH / 2;
        }
        // The clip is cut to the logical area, but the drawing position below uses the uncut dx
        // and dy, so trimming never shifts the picture. With dx -5 and sprW 20, the clip becomes x
        // 0 with width 15.
        int clipX = dx;
        int clipY = dy;
        if (0 > dx)
        {
            clipX = 0;
            sprW += dx;
        }
        // Overhang on the right and at the bottom is trimmed the same way. With dx 170 and sprW
        // 13, the width becomes 176 - 170 = 6.
        if (dx + sprW >= logicalWidth)
        {
            sprW = logicalWidth - dx;
        }
        if (0 > dy)
        {
            clipY = 0;
            sprH += dy;
        }
        if (dy + sprH >= logicalHeight)
        {
            sprH = logicalHeight - dy;
        }
        g.setClip(clipX, clipY, sprW, sprH);
        // Placing the image at (dx - srcX, dy - srcY) puts source pixel (srcX, srcY) at (dx, dy),
        // and the clip shows only the sprW × sprH rectangle starting there.
        g.drawImage(image, dx - srcX, dy - srcY, 0);
        // The clip is reset to the full logical area, which discards any clip the caller had set.
        // A caller that still needs a narrower clip must set it again after this call.
        g.setClip(0, 0, logicalWidth, logicalHeight);
    }

    /**
     * The mode menu draws the same header as the title screen, a bobbing arrow on each side, four
     * corner pieces around the selector, both soft keys, and a carousel that shows the current
     * mode between its neighbours.
     */
    public void drawModeMenu(Graphics g)
    {
        g.drawImage(MahjongCanvas.images[11], 0, 0, 0);
        int tileW = MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]].getWidth();
        int tiles = logicalWidth / tileW + 1;
        g.setClip(0, 55, logicalWidth, 50);
        for (int i = 0; i < tiles; i++)
        {
            g.drawImage(MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]], tileW * i, 0, 0);
        }
        g.setClip(0, 0, logicalWidth, logicalHeight);
        g.drawImage(MahjongCanvas.images[36], 0, 14, 0);
        g.setColor(0);
        g.drawString("(c) Sample Studio All Right Reserved.", logicalWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
        // frameCount % 6 / 3 is 0 for frames 0 to 2 and 1 for frames 3 to 5, so both arrows move 3
        // pixels inward and back every three frames.
        g.drawImage(MahjongCanvas.images[44], 3 * (MahjongCanvas.frameCount % 6 / 3), 126, Graphics.LEFT | Graphics.TOP);
        g.drawImage(MahjongCanvas.images[45], logicalWidth - 1 - 3 * (MahjongCanvas.frameCount % 6 / 3), 126, Graphics.RIGHT | Graphics.TOP);
        // The four quarters of images[24] go to fixed points: the upper pieces at y 147 and the
        // lower ones at y 174, the left pieces at x 30 and the right ones at x 133.
        drawClippedImage(g, MahjongCanvas.images[24], 30, 147, 0, 0, MahjongCanvas.images[24].getWidth() / 2, MahjongCanvas.images[24].getHeight() / 2, 0);
        drawClippedImage(g, MahjongCanvas.images[24], 133, 147, MahjongCanvas.images[24].getWidth() / 2, 0, MahjongCanvas.images[24].getWidth() / 2, MahjongCanvas.images[24].getHeight() / 2, 0);
        drawClippedImage(g, MahjongCanvas.images[24], 30, 174, 0, MahjongCanvas.images[24].getHeight() / 2, MahjongCanvas.images[24].getWidth() / 2, MahjongCanvas.images[24].getHeight() / 2, 0);
        drawClippedImage(g, MahjongCanvas.images[24], 133, 174, MahjongCanvas.images[24].getWidth() / 2, MahjongCanvas.images[24].getHeight() / 2, MahjongCanvas.images[24].getWidth() / 2,
                MahjongCanvas.images[24].getHeight() / 2, 0);
        drawLeftSoftKey(g);
        drawRightSoftKey(g);
        // images[29] holds six entries, each H/6 tall and split into two halves. The current mode
        // shows the upper half of its entry, and the neighbours show the lower half of theirs.
        // With H 120 and subCursor 2, the centre slice starts at y 40, and the previous entry's
        // slice starts at 20 + 10 = 30.
        int current = MahjongCanvas.subCursor;
        Image modes = MahjongCanvas.images[29];
        drawClippedImage(g, modes, logicalWidth / 2, 158, 0, modes.getHeight() / 6 * current, modes.getWidth(), MahjongCanvas.images[29].getHeight() / 12, Graphics.HCENTER | Graphics.TOP);
        // Adding 6 keeps the remainder non-negative, so subCursor 0 gives previous 5. The wrap
        // assumes subCursor stays in 0 to 5.
        int previous = (MahjongCanvas.subCursor - 1 + 6) % 6;
        // The previous mode ends at x 20 because of its RIGHT anchor, and the next one starts at x
        // 155. Both neighbours are therefore mostly cut off by drawClippedImage at the screen
        // edges.
        drawClippedImage(g, modes, 20, 158, 0, modes.getHeight() / 6 * previous + modes.getHeight() / 12, MahjongCanvas.images[29].getWidth(), modes.getHeight() / 12, Graphics.RIGHT | Graphics.TOP);
        int next = (MahjongCanvas.subCursor + 1) % 6;
        drawClippedImage(g, modes, logicalWidth - 1 - 20, 158, 0, modes.getHeight() / 6 * next + modes.getHeight() / 12, modes.getWidth(), modes.getHeight() / 12, 0);
    }

    /**
     * Menu screen that lists gameState.matchList, with a fixed caption near the bottom edge and
     * both soft keys.
     */
    public void drawOnlineBattle(Graphics g)
    {
        drawMenuScreen(g, "\u7f51\u4e0a\u5bf9\u6218", gameState.matchList);
        g.setColor(0);
        g.drawString("\u4e09\u756a\u8d77\u80e1", logicalWidth / 2, logicalHeight - 12 - 1, Graphics.HCENTER | Graphics.TOP);
        drawLeftSoftKey(g);
        drawRightSoftKey(g);
    }

    /**
     * Copies the prebuilt tableBackground, so buildBackgroundImage must already have run for the
     * current group. It then draws the wall, round wind, dealer marker, tile counter, hands, mode
     * label, and either the claim prompt or the thinking bubble, in that order, so later items
     * cover earlier ones.
     */
    public void drawGameTable(Graphics g)
    {
        Deck t = gameState.currentGame;
        g.drawImage(MahjongCanvas.tableBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.drawTileWall(g);
        Image roundWindImage = MahjongCanvas.images[15];
        // roundWind 1, 2 and 3 select images 18, 19 and 17. Zero and any other value keep
        // images[15].
        switch (Deck.roundWind)
        {
            case 1:
                roundWindImage = MahjongCanvas.images[18];
                break;
            case 2:
                roundWindImage = MahjongCanvas.images[19];
                break;
            case 3:
                roundWindImage = MahjongCanvas.images[17];
                break;
            default:
                break;
        }
        g.setClip(0, 0, logicalWidth, logicalHeight);
        g.drawImage(roundWindImage, 163, 18, Graphics.TOP | Graphics.LEFT);
        Image dealerMarker = MahjongCanvas.images[16];
        // The dealer marker goes to one of four fixed corners chosen by (dealerSeat + localSeat) %
        // 4: 0 is lower left, 1 lower right, 2 upper right and 3 upper left.
        switch ((Deck.dealerSeat + Deck.localSeat) % 4)
        {
            case 0:
                g.setClip(0, 0, logicalWidth, logicalHeight);
                g.drawImage(dealerMarker, 16, 166, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawImage(dealerMarker, 145, 167, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawImage(dealerMarker, 146, 34, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.drawImage(dealerMarker, 17, 33, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, logicalWidth, logicalHeight);
        // The counter shows wallPos + 1 as two separate digits at x 82 and x 95, so wallPos 36
        // draws "3" and "7". A value of 100 or more puts a two-digit tens part into the left slot.
        this.drawOutlinedString(g, String.valueOf((gameState.currentGame.wallPos + 1) / 10), 82, 101, Graphics.HCENTER | Graphics.TOP, 0x000000, 0xFFFFFF);
        this.drawOutlinedString(g, String.valueOf((gameState.currentGame.wallPos + 1) % 10), 95, 101, Graphics.HCENTER | Graphics.TOP, 0x000000, 0xFFFFFF);
        // The other three seats are drawn as sides 1, 2 and 3, going round from the local seat.
        // The local hand is drawn last, so its prompt markers lie on top of everything else in the
        // hands.
        if (MahjongCanvas.advanceFlag)
        {
            drawHand(g, t.hands[(Deck.localSeat + 1) % 4], 1);
            drawHand(g, t.hands[(Deck.localSeat + 2) % 4], 2);
            drawHand(g, t.hands[(Deck.localSeat + 3) % 4], 3);
            drawHand(g, t.hands[Deck.localSeat], 0);
        }
        g.setColor(0xFFFFCC);
        g.setFont(smallFont);
        g.setClip(0, 0, logicalWidth, logicalHeight);
        // gameMode 0 labels the table with matchList[roundIndex], so roundIndex must index that
        // list. Modes 1 and 2 use fixed captions, and any other mode draws no label.
        if (gameState.gameMode == 0)
        {
            g.drawString(gameState.matchList[MahjongCanvas.roundIndex], 21, 19, Graphics.LEFT | Graphics.TOP);
        }
        else if (gameState.gameMode == 1)
        {
            g.drawString("\u7ec3\u4e60\u6a21\u5f0f", 21, 19, Graphics.LEFT | Graphics.TOP);
        }
        else if (gameState.gameMode == 2)
        {
            g.drawString("\u6545\u4e8b\u6a21\u5f0f", 21, 19, Graphics.LEFT | Graphics.TOP);
        }
        // A pending claim prompt replaces the thinking bubble, so the bubble appears only when
        // prompting is off.
        if (gameState.prompting)
        {
            drawActionPrompt(g, gameState.promptA, gameState.promptB, gameState.waitTicks / 3, gameState.currentTile);
        }
        else if (MahjongCanvas.tickCount / 3 > 0)
        {
            // Shown once tickCount reaches 3, and the number displayed is tickCount / 3.
            // images[14] holds three pointer frames side by side, each pointerW wide.
            Image pointer = MahjongCanvas.images[14];
            int pointerW = pointer.getWidth() / 3;
            int pointerH = pointer.getHeight();
            int bubbleX = 66;
            int bubbleY = 21;
            int pointerX = 121;
            int pointerY = bubbleY - pointerH + 2;
            int pointerSrcX = 0;
            String thinkingText = "\u601d\u8003\u4e2d\u2026" + (MahjongCanvas.tickCount / 3);
            // The bubble position follows the seat of activeSlot relative to the local seat: 0 is
            // the bottom, 1 the right, 3 the left, and 2 keeps the top defaults set above with
            // pointer frame 0. With activeSlot 1 and localSeat 3 the result is (1 + 4 - 3) % 4 =
            // 2.
            switch ((t.activeSlot + 4 - Deck.localSeat) % 4)
            {
                case 0:
                    bubbleX = 10;
                    bubbleY = 161;
                    pointerX = 65;
                    pointerY = 178;
                    pointerSrcX = pointerW;
                    break;
                case 1:
                    bubbleX = 71;
                    bubbleY = 61;
                    pointerX = 124;
                    pointerY = 78;
                    pointerSrcX = pointerW;
                    break;
                case 3:
                    bubbleX = 17;
                    bubbleY = 61;
                    pointerX = 37;
                    pointerY = 78;
                    pointerSrcX = pointerW * 2;
                    break;
                default:
                    break;
            }
            g.setClip(0, 0, logicalWidth, logicalHeight);
            g.drawImage(MahjongCanvas.images[27], bubbleX, bubbleY, Graphics.TOP | Graphics.LEFT);
            drawClippedImage(g, pointer, pointerX, pointerY, pointerSrcX, 0, pointerW, pointerH, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            g.drawString(thinkingText, bubbleX + MahjongCanvas.images[27].getWidth() / 2, bubbleY + 2, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, logicalWidth, logicalHeight);
        }
    }

    // side 0 is the local player at the bottom, 1 right, 2 top, 3 left
    public void drawHand(Graphics g, PlayerHand hand, int side)
    {
        // groupCount and melds describe the exposed part of the hand. slots[1] is read as the
        // exposed tile values and slots[0] as each tile's group number, with counts[1] entries in
        // both.
        int groupCount = 0;
        boolean[] melds = { false, false, false, false, false };
        boolean revealed = false;
        // A group is flagged once four entries of slots[0] carry its number. Only groups 0 to 3
        // are counted, so melds[4] stays false.
        for (int group = 0; group < 4; group++)
        {
            int count = 0;
            for (int index = 0; index < hand.counts[1]; index++)
            {
                if (hand.slots[0][index] == group && ++count == 4)
                {
                    melds[group] = true;
                }
            }
        }
        // For the winning seat (currentGame.winner) while the winner is shown, the concealed tiles are
        // not drawn here.
        if (MahjongCanvas.handWon && hand.seat == gameState.currentGame.winner)
        {
            revealed = true;
        }
        // The group count is the last group number plus one, which assumes slots[0] is in
        // ascending group order. With 7 exposed tiles whose last group number is 1, two groups are
        // drawn.
        if (hand.counts[1] > 0)
        {
            groupCount = hand.slots[0][hand.counts[1] - 1] + 1;
        }
        switch (side)
        {
            case 0:
            {
                int currentX = 0;
                int discardLeft = 15;
                int discardX = discardLeft;
                int discardStep = 12;
                int exposedIndex = 0;
                for (int index = 0; index < groupCount; index++)
                {
                    // Each exposed group is laid out left to right at y 185: a face-up frame from
                    // images[48] with the face from images[49] 1 pixel inside, 12 pixels per tile
                    // and 36 per group. A flagged fourth tile sits 2 pixels higher over the middle
                    // tile.
                    drawClippedImage(g, MahjongCanvas.images[48], currentX, 185, 55, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
                    int tile = hand.slots[1][exposedIndex];
                    // Tile values hold four copies per face, so tile >> 2 is the face number.
                    // Faces are laid out 9 per row in 11×17 cells. Tile 50 gives face 12, column 3
                    // and row 1, so the source is (33, 17).
                    drawClippedImage(g, MahjongCanvas.images[49], currentX + 1, 186, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP);
                    exposedIndex++;
                    currentX += 12;
                    tile = hand.slots[1][exposedIndex];
                    drawClippedImage(g, MahjongCanvas.images[48], currentX, 185, 55, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
                    drawClippedImage(g, MahjongCanvas.images[49], currentX + 1, 186, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP);
                    exposedIndex++;
                    if (melds[index])
                    {
                        tile = hand.slots[1][exposedIndex];
                        drawClippedImage(g, MahjongCanvas.images[48], currentX - 1, 183, 55, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
                        drawClippedImage(g, MahjongCanvas.images[49], currentX - 1 + 1, 184, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP);
                        exposedIndex++;
                    }
                    else if (index == 4)
                    {
                        // Group index 4 draws only its first two tiles and then ends the loop.
                        // Because melds[4] is never set, this happens whenever a fifth group
                        // exists.
                        break;
                    }
                    currentX += 12;
                    tile = hand.slots[1][exposedIndex];
                    drawClippedImage(g, MahjongCanvas.images[48], currentX, 185, 55, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
                    drawClippedImage(g, MahjongCanvas.images[49], currentX + 1, 186, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP);
                    exposedIndex++;
                    currentX += 12;
                }
                // Concealed tiles are taken from MahjongCanvas.sortedHand, which must hold at
                // least counts[0] entries, not from hand.tiles. Their faces sit at y 190, lower
                // than in the exposed groups, inside a frame cut from x 16 of the sheet. The
                // winning seat's concealed tiles are skipped while handWon is set.
                if (!revealed && gameState.redrawNeeded)
                {
                    int handStartX = currentX;
                    int handCount = hand.counts[0];
                    for (int index = 0; index < handCount - 1; index++)
                    {
                        int tile = MahjongCanvas.sortedHand[index];
                        drawClippedImage(g, MahjongCanvas.images[48], currentX, 185, 16, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
                        drawClippedImage(g, MahjongCanvas.images[49], currentX + 1, 190, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP);
                        currentX += 12;
                    }
                    // A hand whose count leaves remainder 2 modulo 3, such as 14, gets its last
                    // tile set 6 pixels apart. Prompt markers for that last slot add the same 6
                    // pixels.
                    if (handCount % 3 == 2)
                    {
                        currentX += 6;
                    }
                    int lastTile = MahjongCanvas.sortedHand[handCount - 1];
                    drawClippedImage(g, MahjongCanvas.images[48], currentX, 185, 16, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
                    drawClippedImage(g, MahjongCanvas.images[49], currentX + 1, 190, (lastTile >> 2) % 9 * 11, (lastTile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP);
                    // Prompt markers from images[43] go at y 179, above the concealed tiles,
                    // centred at handStartX + slot × 12 + 6. promptType selects which slots get
                    // one; -1 or an unlisted type draws none.
                    if (gameState.promptType != -1)
                    {
                        switch (gameState.promptType)
                        {
                            case 1:
                            {
                                // Type 1 marks the first slot whose face equals the highlighted
                                // tile, plus the two slots after it. It then marks a fourth slot:
                                // the separated last tile if it has the same face, otherwise the
                                // slot right after the three, otherwise the slot right before. If
                                // no slot matches, first stays 0.
                                int first = 0;
                                for (int slot = 0; slot < hand.counts[0]; slot++)
                                {
                                    if (hand.tiles[slot] >> 2 == gameState.highlightTiles[gameState.cursorSlot] >> 2)
                                    {
                                        first = slot;
                                        break;
                                    }
                                }
                                g.drawImage(MahjongCanvas.images[43], handStartX + first * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                g.drawImage(MahjongCanvas.images[43], handStartX + (first + 1) * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                g.drawImage(MahjongCanvas.images[43], handStartX + (first + 2) * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                if (hand.tiles[first] >> 2 == MahjongCanvas.sortedHand[hand.counts[0] - 1] >> 2)
                                {
                                    g.drawImage(MahjongCanvas.images[43], handStartX + 6 + (hand.counts[0] - 1) * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                }
                                if (hand.tiles[first] >> 2 == MahjongCanvas.sortedHand[first + 3] >> 2)
                                {
                                    g.drawImage(MahjongCanvas.images[43], handStartX + (first + 3) * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                }
                                if (hand.tiles[first] >> 2 == MahjongCanvas.sortedHand[first - 1] >> 2)
                                {
                                    g.drawImage(MahjongCanvas.images[43], handStartX + (first - 1) * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                }
                                break;
                            }
                            // Type 2 marks the single slot choiceResult. The marker is shifted by
                            // the 6-pixel gap when that slot is the last one of the active seat's
                            // hand.
                            case 2:
                            {
                                int selectedOffset = 0;
                                if (gameState.choiceResult == gameState.currentGame.hands[gameState.currentGame.activeSlot].counts[0] - 1)
                                {
                                    selectedOffset = 6;
                                }
                                g.drawImage(MahjongCanvas.images[43], handStartX + gameState.choiceResult * 12 + selectedOffset + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                break;
                            }
                            // Types 4 and 5 mark three or two consecutive slots starting at
                            // highlightTiles[0]. Here that entry is used as a slot index, not as a
                            // tile value.
                            case 4:
                            {
                                int first = gameState.highlightTiles[0];
                                g.drawImage(MahjongCanvas.images[43], handStartX + first * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                g.drawImage(MahjongCanvas.images[43], handStartX + (first + 1) * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                g.drawImage(MahjongCanvas.images[43], handStartX + (first + 2) * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                break;
                            }
                            case 5:
                            {
                                int first = gameState.highlightTiles[0];
                                g.drawImage(MahjongCanvas.images[43], handStartX + first * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                g.drawImage(MahjongCanvas.images[43], handStartX + (first + 1) * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                break;
                            }
                            case 6:
                            {
                                // Type 6 marks two tiles whose faces lie next to currentTile's
                                // face: cursorSlot 0 looks two below and one below, 1 looks one
                                // below and one above, and 2 looks one above and two above. The
                                // positions come from PlayerHand.findTile on the hand of seat
                                // (activeSlot + claimQueue[0][claimIndex]) % 4. A cursorSlot
                                // outside 0 to 2 leaves both positions at -1.
                                int first = -1;
                                int second = -1;
                                PlayerHand discarder = gameState.currentGame.hands[(gameState.currentGame.activeSlot + gameState.claimQueue[0][gameState.claimIndex]) % 4];
                                switch (gameState.cursorSlot)
                                {
                                    case 0:
                                        first = PlayerHand.findTile((gameState.currentTile >> 2) - 2, discarder.tiles, discarder.counts[0]);
                                        second = PlayerHand.findTile((gameState.currentTile >> 2) - 1, discarder.tiles, discarder.counts[0]);
                                        break;
                                    case 1:
                                        first = PlayerHand.findTile((gameState.currentTile >> 2) - 1, discarder.tiles, discarder.counts[0]);
                                        second = PlayerHand.findTile((gameState.currentTile >> 2) + 1, discarder.tiles, discarder.counts[0]);
                                        break;
                                    case 2:
                                        first = PlayerHand.findTile((gameState.currentTile >> 2) + 1, discarder.tiles, discarder.counts[0]);
                                        second = PlayerHand.findTile((gameState.currentTile >> 2) + 2, discarder.tiles, discarder.counts[0]);
                                        break;
                                    default:
                                        break;
                                }
                                g.drawImage(MahjongCanvas.images[43], handStartX + first * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                g.drawImage(MahjongCanvas.images[43], handStartX + second * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                break;
                            }
                            case 7:
                            {
                                // Type 7 marks every exposed group containing the highlighted
                                // face, three markers per group starting at x 0 because meldOrigin
                                // is 0. It then marks one concealed slot: the separated last tile
                                // if its face matches, otherwise slot match if sortedHand has the
                                // face there, otherwise match - 1.
                                int meldOrigin = 0;
                                int match = 0;
                                for (int slot = 0; slot < hand.counts[0]; slot++)
                                {
                                    if (hand.tiles[slot] >> 2 == gameState.highlightTiles[gameState.cursorSlot] >> 2)
                                    {
                                        match = slot;
                                        break;
                                    }
                                }
                                for (int index = 0; index < hand.counts[1]; index++)
                                {
                                    if (hand.slots[1][index] >> 2 == hand.tiles[match] >> 2)
                                    {
                                        g.drawImage(MahjongCanvas.images[43], meldOrigin + hand.slots[0][index] * 3 * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                        g.drawImage(MahjongCanvas.images[43], meldOrigin + (hand.slots[0][index] * 3 + 1) * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                        g.drawImage(MahjongCanvas.images[43], meldOrigin + (hand.slots[0][index] * 3 + 2) * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                    }
                                }
                                if (hand.tiles[match] >> 2 == MahjongCanvas.sortedHand[hand.counts[0] - 1] >> 2)
                                {
                                    g.drawImage(MahjongCanvas.images[43], handStartX + 6 + (hand.counts[0] - 1) * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                }
                                if (hand.tiles[match] >> 2 == MahjongCanvas.sortedHand[match] >> 2)
                                {
                                    g.drawImage(MahjongCanvas.images[43], handStartX + match * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                    break;
                                }
                                g.drawImage(MahjongCanvas.images[43], handStartX + (match - 1) * 12 + 6, 179, Graphics.HCENTER | Graphics.TOP);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                // The bottom seat's discards form two rows of up to 7 at y 121 and y 139. When
                // more than 14 exist, the oldest are skipped so that only the last 14 show. With
                // 17 discards, drawing starts at 3, so the first row holds entries 3 to 9 and the
                // second row entries 10 to 16.
                int index = 0;
                int rowEnd = 7;
                int discardCount = hand.counts[3];
                if (hand.counts[3] < 7)
                {
                    rowEnd = hand.counts[3];
                }
                else if (hand.counts[3] > 14)
                {
                    index = hand.counts[3] - 14;
                    rowEnd = index + rowEnd;
                }
                for (; index < rowEnd; index++)
                {
                    int tile = hand.discardHistory[index];
                    drawClippedImage(g, MahjongCanvas.images[48], discardX, 121, 55, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
                    drawClippedImage(g, MahjongCanvas.images[49], discardX + 1, 122, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP);
                    discardX += discardStep;
                }
                int secondRowX = discardLeft;
                for (; index < discardCount; index++)
                {
                    int tile = hand.discardHistory[index];
                    drawClippedImage(g, MahjongCanvas.images[48], secondRowX, 139, 55, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
                    drawClippedImage(g, MahjongCanvas.images[49], secondRowX + 1, 140, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP);
                    secondRowX += discardStep;
                }
                break;
            }
            // For the right seat, exposed tiles are stacked vertically at x 164, 9 pixels per
            // tile, with faces turned by drawSpriteSegmentRot turn 2. The stack is drawn from the
            // last slot backwards, starting high enough that it ends near y 169.
            case 1:
            {
                int currentY = 169;
                int discardY = 179;
                int positionIndex = hand.counts[1] - 1;
                // The start moves up 9 pixels for each exposed tile after the first, and back down
                // 9 pixels for each flagged four-tile group, because that group's extra tile
                // overlaps instead of taking its own row. With 6 exposed tiles and no four-tile
                // group, the stack starts at y 124.
                for (int index = 1; index < hand.counts[1]; index++)
                {
                    currentY -= 9;
                }
                for (int index = 0; index < melds.length; index++)
                {
                    if (melds[index])
                    {
                        currentY += 9;
                    }
                }
                // The concealed backs are stacked above the exposed tiles, starting 21 pixels
                // above the top exposed tile and rising 5 pixels per concealed tile.
                int handY = currentY - 5 - 16;
                for (int index = groupCount - 1; index >= 0; index--)
                {
                    boolean skipLast = false;
                    drawClippedImage(g, MahjongCanvas.images[47], 164, currentY, 50, 5, 13, 10, Graphics.LEFT | Graphics.TOP);
                    int tile = hand.slots[1][positionIndex];
                    drawSpriteSegmentRot(g, 41, 165, currentY + 1, (tile >> 2) % 9 * 7, (tile >> 2) / 9 * 11, 7, 11, Graphics.LEFT | Graphics.TOP, 2);
                    positionIndex--;
                    int secondY = currentY + 9;
                    tile = hand.slots[1][positionIndex];
                    drawClippedImage(g, MahjongCanvas.images[47], 164, secondY, 50, 5, 13, 10, Graphics.LEFT | Graphics.TOP);
                    drawSpriteSegmentRot(g, 41, 165, secondY + 1, (tile >> 2) % 9 * 7, (tile >> 2) / 9 * 11, 7, 11, Graphics.LEFT | Graphics.TOP, 2);
                    positionIndex--;
                    if (melds[index])
                    {
                        tile = hand.slots[1][positionIndex];
                        drawClippedImage(g, MahjongCanvas.images[47], 162, secondY - 2, 50, 5, 13, 11, Graphics.LEFT | Graphics.TOP);
                        drawSpriteSegmentRot(g, 41, 163, secondY - 2 + 1, (tile >> 2) % 9 * 7, (tile >> 2) / 9 * 11, 7, 11, Graphics.LEFT | Graphics.TOP, 2);
                        positionIndex--;
                    }
                    else if (index == 4)
                    {
                        skipLast = true;
                    }
                    currentY = secondY + 9;
                    if (!skipLast)
                    {
                        tile = hand.slots[1][positionIndex];
                        drawClippedImage(g, MahjongCanvas.images[47], 164, currentY, 50, 5, 13, 11, Graphics.LEFT | Graphics.TOP);
                        drawSpriteSegmentRot(g, 41, 165, currentY + 1, (tile >> 2) % 9 * 7, (tile >> 2) / 9 * 11, 7, 11, Graphics.LEFT | Graphics.TOP, 2);
                        positionIndex--;
                        currentY += 9;
                    }
                }
                if (!revealed)
                {
                    for (int index = 1; index < hand.counts[0]; index++)
                    {
                        handY -= 5;
                    }
                    // The backs overlap each other: a full 16-pixel back on top, 6-pixel slivers 5
                    // pixels apart for the middle tiles, and a full back at the bottom. For a
                    // count with remainder 2, an extra 6-pixel gap sets the top back apart.
                    if (hand.counts[0] > 1)
                    {
                        handY = handY - 5 - 6;
                        drawClippedImage(g, MahjongCanvas.images[47], 164, handY, 7, 0, 7, 16, Graphics.LEFT | Graphics.TOP);
                    }
                    int backY;
                    if (hand.counts[0] % 3 == 2)
                    {
                        backY = handY + 5 + 6;
                    }
                    else
                    {
                        backY = handY + 5;
                    }
                    for (int index = hand.counts[0] - 2; index > 0; index--)
                    {
                        drawClippedImage(g, MahjongCanvas.images[47], 164, backY, 7, 0, 7, 6, Graphics.LEFT | Graphics.TOP);
                        backY += 5;
                    }
                    drawClippedImage(g, MahjongCanvas.images[47], 164, backY, 7, 0, 7, 16, Graphics.LEFT | Graphics.TOP);
                }
                int rowStart = 0;
                int rowEnd = 7;
                int discardCount = hand.counts[3];
                // The same last-14 rule as for the bottom seat applies. The column at x 103 is
                // raised 12 pixels per tile so that it ends at y 179. Tiles are drawn from the end
                // of the row backwards, so the highest index of the row is at the top.
                if (hand.counts[3] < 7 && hand.counts[3] <= 14)
                {
                    rowEnd = hand.counts[3];
                }
                else if (hand.counts[3] > 14)
                {
                    rowStart = hand.counts[3] - 14;
                    rowEnd = rowStart + rowEnd;
                }
                int discardIndex;
                for (discardIndex = rowStart; discardIndex < rowEnd; discardIndex++)
                {
                    discardY -= 12;
                }
                for (int index = 0; rowStart + index < rowEnd; index++)
                {
                    int tile = hand.discardHistory[rowEnd - (index + 1)];
                    drawClippedImage(g, MahjongCanvas.images[48], 103, discardY, 68, 7, 19, 16, Graphics.LEFT | Graphics.TOP);
                    drawSpriteSegmentRot(g, 51, 104, discardY + 1, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP, 2);
                    discardY += 12;
                }
                // The second column, at x 121, holds the entries from rowEnd onwards. After the
                // first loop discardIndex equals rowEnd, and rowStart + 7 equals rowEnd whenever
                // the first column was full.
                rowStart += 7;
                int secondY = 179;
                for (; discardIndex < discardCount; discardIndex++)
                {
                    secondY -= 12;
                }
                for (int index = 0; rowStart + index < discardCount; index++)
                {
                    int tile = hand.discardHistory[discardCount - (index + 1)];
                    drawClippedImage(g, MahjongCanvas.images[48], 121, secondY, 68, 7, 19, 16, Graphics.LEFT | Graphics.TOP);
                    drawSpriteSegmentRot(g, 51, 122, secondY + 1, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP, 2);
                    secondY += 12;
                }
                break;
            }
            // For the top seat, exposed tiles run right to left from x 146, 8 pixels apart, with
            // faces drawn by drawSpriteSegmentRot turn 1. A flagged fourth tile is drawn 2 pixels
            // higher over the middle tile, partly above the screen edge, where drawClippedImage
            // trims it.
            case 2:
            {
                int currentX = 146;
                int discardX = 148;
                int positionIndex = 0;
                for (int index = 0; index < groupCount; index++)
                {
                    int tile = hand.slots[1][positionIndex];
                    drawClippedImage(g, MahjongCanvas.images[47], currentX, 0, 41, 0, 9, 16, Graphics.LEFT | Graphics.TOP);
                    drawSpriteSegmentRot(g, 40, currentX + 1, 1, (tile >> 2) % 9 * 7, (tile >> 2) / 9 * 11, 7, 11, Graphics.LEFT | Graphics.TOP, 1);
                    positionIndex++;
                    currentX -= 8;
                    tile = hand.slots[1][positionIndex];
                    drawClippedImage(g, MahjongCanvas.images[47], currentX, 0, 41, 0, 9, 16, Graphics.LEFT | Graphics.TOP);
                    drawSpriteSegmentRot(g, 40, currentX + 1, 1, (tile >> 2) % 9 * 7, (tile >> 2) / 9 * 11, 7, 11, Graphics.LEFT | Graphics.TOP, 1);
                    positionIndex++;
                    if (melds[index])
                    {
                        tile = hand.slots[1][positionIndex];
                        drawClippedImage(g, MahjongCanvas.images[47], currentX - 1, -2, 41, 0, 9, 16, Graphics.LEFT | Graphics.TOP);
                        drawSpriteSegmentRot(g, 40, currentX - 1 + 1, -1, (tile >> 2) % 9 * 7, (tile >> 2) / 9 * 11, 7, 11, Graphics.LEFT | Graphics.TOP, 1);
                        positionIndex++;
                    }
                    else if (index == 4)
                    {
                        break;
                    }
                    currentX -= 8;
                    tile = hand.slots[1][positionIndex];
                    drawClippedImage(g, MahjongCanvas.images[47], currentX, 0, 41, 0, 9, 16, Graphics.LEFT | Graphics.TOP);
                    drawSpriteSegmentRot(g, 40, currentX + 1, 1, (tile >> 2) % 9 * 7, (tile >> 2) / 9 * 11, 7, 11, Graphics.LEFT | Graphics.TOP, 1);
                    positionIndex++;
                    currentX -= 8;
                }
                // The concealed backs continue leftwards 5 pixels after the exposed tiles, 8
                // pixels per back, with the 6-pixel gap before the last back when the count leaves
                // remainder 2.
                int handX = currentX - 5;
                if (!revealed)
                {
                    for (int index = 0; index < hand.counts[0] - 1; index++)
                    {
                        drawClippedImage(g, MahjongCanvas.images[47], handX, 0, 23, 0, 9, 16, Graphics.LEFT | Graphics.TOP);
                        handX -= 8;
                    }
                    if (hand.counts[0] % 3 == 2)
                    {
                        handX -= 6;
                    }
                    drawClippedImage(g, MahjongCanvas.images[47], handX, 0, 23, 0, 9, 16, Graphics.LEFT | Graphics.TOP);
                }
                // The discard rows run leftwards from x 148, the first at y 70 and the second at y
                // 52, so the second row sits closer to the top edge. The last-14 rule is the same
                // as for the bottom seat.
                int index = 0;
                int rowEnd = 7;
                int discardCount = hand.counts[3];
                if (hand.counts[3] < 7 && hand.counts[3] <= 14)
                {
                    rowEnd = hand.counts[3];
                }
                else if (hand.counts[3] > 14)
                {
                    index = hand.counts[3] - 14;
                    rowEnd = index + rowEnd;
                }
                for (; index < rowEnd; index++)
                {
                    int tile = hand.discardHistory[index];
                    drawClippedImage(g, MahjongCanvas.images[48], discardX, 70, 55, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
                    drawSpriteSegmentRot(g, 50, discardX + 1, 71, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP, 1);
                    discardX -= 12;
                }
                int secondX = 148;
                for (; index < discardCount; index++)
                {
                    int tile = hand.discardHistory[index];
                    drawClippedImage(g, MahjongCanvas.images[48], secondX, 52, 55, 0, 13, 18, Graphics.LEFT | Graphics.TOP);
                    drawSpriteSegmentRot(g, 50, secondX + 1, 53, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP, 1);
                    secondX -= 12;
                }
                break;
            }
            // For the left seat, exposed tiles run downward from y 26 at x 0, 9 pixels per tile,
            // with turn 0 faces. Here the index 4 test comes before the four-tile test, so a fifth
            // group ends after its first two tiles.
            case 3:
            {
                int currentY = 26;
                int discardY = 32;
                int positionIndex = 0;
                for (int index = 0; index < groupCount; index++)
                {
                    drawClippedImage(g, MahjongCanvas.images[47], 0, currentY, 50, 5, 13, 10, Graphics.LEFT | Graphics.TOP);
                    int tile = hand.slots[1][positionIndex];
                    drawSpriteSegmentRot(g, 42, 1, currentY + 1, (tile >> 2) % 9 * 7, (tile >> 2) / 9 * 11, 7, 11, Graphics.LEFT | Graphics.TOP, 0);
                    positionIndex++;
                    currentY += 9;
                    tile = hand.slots[1][positionIndex];
                    drawClippedImage(g, MahjongCanvas.images[47], 0, currentY, 50, 5, 13, 10, Graphics.LEFT | Graphics.TOP);
                    drawSpriteSegmentRot(g, 42, 1, currentY + 1, (tile >> 2) % 9 * 7, (tile >> 2) / 9 * 11, 7, 11, Graphics.LEFT | Graphics.TOP, 0);
                    positionIndex++;
                    if (index == 4)
                    {
                        break;
                    }
                    if (melds[index])
                    {
                        tile = hand.slots[1][positionIndex];
                        drawClippedImage(g, MahjongCanvas.images[47], 1, currentY - 2, 50, 5, 13, 10, Graphics.LEFT | Graphics.TOP);
                        drawSpriteSegmentRot(g, 42, 2, currentY - 2 + 1, (tile >> 2) % 9 * 7, (tile >> 2) / 9 * 11, 7, 11, Graphics.LEFT | Graphics.TOP, 0);
                        positionIndex++;
                    }
                    currentY += 9;
                    tile = hand.slots[1][positionIndex];
                    drawClippedImage(g, MahjongCanvas.images[47], 0, currentY, 50, 5, 13, 11, Graphics.LEFT | Graphics.TOP);
                    drawSpriteSegmentRot(g, 42, 1, currentY + 1, (tile >> 2) % 9 * 7, (tile >> 2) / 9 * 11, 7, 11, Graphics.LEFT | Graphics.TOP, 0);
                    positionIndex++;
                    currentY += 9;
                }
                // The concealed backs start 13 pixels below the last exposed row. They are drawn
                // as 6-pixel slivers 5 pixels apart, then a full-height back for the
                // second-to-last tile, then the 6-pixel gap for a count with remainder 2, and
                // finally a full back for the last tile.
                int handY = currentY + 5 + 3;
                if (!revealed)
                {
                    int backY = handY + 5;
                    for (int index = 0; index < hand.counts[0] - 1; index++)
                    {
                        if (index != hand.counts[0] - 2)
                        {
                            drawClippedImage(g, MahjongCanvas.images[47], 0, backY, 0, 0, 7, 6, Graphics.LEFT | Graphics.TOP);
                        }
                        else
                        {
                            drawClippedImage(g, MahjongCanvas.images[47], 0, backY, 0, 0, 7, 16, Graphics.LEFT | Graphics.TOP);
                        }
                        backY += 5;
                    }
                    if (hand.counts[0] % 3 == 2)
                    {
                        backY += 6;
                    }
                    drawClippedImage(g, MahjongCanvas.images[47], 0, backY, 0, 0, 7, 16, Graphics.LEFT | Graphics.TOP);
                }
                // The discard columns run downward from y 32, the first at x 54 and the second at
                // x 36, under the same last-14 rule.
                int index = 0;
                int rowEnd = 7;
                int discardCount = hand.counts[3];
                if (hand.counts[3] < 7 && hand.counts[3] <= 14)
                {
                    rowEnd = hand.counts[3];
                }
                else if (hand.counts[3] > 14)
                {
                    index = hand.counts[3] - 14;
                    rowEnd = index + rowEnd;
                }
                for (; index < rowEnd; index++)
                {
                    int tile = hand.discardHistory[index];
                    drawClippedImage(g, MahjongCanvas.images[48], 54, discardY, 68, 7, 19, 16, Graphics.LEFT | Graphics.TOP);
                    drawSpriteSegmentRot(g, 52, 55, discardY + 1, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP, 0);
                    discardY += 12;
                }
                int secondY = 32;
                for (; index < discardCount; index++)
                {
                    int tile = hand.discardHistory[index];
                    drawClippedImage(g, MahjongCanvas.images[48], 36, secondY, 68, 7, 19, 16, Graphics.LEFT | Graphics.TOP);
                    drawSpriteSegmentRot(g, 52, 37, secondY + 1, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP, 0);
                    secondY += 12;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the small wall map. For each of the four seats, starting at the local seat, every
     * value in that hand's extraTiles (counts[2] of them) becomes one cell whose position comes
     * from value - 136 and is turned onto that seat's side. The frame images[28] is drawn last,
     * over all the cells.
     */
    public void drawTileWall(Graphics g)
    {
        int base = Deck.localSeat;
        Image wallFrame = MahjongCanvas.images[28];
        g.setClip(0, 0, logicalWidth, logicalHeight);
        g.setColor(0);
        g.fillRect(15, 32, wallFrame.getWidth(), wallFrame.getHeight());
        int x = 0;
        int y = 0;
        int cellW = 7;
        int cellH = 8;
        for (int side = 0; side < 4; side++)
        {
            for (int tileIndex = 0; tileIndex < gameState.currentGame.hands[base].counts[2]; tileIndex++)
            {
                // Cells are laid out four per row. Value 141 gives cell 5, which is row 1 and
                // column 1, so the offsets are 8 and 7 and a side 0 cell lands at (38, 173).
                // Values are therefore expected to be 136 or above.
                int cell = gameState.currentGame.hands[base].extraTiles[tileIndex] - 136;
                int rowOffset = 8 * (cell / 4);
                int colOffset = 7 * (cell % 4);
                // Side 0 runs left to right along the bottom, side 1 up the right edge, side 2
                // right to left along the top, and side 3 down the left edge. Sides 1 and 3 set
                // the cell to 8×7. Side 0 relies on the initial 7×8, which still holds because
                // side 0 is handled first in every call.
                switch (side)
                {
                    case 0:
                        x = 31 + colOffset;
                        y = 165 + rowOffset;
                        break;
                    case 1:
                        x = 144 + rowOffset;
                        y = 160 - colOffset;
                        cellW = 8;
                        cellH = 7;
                        break;
                    case 2:
                        x = 139 - colOffset;
                        y = 42 - rowOffset;
                        cellW = 7;
                        cellH = 8;
                        break;
                    case 3:
                        x = 25 - rowOffset;
                        y = 48 + colOffset;
                        cellW = 8;
                        cellH = 7;
                        break;
                    default:
                        break;
                }
                // A positive wallAnimation entry shows frame value - 1 of the four-frame sheet
                // images[26] and is counted down here. The effect therefore advances once per
                // painted frame, and the cell returns to a plain rectangle once its entry reaches
                // 0. Row 0 of a side is red; other rows are green.
                if (MahjongCanvas.wallAnimation[cell] > 0)
                {
                    drawClippedImage(g, MahjongCanvas.images[26], x + cellW / 2, y + cellH / 2, 0, (MahjongCanvas.wallAnimation[cell] - 1) * (MahjongCanvas.images[26].getHeight() / 4),
                            MahjongCanvas.images[26].getWidth(), MahjongCanvas.images[26].getHeight() / 4, Graphics.HCENTER | Graphics.VCENTER);
                    MahjongCanvas.wallAnimation[cell]--;
                }
                else
                {
                    if (rowOffset == 0)
                    {
                        g.setColor(0xCC0000);
                    }
                    else
                    {
                        g.setColor(0x009933);
                    }
                    g.fillRect(x, y, cellW, cellH);
                }
            }
            base = (base + 1) % 4;
        }
        g.drawImage(MahjongCanvas.images[28], 15, 32, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Player profile screen: the stats chart without gains, a title tag, and three scrolling info
     * lines at x 8, with the scrollbar at x 0 to their left.
     */
    public void drawPlayerInfo(Graphics g)
    {
        g.setFont(smallFont);
        drawStatsChart(g, false);
        drawTitleBar(g, "\u73a9\u5bb6\u8d44\u6599", 1);
        // Shows three info lines starting at scrollPos and skips any past the end of the list.
        for (int x = 0; x < 3; x++)
        {
            if (x + MahjongCanvas.scrollPos < MahjongCanvas.infoLines.length)
            {
                g.drawString(MahjongCanvas.infoLines[MahjongCanvas.scrollPos + x], 8, 29 + x * 12, Graphics.LEFT | Graphics.TOP);
            }
        }
        // The scrollbar's track is visibleLines × 12 pixels, and its number of positions is
        // scrollMax. With scrollMax below 2, drawScrollbar draws nothing.
        drawScrollbar(g, 0, 29, 7, MahjongCanvas.visibleLines * 12, MahjongCanvas.scrollPos, MahjongCanvas.scrollMax);
    }

    /**
     * Character selection screen: a banner behind a 2×2 grid of 60×60 cells at x 43 and x 111. The
     * rows come out at y 43 and y 123: bottom is 184, the lower row is 61 above it, and the upper
     * row is 80 above that.
     */
    public void drawCharacterSelect(Graphics g)
    {
        int bottom = logicalHeight - 14 - 2 - 8;
        int lowerY = bottom - 1 - 60;
        int upperY = lowerY - 20 - 60;
        drawBannerBar(g, 25, bottom - 25 + 8 + 1, 8, 0, Graphics.LEFT | Graphics.TOP);
        drawTitleBar(g, "\u9009\u62e9\u89d2\u8272", 1);
        int[] boxX = { 43, 111, 43, 111 };
        int[] boxY = { upperY, upperY, lowerY, lowerY };
        // selectedAvatar must be 0..3. It indexes the 2×2 grid: 0 and 1 on top, 2 and 3 below.
        int x = boxX[MahjongCanvas.selectedAvatar];
        int y = boxY[MahjongCanvas.selectedAvatar];
        // The selected cell gets two red outlines just outside it and four gold outlines just
        // inside. They are drawn before the portraits, so where a portrait has opaque pixels it
        // covers the inner gold lines.
        g.setColor(0xFF0000);
        g.drawRect(x - 2, y - 2, 63, 63);
        g.drawRect(x - 1, y - 1, 61, 61);
        g.setColor(0xE0B541);
        g.drawRect(x, y, 59, 59);
        g.drawRect(x + 1, y + 1, 57, 57);
        g.drawRect(x + 2, y + 2, 55, 55);
        g.drawRect(x + 3, y + 3, 53, 53);
        // roleImages may be null, shorter than four, or hold null entries. Each missing portrait
        // leaves its cell empty.
        if (MahjongCanvas.roleImages != null)
        {
            for (int slot = 0; slot < 4; slot++)
            {
                if (MahjongCanvas.roleImages.length > slot && MahjongCanvas.roleImages[slot] != null)
                {
                    g.drawImage(MahjongCanvas.roleImages[slot], boxX[slot], boxY[slot], Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        drawLeftSoftKey(g);
        drawRightSoftKey(g);
        drawOutlinedString(g, "1.\u4e0a\u4e00\u9875\uff0c\u30003.\u4e0b\u4e00\u9875", logicalWidth / 2, logicalHeight - 14, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x000000);
        // While loadPending is set, the download dialog covers the grid. Its first line is empty,
        // so the message sits on the dialog's second line.
        if (MahjongCanvas.loadPending)
        {
            drawDownloadDialog(g, new String[] { "", "\u89d2\u8272\u4e0b\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019\uff01" });
        }
    }

    /**
     * images[30] holds two button states stacked vertically, and selected buttons use the lower
     * half. The label is centred horizontally and placed for a 12-pixel line inside the button
     * height.
     */
    public void drawMenuButton(Graphics g, String text, int x, int y, boolean selected)
    {
        int srcX = 0;
        int srcY = 0;
        int buttonW = MahjongCanvas.images[30].getWidth();
        int buttonH = MahjongCanvas.images[30].getHeight() / 2;
        int textX = x + buttonW / 2;
        int textY = y + 1 + (buttonH - 12) / 2;
        if (selected)
        {
            srcY = buttonH;
        }
        drawClippedImage(g, MahjongCanvas.images[30], x, y, srcX, srcY, buttonW, buttonH, 0);
        drawOutlinedString(g, text, textX, textY, Graphics.HCENTER | Graphics.TOP, 0xCCCCCC, 0xFFFFFF);
    }

    /**
     * Account menu built from MahjongCanvas.menuItems, with both soft keys.
     */
    public void drawAccountScreen(Graphics g)
    {
        drawMenuScreen(g, "\u5e10\u53f7\u7ba1\u7406", MahjongCanvas.menuItems);
        drawLeftSoftKey(g);
        drawRightSoftKey(g);
    }

    /**
     * The shared menu layout is a tiled background, a white panel from x 14 to 161 below y 21, the
     * images[11] artwork anchored to y 190, a title tag with nickname, title and level, a dark
     * blue caption bar showing title, and a white soft-key strip from y 192.
     */
    public void drawMenuScreen(Graphics g, String title, String[] options)
    {
        g.setFont(smallFont);
        int tileW = MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]].getWidth();
        for (int i = 0; i < logicalWidth / tileW + 1; i++)
        {
            g.drawImage(MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]], i * tileW, 0, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(14, 21, logicalWidth - 28, logicalHeight - 21);
        g.setColor(0xFFFFFF);
        g.fillRect(14, 21, logicalWidth - 28, logicalHeight - 21);
        g.drawImage(MahjongCanvas.images[11], 0, logicalHeight - 14 - 2 - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip(0, 0, logicalWidth, logicalHeight);
        drawTitleBar(g, gameState.nickname + "-" + MahjongCanvas.title + "\u3000" + "\u7b49\u7ea7" + ": " + MahjongCanvas.playerLevel, 1);
        g.setFont(font);
        g.setColor(0x0F368A);
        g.fillRect(15, 25, logicalWidth - 30, 18);
        g.setColor(0x9699CE);
        g.fillRect(15, 26, logicalWidth - 30, 1);
        g.fillRect(15, 42, logicalWidth - 30, 1);
        g.setColor(0xCCCCFF);
        g.drawString(title, 17, 27, 0);
        g.setColor(0);
        g.fillRect(14, 21, logicalWidth - 28, 1);
        g.fillRect(14, 21, 1, logicalHeight);
        g.fillRect(logicalWidth - 14 - 1, 21, 1, logicalHeight);
        g.fillRect(0, logicalHeight - 14 - 2 - 2, logicalWidth, 1);
        g.setColor(0xFFFFFF);
        g.fillRect(0, logicalHeight - 14 - 2, logicalWidth, logicalHeight - (logicalHeight - 14 - 2));
        g.setColor(0xCCCCCC);
        g.fillRect(0, logicalHeight - 14 - 2 - 1, logicalWidth, 1);
        g.setColor(0xFFFFFF);
        // Buttons are spread over the panel by integer division: option i of n goes to x 16 +
        // 23i/n and y 44 + 147i/n. With four options, they land at y 44, 80, 117 and 154 and at x
        // 16, 21, 27 and 33. The selected button is the one whose index equals subCursor.
        for (int i = 0; i < options.length; i++)
        {
            drawMenuButton(g, options[i], 16 + i * 23 / options.length, 44 + i * 147 / options.length, i == MahjongCanvas.subCursor);
        }
    }

    public void drawTitleBar(Graphics g, String text, int y)
    {
        int arrowWidth = MahjongCanvas.images[53].getWidth();
        int textWidth = smallFont.stringWidth(text);
        // Centres the whole tag, caps plus text, horizontally, with its top at y.
        drawLabeledTag(g, text, (logicalWidth - arrowWidth - textWidth) / 2, y, textWidth);
    }

    /**
     * Draws a bordered white tag whose width is the cap image plus the text plus 2 pixels. The
     * text is centred between the caps and placed for a 12-pixel line. The left cap is the left
     * half of images[53], and the right cap is its right half, anchored to the tag's right edge.
     */
    public void drawLabeledTag(Graphics g, String text, int x, int y, int textWidth)
    {
        int tagHeight = MahjongCanvas.images[53].getHeight();
        int arrowWidth = MahjongCanvas.images[53].getWidth();
        int ty = (tagHeight - 12) / 2;
        g.setClip(x, y, arrowWidth + textWidth + 2, tagHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y + 1, arrowWidth + textWidth + 2, tagHeight - 2);
        g.setColor(0);
        g.drawRect(x, y, arrowWidth + textWidth + 2 - 1, tagHeight - 1);
        g.setFont(smallFont);
        g.drawString(text, x + (arrowWidth + textWidth) / 2, y + ty, Graphics.HCENTER | Graphics.TOP);
        // drawClippedImage resets the clip to the full area, so the tag clip set above limits only
        // the fill, the border and the text.
        drawClippedImage(g, MahjongCanvas.images[53], x, y, 0, 0, arrowWidth / 2, tagHeight, Graphics.LEFT | Graphics.TOP);
        drawClippedImage(g, MahjongCanvas.images[53], x + arrowWidth + textWidth + 2, y, arrowWidth / 2, 0, arrowWidth / 2, tagHeight, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * List screen: optional selector tabs along the board top, then the list in its pale box, then
     * the title, board frame, corners and scrollbar, all drawn after the list so they overlap its
     * edges. The list uses scrolled mode with visibleLines lines and highlights the entries in
     * listIndexes.
     */
    public void drawSimpleScreen(Graphics g, String title, boolean drawTabs)
    {
        g.setFont(smallFont);
        int tileW = MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]].getWidth();
        for (int i = 0; i < logicalWidth / tileW + 1; i++)
        {
            g.drawImage(MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]], i * tileW, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (drawTabs)
        {
            drawSelectorRow(g, MahjongCanvas.menuTitles, MahjongCanvas.subCursor, boardLeft + 160, 36);
        }
        drawTextList(g, MahjongCanvas.listItems, boardLeft + 4, 39, 152, 118, MahjongCanvas.scrollPos, MahjongCanvas.visibleLines, MahjongCanvas.listIndexes, false);
        drawTitleBar(g, title, 1);
        drawFrame(g, boardLeft, 35, 160, 126);
        drawCorners(g, boardLeft, 35, 160, 126);
        drawScrollbar(g, boardRight, 49, 7, 98, MahjongCanvas.scrollPos, MahjongCanvas.scrollMax);
        drawRightSoftKey(g);
    }

    /**
     * Claim prompt box at y 124 to 183: a countdown line, the two prompt texts on separate bands,
     * two halves of images[13] at the lower corners, a frame with corners, and the claimed tile's
     * face whenever tile is not -1.
     */
    public void drawActionPrompt(Graphics g, String text1, String text2, int seconds, int tile)
    {
        g.setClip(0, 0, logicalWidth, logicalHeight);
        g.setColor(0xFFF0BC);
        g.fillRect(18, 129, 140, 16);
        g.setColor(0xFFFFDD);
        g.fillRect(18, 146, 140, 16);
        g.setColor(0xF7CC73);
        g.fillRect(18, 162, 140, 1);
        g.setColor(0xCCCCCC);
        g.fillRect(18, 145, 140, 1);
        g.setColor(0xFFFFFF);
        g.fillRect(18, 163, 140, 16);
        g.setColor(0x016F01);
        // seconds is waitTicks / 3, as computed by the caller.
        g.drawString("\u5269\u4e0b" + seconds + "\u79d2", logicalWidth * 2 / 3, 131, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x000000);
        g.drawString(text1, logicalWidth / 2, 149, Graphics.HCENTER | Graphics.TOP);
        g.drawString(text2, logicalWidth / 2, 167, Graphics.HCENTER | Graphics.TOP);
        drawClippedImage(g, MahjongCanvas.images[13], 18, 164, 0, 0, MahjongCanvas.images[13].getWidth(), MahjongCanvas.images[13].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        drawClippedImage(g, MahjongCanvas.images[13], 156, 164, 0, MahjongCanvas.images[13].getHeight() / 2, MahjongCanvas.images[13].getWidth(), MahjongCanvas.images[13].getHeight() / 2, Graphics.RIGHT | Graphics.TOP);
        if (gameState.promptType == 6)
        {
            // For type 6, the left-right hint shows only if one of the other two cursor positions
            // has an option; with cursorSlot 0 it checks positions 2 and 1. For types 1 and 7, it
            // needs kongOptionCount above 1.
            if (gameState.claimOptions[0][(gameState.cursorSlot + 2) % 3] != -1 || gameState.claimOptions[0][(gameState.cursorSlot + 1) % 3] != -1)
            {
                g.drawString("\u5de6\u53f3\u9009\u724c", logicalWidth / 2, 161, Graphics.HCENTER | Graphics.TOP);
            }
        }
        else if ((gameState.promptType == 1 || gameState.promptType == 7) && MahjongCanvas.kongOptionCount > 1)
        {
            g.drawString("\u5de6\u53f3\u9009\u724c", logicalWidth / 2, 161, Graphics.HCENTER | Graphics.TOP);
        }
        drawFrame(g, 13, 124, 150, 60);
        drawCorners(g, 13, 124, 150, 60);
        if (tile != -1)
        {
            // The tile sits at x 51 (176 / 3 - 7) in the top band, left of the countdown.
            int x = logicalWidth / 3 - 7;
            drawClippedImage(g, MahjongCanvas.images[48], x, 126, 55, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
            drawClippedImage(g, MahjongCanvas.images[49], x + 1, 127, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws 5-pixel end caps from images[38] and a thumb whose height is the track (listLen - 10)
     * divided by the number of positions. For listLen 98, listFullLen 4 and listCurr 1, the track
     * is 88, the thumb is 22 tall, and it starts at y + 22 + 5. Fewer than two positions draw
     * nothing.
     */
    public void drawScrollbar(Graphics g, int x, int y, int sprWidth, int listLen, int listCurr, int listFullLen)
    {
        if (listFullLen < 2) return;
        drawClippedImage(g, MahjongCanvas.images[38], x, y, 0, 0, 7, 5, 0);
        drawClippedImage(g, MahjongCanvas.images[38], x, y + listLen - 5, 0, 8, 7, 5, 0);
        int track = listLen - 5 - 5;
        int thumbHeight = track / listFullLen;
        int thumbY = y + track * listCurr / listFullLen + 5;
        g.setColor(0);
        g.drawRect(x + 1, thumbY, sprWidth - 2 - 1, thumbHeight - 1);
        g.setColor(0x996600);
        g.fillRect(x + 2, thumbY + 1, 1, thumbHeight - 2);
        g.setColor(0xBE7F42);
        g.fillRect(x + 3, thumbY + 1, 1, thumbHeight - 2);
        g.setColor(0xF7CC73);
        g.fillRect(x + 4, thumbY + 1, 1, thumbHeight - 2);
    }

    // row 10 shows a drawn game, other rows pick the result caption from the result sheet
    public void drawPlayerPanelRow(Graphics g, int dx, int dy, int dw, int resultRow)
    {
        // The stripe image is drawn at dy + 30 but clipped to dy + 39 through dy + 53, so only its
        // rows 9 to 23 show between the two border groups.
        g.setClip(dx + 0, dy + 31 + 7 + 1, dw, 15);
        for (int i = 0; i < dw / MahjongCanvas.images[MahjongCanvas.stripeImageIds[MahjongCanvas.groupIndex]].getWidth() + 1; i++)
        {
            g.drawImage(MahjongCanvas.images[MahjongCanvas.stripeImageIds[MahjongCanvas.groupIndex]], dx + i * MahjongCanvas.images[MahjongCanvas.stripeImageIds[MahjongCanvas.groupIndex]].getWidth(), dy + 30, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, logicalWidth, logicalHeight);
        g.setColor(0);
        // Two border groups frame the band: black lines at dy + 31 and dy + 38 with a theme stripe
        // and a darker stripe between them, and a mirrored group from dy + 54 to dy + 61.
        g.fillRect(dx + 0, dy + 31, dw, 1);
        g.fillRect(dx + 0, dy + 31 + 7, dw, 1);
        g.fillRect(dx + 0, dy + 54, dw, 1);
        g.fillRect(dx + 0, dy + 54 + 7, dw, 1);
        g.setColor(themeColors[MahjongCanvas.groupIndex]);
        g.fillRect(dx + 0, dy + 31 + 1, dw, 4);
        g.fillRect(dx + 0, dy + 54 + 3, dw, 4);
        g.setColor(themeAccents[MahjongCanvas.groupIndex]);
        g.fillRect(dx + 0, dy + 31 + 5, dw, 2);
        g.fillRect(dx + 0, dy + 54 + 1, dw, 2);
        // Any other resultRow value picks caption row resultRow × H/7 from images[2], so it must be 0..6.
        if (resultRow != 10)
        {
            // Before the winner is shown the active seat is portrayed; afterwards it is
            // currentGame.winner. The local seat gets the player portrait, the seat opposite gets the
            // opponent portrait, and the other two get a name.
            if (!MahjongCanvas.handWon)
            {
                if (gameState.currentGame.activeSlot == Deck.localSeat)
                {
                    g.drawImage(MahjongCanvas.playerPortrait, dx + 11, dy + 1, Graphics.LEFT | Graphics.TOP);
                }
                else if (gameState.currentGame.activeSlot == (Deck.localSeat + 2) % 4)
                {
                    if (gameState.gameMode != 2)
                    {
                        g.drawImage(MahjongCanvas.opponentPortrait, dx + 11, dy + 1, Graphics.LEFT | Graphics.TOP);
                    }
                    else
                    {
                        drawClippedImage(g, MahjongCanvas.opponentPortrait, dx + 11, dy + 0, 60 * MahjongCanvas.storyIndex, 0, 60, 60, Graphics.LEFT | Graphics.TOP);
                    }
                }
                else
                {
                    g.setColor(0xFFFFFF);
                    g.setFont(boldFont);
                    g.drawString(MahjongCanvas.playerLabels[gameState.currentGame.activeSlot / 2], dx + 11, dy + 40, Graphics.LEFT | Graphics.TOP);
                    g.setFont(smallFont);
                }
            }
            else if (gameState.currentGame.winner == Deck.localSeat)
            {
                g.drawImage(MahjongCanvas.playerPortrait, dx + 11, dy + 0, Graphics.LEFT | Graphics.TOP);
            }
            else if (gameState.currentGame.winner == (Deck.localSeat + 2) % 4)
            {
                if (gameState.gameMode != 2)
                {
                    g.drawImage(MahjongCanvas.opponentPortrait, dx + 11, dy + 0, Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    drawClippedImage(g, MahjongCanvas.opponentPortrait, dx + 11, dy + 0, 60 * MahjongCanvas.storyIndex, 0, 60, 60, Graphics.LEFT | Graphics.TOP);
                }
            }
            else
            {
                g.setColor(0xFFFFFF);
                g.setFont(boldFont);
                g.drawString(MahjongCanvas.playerLabels[gameState.currentGame.winner / 2], dx + 11, dy + 40, Graphics.LEFT | Graphics.TOP);
                g.setFont(smallFont);
            }
            drawClippedImage(g, MahjongCanvas.images[2], dx + 110, dy + 13, 0, resultRow * MahjongCanvas.images[2].getHeight() / 7, MahjongCanvas.images[2].getWidth(),
                    MahjongCanvas.images[2].getHeight() / 7, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            g.setColor(0xFFFFFF);
            g.setFont(boldFont);
            g.drawString("\u548c\u5c40", logicalWidth / 2, dy + 40, Graphics.HCENTER | Graphics.TOP);
            g.setFont(smallFont);
        }
    }

    /**
     * Round result for currentGame.winner: a title with the round number, the scoring names three
     * per line plus the total, the winner's exposed groups, a box with the other three seats'
     * changes and balances, and a banner with portrait, name, gain and balance. Drawing is shifted
     * by translate in steps and reset at the end. An exception is printed, and the rest of the
     * screen is skipped.
     */
    public void drawRoundResult(Graphics g)
    {
        try
        {
            PlayerHand player = gameState.currentGame.hands[gameState.currentGame.winner];
            boolean[] melds = { false, false, false, false, false };
            for (int group = 0; group < 4; group++)
            {
                int count = 0;
                for (int index = 0; index < player.counts[1]; index++)
                {
                    if (player.slots[0][index] == group && ++count == 4)
                    {
                        melds[group] = true;
                    }
                }
            }
            int coordx = 3;
            int coordy = 2;
            int cardWidth = 12;
            int meldOffsetX = -1;
            int meldOffsetY = -2;
            int tileIndex = 0;
            g.setFont(smallFont);
            // offs is 208 - 91 = 117. It sets the height of the score area, and boxWidth leaves
            // room for one background tile width beside the box.
            int offs = fullHeight - 70 - 20 - 1;
            int boxWidth = fullWidth - MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]].getWidth();
            int boxHeight = offs - MahjongCanvas.images[49].getHeight() / 5;
            drawBannerBar(g, 19, 72, 8, 176, Graphics.LEFT | Graphics.TOP);
            // The round number indexes numerals at dealerSeat + 1 + roundWind × 4, so dealer 2 in
            // wind 1 reads entry 7. When matchOver is set, a second tag with the match result is
            // drawn over the first one on the same row.
            drawTitleBar(g, "\u7b2c" + MahjongCanvas.numerals[Deck.dealerSeat + 1 + Deck.roundWind * 4] + "\u5c40", 1);
            if (MahjongCanvas.matchOver)
            {
                // matchResult must be 0 to 3 to index this array.
                String[] outcomes = { "\u80dc\u5229", "\u8d25\u5317", "\u548c", "\u5bf9\u65b9\u65ad\u7ebf" };
                drawTitleBar(g, "\u7ed3\u679c: " + outcomes[MahjongCanvas.matchResult], 1);
            }
            String lineText = "";
            short n = 0;
            int r = 0;
            // Packs the names three to a line, 12 pixels apart from y 29. Each time i reaches a
            // multiple of 3, the previous line is drawn and a new one begins. With five names, the
            // lines are names 1 to 3 and then names 4 and 5 followed by the total. With exactly
            // three or six names, the total gets its own line; with none, only the total is drawn.
            for (int i = 0; i < MahjongCanvas.yakuNames.length; i++)
            {
                if (i % 3 == 0 && i != 0)
                {
                    g.drawString(lineText, 1, 29 + 12 * r, 0);
                    r++;
                    lineText = MahjongCanvas.yakuNames[i];
                    n = 1;
                }
                else
                {
                    if (n >= 1)
                    {
                        lineText = lineText + "\u3000";
                    }
                    lineText = lineText + MahjongCanvas.yakuNames[i];
                    n++;
                }
            }
            if (n == 3)
            {
                g.drawString(lineText, 1, 29 + 12 * r, 0);
                g.drawString("\u5171" + MahjongCanvas.numerals[MahjongCanvas.fanTotal] + "\u53f0", 1, 29 + 12 * (r + 1), 0);
            }
            else
            {
                g.drawString(lineText + "\u3000\u5171" + MahjongCanvas.numerals[MahjongCanvas.fanTotal] + "\u53f0", 1, 29 + 12 * r, 0);
            }
            // The box is drawn 91 pixels lower than its own coordinates say. The tile row is
            // raised another 15 pixels and then put back.
            g.translate(0, fullHeight - offs);
            int boxTop = MahjongCanvas.images[49].getHeight() / 5 - 5;
            int boxLeft = MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]].getWidth() / 2 + 1;
            // rowY holds four y values 12 pixels apart, the last 2 pixels above the box bottom.
            // Row y is filled from rowY[y], and its text sits on rowY[y + 1], so three rows use
            // all four entries.
            int[] rowY = { boxTop + boxHeight - 36 - 2, boxTop + boxHeight - 24 - 2, boxTop + boxHeight - 12 - 2, boxTop + boxHeight - 2 };
            g.setColor(0x000000);
            g.fillRect(boxLeft - 1, MahjongCanvas.images[49].getHeight() / 5 - 5, boxWidth, boxHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(boxLeft, MahjongCanvas.images[49].getHeight() / 5 - 5 + 1, boxWidth - 2, boxHeight - 2);
            g.translate(0, -15);
            // Uses the same layout as the bottom seat in drawHand, but starting at x 3 and y 2,
            // with a flagged fourth tile drawn 1 pixel left and 2 pixels up.
            for (int x = 0; x < 5; x++)
            {
                drawClippedImage(g, MahjongCanvas.images[48], coordx, coordy, 55, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
                int tile = player.slots[1][tileIndex];
                drawClippedImage(g, MahjongCanvas.images[49], coordx + 1, coordy + 1, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP);
                tileIndex++;
                int secondX = coordx + cardWidth;
                tile = player.slots[1][tileIndex];
                drawClippedImage(g, MahjongCanvas.images[48], secondX, coordy, 55, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
                drawClippedImage(g, MahjongCanvas.images[49], secondX + 1, coordy + 1, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP);
                tileIndex++;
                if (melds[x])
                {
                    tile = player.slots[1][tileIndex];
                    drawClippedImage(g, MahjongCanvas.images[48], secondX + meldOffsetX, coordy + meldOffsetY, 55, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
                    drawClippedImage(g, MahjongCanvas.images[49], secondX + meldOffsetX + 1, coordy + 1 + meldOffsetY, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP);
                    tileIndex++;
                }
                else if (x == 4)
                {
                    break;
                }
                int thirdX = secondX + cardWidth;
                tile = player.slots[1][tileIndex];
                drawClippedImage(g, MahjongCanvas.images[48], thirdX, coordy, 55, 0, 13, 23, Graphics.LEFT | Graphics.TOP);
                drawClippedImage(g, MahjongCanvas.images[49], thirdX + 1, coordy + 1, (tile >> 2) % 9 * 11, (tile >> 2) / 9 * 17, 11, 17, Graphics.LEFT | Graphics.TOP);
                tileIndex++;
                coordx = thirdX + cardWidth;
            }
            g.translate(0, 15);
            for (int y = 0; y < 3; y++)
            {
                if (y % 2 == 0)
                {
                    g.setColor(0xCAEBFC);
                }
                else
                {
                    g.setColor(0xFFFFFF);
                }
                g.fillRect(boxLeft, rowY[y], boxWidth - 2, 12);
                // Lists the three seats after the winner in turn order. For a change of 8 and a
                // balance of 120, change reads "   +8 $120"; a negative change keeps its own minus
                // sign.
                int seat = (gameState.currentGame.winner + (y + 1)) % 4;
                String change = "   " + (MahjongCanvas.scoreChanges[seat] > 0 ? "+" : " ") + MahjongCanvas.scoreChanges[seat] + " $" + MahjongCanvas.energy[seat];
                g.setColor(0x000000);
                // The local seat shows the player's nickname, the seat opposite shows
                // opponentNickname, and the other two show a label chosen by seat / 2.
                if (seat == Deck.localSeat)
                {
                    g.drawString(gameState.nickname, boxLeft, rowY[y + 1], Graphics.LEFT | Graphics.BOTTOM);
                }
                else if (seat == (Deck.localSeat + 2) % 4)
                {
                    g.drawString(MahjongCanvas.opponentNickname, boxLeft, rowY[y + 1], Graphics.LEFT | Graphics.BOTTOM);
                }
                else
                {
                    g.drawString(MahjongCanvas.playerLabels[seat / 2], boxLeft, rowY[y + 1], Graphics.LEFT | Graphics.BOTTOM);
                }
                g.drawString(change, boxWidth + boxLeft - 2 - 2, rowY[y + 1], Graphics.RIGHT | Graphics.BOTTOM);
            }
            // The banner repeats drawPlayerPanelRow's stripe pattern with dx = boxLeft and dy =
            // boxTop - 13, inside the translated coordinates.
            int bannerX = boxLeft;
            int bannerY = boxTop - 13;
            int bannerW = boxWidth - 2;
            g.setClip(bannerX + 0, bannerY + 31 + 7 + 1, bannerW, 15);
            for (int i = 0; i < bannerW / MahjongCanvas.images[MahjongCanvas.stripeImageIds[MahjongCanvas.groupIndex]].getWidth() + 1; i++)
            {
                g.drawImage(MahjongCanvas.images[MahjongCanvas.stripeImageIds[MahjongCanvas.groupIndex]], bannerX + i * MahjongCanvas.images[MahjongCanvas.stripeImageIds[MahjongCanvas.groupIndex]].getWidth(), bannerY + 30, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(0, 0, fullWidth, fullHeight);
            g.setClip(0, 0, logicalWidth, logicalHeight);
            g.setColor(0);
            g.fillRect(bannerX + 0, bannerY + 31, bannerW, 1);
            g.fillRect(bannerX + 0, bannerY + 31 + 7, bannerW, 1);
            g.fillRect(bannerX + 0, bannerY + 54, bannerW, 1);
            g.fillRect(bannerX + 0, bannerY + 54 + 7, bannerW, 1);
            g.setColor(themeColors[MahjongCanvas.groupIndex]);
            g.fillRect(bannerX + 0, bannerY + 31 + 1, bannerW, 4);
            g.fillRect(bannerX + 0, bannerY + 54 + 3, bannerW, 4);
            g.setColor(themeAccents[MahjongCanvas.groupIndex]);
            g.fillRect(bannerX + 0, bannerY + 31 + 5, bannerW, 2);
            g.fillRect(bannerX + 0, bannerY + 54 + 1, bannerW, 2);
            // Frame 7 of images[2], read as one column of seven rows, is the last row of that
            // sheet. It is drawn whenever handOutcome is -5 or more.
            if (MahjongCanvas.handOutcome >= -5)
            {
                drawSpriteFrame(g, MahjongCanvas.images[2], boxLeft + MahjongCanvas.playerPortrait.getWidth() - MahjongCanvas.images[2].getWidth() / 3, 10, 7, MahjongCanvas.images[2].getWidth(),
                        MahjongCanvas.images[2].getHeight() / 7, 1, 7);
            }
            if (gameState.currentGame.winner == Deck.localSeat)
            {
                drawOutlinedString(g, gameState.nickname, boxLeft + boxWidth, boxTop - 5 + 10, Graphics.RIGHT | Graphics.TOP, 0, 0xFFFFFF);
            }
            else if (gameState.currentGame.winner == (Deck.localSeat + 2) % 4)
            {
                if (MahjongCanvas.playerPortrait != null)
                {
                    // Outside story mode the whole opponent portrait is drawn. In story mode,
                    // frame storyIndex + 1 is cut from the portrait sheet.
                    if (gameState.gameMode != 2)
                    {
                        g.drawImage(MahjongCanvas.opponentPortrait, boxLeft, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    else
                    {
                        // dataCounts[4] also serves as the frame count across this sheet, so it
                        // must not be 0.
                        int frameW = MahjongCanvas.opponentPortrait.getWidth() / MahjongCanvas.dataCounts[4];
                        drawSpriteFrame(g, MahjongCanvas.opponentPortrait, boxLeft, 0, MahjongCanvas.storyIndex + 1, frameW, MahjongCanvas.opponentPortrait.getHeight(), 4, 1);
                    }
                }
                drawOutlinedString(g, MahjongCanvas.opponentNickname, boxLeft + boxWidth, boxTop - 5 + 10, Graphics.RIGHT | Graphics.TOP, 0, 0xFFFFFF);
            }
            else
            {
                drawOutlinedString(g, MahjongCanvas.playerLabels[gameState.currentGame.winner / 2], boxLeft + boxWidth, boxTop - 5 + 10, Graphics.RIGHT | Graphics.TOP, 0, 0xFFFFFF);
            }
            // A non-negative gain gets a "+" prefix, so 0 shows as "+0". A negative gain carries
            // its own minus sign.
            drawOutlinedString(g, (MahjongCanvas.winnerGain < 0 ? "" : "+") + MahjongCanvas.winnerGain, boxLeft + boxWidth, boxTop - 5 + 10 + 12, Graphics.RIGHT | Graphics.TOP, 0, 0xFFFFFF);
            drawOutlinedString(g, "$" + MahjongCanvas.energy[gameState.currentGame.winner], boxLeft + boxWidth, boxTop - 5 + 10 + 24, Graphics.RIGHT | Graphics.TOP, 0, 0xFFFFFF);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Story text screen: the story board, then up to three lines of currentLines from lineOffset
     * at y 35, 53 and 71, with arrows from images[1] above and below. lineOffset must be a valid
     * index, because its line is drawn without a check.
     */
    public void drawStoryText(Graphics g)
    {
        drawStoryBoard(g);
        g.setClip(0, 0, logicalWidth, logicalHeight);
        g.setFont(smallFont);
        drawStoryBoard(g);
        g.setColor(0);
        g.drawString(MahjongCanvas.currentLines[MahjongCanvas.lineOffset], 1, 35, Graphics.LEFT | Graphics.TOP);
        if (MahjongCanvas.currentLines.length - MahjongCanvas.lineOffset > 1) g.drawString(MahjongCanvas.currentLines[MahjongCanvas.lineOffset + 1], 1, 53, Graphics.LEFT | Graphics.TOP);
        if (MahjongCanvas.currentLines.length - MahjongCanvas.lineOffset > 2) g.drawString(MahjongCanvas.currentLines[MahjongCanvas.lineOffset + 2], 1, 71, Graphics.LEFT | Graphics.TOP);
        if (MahjongCanvas.lineOffset > 0) drawClippedImage(g, MahjongCanvas.images[1], logicalWidth / 2, 31, 0, 0, MahjongCanvas.images[1].getWidth(), MahjongCanvas.images[1].getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
        if (MahjongCanvas.lineOffset + 3 < MahjongCanvas.currentLines.length) drawClippedImage(g, MahjongCanvas.images[1], logicalWidth / 2, 88, 0, MahjongCanvas.images[1].getHeight() / 2, MahjongCanvas.images[1].getWidth(), MahjongCanvas.images[1].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Story board: a banner, then the story map 98 pixels down with per-character overlays from
     * storyImages[1] at positions storyIndexes[i][4] and storyIndexes[i][5]. State 71 adds the
     * browse arrows. The opponent's name tag goes at the lower right, and storyText is used as the
     * title.
     */
    public void drawStoryBoard(Graphics g)
    {
        this.drawBannerBar(g, 23, 75, 8, 176, Graphics.LEFT | Graphics.TOP);
        g.fillRect(0, 97, logicalWidth, 1);
        // The map and its overlays use coordinates relative to y 98. The translation is undone
        // before the name tag and title are drawn.
        g.translate(0, 98);
        g.drawImage(MahjongCanvas.storyImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < MahjongCanvas.storyIndexes.length; i++)
        {
            // storyImages[1] has three rows per character. Row 1 is the unlocked overlay, shown
            // when bit i of storyMask is set. Row 2 marks the current character. Row 0 is drawn
            // for everyone last, on top.
            if ((1 << i & MahjongCanvas.storyMask) == 1 << i)
            {
                // Each character's cells in storyImages[1] lie in column i, imageWidth wide, and
                // each row of cells is imageHeight tall.
                drawClippedImage(g, MahjongCanvas.storyImages[1], MahjongCanvas.storyIndexes[i][4], MahjongCanvas.storyIndexes[i][5], i * MahjongCanvas.imageWidth, MahjongCanvas.imageHeight, MahjongCanvas.imageWidth, MahjongCanvas.imageHeight, Graphics.LEFT | Graphics.TOP);
            }
        }
        drawClippedImage(g, MahjongCanvas.storyImages[1], MahjongCanvas.storyIndexes[MahjongCanvas.storyIndex][4], MahjongCanvas.storyIndexes[MahjongCanvas.storyIndex][5], MahjongCanvas.storyIndex * MahjongCanvas.imageWidth, MahjongCanvas.imageHeight * 2,
                MahjongCanvas.imageWidth, MahjongCanvas.imageHeight, Graphics.LEFT | Graphics.TOP);
        for (int i = 0; i < MahjongCanvas.storyIndexes.length; i++)
        {
            drawClippedImage(g, MahjongCanvas.storyImages[1], MahjongCanvas.storyIndexes[i][4], MahjongCanvas.storyIndexes[i][5], i * MahjongCanvas.imageWidth, 0, MahjongCanvas.imageWidth, MahjongCanvas.imageHeight, Graphics.LEFT | Graphics.TOP);
        }
        if (gameState.screenState == 71)
        {
            // Show the left arrow only when an unlocked story lies before the current one
            int k = MahjongCanvas.storyIndex;
            int j = MahjongCanvas.storyIndex;
            boolean pass = false;
            while (!pass)
            {
                // Steps backwards cyclically until it finds an entry whose required bits,
                // storyIndexes[j][7], are all unlocked. Entry 0 is always accepted, so the loop
                // ends as long as dataCounts[4] > 0.
                j = (j + MahjongCanvas.dataCounts[4] - 1) % MahjongCanvas.dataCounts[4];
                if ((MahjongCanvas.storyIndexes[j][7] & MahjongCanvas.storyMask) != MahjongCanvas.storyIndexes[j][7] && j != 0)
                {
                    continue;
                }
                // A match found only by wrapping past the start lies above k, so it counts as no
                // earlier entry and no arrow is drawn. With storyIndex 0 every backward step
                // wraps, so the left arrow never shows.
                if (j > k) j = k;
                pass = true;
            }
            if (j != k)
            {
                g.drawImage(MahjongCanvas.images[44], 3 * (MahjongCanvas.frameCount % 6 / 3), 0, Graphics.LEFT | Graphics.TOP);
            }
            int n = MahjongCanvas.storyIndex;
            int next = MahjongCanvas.storyIndex;
            pass = false;
            while (!pass)
            {
                next = (next + 1) % MahjongCanvas.dataCounts[4];
                if ((MahjongCanvas.storyIndexes[next][7] & MahjongCanvas.storyMask) != MahjongCanvas.storyIndexes[next][7] && next != 0)
                {
                    continue;
                }
                // In the same way, a forward search that wraps past the end lands below n and
                // hides the right arrow, so the last unlocked entry shows no right arrow.
                if (next < n) next = n;
                pass = true;
            }
            if (next != n)
            {
                g.drawImage(MahjongCanvas.images[45], logicalWidth - 3 * (MahjongCanvas.frameCount % 6 / 3) - 1, 0, Graphics.RIGHT | Graphics.TOP);
            }
        }
        g.translate(0, -98);
        g.setFont(smallFont);
        drawLabeledTag(g, MahjongCanvas.storyOpponentNames[MahjongCanvas.storyIndex], logicalWidth - smallFont.stringWidth(MahjongCanvas.storyOpponentNames[MahjongCanvas.storyIndex]) - MahjongCanvas.images[53].getWidth() - 5,
                logicalHeight - MahjongCanvas.images[53].getHeight() - 3, smallFont.stringWidth(MahjongCanvas.storyOpponentNames[MahjongCanvas.storyIndex]));
        drawTitleBar(g, MahjongCanvas.storyText, 1);
    }

    /**
     * States 72, 75 and 76 select table 0, 1 or 2 of storyFlags for the current story, and the
     * entry at subIndex picks the speaker. Value 1 puts the player portrait at the left and moves
     * the text to x 61. Value 2 puts the opponent's frame from storyImages[2] at the right. Any
     * other value shows no portrait.
     */
    public void drawStoryPortrait(Graphics g)
    {
        drawStoryBoard(g);
        g.setClip(0, 0, logicalWidth, logicalHeight);
        int x = 1;
        int index = 0;
        if (gameState.screenState == 72)
        {
            index = 0;
        }
        else if (gameState.screenState == 75)
        {
            index = 1;
        }
        else if (gameState.screenState == 76)
        {
            index = 2;
        }
        switch (MahjongCanvas.storyFlags[MahjongCanvas.storyIndex][index][MahjongCanvas.subIndex])
        {
            case 1:
                x = 61;
                g.drawImage(MahjongCanvas.playerPortrait, 0, 88, Graphics.LEFT | Graphics.BOTTOM);
                break;
            case 2:
            {
                // The opponent sheet holds dataCounts[4] frames of equal width side by side, and
                // frame storyIndex is cut from it.
                int w = MahjongCanvas.storyImages[2].getWidth() / MahjongCanvas.dataCounts[4];
                drawClippedImage(g, MahjongCanvas.storyImages[2], logicalWidth - w - 1, 88, w * MahjongCanvas.storyIndex, 0, w, MahjongCanvas.storyImages[2].getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                break;
            }
            default:
                break;
        }
        g.setFont(smallFont);
        g.drawString(MahjongCanvas.currentLines[MahjongCanvas.lineOffset], x, 35, Graphics.LEFT | Graphics.TOP);
        // Up to three lines are shown from lineOffset on. The arrows show when lines lie above, or
        // when more than three remain.
        if (MahjongCanvas.currentLines.length - MahjongCanvas.lineOffset > 1) g.drawString(MahjongCanvas.currentLines[MahjongCanvas.lineOffset + 1], x, 53, Graphics.LEFT | Graphics.TOP);
        if (MahjongCanvas.currentLines.length - MahjongCanvas.lineOffset > 2) g.drawString(MahjongCanvas.currentLines[MahjongCanvas.lineOffset + 2], x, 71, Graphics.LEFT | Graphics.TOP);
        if (MahjongCanvas.lineOffset > 0) drawClippedImage(g, MahjongCanvas.images[1], logicalWidth / 2, 31, 0, 0, MahjongCanvas.images[1].getWidth(), MahjongCanvas.images[1].getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
        if (MahjongCanvas.lineOffset + 3 < MahjongCanvas.currentLines.length) drawClippedImage(g, MahjongCanvas.images[1], logicalWidth / 2, 88, 0, MahjongCanvas.images[1].getHeight() / 2, MahjongCanvas.images[1].getWidth(), MahjongCanvas.images[1].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Setup screen: a banner, a white panel from y 110 with background tiles on both sides, three
     * buttons showing minFan, difficulty + 1 and a third fixed option, and above them either the
     * opponent portrait (state 22) or a dialogue for states 201 to 203.
     */
    public void drawSetupMenu(Graphics g)
    {
        int left = 20;
        int top = 112;
        drawBannerBar(g, 19, 91, 8, 176, Graphics.LEFT | Graphics.TOP);
        try
        {
            g.setClip(0, top - 2, logicalWidth, logicalHeight - top - 2);
            g.drawImage(MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]], 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]], logicalWidth, 0, Graphics.RIGHT | Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.setClip(0, top - 2, logicalWidth, logicalHeight - top - 2);
            g.fillRect(left, top - 2, logicalWidth - left * 2, logicalHeight - (top - 2));
            g.setColor(0);
            g.fillRect(left - 1, top - 2, 1, logicalHeight - top - 2);
            g.fillRect(logicalWidth - left - 1, top - 2, 1, logicalHeight - top - 2);
            g.setClip(0, 0, logicalWidth, logicalHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(0, fullHeight - MahjongCanvas.images[12].getHeight() / 2 - 5, fullWidth, MahjongCanvas.images[12].getHeight() / 2 + 5);
            g.setColor(0);
            g.drawRect(0, fullHeight - MahjongCanvas.images[12].getHeight() / 2 - 5, fullWidth, MahjongCanvas.images[12].getHeight() / 2 + 5);
            // The left soft key appears only while the third button, index 2, is selected.
            if (MahjongCanvas.subCursor == 2)
            {
                drawLeftSoftKey(g);
            }
            g.setClip(0, 0, logicalWidth, logicalHeight);
            g.drawString("\u5de6\u53f3-\u589e\u52a0\u6216\u51cf\u5c11", logicalWidth / 2, logicalHeight - 12 - 1, Graphics.HCENTER | Graphics.TOP);
            drawRightSoftKey(g);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            String[] options = { "\u6700\u5c11\u53f0\u6570:" + MahjongCanvas.minFan, "\u5bf9\u624b\u7ea7\u6570:" + (MahjongCanvas.difficulty + 1), "\u5f00\u59cb" };
            g.setColor(0xFFFFFF);
            int buttonX = left + 1;
            for (int i = 0; i < options.length; i++)
            {
                // Each button steps 4 pixels right and one button height plus 2 pixels down, so
                // the three form a slight diagonal starting at (21, 112).
                drawMenuButton(g, options[i], buttonX, top, MahjongCanvas.subCursor == i);
                buttonX += 4;
                top = top + MahjongCanvas.images[30].getHeight() / 2 + 2;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (gameState.screenState == 22)
        {
            drawClippedImage(g, MahjongCanvas.opponentPortrait, logicalWidth - 60 - 1, 100, 0, 0, 60, 60, Graphics.LEFT | Graphics.BOTTOM);
        }
        else
        {
            // States 201, 202 and 203 select table 0, 1 or 2 of masterDialogFlags. The text lines
            // start at 104 minus the portrait height, 16 pixels apart, at x 61 when the player
            // portrait is shown.
            int textX = 1;
            int index = 0;
            if (gameState.screenState == 201)
            {
                index = 0;
            }
            else if (gameState.screenState == 202)
            {
                index = 1;
            }
            else if (gameState.screenState == 203)
            {
                index = 2;
            }
            // This table is indexed by groupIndex, unlike the story screen's table, which uses
            // storyIndex.
            switch (MahjongCanvas.masterDialogFlags[MahjongCanvas.groupIndex][index][MahjongCanvas.subIndex])
            {
                case 1:
                    textX = 61;
                    g.drawImage(MahjongCanvas.playerPortrait, 0, 100, Graphics.LEFT | Graphics.BOTTOM);
                    break;
                case 2:
                    drawClippedImage(g, MahjongCanvas.opponentPortrait, logicalWidth - 60 - 1, 100, 60 * MahjongCanvas.storyIndex, 0, 60, 60, Graphics.LEFT | Graphics.BOTTOM);
                    break;
                default:
                    break;
            }
            drawOutlinedString(g, MahjongCanvas.currentLines[MahjongCanvas.lineOffset], textX, 104 - MahjongCanvas.opponentPortrait.getHeight(), Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
            if (MahjongCanvas.currentLines.length - MahjongCanvas.lineOffset > 1)
            {
                drawOutlinedString(g, MahjongCanvas.currentLines[MahjongCanvas.lineOffset + 1], textX, 104 - MahjongCanvas.opponentPortrait.getHeight() + 16, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
            }
            if (MahjongCanvas.currentLines.length - MahjongCanvas.lineOffset > 2)
            {
                drawOutlinedString(g, MahjongCanvas.currentLines[MahjongCanvas.lineOffset + 2], textX, 104 - MahjongCanvas.opponentPortrait.getHeight() + 32, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
            }
            if (MahjongCanvas.lineOffset > 0)
            {
                drawClippedImage(g, MahjongCanvas.images[1], logicalWidth / 2, 27, 0, 0, MahjongCanvas.images[1].getWidth(), MahjongCanvas.images[1].getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (MahjongCanvas.lineOffset + 3 < MahjongCanvas.currentLines.length)
            {
                drawClippedImage(g, MahjongCanvas.images[1], logicalWidth / 2, 102, 0, MahjongCanvas.images[1].getHeight() / 2, MahjongCanvas.images[1].getWidth(),
                        MahjongCanvas.images[1].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    // Draws frame img_index (1-based, row by row) of a sheet with img_hori_num columns and img_vert_num rows
    public void drawSpriteFrame(Graphics g, Image sprite, int dx, int dy, int img_index, int re_width, int re_height, int img_hori_num, int img_vert_num)
    {
        short row = 1;
        // Indexes past columns × rows draw nothing. Otherwise the loop finds the first row whose
        // last frame number is at least img_index. With 4 columns and index 7 that is row 2,
        // column 3, so the sheet is shifted 2 frame widths left and 1 frame height up.
        if (img_hori_num * img_vert_num - img_index >= 0)
        {
            do
            {
                if (img_index <= img_hori_num * row)
                {
                    int startCol = img_index % img_hori_num;
                    if (startCol == 0)
                    {
                        startCol = img_hori_num;
                    }
                    short offsetX = (short) ((startCol - 1) * re_width);
                    short frameHeight = (short) re_height;
                    g.setClip(dx, dy, re_width, re_height);
                    g.drawImage(sprite, dx - offsetX, dy - (row - 1) * frameHeight, Graphics.LEFT | Graphics.TOP);
                    // The clip is reset to the canvas size from getWidth and getHeight, not to the
                    // logical area.
                    g.setClip(0, 0, getWidth(), getHeight());
                    return;
                }
                row++;
            } while (row <= img_vert_num);
            System.out.println("Error in checking index for clipping region.");
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Login menu built from loginLines. pendingAction 2 adds a red notice at y 190, across the
     * soft-key strip.
     */
    public void drawLoginScreen(Graphics g)
    {
        drawMenuScreen(g, "\u7528\u6237\u767b\u5165", MahjongCanvas.loginLines);
        drawLeftSoftKey(g);
        drawRightSoftKey(g);
        switch (MahjongCanvas.pendingAction)
        {
            case 2:
                g.setColor(0xDD0000);
                g.drawString("\u8d44\u6599\u4e0d\u8db3\uff0c\u8bf7\u67e5\u6838\u3002", fullWidth / 2, 190, Graphics.HCENTER | Graphics.TOP);
                break;
            default:
                break;
        }
    }

    /**
     * Dialog screen for notices and confirmations: tiled background, the text list in scrolled
     * mode, board frame, scrollbar, corners, title tag and optional soft keys. Each image this
     * method uses is requested with loadImage before it is drawn: the group background, 38 for the
     * scrollbar, 24 for the corners, 53 for the title tag and 12 for the soft keys.
     */
    public void drawFramedScreen(Graphics g, String title, String[] options, boolean drawLeft, boolean drawRight)
    {
        gameState.loadImage(MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]);
        int tileW = MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]].getWidth();
        for (int i = 0; i < logicalWidth / tileW + 1; i++)
        {
            g.drawImage(MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]], i * tileW, 0, Graphics.LEFT | Graphics.TOP);
        }
        gameState.loadImage(38);
        // Fixed 9 lines in scrolled mode, so one step of dialogScroll moves two lines.
        drawTextList(g, options, boardLeft + 4, 39, 152, 118, MahjongCanvas.dialogScroll, 9, new int[0], false);
        drawFrame(g, boardLeft, 35, 160, 126);
        // The scroll position and the number of positions come from dialogScroll and dialogPages,
        // so the thumb moves one step per scroll step even though the list moves two lines.
        drawScrollbar(g, boardRight, 49, 7, 98, MahjongCanvas.dialogScroll, MahjongCanvas.dialogPages);
        gameState.loadImage(24);
        gameState.loadImage(53);
        drawCorners(g, boardLeft, 35, 160, 126);
        drawTitleBar(g, title, 1);
        gameState.loadImage(12);
        if (drawLeft) drawLeftSoftKey(g);
        if (drawRight) drawRightSoftKey(g);
    }

    /**
     * Repaint loop: it bumps frameCount, requests a repaint and sleeps for the rest of a 333 ms
     * period, giving about three frames per second. frameCount drives the blinking and bobbing
     * effects in the draw methods. The loop ends once gameState.stopped is set, and an interrupted
     * sleep is ignored.
     */
    public void run()
    {
        while (!gameState.stopped)
        {
            MahjongCanvas.frameCount++;
            long start = System.currentTimeMillis();
            repaint();
            long wait = 333L - (System.currentTimeMillis() - start);
            if (wait > 0L)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Builds a small mutable image with three nested fills: an orange ring border pixels wide, a
     * black ring inside it, and a white centre. For 5×5 with border 1, the centre is a single
     * white pixel. Returns null if the image cannot be created or drawn.
     */
    public Image createFrameImage(int width, int height, int border)
    {
        try
        {
            Image image = Image.createImage(width, height);
            Graphics g = image.getGraphics();
            g.setColor(0xFFBC33);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
            g.fillRect(border, border, width - border * 2, height - border * 2);
            g.setColor(0xFFFFFF);
            g.fillRect(border * 2, border * 2, width - border * 4, height - border * 4);
            return image;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Ability screen: the stats chart with gains, a title tag, three info lines at x 1, and a
     * scrollbar at x 108.
     */
    public void drawAbilityScreen(Graphics g)
    {
        g.setFont(smallFont);
        drawStatsChart(g, true);
        drawTitleBar(g, "\u6700\u65b0\u80fd\u529b\u503c", 1);
        for (int x = 0; x < 3; x++)
        {
            if (x + MahjongCanvas.scrollPos < MahjongCanvas.infoLines.length)
            {
                g.drawString(MahjongCanvas.infoLines[MahjongCanvas.scrollPos + x], 1, 29 + x * 12, Graphics.LEFT | Graphics.TOP);
            }
        }
        drawScrollbar(g, logicalWidth - 1 - 60 - 7, 29, 7, MahjongCanvas.visibleLines * 12, MahjongCanvas.scrollPos, MahjongCanvas.scrollMax);
    }

    /**
     * Draws a four-axis chart: a banner with the player portrait at the right, a rounded
     * theme-coloured box around the chart image images[54], small corner pieces, axis badges, the
     * previous and current diamonds, and a strength word per axis. Coordinates are translated
     * twice, first 81 pixels down and then to the chart image's top-left corner, and are reset at
     * the end.
     */
    public void drawStatsChart(Graphics g, boolean showGains)
    {
        g.setFont(smallFont);
        int chartTop = fullHeight - 60 - 20 - 1;
        int boxW = MahjongCanvas.images[54].getWidth() + 14;
        int boxH = MahjongCanvas.images[54].getHeight() + 14;
        drawBannerBar(g, 19, 62, 8, 176, Graphics.LEFT | Graphics.TOP);
        if (MahjongCanvas.playerPortrait != null)
        {
            g.drawImage(MahjongCanvas.playerPortrait, fullWidth, 71, Graphics.RIGHT | Graphics.BOTTOM);
        }
        // chartTop is 127, so the box is centred in a 127-pixel area that begins 81 pixels down
        // the screen.
        g.translate(0, fullHeight - chartTop);
        g.setColor(0);
        g.fillRoundRect((fullWidth - boxW) / 2 - 1, (chartTop - boxH) / 2 - 1, boxW + 2, boxH + 2, 15, 15);
        g.setColor(themeColors[MahjongCanvas.groupIndex]);
        g.fillRoundRect((fullWidth - boxW) / 2, (chartTop - boxH) / 2, boxW, boxH, 15, 15);
        g.setColor(0xFFCB33);
        g.fillRect((fullWidth - MahjongCanvas.images[54].getWidth()) / 2 - 2, (chartTop - MahjongCanvas.images[54].getHeight()) / 2 - 2,
                MahjongCanvas.images[54].getWidth() + 4, MahjongCanvas.images[54].getHeight() + 4);
        // A new 5×5 corner image is built on every call and drawn at the four corners of the chart
        // image, each copy anchored so it points outward.
        Image corner = createFrameImage(5, 5, 1);
        g.drawImage(corner, (fullWidth - MahjongCanvas.images[54].getWidth()) / 2 + corner.getWidth() / 4,
                (chartTop - MahjongCanvas.images[54].getHeight()) / 2 + corner.getHeight() / 4, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawImage(corner, (fullWidth - MahjongCanvas.images[54].getWidth()) / 2 + corner.getWidth() / 4,
                (chartTop - MahjongCanvas.images[54].getHeight()) / 2 + MahjongCanvas.images[54].getHeight() - corner.getHeight() / 4, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(corner, (fullWidth - MahjongCanvas.images[54].getWidth()) / 2 + MahjongCanvas.images[54].getWidth() - corner.getWidth() / 4,
                (chartTop - MahjongCanvas.images[54].getHeight()) / 2 + corner.getHeight() / 4, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(corner, (fullWidth - MahjongCanvas.images[54].getWidth()) / 2 + MahjongCanvas.images[54].getWidth() - corner.getWidth() / 4,
                (chartTop - MahjongCanvas.images[54].getHeight()) / 2 + MahjongCanvas.images[54].getHeight() - corner.getHeight() / 4, Graphics.LEFT | Graphics.TOP);
        g.setColor(0);
        g.fillRect((fullWidth - MahjongCanvas.images[54].getWidth()) / 2 - 1, (chartTop - MahjongCanvas.images[54].getHeight()) / 2 - 1,
                MahjongCanvas.images[54].getWidth() + 2, MahjongCanvas.images[54].getHeight() + 2);
        g.drawImage(MahjongCanvas.images[54], (fullWidth - MahjongCanvas.images[54].getWidth()) / 2, (chartTop - MahjongCanvas.images[54].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        g.translate((fullWidth - MahjongCanvas.images[54].getWidth()) / 2, (chartTop - MahjongCanvas.images[54].getHeight()) / 2);
        g.setFont(smallFont);
        // Each delta is drawn with one axis badge: badgeX and badgeY are badge positions, labelX and labelY
        // place the "(+n)" text. The third and fourth labels are right-aligned by their own width.
        int[] gains = { MahjongCanvas.attackGain, MahjongCanvas.luckGain, MahjongCanvas.speedGain, MahjongCanvas.defenseGain };
        int[] badgeX = { 136, 5, 135, 5 };
        int[] badgeY = { 89, 89, 5, 16 };
        int[] labelX = { 106, 76,
                72 - smallFont.stringWidth((gains[2] > 0 ? "(+" : "(") + gains[2] + ")"),
                43 - smallFont.stringWidth((gains[3] > 0 ? "(+" : "(") + gains[3] + ")") };
        int[] labelY = { 50 - smallFont.getHeight() - 2, 83, 11, 52 };
        for (int i = 0; i < 4; i++)
        {
            // A gain of 0, or showGains false, leaves the badge plain and draws no "(+n)" label.
            if (gains[i] != 0 && showGains)
            {
                g.setColor(0xFF3030);
                g.fillRoundRect(badgeX[i] - 3, badgeY[i] - 3, 17, 17, 20, 20);
                g.setColor(0);
                drawOutlinedString(g, (gains[i] > 0 ? "(+" : "(") + gains[i] + ")", labelX[i], labelY[i], Graphics.LEFT | Graphics.TOP, 0xFFCB33, 0x000000);
            }
            // images[46] is read as 2 columns by 4 rows: row i belongs to axis i, column 1 is
            // plain and column 2 highlighted. Axis 2 with a gain shown uses frame 6, which is row
            // 2, column 2.
            drawSpriteFrame(g, MahjongCanvas.images[46], badgeX[i], badgeY[i], i * 2 + (gains[i] != 0 && showGains ? 2 : 1), MahjongCanvas.images[46].getWidth() / 2,
                    MahjongCanvas.images[46].getHeight() / 4, 2, 4);
        }
        // The grey diamond is drawn from each stat minus its delta, centred at (74, 50) and scaled
        // 28/30. attack 15 with delta 0 gives x 88.
        int prevRight = 74 + (MahjongCanvas.attack - gains[0]) * 28 / 30;
        int prevLeft = 74 - (MahjongCanvas.defense - gains[3]) * 28 / 30;
        int prevTop = 50 - (MahjongCanvas.speed - gains[2]) * 28 / 30;
        int prevBottom = 50 + (MahjongCanvas.luck - gains[1]) * 28 / 30;
        g.setColor(0xF0F0F0);
        g.drawLine(prevRight, 50, 74, prevTop);
        g.drawLine(74, prevTop, prevLeft, 50);
        g.drawLine(prevLeft, 50, 74, prevBottom);
        g.drawLine(74, prevBottom, prevRight, 50);
        // Current stats use the same 28/30 scale: attack extends right, defense left, speed up and
        // luck down from the centre (74, 50).
        int right = 74 + MahjongCanvas.attack * 28 / 30;
        int left = 74 - MahjongCanvas.defense * 28 / 30;
        int top = 50 - MahjongCanvas.speed * 28 / 30;
        int bottom = 50 + MahjongCanvas.luck * 28 / 30;
        g.setColor(0xD00000);
        g.drawLine(right, 50, 74, top);
        g.drawLine(74, top, left, 50);
        g.drawLine(left, 50, 74, bottom);
        g.drawLine(74, bottom, right, 50);
        // Each axis's strength word is placed near that axis's end of the chart, with the anchor
        // chosen so the word grows away from the diamond.
        drawOutlinedString(g, getStrengthLabel(MahjongCanvas.attack), 139, 80, Graphics.RIGHT | Graphics.BOTTOM, 0xFF0000, 0xFFFFFF);
        drawOutlinedString(g, getStrengthLabel(MahjongCanvas.defense), 13, 33, Graphics.LEFT | Graphics.TOP, 0xFF0000, 0xFFFFFF);
        drawOutlinedString(g, getStrengthLabel(MahjongCanvas.speed), 130, 12, Graphics.RIGHT | Graphics.TOP, 0xFF0000, 0xFFFFFF);
        drawOutlinedString(g, getStrengthLabel(MahjongCanvas.luck), 25, 92, Graphics.LEFT | Graphics.BASELINE, 0xFF0000, 0xFFFFFF);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Story list screen: the story panel with the list, a line naming storyText or a fixed
     * fallback when it is null or empty, a download dialog while loadPending is set, and the title
     * tag drawn last so nothing covers it.
     */
    public void drawStoryScreen(Graphics g, String[] list)
    {
        drawStoryPanel(g, list);
        g.setColor(0x000000);
        if (MahjongCanvas.storyText != null && !MahjongCanvas.storyText.equals(""))
        {
            g.drawString("\u672c\u6545\u4e8b\uff1a " + MahjongCanvas.storyText, logicalWidth / 2, 54, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            g.drawString("\u672c\u6545\u4e8b\uff1a \u6ca1\u6709\u6545\u4e8b", logicalWidth / 2, 54, Graphics.HCENTER | Graphics.TOP);
        }
        if (MahjongCanvas.loadPending)
        {
            drawDownloadDialog(g, new String[] { "", "\u6545\u4e8b\u6e05\u5355\u4e0b\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019! " });
        }
        this.drawTitleBar(g, "\u6545\u4e8b\u6a21\u5f0f", 1);
    }

    /**
     * Download list screen: the story panel, a scrollbar beside the list, a heading, the count of
     * downloadable stories, and the same loadPending dialog.
     */
    public void drawStoryDownload(Graphics g, String[] list)
    {
        this.drawStoryPanel(g, list);
        drawScrollbar(g, 154, 104, 7, 88, MahjongCanvas.scrollPos, MahjongCanvas.scrollMax);
        g.setColor(0x000000);
        g.drawString("\u6545\u4e8b\u6a21\u5f0f", logicalWidth / 2, 32, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u53ef\u4f9b\u4e0b\u8f7d\u6545\u4e8b\uff1a " + MahjongCanvas.storyDownloadCount, logicalWidth / 2, 54, Graphics.HCENTER | Graphics.TOP);
        if (MahjongCanvas.loadPending)
        {
            drawDownloadDialog(g, new String[] { "", "\u65b0\u6545\u4e8b\u4e0b\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019\uff01" });
        }
        this.drawTitleBar(g, "\u4e0b\u8f7d\u6545\u4e8b", 1);
    }

    /**
     * Draws a banner and a pale list box at (15, 99) with up to four chips 22 pixels apart, then a
     * frame and corners around (10, 94, 156, 108). drawFrame resets the clip that drawOptionChip
     * leaves narrowed.
     */
    public void drawStoryPanel(Graphics g, String[] list)
    {
        this.drawBannerBar(g, 18, 67, 7, 176, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xFFFFDD);
        g.fillRect(15, 99, 146, 99);
        // Four entries per page; entry index = scrollPos × 4 + i. The selection is compared
        // against that full index.
        for (int i = 0; i < 4 && list.length > MahjongCanvas.scrollPos * 4 + i; i++)
        {
            this.drawOptionChip(g, list[MahjongCanvas.scrollPos * 4 + i], 17, 104 + rowHeight * i, MahjongCanvas.scrollPos * 4 + i == MahjongCanvas.subCursor);
        }
        drawFrame(g, 10, 94, 156, 108);
        drawCorners(g, 10, 94, 156, 108);
    }

    /**
     * Versus screen: background columns at both sides, theme bands, an animated stripe band across
     * the middle, and the opponent's details and portrait in the top half, or a waiting message in
     * state 26. The player's details go in the bottom half, and a caption row of images[2] sits in
     * the centre.
     */
    public void drawPlayerPanel(Graphics g)
    {
        int tileW = MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]].getWidth();
        g.drawImage(MahjongCanvas.images[11], 0, 0, 0);
        // The first tile is clipped to the 19-pixel left column. Once tileX passes 19, the clip
        // moves to the right column, so later tiles show only there.
        g.setClip(0, 0, 19, logicalHeight);
        int tileX = 0;
        while (tileX < logicalWidth)
        {
            g.drawImage(MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]], tileX, 0, 0);
            tileX += tileW;
            if (tileX > 19)
            {
                g.setClip(logicalWidth - 19 - 1, 0, 20, logicalHeight);
            }
        }
        g.setClip(0, 0, logicalWidth, logicalHeight);
        g.setColor(themeColors[MahjongCanvas.groupIndex]);
        g.fillRect(20, 0, 8, logicalHeight);
        g.fillRect(logicalWidth - 19 - 10 + 1, 0, 8, logicalHeight);
        g.setColor(0);
        g.fillRect(19, 0, 1, logicalHeight);
        g.fillRect(28, 0, 1, logicalHeight);
        g.fillRect(logicalWidth - 19 - 1, 0, 1, logicalHeight);
        g.fillRect(logicalWidth - 19 - 10, 0, 1, logicalHeight);
        int bandTop = (logicalHeight - 49) / 2;
        int bandBottom = bandTop + 49 - 13 - 1;
        g.setClip(0, bandTop + 13 + 1, logicalWidth, 23);
        g.drawImage(MahjongCanvas.images[11], 0, 0, 0);
        // The stripe band sweeps across over six frames. frameCount % 6 values of 0, 1 and 2 give
        // widths 0, 58 and 117 from the left, and 3 gives the full 176. Values 4 and 5 start the
        // band at x 58 and x 117 and run it to the right edge, so it grows in from the left and
        // then clears from the left.
        int sweepWidth = logicalWidth * (MahjongCanvas.frameCount % 6) / 3;
        int sweepX = 0;
        if (sweepWidth >= logicalWidth)
        {
            sweepX = sweepWidth % logicalWidth;
            sweepWidth = logicalWidth - sweepX;
        }
        g.setClip(sweepX, bandTop + 13 + 1, sweepWidth, 23);
        for (int i = 0; i < logicalWidth / MahjongCanvas.images[MahjongCanvas.stripeImageIds[MahjongCanvas.groupIndex]].getWidth() + 1; i++)
        {
            g.drawImage(MahjongCanvas.images[MahjongCanvas.stripeImageIds[MahjongCanvas.groupIndex]], i * MahjongCanvas.images[MahjongCanvas.stripeImageIds[MahjongCanvas.groupIndex]].getWidth(), bandTop + 5, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, logicalWidth, logicalHeight);
        g.setColor(0);
        g.fillRect(0, bandTop, logicalWidth, 1);
        g.fillRect(0, bandTop + 13, logicalWidth, 1);
        g.fillRect(0, bandBottom, logicalWidth, 1);
        g.fillRect(0, bandBottom + 13, logicalWidth, 1);
        g.setColor(themeColors[MahjongCanvas.groupIndex]);
        g.fillRect(0, bandTop + 1, logicalWidth, 8);
        g.fillRect(0, bandBottom + 5, logicalWidth, 8);
        g.setColor(themeAccents[MahjongCanvas.groupIndex]);
        g.fillRect(0, bandTop + 9, logicalWidth, 4);
        g.fillRect(0, bandBottom + 1, logicalWidth, 4);
        if (gameState.screenState == 26)
        {
            // Minutes are shown only when elapsedMinutes is positive, so 0 minutes and 7 seconds
            // renders as the seconds alone.
            String waited = (MahjongCanvas.elapsedMinutes > 0 ? MahjongCanvas.elapsedMinutes + "\u5206" : "") + MahjongCanvas.elapsedSeconds + "\u79d2";
            drawOutlinedString(g, "\u7b49\u5019\u5bf9\u624b\u767b\u5165\u4e2d", logicalWidth / 2, 5, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
            drawOutlinedString(g, "\u5df2\u7b49\u5019\u65f6\u95f4: " + waited, logicalWidth / 2, 17, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
            drawRightSoftKey(g);
        }
        else
        {
            if (gameState.screenState != 73)
            {
                g.drawImage(MahjongCanvas.opponentPortrait, 58, 5, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                drawClippedImage(g, MahjongCanvas.opponentPortrait, 58, 5, 60 * MahjongCanvas.storyIndex, 0, 60, 60, Graphics.LEFT | Graphics.TOP);
            }
            // Each text block is clipped to a 49×50 box, so long names and titles are cut off at
            // its edge.
            g.setClip(3, 4, 49, 50);
            drawOutlinedString(g, MahjongCanvas.opponentNickname, 3, 5, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
            drawOutlinedString(g, MahjongCanvas.opponentTitle, 3, 17, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
            if (gameState.gameMode != 0)
            {
                drawOutlinedString(g, "\u7b49\u7ea7: " + MahjongCanvas.opponentRank, 3, 29, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
            }
            else
            {
                drawOutlinedString(g, "\u6392\u540d: " + MahjongCanvas.opponentRank, 3, 29, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
            }
            drawOutlinedString(g, MahjongCanvas.opponentLocation, 3, 41, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
            g.setClip(123, 4, 49, 50);
            drawOutlinedString(g, "\u653b:", 123, 5, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
            drawOutlinedString(g, "\u5b88:", 123, 17, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
            drawOutlinedString(g, "\u901f:", 123, 29, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
            drawOutlinedString(g, "\u8fd0:", 123, 41, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
            drawOutlinedString(g, getStrengthLabel(MahjongCanvas.opponentAttack), 172, 5, Graphics.RIGHT | Graphics.TOP, 0xFFFFFF, 0);
            drawOutlinedString(g, getStrengthLabel(MahjongCanvas.opponentDefense), 172, 17, Graphics.RIGHT | Graphics.TOP, 0xFFFFFF, 0);
            drawOutlinedString(g, getStrengthLabel(MahjongCanvas.opponentSpeed), 172, 29, Graphics.RIGHT | Graphics.TOP, 0xFFFFFF, 0);
            drawOutlinedString(g, getStrengthLabel(MahjongCanvas.opponentLuck), 172, 41, Graphics.RIGHT | Graphics.TOP, 0xFFFFFF, 0);
        }
        g.setClip(0, 0, logicalWidth, logicalHeight);
        g.drawImage(MahjongCanvas.playerPortrait, 58, 137, Graphics.LEFT | Graphics.TOP);
        drawClippedImage(g, MahjongCanvas.images[2], logicalWidth / 2, logicalHeight / 2, 0, 5 * MahjongCanvas.images[2].getHeight() / 7, MahjongCanvas.images[2].getWidth(), MahjongCanvas.images[2].getHeight() / 7,
                Graphics.HCENTER | Graphics.VCENTER);
        g.setClip(3, 137, 49, 50);
        drawOutlinedString(g, "\u653b:", 3, 138, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
        drawOutlinedString(g, "\u5b88:", 3, 150, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
        drawOutlinedString(g, "\u901f:", 3, 162, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
        drawOutlinedString(g, "\u8fd0:", 3, 174, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
        drawOutlinedString(g, getStrengthLabel(MahjongCanvas.attack), 52, 138, Graphics.RIGHT | Graphics.TOP, 0xFFFFFF, 0);
        drawOutlinedString(g, getStrengthLabel(MahjongCanvas.defense), 52, 150, Graphics.RIGHT | Graphics.TOP, 0xFFFFFF, 0);
        drawOutlinedString(g, getStrengthLabel(MahjongCanvas.speed), 52, 162, Graphics.RIGHT | Graphics.TOP, 0xFFFFFF, 0);
        drawOutlinedString(g, getStrengthLabel(MahjongCanvas.luck), 52, 174, Graphics.RIGHT | Graphics.TOP, 0xFFFFFF, 0);
        g.setClip(123, 137, 49, 50);
        drawOutlinedString(g, gameState.nickname, 123, 138, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
        drawOutlinedString(g, MahjongCanvas.title, 123, 150, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
        if (gameState.gameMode != 0)
        {
            drawOutlinedString(g, "\u7b49\u7ea7: " + MahjongCanvas.playerLevel, 123, 162, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
        }
        else
        {
            drawOutlinedString(g, "\u6392\u540d: " + MahjongCanvas.rankText, 123, 162, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
        }
        drawOutlinedString(g, MahjongCanvas.slotNames[MahjongCanvas.groupIndex], 123, 174, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0);
        g.setClip(0, 0, logicalWidth, logicalHeight);
        drawClippedImage(g, MahjongCanvas.images[2], logicalWidth / 2, logicalHeight / 2 - MahjongCanvas.images[2].getHeight() / 2, 0, MahjongCanvas.images[2].getHeight() * 5 / 7, MahjongCanvas.images[2].getWidth(),
                MahjongCanvas.images[2].getHeight() / 7, Graphics.HCENTER | Graphics.TOP);
        if (gameState.screenState == 40)
        {
            // Curtain that slides open during the first 1.5 seconds
            long elapsed = System.currentTimeMillis() - gameState.frameStart;
            // For the first 1.5 s two black halves slide away in opposite directions. The offset
            // grows linearly to screenWidth, which here is the real canvas size rather than the
            // logical screen.
            if (elapsed < 1500L)
            {
                int offset = (int) (elapsed * GameScreen.screenWidth / 1500L);
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenWidth - offset, screenHeight / 2);
                g.fillRect(offset, screenHeight / 2, GameScreen.screenWidth - offset, screenHeight / 2 + 1);
            }
        }
    }

    /**
     * Maps a stat to one of five words by thresholds: 28 and above, 22 to 27, 10 to 21, 4 to 9,
     * and 3 or below. A score of 22 gets the second word, and 21 gets the third.
     */
    public static String getStrengthLabel(int score)
    {
        if (score > 27) return "\u6781\u5f3a";
        if (score > 21) return "\u5f3a";
        if (score > 9) return "\u4e00\u822c";
        if (score > 3) return "\u5f31";
        return "\u6781\u5f31";
    }

    /**
     * Draws one list entry. When selected, the entry gets a white rounded 136×22 box with a grey
     * outline and the images[45] arrow bobbing 3 pixels. The text starts just right of the arrow's
     * width and is clipped to the remaining width. The clip is left on the text box when this
     * method returns.
     */
    public void drawOptionChip(Graphics g, String option, int posX, int posY, boolean selected)
    {
        Image sprite = MahjongCanvas.images[45];
        int maxLen = 136;
        int cursorRowHeight = 22;
        int textMaxLen = maxLen - sprite.getWidth() - 6 - 1;
        int textHeight = cursorRowHeight - 2;
        int textPosX = posX + sprite.getWidth() + 3 + 1;
        // Vertical centring uses the current font of g, so the caller's font decides where the
        // text sits.
        int textPosY = posY + 1 + (textHeight - g.getFont().getHeight()) / 2;
        g.setClip(0, 0, logicalWidth, logicalHeight);
        if (selected)
        {
            g.setColor(0xFFFFFF);
            g.fillRoundRect(posX, posY, maxLen, cursorRowHeight, 2, 2);
            g.setColor(0xCCCCCC);
            g.drawRoundRect(posX, posY, maxLen - 1, cursorRowHeight - 1, 4, 4);
            g.drawImage(sprite, posX + 3 * (MahjongCanvas.frameCount % 6 / 3), posY + (cursorRowHeight - sprite.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0x000000);
        g.setClip(textPosX, textPosY, textMaxLen, textHeight);
        g.drawString(option, textPosX, textPosY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Small centred dialog: a list in a 148×34 box inside a 158×44 frame at (9, 82). With 13
     * pixels per line, the 33-pixel text clip shows two whole lines and the top of a third.
     */
    public void drawDownloadDialog(Graphics g, String[] texts)
    {
        System.out.println("drawDownloadingMessageDialog");
        drawTextList(g, texts, dialogLeft + 5, dialogTop + 5, 148, 34, 0, 3, new int[0], false);
        drawFrame(g, dialogLeft, dialogTop, 158, 44);
    }

    // Lays the entries out right to left so that the last one ends just before rightEdge
    public void drawSelectorRow(Graphics g, String[] selections, int selectedIndex, int rightEdge, int bottom)
    {
        int selectionCount = selections.length;
        int x = rightEdge - 12;
        int textWidth = 0;
        int selectedX = 0;
        int y = bottom - 12 - 2;
        for (int i = selectionCount - 1; i >= 0; i--)
        {
            textWidth = g.getFont().stringWidth(selections[i]);
            x = x - 4 - textWidth;
            // Unselected tabs get a grey frame and a white fill as they are laid out. The selected
            // tab is only located here and drawn after the loop, so its frame lies over the edges
            // it shares with its neighbours.
            if (selectedIndex != i)
            {
                g.setColor(0xCFCFCF);
                g.drawRect(x, y, 4 + textWidth, 14);
                g.setColor(0xFFFFFF);
                g.fillRect(x + 1, y + 1, 3 + textWidth, 13);
            }
            else
            {
                selectedX = x;
            }
            g.setColor(0);
            g.drawString(selections[i], x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
        }
        // selectedIndex must index selections; it is used here without a check.
        int selectedWidth = g.getFont().stringWidth(selections[selectedIndex]);
        g.setColor(0);
        g.drawRect(selectedX, y, 4 + selectedWidth, 14);
        g.setColor(0xFFE2A5);
        g.fillRect(selectedX + 1, y + 1, 3 + selectedWidth, 13);
        g.setColor(0);
        g.drawString(selections[selectedIndex], selectedX + 2, y + 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Ranking screen: a banner with the player portrait, the player's nickname, a line with rank
     * and score, and the table starting at subCursor.
     */
    public void drawRanking(Graphics g)
    {
        this.drawBannerBar(g, 19, 72, 8, 176, Graphics.LEFT | Graphics.TOP);
        if (MahjongCanvas.playerPortrait != null) g.drawImage(MahjongCanvas.playerPortrait, fullWidth, 82, Graphics.RIGHT | Graphics.BOTTOM);
        String nameLine = gameState.nickname;
        String rankLine = "\u6b66\u6797\u6392\u540d: " + MahjongCanvas.rankText + " " + "\u79ef\u5206" + ": " + MahjongCanvas.scoreText;
        g.drawString(nameLine, 1, 29, 0);
        g.drawString(rankLine, 1, 41, 0);
        drawRankingTable(g, MahjongCanvas.subCursor, MahjongCanvas.rankNumbers, MahjongCanvas.rankNames, MahjongCanvas.rankScores, MahjongCanvas.rankText, 1, 95, logicalWidth - 2, 110);
    }

    public void drawRankingTable(Graphics g, int selectedItem, String[] ranking, String[] nickNames, String[] scores, String myRanking, int x, int y, int dx, int dy)
    {
        int innerX = x + 4;
        int innerWidth = dx - 8;
        int innerY = y + 4;
        int innerHeight = dy - 8;
        g.setColor(0xFFFFDD);
        g.fillRect(innerX, innerY, innerWidth, innerHeight);
        g.setClip(innerX, innerY, innerWidth, innerHeight);
        // Shows rows from selectedItem up to selectedItem + innerHeight/14 - 2. dy 110 gives innerHeight 102,
        // which is 7 slots: one header and 6 rows.
        int maxLines = selectedItem + innerHeight / 14 - 1 - 1;
        drawBox(g, innerX, innerY, innerWidth, 14, 0xF7CC73, 0xFFF3CB);
        g.setColor(0);
        g.drawString("\u6b66\u6797\u6392\u540d", innerX + 1 + 15, innerY + 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u73a9\u5bb6\u79f0\u53f7", innerX + 1 + 3 + 30 + 40, innerY + 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u79ef\u5206", innerX + 1 + 6 + 30 + 80 + 15, innerY + 1, Graphics.HCENTER | Graphics.TOP);
        int rsx = 0;
        g.setClip(0, 0, logicalWidth, logicalHeight);
        // Rows start 14 pixels below the header. A row whose rank text equals myRanking as a whole
        // string gets a white box. Each column is clipped: the rank is right-aligned in 30 pixels,
        // the name left-aligned in 80, and the score right-aligned in 30.
        for (int z = selectedItem; z <= maxLines && z < ranking.length; z++)
        {
            innerY = innerY + 12 + 2;
            if (myRanking.equals(ranking[z]))
            {
                drawBox(g, innerX, innerY, innerWidth, 14, 0xCFCFCF, 0xFFFFFF);
            }
            g.setColor(0x000000);
            g.setClip(innerX, innerY, 30, 14);
            g.drawString(ranking[z], innerX + 1 + 30, innerY + 1, Graphics.RIGHT | Graphics.TOP);
            g.setClip(innerX + 3 + 30, innerY, 80, 14);
            g.drawString(nickNames[z], innerX + 1 + 3 + 30, innerY + 1, 0);
            g.setClip(innerX + 6 + 30 + 80, innerY, 30, 14);
            g.drawString(scores[z], innerX + 1 + 6 + 30 + 80 + 30, innerY + 1, Graphics.RIGHT | Graphics.TOP);
            rsx = rsx == 0 ? 1 : 0;
            g.setClip(0, 0, logicalWidth, logicalHeight);
        }
        drawFrame(g, x, y, dx, dy);
        drawCorners(g, x, y, dx, dy);
        // The number of scroll positions is ranking.length - 7 + 2, so 20 entries give 15
        // positions for this 110-pixel table.
        drawScrollbar(g, x + dx - 6, y + 14, 7, dy - 28, selectedItem, ranking.length - innerHeight / 14 + 2);
    }

    /**
     * Profile menu built from profileLines. Arrow halves of images[0] go at the left and right
     * ends of the first two buttons, using the same 16 + 23i/n and 44 + 147i/n layout as
     * drawMenuScreen. The left soft key shows only when subCursor is above 1.
     */
    public void drawProfileEdit(Graphics g)
    {
        drawMenuScreen(g, "\u8d44\u6599\u66f4\u6539", MahjongCanvas.profileLines);
        drawClippedImage(g, MahjongCanvas.images[0], 21, 44 + (MahjongCanvas.images[30].getHeight() / 2 - MahjongCanvas.images[0].getHeight()) / 2, 0, 0,
                MahjongCanvas.images[0].getWidth() / 2, MahjongCanvas.images[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        drawClippedImage(g, MahjongCanvas.images[0], 16 + MahjongCanvas.images[30].getWidth() - 5, 44 + (MahjongCanvas.images[30].getHeight() / 2 - MahjongCanvas.images[0].getHeight()) / 2,
                MahjongCanvas.images[0].getWidth() / 2, 0, MahjongCanvas.images[0].getWidth() / 2, MahjongCanvas.images[0].getHeight(), Graphics.RIGHT | Graphics.TOP);
        drawClippedImage(g, MahjongCanvas.images[0], 21 + 23 / MahjongCanvas.profileLines.length,
                147 / MahjongCanvas.profileLines.length + 44 + (MahjongCanvas.images[30].getHeight() / 2 - MahjongCanvas.images[0].getHeight()) / 2, 0, 0,
                MahjongCanvas.images[0].getWidth() / 2, MahjongCanvas.images[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        drawClippedImage(g, MahjongCanvas.images[0], 16 + MahjongCanvas.images[30].getWidth() - 5 + 23 / MahjongCanvas.profileLines.length,
                147 / MahjongCanvas.profileLines.length + 44 + (MahjongCanvas.images[30].getHeight() / 2 - MahjongCanvas.images[0].getHeight()) / 2, MahjongCanvas.images[0].getWidth() / 2,
                0, MahjongCanvas.images[0].getWidth() / 2, MahjongCanvas.images[0].getHeight(), Graphics.RIGHT | Graphics.TOP);
        switch (MahjongCanvas.pendingAction)
        {
            case 2:
                g.setColor(0xDD0000);
                g.drawString("\u8d44\u6599\u4e0d\u8db3\uff0c\u8bf7\u67e5\u6838\u3002", fullWidth / 2, logicalHeight - 14 - 2, Graphics.HCENTER | Graphics.TOP);
                break;
            default:
                break;
        }
        if (MahjongCanvas.subCursor > 1) drawLeftSoftKey(g);
        drawRightSoftKey(g);
    }

    public void drawPasswordChange(Graphics g)
    {
        drawMenuScreen(g, "\u5bc6\u7801\u66f4\u6539", MahjongCanvas.passwordLines);
        switch (MahjongCanvas.pendingAction)
        {
            case 1:
                g.setColor(0xDD0000);
                g.drawString("\u5bc6\u7801\u4e0d\u76f8\u7b26\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002", fullWidth / 2, logicalHeight - 14 - 2, Graphics.HCENTER | Graphics.TOP);
                // While pendingAction is 1, every repaint of this screen clears the entered password
                // and real name.
                gameState.passwordText = "";
                gameState.confirmPasswordText = "";
                break;
            case 2:
                g.setColor(0xDD0000);
                g.drawString("\u8d44\u6599\u4e0d\u8db3\uff0c\u8bf7\u67e5\u6838\u3002", fullWidth / 2, logicalHeight - 14 - 2, Graphics.HCENTER | Graphics.TOP);
                break;
            default:
                break;
        }
        drawLeftSoftKey(g);
        drawRightSoftKey(g);
    }

    /**
     * Called when the canvas is hidden: sound is switched off and stopped, and the displayable
     * current at that moment is saved in GameMIDlet.currentDisplayable.
     */
    public void hideNotify()
    {
        gameState.soundOn = false;
        gameState.stopSound();
        GameMIDlet.currentDisplayable = Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    /**
     * Only restores soundOn from soundSetting, compared as a whole string; this method does not
     * start playback itself.
     */
    public void showNotify()
    {
        if (MahjongCanvas.soundSetting.equals("\u5173"))
        {
            gameState.soundOn = false;
        }
        else
        {
            gameState.soundOn = true;
        }
    }

    /**
     * Both soft-key labels come from images[12] split into top and bottom halves. The left key
     * uses the top half at (1, 193); the right key uses the bottom half, right-aligned at x 174.
     */
    public void drawLeftSoftKey(Graphics g)
    {
        drawClippedImage(g, MahjongCanvas.images[12], 1, softKeyY, 0, 0, MahjongCanvas.images[12].getWidth(), MahjongCanvas.images[12].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
    }

    public void drawRightSoftKey(Graphics g)
    {
        drawClippedImage(g, MahjongCanvas.images[12], softKeyRightX, softKeyY, 0, MahjongCanvas.images[12].getHeight() / 2, MahjongCanvas.images[12].getWidth(), MahjongCanvas.images[12].getHeight() / 2, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Draws a connecting label at the top right with a small progress bar. The bar's width grows
     * from 0 to its full length as frameCount % 6 goes from 0 to 5.
     */
    public void drawConnecting(Graphics g)
    {
        if (connectingWidth < 0)
        {
            connectingWidth = smallFont.stringWidth("\u8fde\u63a5\u4e2d\u2026");
        }
        g.setColor(0x000000);
        g.fillRect(logicalWidth - connectingWidth - 1, 2, logicalWidth - connectingWidth - 1 - 2, 16);
        g.setColor(0xFFFFFF);
        g.drawRect(logicalWidth - connectingWidth - 1 - 1, 1, logicalWidth - connectingWidth - 1, 17);
        g.drawString("\u8fde\u63a5\u4e2d\u2026", logicalWidth - connectingWidth - 1, 3, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xFFFFFF);
        g.drawRect(logicalWidth - connectingWidth - 1, 14, logicalWidth - connectingWidth - 1 - 2, 3);
        g.setColor(0xFFFFFF);
        g.drawRect(logicalWidth - connectingWidth - 1 + 1, 15, (logicalWidth - connectingWidth - 1 - 4) * (MahjongCanvas.frameCount % 6) / 5, 1);
    }

    /**
     * Bakes the table background into a new 176×208 image: the group's tile repeated across, an
     * orange header bar, black divider lines and a white bottom strip from y 183. drawGameTable
     * only copies this image, so a change of groupIndex shows on the table only after this method
     * runs again.
     */
    public void buildBackgroundImage()
    {
        gameState.loadImage(MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]);
        MahjongCanvas.tableBackground = Image.createImage(logicalWidth, logicalHeight);
        Graphics g = MahjongCanvas.tableBackground.getGraphics();
        for (int i = 0; i < logicalWidth / MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]].getWidth() + 1; i++)
        {
            g.drawImage(MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]], i * MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]].getWidth(), 0, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0xCC6600);
        g.fillRect(15, 17, 146, 15);
        g.setColor(0xFF9933);
        g.fillRect(15, 18, 146, 1);
        g.fillRect(15, 30, 146, 1);
        g.setColor(0x000000);
        g.fillRect(0, 182, logicalWidth, 1);
        g.fillRect(14, 0, 1, 182);
        g.fillRect(15, 16, logicalWidth - 15, 1);
        g.fillRect(161, 16, 1, 1807);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 183, logicalWidth, 25);
        g.setColor(0xCCCCCC);
        g.fillRect(0, 184, logicalWidth, 1);
    }

    public void drawBannerBar(Graphics g, int top, int barHeight, int stripeSize, int imageX, int anchor)
    {
        // stripeSize is the stripe thickness. For (19, 72,
        // 8, 176) the inset is 10, the centre band is y 29..80, the stripes are at 20..27 and
        // 82..89, and black lines are at 19, 28, 81 and 90.
        int inset = stripeSize + 2;
        g.setClip(0, 0, logicalWidth, logicalHeight);
        int tileW = MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]].getWidth();
        for (int i = 0; i < logicalWidth / tileW + 1; i++)
        {
            g.drawImage(MahjongCanvas.images[MahjongCanvas.backgroundImageIds[MahjongCanvas.groupIndex]], i * tileW, 0, Graphics.LEFT | Graphics.TOP);
        }
        int stripeWidth = MahjongCanvas.images[MahjongCanvas.stripeImageIds[MahjongCanvas.groupIndex]].getWidth();
        int stripeHeight = MahjongCanvas.images[MahjongCanvas.stripeImageIds[MahjongCanvas.groupIndex]].getHeight();
        g.setClip(0, top + inset, logicalWidth, barHeight - inset * 2);
        // If the stripe image is taller than the centre band, images[11] is drawn from the band's
        // top with the given anchor. Otherwise the band is filled white, and the picture is
        // bottom-anchored at the band's lower edge. The XOR removes TOP from the anchor, which
        // assumes TOP was passed; every caller here passes LEFT | TOP.
        if (stripeHeight > barHeight - inset * 2)
        {
            g.drawImage(MahjongCanvas.images[11], imageX, top + inset, anchor);
        }
        else
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, logicalWidth, logicalHeight);
            g.drawImage(MahjongCanvas.images[11], imageX, top + barHeight - inset, (anchor ^ Graphics.TOP) | Graphics.BOTTOM);
        }
        // The top stripe shows the stripe image from its row 11 and the bottom stripe from its row
        // 17, so the two stripes show different rows of the same image.
        g.setClip(0, top + 1, logicalWidth, stripeSize);
        for (int i = 0; i < logicalWidth / stripeWidth + 1; i++)
        {
            g.drawImage(MahjongCanvas.images[MahjongCanvas.stripeImageIds[MahjongCanvas.groupIndex]], i * stripeWidth, top + 1 - 11, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, top + barHeight - inset + 1, logicalWidth, stripeSize);
        for (int i = 0; i < logicalWidth / stripeWidth + 1; i++)
        {
            g.drawImage(MahjongCanvas.images[MahjongCanvas.stripeImageIds[MahjongCanvas.groupIndex]], i * stripeWidth, top + barHeight - inset + 1 - 17, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, logicalWidth, logicalHeight);
        g.setColor(0);
        g.fillRect(0, top, logicalWidth, 1);
        g.fillRect(0, top + inset - 1, logicalWidth, 1);
        g.fillRect(0, top + barHeight - 1, logicalWidth, 1);
        g.fillRect(0, top + barHeight - inset, logicalWidth, 1);
    }

    public void drawScrollingMessage(Graphics g)
    {
        g.setColor(themeColors[MahjongCanvas.messageTheme]);
        g.fillRect(0, 30, logicalWidth, 2);
        g.fillRect(0, 68, logicalWidth, 2);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 32, logicalWidth, 36);
        g.setColor(0x000000);
        if (MahjongCanvas.chatTimer / 6 - 1 >= 0 && MahjongCanvas.chatLines != null && MahjongCanvas.chatLines.length > 0) g.drawString(MahjongCanvas.chatLines[MahjongCanvas.chatTimer / 6 - 1], 0, 32, Graphics.LEFT | Graphics.TOP);
        if (MahjongCanvas.chatTimer / 6 < MahjongCanvas.chatLines.length) g.drawString(MahjongCanvas.chatLines[MahjongCanvas.chatTimer / 6], 0, 44, Graphics.LEFT | Graphics.TOP);
        g.drawString("\u6309*\u9690\u85cf/\u663e\u793a", logicalWidth / 2, 56, Graphics.HCENTER | Graphics.TOP);
        MahjongCanvas.chatTimer++;
        if (MahjongCanvas.chatTimer / 6 > MahjongCanvas.chatLines.length) MahjongCanvas.showChat = false;
    }

    /**
     * Draws the chat label where the left soft key normally sits, at y 193.
     */
    public void drawChatButton(Graphics g)
    {
        drawOutlinedString(g, "\u804a\u5929", 1, softKeyY, Graphics.LEFT | Graphics.TOP, 0x339900, 0xFFFFFF);
    }

    // Draws part of a tile sheet for the side seats; turn 0, 1 and 2 pick how the source rectangle maps onto the sheet
    public void drawSpriteSegmentRot(Graphics g, int imageIndex, int dx, int dy, int srcX, int srcY, int sprW, int sprH, int anchor, int turn)
    {
        // Draws the cell (srcX, srcY, sprW, sprH) as laid out on the upright face sheet, taken
        // from a sheet stored turned, MahjongCanvas.images[imageIndex].
        switch (turn)
        {
            // turn 0 swaps width and height for the clip. It maps srcX to the vertical offset, and
            // srcY, measured from the right edge, to the horizontal one. With a 34-pixel-wide
            // sheet, srcY 11 and sprH 11, the sheet shifts 12 pixels left.
            case 0:
                g.setClip(dx, dy, sprH, sprW);
                g.drawImage(MahjongCanvas.images[imageIndex], dx - (MahjongCanvas.images[imageIndex].getWidth() - srcY - sprH), dy - srcX, anchor);
                break;
            // turn 1 keeps the size and measures both offsets from the far edges of the sheet. A
            // 63-pixel-wide sheet with srcX 14 and sprW 7 shifts 42 pixels left.
            case 1:
                g.setClip(dx, dy, sprW, sprH);
                g.drawImage(MahjongCanvas.images[imageIndex], dx - (MahjongCanvas.images[imageIndex].getWidth() - srcX - sprW), dy - (MahjongCanvas.images[imageIndex].getHeight() - srcY - sprH), anchor);
                break;
            // turn 2 swaps width and height. It maps srcY to the horizontal offset, and srcX,
            // measured from the bottom edge, to the vertical one. Any other turn draws nothing.
            case 2:
                g.setClip(dx, dy, sprH, sprW);
                g.drawImage(MahjongCanvas.images[imageIndex], dx - srcY, dy - (MahjongCanvas.images[imageIndex].getHeight() - srcX - sprW), anchor);
                break;
            default:
                break;
        }
    }
}
