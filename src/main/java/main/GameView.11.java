package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Renderer;
import unnamed.Viewport;

public final class GameView
extends Canvas
implements Runnable {
    GameMIDlet midlet;
    static Graphics graphics;
    static Viewport gameState = new Viewport();
    Renderer renderer = new Renderer();
    /**
     * Proportional small font. Layout math uses the charWidth field, while drawRevealText measures
     * each glyph with this font.
     */
    private Font font = Font.getFont(32, 0, 8);
    private int charWidth;
    protected int lineHeight;
    private Image[] images;
    private String message;
    private int mapOffsetX;
    private int mapOffsetY;
    private int boxX;
    private int boxY;
    private int boxHeight;
    private int score;
    private static int[] keyStates = new int[2];
    private static int counter;
    private static int lastLineCount;
    private static byte phase;
    private static String dialogText;
    protected static String[][] dialogLines;
    protected static boolean active;
    protected static byte dialogIndex;
    protected static byte choice;
    protected static int mapWidth;
    private static boolean running;

    /**
     * Draws one L-shaped corner: side 0 is top-left, 1 top-right, 2 bottom-left and 3
     * bottom-right. Any other side draws nothing.
     */
    private static void drawFrame(byte side, int x, int y, int len, int gap, int thick, int color) {
        GameView.graphics.setColor(color);
        switch (side) {
            case 0: {
                GameView.graphics.fillRect(x, y, len, thick);
                GameView.graphics.fillRect(x, y, thick, len + gap);
                break;
            }
            case 1: {
                GameView.graphics.fillRect(x, y, len, thick);
                GameView.graphics.fillRect(x + len - thick, y, thick, len + gap);
                break;
            }
            case 2: {
                GameView.graphics.fillRect(x, y, thick, len + gap);
                GameView.graphics.fillRect(x, y + len - thick, len, thick + gap);
                break;
            }
            case 3: {
                GameView.graphics.fillRect(x, y + len - thick, len, thick + gap);
                GameView.graphics.fillRect(x + len - thick, y, thick, len + gap);
            }
        }
    }

    private int countLines(String text, int width) {
        int charsPerLine = width / this.charWidth;
        return text.length() / charsPerLine + 1;
    }

    private int drawWrappedText(String text, int x, int y, int width, int shadowColor, int textColor) {
        GameView.graphics.setColor(textColor);
        int charsPerLine = width / this.charWidth;
        int lineCount = text.length() / charsPerLine;
        for (int line = 0; line <= lineCount; ++line) {
            int len;
            // An empty final line is skipped, so exactly filled text draws no blank row, although
            // the returned count still includes it.
            if ((len = line == lineCount ? text.length() % charsPerLine : charsPerLine) == 0) continue;
            int oldColor = GameView.graphics.getColor();
            GameView.graphics.setColor(shadowColor);
            // The shadow is drawn one pixel lower. Half the leftover width % charWidth centers the
            // grid, and anchor 20 is TOP|LEFT.
            GameView.graphics.drawSubstring(text, line * charsPerLine, len, x + width % this.charWidth / 2, y + line * this.lineHeight + 2 + 1, 20);
            GameView.graphics.setColor(oldColor);
            GameView.graphics.drawSubstring(text, line * charsPerLine, len, x + width % this.charWidth / 2, y + line * this.lineHeight + 2, 20);
        }
        return lineCount + 1;
    }

    private void drawTextBox(String text, int y, int extra1, int extra2) {
        int[] lines;
        // One-line text gets a centered box. For example, 10 chars at charWidth 12 is 120 wide, so
        // x = (240 - 120) >> 1 = 60.
        if ((lines = this.measureText(text, 210))[0] == 1) {
            int textWidth = this.charWidth * lines[1];
            int textX = 240 - textWidth >> 1;
            this.paintInterface((byte)0, y, (lines[0] + 1) * (this.lineHeight + 2) + 10);
            this.drawMarkedText(text, textX, y + 5, textWidth, 9345409, 399656);
        } else {
            this.paintInterface((byte)0, y, lines[0] * (this.lineHeight + 2) + 10);
            this.drawMarkedText(text, 15, y + 5, 210, 9345409, 399656);
        }
    }

    /**
     * Returns {lines, visible chars}. Markers are not counted and '|' adds no line. An exact
     * multiple still gets an extra line, so 20 chars at 10 per line gives 3.
     */
    private int[] measureText(String text, int width) {
        int count = 0;
        for (byte index = 0; index < text.length(); ++index) {
            if (text.charAt(index) == '&' || text.charAt(index) == '|' || text.charAt(index) == '#') continue;
            ++count;
        }
        int charsPerLine = width / this.charWidth;
        return new int[]{count / charsPerLine + 1, count};
    }

    // '&' switches to red, '#' back to the base color, '|' breaks the line
    private int drawMarkedText(String text, int x, int y, int width, int shadowColor, int baseColor) {
        int charsPerLine = width / this.charWidth;
        int colOffset = width % this.charWidth / 2;
        StringBuffer buffer = new StringBuffer(text);
        int lastLine = 0;
        try {
            int col = 0;
            GameView.graphics.setColor(baseColor);
            for (int idx = 0; idx < buffer.length(); ++idx) {
                char ch;
                if ((ch = buffer.charAt(idx)) == '&') {
                    GameView.graphics.setColor(16711680);
                    // Markers take no cell: lowering col keeps idx + col equal to the visible
                    // position.
                    --col;
                    continue;
                }
                if (ch == '#') {
                    GameView.graphics.setColor(baseColor);
                    --col;
                    continue;
                }
                if (ch == '|') {
                    if ((idx + col) % charsPerLine != 0) {
                        // Pads to the end of the row so the next glyph starts a new line. For
                        // example, at 10 per line and visible position 13, col grows by 6 and the
                        // next glyph lands at 20.
                        col += charsPerLine - (idx + col) % charsPerLine - 1;
                        continue;
                    }
                    // At the start of a row, a break adds no blank line.
                    --col;
                    continue;
                }
                int oldColor = GameView.graphics.getColor();
                lastLine = (col + idx) / charsPerLine;
                GameView.graphics.setColor(shadowColor);
                GameView.graphics.drawChar(ch, x + colOffset + (col + idx) % charsPerLine * this.charWidth, y + (this.lineHeight + 2) * ((col + idx) / charsPerLine) + 1, 20);
                GameView.graphics.setColor(oldColor);
                GameView.graphics.drawChar(ch, x + colOffset + (col + idx) % charsPerLine * this.charWidth, y + (this.lineHeight + 2) * ((col + idx) / charsPerLine), 20);
            }
        }
        catch (Exception e) {
        }
        // Any exception quietly ends drawing, and the result is the lines reached so far. Empty
        // text still returns 1.
        return lastLine + 1;
    }

    protected final void setText(String text) {
        int top = 320 - this.lineHeight - 2;
        int offset = 0;
        int step = 4;
        int width = 172;
        int y = top;
        int x = 34;
        String newText = text;
        GameView view = this;
        view.message = newText;
        view.boxX = 34;
        view.boxY = y;
        view.boxHeight = 172;
        view.mapOffsetY = 4;
        view.score = 0;
        view.mapOffsetX = 0;
    }

    protected final void advanceScroll() {
        if (this.message != null) {
            ++this.mapOffsetX;
            // Wraps once mapOffsetX reaches (boxHeight + text pixels) / mapOffsetY + score. For
            // example, (172 + 10*12) / 4 + 0 = 73 ticks.
            if (this.mapOffsetX >= (this.boxHeight + this.message.length() * this.charWidth) / this.mapOffsetY + this.score) {
                this.mapOffsetX = 0;
            }
        }
    }

    protected static void startMessages(String[][] lines, boolean isRunning) {
        dialogIndex = 0;
        dialogLines = lines;
        running = isRunning;
        GameView.showCurrentMessage();
        mapWidth = gameState.x;
    }

    private static void showCurrentMessage() {
        byte code;
        // Rows are {code, text}, and code must parse as a byte. A non-negative code prefixes the
        // name from unitData in red, followed by a full-width colon.
        if ((code = Byte.parseByte(dialogLines[dialogIndex][0])) >= 0) {
            GameView.setMessage(new StringBuffer().append("&").append(unitData[code][0]).append("#\uff1a").append(dialogLines[dialogIndex][1]).toString());
        } else {
            GameView.setMessage(dialogLines[dialogIndex][1]);
        }
        // Only code 17 while running sets choice 1, and buildPrompt always emits code 17.
        if (code == 17) {
            if (running) {
                choice = 1;
            } else {
                choice = 2;
            }
        } else {
            choice = 2;
        }
    }

    private static void setMessage(String text) {
        dialogText = text;
        // keyStates[0] is the line being revealed and keyStates[1] is its revealed pixel width.
        keyStates[0] = 0;
        keyStates[1] = 0;
        counter = 0;
        lastLineCount = 0;
        phase = 0;
        active = true;
    }

    protected static void advanceState() {
        if (!active) {
            return;
        }
        // Phase 0 means the reveal is still running; setting keyStates[0] to 2 shows every line on
        // the next draw.
        if (phase == 0) {
            keyStates[0] = 2;
        } else if (phase == 1) {
            // Phase 1 means the page is full and text follows, so counter moves to the saved next
            // start.
            counter = lastLineCount;
            keyStates[0] = 0;
            keyStates[1] = 0;
            phase = 0;
        } else if (phase == 2) {
            // Phase 2 means everything has been shown, so the dialog closes.
            active = false;
            counter = 0;
            lastLineCount = 0;
            keyStates[0] = 0;
            keyStates[1] = 0;
        }
    }

    private int drawRevealText(String text, int start, int extra1, int extra2, int extra3, int extra4) {
        if (!active) {
            return 0;
        }
        this.paintInterface((byte)0, 253, 67);
        StringBuffer buffer = new StringBuffer(text);
        int xOff = 0;
        int lineIdx = 0;
        int endIdx = 0;
        GameView.graphics.setColor(399656);
        if (start != 0) {
            // restore the color in effect at the start position
            for (int idx = start; idx > 0; --idx) {
                char ch;
                if ((ch = buffer.charAt(idx)) == '#') {
                    GameView.graphics.setColor(399656);
                    break;
                }
                if (ch == '&') {
                    GameView.graphics.setColor(16711680);
                    break;
                }
            }
        }
        for (int idx = start; idx < buffer.length(); ++idx) {
            char ch;
            if ((ch = buffer.charAt(idx)) == '#') {
                GameView.graphics.setColor(399656);
                continue;
            }
            if (ch == '&') {
                GameView.graphics.setColor(16711680);
                continue;
            }
            if (ch == '|') {
                xOff = 0;
                // A second break ends the page, and endIdx is where the next page begins.
                if (++lineIdx < 2) continue;
                endIdx = idx + 1;
                break;
            }
            int oldColor = GameView.graphics.getColor();
            revealBlock: {
                if (GameView.keyStates[0] == 0) {
                    GameView.graphics.setClip(10, 260, GameView.keyStates[1], this.lineHeight + 4);
                } else if (GameView.keyStates[0] == 1) {
                    GameView.graphics.setColor(9345409);
                    GameView.graphics.setClip(10, 260 + 1, 220, this.lineHeight + 4);
                    GameView.graphics.drawChar(ch, xOff + 10, 260 + lineIdx * (this.lineHeight + 4) + 1, 20);
                    GameView.graphics.setClip(10, 260 + lineIdx * (this.lineHeight + 4) + 1, GameView.keyStates[1], this.lineHeight + 4);
                    GameView.graphics.drawChar(ch, xOff + 10, 260 + lineIdx * (this.lineHeight + 4) + 1, 20);
                    GameView.graphics.setColor(oldColor);
                    GameView.graphics.setClip(10, 260, 220, this.lineHeight + 4);
                    GameView.graphics.drawChar(ch, xOff + 10, 260 + lineIdx * (this.lineHeight + 4), 20);
                    GameView.graphics.setClip(10, 260 + lineIdx * (this.lineHeight + 4), GameView.keyStates[1], this.lineHeight + 4);
                    GameView.graphics.drawChar(ch, xOff + 10, 260 + lineIdx * (this.lineHeight + 4), 20);
                    break revealBlock;
                }
                GameView.graphics.setColor(9345409);
                GameView.graphics.drawChar(ch, xOff + 10, 260 + lineIdx * (this.lineHeight + 4) + 1, 20);
                GameView.graphics.setColor(oldColor);
                GameView.graphics.drawChar(ch, xOff + 10, 260 + lineIdx * (this.lineHeight + 4), 20);
            }
            if (idx >= buffer.length() - 1) continue;
            xOff += this.font.charWidth(ch);
            char next = buffer.charAt(idx + 1);
            int nextWidth = 0;
            // Looks past a color marker to the glyph that will actually follow.
            if (next == '&' || next == '#') {
                if (idx + 2 >= buffer.length()) {
                    nextWidth = this.font.charWidth(buffer.charAt(idx + 1));
                } else {
                    nextWidth = this.font.charWidth(buffer.charAt(idx + 2));
                }
            } else if (next != '|') {
                nextWidth = this.font.charWidth(next);
            }
            // Wraps before a glyph would cross 220 px.
            if (xOff + nextWidth <= 220) continue;
            xOff = 0;
            if (++lineIdx < 2) continue;
            endIdx = idx + 1;
            break;
        }
        int lineCount = lineIdx > 0 ? 2 : 1;
        for (byte slot = 0; slot < lineCount; ++slot) {
            if (slot != GameView.keyStates[0]) continue;
            // Each draw widens the reveal by charWidth. Once it reaches 220 the next line starts,
            // within the same call.
            if (GameView.keyStates[1] >= 220) {
                GameView.keyStates[0]++;
                GameView.keyStates[1] = 0;
                continue;
            }
            GameView.keyStates[1] = GameView.keyStates[1] + this.charWidth;
        }
        // With more text left, phase becomes 1 once the last line is revealed; otherwise it
        // becomes 2.
        if (endIdx != 0) {
            if (GameView.keyStates[0] != 2 && lineCount != GameView.keyStates[0]) {
                phase = 0;
            } else {
                phase = 1;
            }
        } else if (GameView.keyStates[0] == 2 || lineCount == GameView.keyStates[0]) {
            phase = 2;
        }
        // The clip stays on the shared Graphics, so it is reset to the full 240x320 screen.
        GameView.graphics.setClip(0, 0, 240, 320);
        return endIdx;
    }

    protected static void drawShadowText(String text, int x, int y, int anchor, int shadowColor, int textColor) {
        GameView.graphics.setColor(shadowColor);
        GameView.graphics.drawString(text, x + 1, y + 1, anchor);
        GameView.graphics.setColor(textColor);
        GameView.graphics.drawString(text, x, y, anchor);
    }

    protected static byte lookupCode(byte code) {
        byte index;
        // The row is code - 29 after the byte cast. Stage and sub must both match, otherwise the
        // result is -1.
        if ((index = (byte)(code - 29)) >= 0 && index < unitPlacements.length) {
            for (byte entry = 0; entry < unitPlacements[index].length; ++entry) {
                if (BattleScreen.campaignStage != unitPlacements[index][entry][0] || BattleScreen.campaignSub != unitPlacements[index][entry][1]) continue;
                return unitPlacements[index][entry][2];
            }
        }
        return -1;
    }

    protected static String[][] buildPrompt(byte firstUnit, byte secondUnit) {
        String[][] result;
        return result = new String[][]{{String.valueOf(17), new StringBuffer().append("\u8fd9\u4e2a\u4f4d\u7f6e\u53ea\u80fd\u6446\u653e&").append(unitData[firstUnit][0]).append("#\uff0c\u4f60\u53ef\u4ee5\u5230\u5176\u4ed6\u5730\u65b9\u5efa\u9020&").append(unitData[secondUnit][0]).append("#\u3002").toString()}};
    }
}
