/*
 * setHtml pulls the tables out with cutTables, leaving a placeholder element where each one was,
 * and then lets Html.fromHtml render the rest. Html passes elements it does not know to the tag
 * handler, so TableTagHandler meets the closing tag of each placeholder and, in document order,
 * attaches the matching table's spans there. The two span prototypes are read while setHtml runs,
 * so they must be set before it. With neither of them set, tables are not cut out and reach
 * Html.fromHtml unchanged.
 */
package com.ralvetro.kecportal.helper;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import org.sufficientlysecure.htmltextview.ClickableTableSpan;
import org.sufficientlysecure.htmltextview.DrawTableLinkSpan;
import org.xml.sax.XMLReader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A TextView that shows HTML. Each table of the HTML is shown as one link: drawn by a copy of
 * the DrawTableLinkSpan and clicked through a ClickableTableSpan from newInstance(), which holds
 * the table's HTML URL-encoded (the form WebViewActivity's "data" extra takes).
 */
public class HtmlTextView extends TextView {

    /**
     * Prototype for the click span; each table gets its own copy from newInstance.
     */
    private ClickableTableSpan clickableTableSpan;
    private DrawTableLinkSpan drawTableLinkSpan;

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setClickableTableSpan(ClickableTableSpan clickableTableSpan) {
        this.clickableTableSpan = clickableTableSpan;
    }

    public void setDrawTableLinkSpan(DrawTableLinkSpan drawTableLinkSpan) {
        this.drawTableLinkSpan = drawTableLinkSpan;
    }

    /**
     * Shows html, loading its images through imageGetter. raw is the text as the caller holds it
     * (it may still be URL-encoded); what is shown is built from html alone.
     */
    public void setHtml(String html, Html.ImageGetter imageGetter, String raw) {
        List<String> tables = new ArrayList<>();
        // Tables are cut out only when at least one span is set, so without spans the tables go to
        // Html.fromHtml as they are.
        if (clickableTableSpan != null || drawTableLinkSpan != null) {
            html = cutTables(html, tables);
        }
        Spanned text = Html.fromHtml(html, imageGetter, new TableTagHandler(tables));
        setText(text);
        // LinkMovementMethod makes the clickable spans in the text respond to taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Replaces each outermost table of html by an empty TABLE_TAG element and adds its HTML to
     * tables. An unclosed table is left as it is.
     */
    private static String cutTables(String html, List<String> tables) {
        // For example, "<p>a</p><TABLE><tr><td><table>x</table></td></tr></table>end" gives
        // "<p>a</p><kecportaltable></kecportaltable>end" and adds the whole outer table, inner one
        // included, to tables.
        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (true) {
            int start = indexOfIgnoreCase(html, "<table", pos);
            if (start < 0) {
                break;
            }
            // depth counts the nested "<table" openings, so only the closing tag of the outermost
            // table ends the cut.
            int depth = 0;
            int end = -1;
            int i = start;
            while (end < 0) {
                int open = indexOfIgnoreCase(html, "<table", i);
                int close = indexOfIgnoreCase(html, "</table", i);
                // With no closing tag left, the table stays unclosed and the search stops.
                if (close < 0) {
                    break;
                }
                if (open >= 0 && open < close) {
                    depth++;
                    // 6 is the length of "<table", so the next search starts after this opening.
                    i = open + 6;
                } else {
                    depth--;
                    // The cut runs up to the '>' of the closing tag, or to the end of html when
                    // that '>' is missing.
                    int gt = html.indexOf('>', close);
                    i = gt < 0 ? html.length() : gt + 1;
                    if (depth == 0) {
                        end = i;
                    }
                }
            }
            if (end < 0) {
                break;
            }
            out.append(html, pos, start).append("<" + TABLE_TAG + "></" + TABLE_TAG + ">");
            tables.add(html.substring(start, end));
            pos = end;
        }
        // Appends the text after the last cut, which is the whole input when nothing was cut and
        // everything from an unclosed table onward otherwise.
        out.append(html.substring(pos));
        return out.toString();
    }

    private static int indexOfIgnoreCase(String text, String needle, int from) {
        // Checks every start position up to the last one where needle still fits, ignoring case;
        // returns -1 when from is already past that point.
        for (int i = from; i <= text.length() - needle.length(); i++) {
            if (text.regionMatches(true, i, needle, 0, needle.length())) {
                return i;
            }
        }
        return -1;
    }

    private static final String TABLE_TAG = "kecportaltable";

    /**
     * Puts one object character with the table spans where each TABLE_TAG element ends.
     */
    private class TableTagHandler implements Html.TagHandler {

        private final List<String> tables;
        /**
         * A new handler is made for each setHtml, so the count starts from the first table every
         * time.
         */
        private int index = 0;

        TableTagHandler(List<String> tables) {
            this.tables = tables;
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // Only the closing tag acts, so each placeholder is handled once; placeholders beyond
            // the list are ignored.
            if (opening || !tag.equalsIgnoreCase(TABLE_TAG) || index >= tables.size()) {
                return;
            }
            String tableHtml = tables.get(index++);
            int start = output.length();
            // One object replacement character gives the spans a single-character range to cover.
            output.append("\uFFFC");
            if (clickableTableSpan != null) {
                // A fresh instance per table, so each span keeps its own table HTML.
                ClickableTableSpan span = clickableTableSpan.newInstance();
                try {
                    // UTF-8 is required on every Java platform, so the catch is not expected to
                    // run.
                    span.setTableHtml(URLEncoder.encode(tableHtml, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                output.setSpan(span, start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (drawTableLinkSpan != null) {
                output.setSpan(drawTableLinkSpan.newInstance(), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
