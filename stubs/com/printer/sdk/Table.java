package com.printer.sdk;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor printer SDK's Table (com.printer.sdk), which no registry serves. Each
 * row is one string whose cells are split on the split character; each cell is padded with
 * spaces, or cut, to its column's width in printer characters (a Chinese character takes two).
 */
public class Table {

    static final Charset GBK = Charset.forName("GBK");

    private final String title;
    private final String splitChar;
    private final int[] widths;
    private final List<String> rows = new ArrayList<>();

    public Table(String title, String splitChar, int[] widths) {
        this.title = title;
        this.splitChar = splitChar;
        this.widths = widths;
    }

    public void addRow(String row) {
        rows.add(row);
    }

    /**
     * The title line (when there is one) and every row, each ending in a line feed.
     */
    String getTableText() {
        StringBuilder sb = new StringBuilder();
        if (title != null && !title.isEmpty()) {
            sb.append(title).append('\n');
        }
        for (String row : rows) {
            String[] cells = row.split(Pattern.quote(splitChar), -1);
            for (int i = 0; i < widths.length; i++) {
                sb.append(fit(i < cells.length ? cells[i] : "", widths[i]));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static String fit(String cell, int width) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        for (int i = 0; i < cell.length(); i++) {
            String ch = cell.substring(i, i + 1);
            int w = ch.getBytes(GBK).length;
            if (used + w > width) {
                break;
            }
            sb.append(ch);
            used += w;
        }
        for (; used < width; used++) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
