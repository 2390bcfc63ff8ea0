package com.tellelor.game.ui;

/**
 * An entry of a select box: the box shows the text, and the caller reads back the value.
 */
public class SelectBoxItem {
    private final String text;
    private final Object value;

    public SelectBoxItem(String text, Object value) {
        this.text = text;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }
}
