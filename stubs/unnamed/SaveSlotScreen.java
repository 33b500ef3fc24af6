package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the SMS billing screen: it sends nothing and always answers unpaid. It shows the
 * item and "unpaid"; any key then calls listener.closeSlot(false).
 */
public final class SaveSlotScreen extends Canvas {

    private String value;
    private String level;
    private SlotListener listener;

    public SaveSlotScreen(MIDlet midlet, Displayable previous, String productId, String versionCode,
            String slotCode, String regionCode, int limit, String value, String level, String serviceNumber) {
        this.value = value;
        this.level = level;
    }

    public void setListener(SlotListener listener) {
        this.listener = listener;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        Font font = g.getFont();
        int y = 4;
        y = drawWrapped(g, font, level, y);
        y = drawWrapped(g, font, value, y + font.getHeight());
        g.drawString("\u672a\u4ed8\u8d39 (unpaid)", 4, y + font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /** Draws text broken into lines that fit the width; returns the y below the last line. */
    private int drawWrapped(Graphics g, Font font, String text, int y) {
        if (text == null) {
            return y;
        }
        int start = 0;
        for (int end = 1; end <= text.length(); end++) {
            if (end == text.length() || font.substringWidth(text, start, end + 1 - start) > getWidth() - 8) {
                g.drawSubstring(text, start, end - start, 4, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight();
                start = end;
            }
        }
        return y;
    }

    protected void keyPressed(int keyCode) {
        if (listener != null) {
            listener.closeSlot(false);
        }
    }
}
