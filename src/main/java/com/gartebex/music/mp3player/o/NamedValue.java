/*
 * Holds a label fixed at construction and a value set later; getValue returns null until setValue
 * is called.
 */
package com.gartebex.music.mp3player.o;

public class NamedValue {
    private String value;
    private String label;

    public NamedValue(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return this.label;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
