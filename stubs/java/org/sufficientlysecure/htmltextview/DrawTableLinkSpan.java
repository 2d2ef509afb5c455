package org.sufficientlysecure.htmltextview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

/**
 * Stand-in for html-textview's DrawTableLinkSpan: draws a table's place in the text as a link
 * text (underlined, in the link colour) instead of the table.
 */
public class DrawTableLinkSpan extends ReplacementSpan {
    protected String tableLinkText = "";

    public DrawTableLinkSpan newInstance() {
        DrawTableLinkSpan span = new DrawTableLinkSpan();
        span.setTableLinkText(tableLinkText);
        return span;
    }

    public void setTableLinkText(String tableLinkText) {
        this.tableLinkText = tableLinkText;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null)
            paint.getFontMetricsInt(fm);
        return Math.round(paint.measureText(tableLinkText));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Paint linkPaint = new Paint(paint);
        if (paint instanceof TextPaint && ((TextPaint) paint).linkColor != 0)
            linkPaint.setColor(((TextPaint) paint).linkColor);
        linkPaint.setUnderlineText(true);
        canvas.drawText(tableLinkText, x, y, linkPaint);
    }
}
