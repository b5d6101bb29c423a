package com.km.faceswap.emoji.sticker.event;

// SKELETON: to be written
public enum StickerEvent {
}
