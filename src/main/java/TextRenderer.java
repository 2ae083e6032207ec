/*
 * Static drawing helpers for a screenWidth by screenHeight screen using one shared font.
 * drawWavyString draws a string one character at a time on a vertical wave whose phase comes from
 * wobble, each piece going through drawOutlinedString, which adds an optional one-pixel outline
 * under the text. wrapText splits a string into lines that fit a pixel width, breaking at spaces
 * or anywhere.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {

    public static int screenWidth = 128, screenHeight = 128;

    public static final Font font = Font.getFont(0, 0, 8);

    public static int wobble = 0;

    public static void drawImageRegion(Graphics g, Image img, int x_src, int y_src, int width, int height, int trans, int x_dest, int y_dest)
    {
        // transforms from 4 on swap width and height
        if (trans < 4)
            {
                g.setClip(x_dest, y_dest, width, height);
                g.clipRect(x_dest, y_dest, width, height);
            }
	else {
	    g.setClip(x_dest, y_dest, height, width);
	    g.clipRect(x_dest, y_dest, height, width);
	}
	g.drawRegion(img, x_src, y_src, width, height, trans, x_dest, y_dest, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void drawWavyString(Graphics g, String text, int x, int y, int textColor, int borderColor, int borderWidth) {
        // borderWidth acts as the wave height in pixels; at zero the string is drawn flat in one
        // piece.
        if (borderWidth == 0) { drawOutlinedString(g, text, x, y, textColor, borderColor); return; }
        int offset, str_width, len, dx, dy;
        int[] offsets={-borderWidth, 0, borderWidth, 0};

        len = text.length();
        for (int i = 0; i < len; i++) {
            // Offsets cycle -b, 0, b, 0; with wobble 1 and b = 2 the characters get 0, 2, 0, -2
            // and repeat.
            offset = offsets[(i + (wobble & 3)) & 3];
            str_width = font.substringWidth(text, 0, i);
            dy = y + offset; dx = x + str_width;
            drawOutlinedString(g, text.substring(i, i + 1), dx, dy, textColor, borderColor);
        }
    }

    public static void drawOutlinedString(Graphics g, String text, int x, int y, int textColor, int borderColor) {
        // A negative borderColor, such as -1, skips the outline; otherwise the text is drawn at
        // the eight surrounding offsets before the main color goes on top.
        if (borderColor >= 0) {
            g.setColor(borderColor);
            g.drawString(text, x + 1, y - 1, 20);
            g.drawString(text, x - 1, y + 1, 20);
            g.drawString(text, x - 1, y - 1, 20);
            g.drawString(text, x + 1, y + 1, 20);

            g.drawString(text, x, y - 1, 20);
            g.drawString(text, x, y + 1, 20);
            g.drawString(text, x - 1, y, 20);
            g.drawString(text, x + 1, y, 20);
        }
        g.setColor(textColor);
        g.drawString(text, x, y, 20);
    }

    public static String[] wrapText(String text, int max_width, Font font, boolean word_wrap) {
        if (word_wrap) return wrapTextByWord(text, max_width, font);
	else return wrapTextByChar(text, max_width, font);
    }

    private static String[] wrapTextByChar(String text, int max_width, Font font) {
        boolean newLine;
        int p1 = 0, p2 = 0, lineLen, len = text.length();

        String[] line = null;
        Vector lines = new Vector();
        // p1 marks the line start; a line ends before the character that brings it to max_width or
        // more, and at the last character an overflowing line is split first. With 6-pixel
        // characters and max 20, "abcdefg" gives "abc", "def", "g".
        for (int i = 0; i < len; i++) {
            newLine = false;
            if (i == len - 1) {
                if (i > p1 && font.substringWidth(text, p1, i - p1 + 1) > max_width) {
                    lines.addElement(text.substring(p1, i));
                    p1 = i;
                }
                p2 = i + 1;
                newLine = true;
            } else {
                lineLen = i - p1 + 1;
                if (font.substringWidth(text, p1, lineLen) >= max_width) {
                    p2 = i;
                    newLine = true;
                }
            }
            if (newLine) {
                lines.addElement(text.substring(p1, p2));
                p1 = p2;
            }
        }
        line = new String[lines.size()];
        lines.copyInto(line);
        return line;
    }

    private static String[] wrapTextByWord(String text, int max_width, Font font) {
        char ch;
        boolean newLine, cutting;
        int p1 = 0, p2 = 0, lineLen, len = text.length(), blankPos = 0;

        String[] line = null;
        Vector lines = new Vector();
        // On overflow the line breaks after the current or last space, which stays at its end, or
        // with no space after p1 the word is cut and a hyphen added. With 6-pixel characters and
        // max 24, "ab cdef" gives "ab " and "cdef".
        for (int i = 0; i < len; i++) {
            newLine = false;
            cutting = false;
            ch = text.charAt(i);
            if (i == len - 1) {
                if (ch != 32 && i > p1 && font.substringWidth(text, p1, i - p1 + 1) > max_width) {
                    p2 = blankPos > p1 ? blankPos + 1 : i;
                    lines.addElement(text.substring(p1, p2) + (blankPos > p1 ? "" : "-"));
                    p1 = p2;
                }
                p2 = i + 1;
                newLine = true;
            } else {
                if (ch == 32) blankPos = i;
                lineLen = i - p1 + 1;
                if (font.substringWidth(text, p1, lineLen) >= max_width) {
                    if (ch == 32) p2 = i + 1;
                    else if (blankPos <= p1) { p2 = i; cutting = true; }
                    else p2 = blankPos + 1;
                    newLine = true;
                }
            }
            if (newLine) {
                String ln = text.substring(p1, p2);
                if (cutting) ln += "-";
                lines.addElement(ln);
                p1 = p2;
            }
        }
        line = new String[lines.size()];
        lines.copyInto(line);
        return line;
    }
}
