/*
 * Callback that reports whether GIF parsing succeeded, together with a frame index.
 */
package me.wellevex.widget;

public interface GifAction {
    public void parseOk(boolean parseStatus, int frameIndex);
}
