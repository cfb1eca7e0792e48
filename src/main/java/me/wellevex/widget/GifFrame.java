/*
 * One GIF frame: its bitmap, its delay, and a link to the next frame, which chains frames into a
 * list.
 */
package me.wellevex.widget;

import android.graphics.Bitmap;

public class GifFrame
    {
        public Bitmap image;
        public int delay;
        public GifFrame nextFrame = null;
        
        public GifFrame(Bitmap im, int del)
        {
            this.image = im;
            this.delay = del;
        }
    }
