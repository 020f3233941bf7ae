package com.welletro.pocketcloudfull.keyboard;

/**
 * A keyboard layout as libwyse lists it: the Windows layout code and its name.
 */
public class KeyboardLayout {
    private final int code;
    private final String name;

    public KeyboardLayout(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    /** The spinner shows this text. */
    @Override
    public String toString() {
        return name;
    }
}
