package org.sufficientlysecure.htmltextview;

import android.text.style.ClickableSpan;

/**
 * Stand-in for html-textview's ClickableTableSpan: a clickable span that carries the HTML of one
 * table; newInstance() gives a fresh span for each table of the text.
 */
public abstract class ClickableTableSpan extends ClickableSpan {
    protected String tableHtml;

    public abstract ClickableTableSpan newInstance();

    public void setTableHtml(String tableHtml) {
        this.tableHtml = tableHtml;
    }

    public String getTableHtml() {
        return tableHtml;
    }
}
