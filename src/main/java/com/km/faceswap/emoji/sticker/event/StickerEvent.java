package com.km.faceswap.emoji.sticker.event;

/**
 * What StickerView reports about a sticker through OnTapListener.onStickerEvent.
 */
public enum StickerEvent {
    /** The fingers moved, pinched or turned the sticker. */
    MOVE,
    /** The sticker's close icon was tapped; the sticker is removed. */
    CLOSE
}
