/*
 * Loads bitmap fonts and a keyed text table, then draws text with them. Each font image f<n>.png
 * holds one glyph per row, with its character offset and row count read from a.f; a glyph is drawn
 * by clipping to one glyph height and shifting the image up by index times height. decodeEntry
 * turns an a.txt value into glyph indices for the current font and language suffix, so both must
 * be set first. Draw methods either center a run on x or start at x and return the x after it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    public static int spacing = 0;
    public static String langSuffix;
    public static int menuIndex = -1;
    public static int lineCount;
    public static int fontCount;
    public static Image[] fontImages;
    /**
     * Per font: [0] glyph width, [1] glyph height, [2] character offset, [3] glyph rows.
     */
    public static int[][] fontMetrics;
    public static byte[][] keys;
    public static byte[][] values;
    public static Image fontImage;
    public static int selectedFont = -1;
    public static int charOffset;
    public static int glyphWidth;
    public static int rowStep;
    public static int glyphHeight;

    public static void loadFonts() {
        byte[] data = SplashScreen.readResource("a.f");
        // Counting skips the final two bytes, so a closing "\r\n" adds no font; each earlier '\r'
        // and index 0 count one, e.g. "32,96\r\n16,64\r\n" gives 2.
        int pos = data.length - 2;
        int last = data.length - 1;
        int start = 0;
        int row = 0;
        while (--pos >= 0) {
            if (data[pos] == '\r' || pos == 0) {
                ++fontCount;
            }
        }
        fontImages = new Image[fontCount];
        fontMetrics = new int[fontCount][4];
        int i = 0;
        // each line holds "charOffset,rows"
        while (true) {
            do {
                ++i;
            } while (data[i] != ',');
            fontMetrics[row][2] = Integer.parseInt(new String(data, start, i - start));
            int numStart = ++i;
            while (++i <= last && data[i] != '\r') {}
            fontMetrics[row++][3] = Integer.parseInt(new String(data, numStart, i - numStart));
            // Steps over '\r' and '\n' so start lands on the next line's first byte.
            ++i;
            start = i + 1;
            if (i >= last) {
                int n = fontCount;
                while (--n >= 0) {
                    fontImages[n] = SplashScreen.loadImage("f" + n + ".png");
                    // Widths of 4 or less get one extra gap column; e.g. a 6 by 576 image with 96
                    // rows gives 6-pixel glyphs.
                    fontMetrics[n][0] = fontImages[n].getWidth() <= 4 ? fontImages[n].getWidth() + 1 : fontImages[n].getWidth();
                    fontMetrics[n][1] = fontImages[n].getHeight() / fontMetrics[n][3];
                }
                selectFont(0);
                loadDictionary();
                return;
            }
        }
    }

    /**
     * The first pass counts lines and the longest one to size a single scratch buffer; the second
     * pass copies each key up to a space or '\r' and its value up to '\r', a missing value
     * becoming one space.
     */
    private static void loadDictionary() {
        System.gc();
        byte ch = 0;
        int idx = 0;
        int len = 0;
        int longest = 0;
        byte[] data = SplashScreen.readResource("a.txt");
        int pos = data.length - 2;
        while (--pos >= 0) {
            if (data[pos] == '\r' || pos == 0) {
                ++lineCount;
                if (longest < len) {
                    longest = len;
                }
                len = 0;
            } else {
                ++len;
            }
        }
        byte[] tmp = new byte[longest + 1];
        keys = new byte[lineCount][];
        values = new byte[lineCount][];
        int next = 0;
        int last = data.length - 1;
        do {
            int tlen = 0;
            while (next <= last) {
                if ((ch = data[next++]) == ' ' || ch == '\r') {
                    break;
                }
                tmp[tlen++] = ch;
            }

            // Stops once a key read reaches past the data, so the closing line break adds no
            // entry.
            if (next > last) {
                return;
            }

            keys[idx] = new byte[tlen];
            System.arraycopy(tmp, 0, keys[idx], 0, tlen);
            tlen = 0;
            if (ch == '\r') {
                ++next;
                values[idx] = new byte[1];
                values[idx][0] = ' ';
            } else {
                while (next <= last && (ch = data[next++]) != '\r') {
                    tmp[tlen++] = ch;
                }
                ++next;
                values[idx] = new byte[tlen];
                System.arraycopy(tmp, 0, values[idx], 0, tlen);
            }

            ++idx;
        } while (true);
    }

    public static byte[] decodeEntry(String key) {
        try {
            // e.g. "press" with ".en" looks up "press.en"; the search runs from the last line, so
            // a later duplicate key wins, and null means no match or no table yet.
            byte[] k = (new StringBuffer(key)).append(langSuffix).toString().getBytes();
            int len = k.length;
            int i = lineCount;
            while (--i >= 0) {
                if (keys[i].length == len) {
                    int j = len;
                    while (--j >= 0 && keys[i][j] == k[j]) {}
                    if (j < 0) {
                        int size = values[i].length;
                        int last = size - 1;
                        byte[] result = new byte[size];
                        // the decoded entry is stored in reverse order
                        for (j = size - 1; j >= 0; --j) {
                            byte ch = values[i][last - j];
                            int code;
                            int shift;
                            // Plain bytes shift by charOffset, e.g. 'A' (65) with offset 32 gives
                            // glyph 33; high-bit bytes use their low seven bits and a shift set by
                            // glyph height, e.g. 0xC0 gives 64 - 21 = 43 unless the height is 5.
                            if (ch >= 0) {
                                code = ch;
                                shift = charOffset;
                            } else {
                                code = ch & 127;
                                shift = glyphHeight == 5 ? 38 : 21;
                            }

                            result[j] = (byte) (code - shift);
                        }

                        return result;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    public static byte[][] splitEntries(String key) {
        byte[] data = decodeEntry(key);
        int pos = data.length;
        int i = 1;
        int wordLen = 0;

        // '/' separates the parts
        while (--pos >= 0) {
            // The decoded data is already shifted, so '/' is shifted the same way before
            // comparing.
            if (data[pos] == '/' - charOffset) {
                ++i;
            }
        }

        byte[][] result = new byte[i][];
        pos = data.length;

        // Walking backward fills result from the top index down, e.g. glyphs "ab/c" give result[1]
        // "c" and result[0] "ab".
        while (--pos >= 0) {
            if (data[pos] == '/' - charOffset) {
                --i;
                result[i] = new byte[wordLen];
                System.arraycopy(data, pos + 1, result[i], 0, wordLen);
                wordLen = 0;
            } else {
                ++wordLen;
            }
        }

        result[0] = new byte[wordLen];
        System.arraycopy(data, 0, result[0], 0, wordLen);
        return result;
    }

    public static void selectFont(int index) {
        // Only a change of index reloads the fields; selectedFont starts at -1, so the first call
        // always loads.
        if (index != selectedFont) {
            selectedFont = index;
            fontImage = fontImages[index];
            glyphWidth = fontMetrics[index][0];
            glyphHeight = fontMetrics[index][1];
            rowStep = glyphHeight + spacing;
            charOffset = fontMetrics[index][2];
        }
    }

    public static boolean drawLanguageMenu(Graphics g) {
        // Centers a five-row block in the 160-pixel height, e.g. rowStep 10 gives 55; the title
        // sits there and the options two rows lower.
        int startY = 160 - rowStep * 5 >> 1;
        // Only the first call paints the gray lines on every second row and the English title in
        // font 0.
        if (menuIndex < 0) {
            menuIndex = 0;
            g.setColor(0xC0C0C0);
            int y = 160;

            while ((y -= 2) >= 0) {
                g.drawLine(0, y, 128, y);
            }

            setLanguage(0);
            selectFont(0);
            drawBytes(decodeEntry("choose_lang"), 64, startY, g);
        }

        startY += rowStep << 1;
        // The whole mask must equal one bit, so combined keys do nothing; moves keep the choice at
        // 0 or 1, and clearKeys makes each press act once.
        switch (GameCanvas.keyState) {
            case 1:
            case 4:
                if (menuIndex > 0 && SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    --menuIndex;
                }
                break;
            case 2:
            case 8:
                if (menuIndex < 1 && SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    ++menuIndex;
                }
                break;
            case 16:
            case 32:
                if (SoundPlayer.playSound(0)) {
                    GameCanvas.clearKeys();
                    // Returns before the option loop, which would otherwise leave ".en" set.
                    setLanguage(menuIndex);
                    return true;
                }
        }

        int i = 2;

        // Each option is drawn in its own language, the selected one in font 1.
        while (--i >= 0) {
            setLanguage(i);
            selectFont(i == menuIndex ? 1 : 0);
            drawBytes(decodeEntry("lang"), 64, startY + i * rowStep, g);
        }

        return false;
    }

    private static void setLanguage(int index) {
        switch (index) {
            case 0:
                langSuffix = ".en";
                break;
            case 1:
                langSuffix = ".ru";
        }

    }

    /**
     * e.g. three chars of width 6 at x 64 land at 52, 58 and 64, last character first.
     */
    public static void drawText(String text, int x, int y, Graphics g) {
        g.setClip(0, y, 128, glyphHeight);
        int len = text.length();
        x += (len - 1) * glyphWidth >> 1;

        while (--len >= 0) {
            g.drawImage(fontImage, x -= glyphWidth, y - (text.charAt(len) - charOffset) * glyphHeight, 0);
        }

    }

    public static void drawBytes(byte[] chars, int x, int y, Graphics g) {
        g.setClip(0, y, 128, glyphHeight);
        int len = chars.length;
        // e.g. three glyphs of width 6 at x 64 start at 55; walking backward puts the last byte
        // leftmost, restoring the stored order of a decodeEntry result.
        x -= len * glyphWidth >> 1;

        while (--len >= 0) {
            g.drawImage(fontImage, x, y - chars[len] * glyphHeight, 0);
            x += glyphWidth;
        }

    }

    /**
     * Draws the last entry on top, each line centered on x, stepping down by rowStep plus spacing.
     */
    public static void drawLines(byte[][] lines, int x, int y, Graphics g) {
        int n = lines.length;

        while (--n >= 0) {
            g.setClip(0, y, 128, glyphHeight);
            int len = lines[n].length;
            int cx = x - (len * glyphWidth >> 1);

            while (--len >= 0) {
                g.drawImage(fontImage, cx, y - lines[n][len] * glyphHeight, 0);
                cx += glyphWidth;
            }

            y += rowStep + spacing;
        }

    }

    public static void drawLinesRange(byte[][] lines, int x, int y, int from, int count, Graphics g) {
        // Draws count lines from index lines.length - from - 1 downward, e.g. 5 lines, from 1,
        // count 2 draws 3 then 2.
        int n = lines.length - from;

        while (--count >= 0) {
            g.setClip(0, y, 128, glyphHeight);
            int len = lines[--n].length;
            int cx = x - (len * glyphWidth >> 1);

            while (--len >= 0) {
                g.drawImage(fontImage, cx, y - lines[n][len] * glyphHeight, 0);
                cx += glyphWidth;
            }

            y += rowStep;
        }

    }

    /**
     * Starts at x instead of centering and returns the x after the last glyph, so calls can chain.
     */
    public static int drawBytesAdvance(byte[] chars, int x, int y, Graphics g) {
        g.setClip(0, y, 128, glyphHeight);
        int len = chars.length;

        while (--len >= 0) {
            g.drawImage(fontImage, x, y - chars[len] * glyphHeight, 0);
            x += glyphWidth;
        }

        return x;
    }

    /**
     * Reads characters forward and shifts each by charOffset, unlike the byte methods, which take
     * glyph indices.
     */
    public static int drawBuffer(StringBuffer sb, int x, int y, Graphics g) {
        g.setClip(0, y, 128, glyphHeight);
        int idx = 0;

        for (int len = sb.length(); idx < len; x += glyphWidth) {
            g.drawImage(fontImage, x, y - (sb.charAt(idx++) - charOffset) * glyphHeight, 0);
        }

        return x;
    }

    public static int drawStringAdvance(String text, int x, int y, Graphics g) {
        g.setClip(0, y, 128, glyphHeight);
        int idx = 0;

        for (int len = text.length(); idx < len; x += glyphWidth) {
            g.drawImage(fontImage, x, y - (text.charAt(idx++) - charOffset) * glyphHeight, 0);
        }

        return x;
    }
}
