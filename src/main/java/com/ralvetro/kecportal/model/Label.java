/*
 * A mutable text holder whose setter returns the label, so calls can be chained.
 */
package com.ralvetro.kecportal.model;

public class Label {
    private String text="";

    public String getText()
    {
        return this.text;
    }
    public Label setText(String text)
    {
        this.text=text;
        return this;
    }
}
