/*
 * Holds one emoji's text, fixed at construction and read back unchanged.
 */
package com.km.faceswap.emoji.model;

/**
 * An emoji: its text.
 */
public class Emoji {
    private final String emoji;

    public Emoji(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
