/*
 * Shows an animated GIF taken from a raw resource. setGifImage runs the nested decoder on the
 * calling thread. The decoder builds a linked list of full-canvas frames and calls parseOk after
 * each frame, then once more with index -1 when it ends. parseOk decides when the first frame
 * appears, and at the end posts the animator. The animator steps current along nextFrame, wraps to
 * the first frame, and reposts itself with each frame's delay. Measuring and drawing use only
 * current, so the view has no size of its own until a frame is shown.
 */
package me.wellevex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 显示并播放 GIF 动画的 View。setGifImage 在调用线程上解码全部帧（GifDecoder 每解出一帧回调
 * parseOk），之后按各帧的延时循环播放。
 */
public class GifView extends View implements GifAction {

    private static final String TAG = "GifView";

    /**
     * 解码时的显示方式：WAIT_FINISH 全部解完才显示；SYNC_DECODER 解出一帧就显示；COVER 解码时显示第一帧。
     * Decoding runs to the end inside setGifImage, so SYNC_DECODER and COVER both show the first
     * frame as soon as it is decoded.
     */
    public enum GifImageType {
        WAIT_FINISH, SYNC_DECODER, COVER
    }

    /**
     * Read only in parseOk, so changing it after setGifImage has no effect on the image already
     * decoded.
     */
    private GifImageType animationType = GifImageType.SYNC_DECODER;
    private GifDecoder decoder;
    /** 第一帧，帧之间用 nextFrame 串起来 */
    private GifFrame frames;
    /** 正在显示的帧 */
    private GifFrame current;
    private final Rect dst = new Rect();

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImageType(GifImageType type) {
        animationType = type;
    }

    /**
     * 以资源中的 GIF 文件作为图片。
     */
    public void setGifImage(int resId) {
        // Stops the previous image's animation before current is cleared, since the animator reads
        // current on every step.
        removeCallbacks(animator);
        frames = current = null;
        InputStream is = getResources().openRawResource(resId);
        decoder = new GifDecoder(is, this);
        // Returns only after every frame is decoded; all parseOk calls happen on this thread
        // before it returns.
        decoder.decode();
        try {
            is.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void parseOk(boolean parseStatus, int frameIndex) {
        // Frame 1 is shown at once unless WAIT_FINISH; later frames are not shown one by one,
        // because the animation starts only after the end callback.
        if (frameIndex == 1 && animationType != GifImageType.WAIT_FINISH) {
            show(decoder.first);
        } else if (frameIndex == -1) {
            // 解码结束（失败时显示已解出的帧）
            if (!parseStatus)
                Log.e(TAG, "GIF decode failed after " + decoder.frameCount + " frames");
            // frames is null if no frame was decoded; show then leaves current null, and nothing
            // is drawn.
            frames = decoder.first;
            if (current == null)
                show(frames);
            // A single frame is a still image, so no animator is posted; the first delay is that
            // of the frame on screen, which is the first one.
            if (decoder.frameCount > 1)
                postDelayed(animator, delayOf(current));
        }
    }

    private void show(GifFrame frame) {
        current = frame;
        requestLayout();
        invalidate();
    }

    /** 帧延时，0 按 100 毫秒算 */
    private static int delayOf(GifFrame frame) {
        // The decoder stores delays in milliseconds, e.g. a GIF field of 5 gives 50 ms; a frame
        // with 0 is shown for 100 ms.
        return frame.delay > 0 ? frame.delay : 100;
    }

    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            // After the last frame (nextFrame null) it returns to the first, so the loop runs
            // until removeCallbacks stops it.
            current = current.nextFrame != null ? current.nextFrame : frames;
            invalidate();
            postDelayed(this, delayOf(current));
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the loop on detach; nothing shown here restarts it on reattach.
        removeCallbacks(animator);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (current == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // All frames have the logical screen size, so the wanted size stays the same from frame to
        // frame.
        int w = current.image.getWidth() + getPaddingLeft() + getPaddingRight();
        int h = current.image.getHeight() + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the wanted size within the parent's EXACTLY or AT_MOST limits.
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (current == null)
            return;
        dst.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // The whole bitmap is scaled into the padded area, so a view of a different size stretches
        // the image.
        canvas.drawBitmap(current.image, null, dst, null);
    }

    /**
     * GIF 解码器（GIF87a/89a）：读出逻辑屏幕、颜色表、图形控制扩展（延时、透明色、处理方式）和各帧的
     * LZW 数据，按处理方式把每帧合成到整幅画布上，得到一串 GifFrame。
     */
    static class GifDecoder {
        /**
         * LZW codes are at most 12 bits wide, so the code tables hold 4096 entries.
         */
        private static final int MAX_CODES = 4096;

        private final InputStream in;
        private final GifAction action;

        /**
         * first and last link the frames in decode order; GifView reads first and frameCount once
         * decoding ends.
         */
        GifFrame first, last;
        int frameCount;

        private int width, height;
        /**
         * Global color table, or null if the header has none; in that case every image needs a
         * table of its own.
         */
        private int[] gct;
        /** 画布（ARGB），disposal 3 时保存的上一幅画布 */
        private int[] canvas, saved;

        // 图形控制扩展，作用于下一帧
        private int delay, dispose;
        /**
         * Set by a graphic control extension and reset after each image, so they apply only to the
         * one image that follows.
         */
        private boolean transparency;
        private int transIndex;

        // 上一帧的位置与处理方式
        private int lastDispose, lx, ly, lw, lh;

        GifDecoder(InputStream is, GifAction action) {
            this.in = new BufferedInputStream(is);
            this.action = action;
        }

        /**
         * 解码全部帧。每解出一帧回调 parseOk(true, 帧序号，从 1 起)，结束时回调 parseOk(成功与否, -1)。
         */
        boolean decode() {
            boolean ok = false;
            try {
                readHeader();
                while (true) {
                    // 0x2C starts an image, 0x21 an extension and 0x3B is the trailer; 0x00 bytes
                    // between blocks are skipped.
                    int code = read();
                    if (code == 0x2C) {
                        readImage();
                    } else if (code == 0x21) {
                        readExtension();
                    } else if (code == 0x3B) {
                        // Success means at least one frame was decoded; a trailer straight after
                        // the header counts as a failure.
                        ok = frameCount > 0;
                        break;
                    } else if (code != 0x00) {
                        // 未知块，当作结束
                        ok = frameCount > 0;
                        break;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Errors are logged rather than thrown: the frames decoded so far stay linked, and
                // parseOk still gets the end call, with false.
                Log.e(TAG, "GIF decode error", e);
            }
            action.parseOk(ok, -1);
            return ok;
        }

        private void readHeader() throws IOException {
            if (read() != 'G' || read() != 'I' || read() != 'F')
                throw new IOException("not a GIF");
            // The three version bytes are read but not checked.
            read();
            read();
            read(); // 87a / 89a
            width = readShort();
            height = readShort();
            int packed = read();
            read(); // 背景色序号
            read(); // 像素宽高比
            if ((packed & 0x80) != 0)
                gct = readColorTable(2 << (packed & 7));
            // One ARGB canvas covers the whole logical screen; every frame is a full copy of it,
            // not just the changed rectangle.
            canvas = new int[width * height];
        }

        private void readExtension() throws IOException {
            int label = read();
            if (label == 0xF9) {
                // Only the 0xF9 block's fields are read; skipBlocks then consumes its terminator,
                // or all sub-blocks of any other extension.
                read(); // 块长度 4
                int packed = read();
                // Bits 2 to 4 of the packed byte: 2 clears the area to transparent and 3 restores
                // the earlier canvas, both before the next image.
                dispose = (packed >> 2) & 7;
                transparency = (packed & 1) != 0;
                // The field is in hundredths of a second, so 10 becomes 100 ms.
                delay = readShort() * 10; // 百分之一秒 -> 毫秒
                transIndex = read();
            }
            skipBlocks();
        }

        private void readImage() throws IOException {
            int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
            int packed = read();
            boolean interlace = (packed & 0x40) != 0;
            // A local table, when present, replaces the global one for this image only.
            int[] act = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : gct;
            if (act == null)
                throw new IOException("no color table");

            // 先按上一帧的处理方式还原画布
            if (lastDispose == 2) {
                for (int y = ly; y < ly + lh && y < height; y++)
                    for (int x = lx; x < lx + lw && x < width; x++)
                        canvas[y * width + x] = 0;
            } else if (lastDispose == 3 && saved != null) {
                System.arraycopy(saved, 0, canvas, 0, canvas.length);
            }
            if (dispose == 3)
                saved = canvas.clone();

            // Indices come in file order; for an interlaced image that order is by pass, not by
            // row.
            byte[] pixels = readLzw(iw * ih);

            int pass = 0, inc = 8, line = 0;
            for (int i = 0; i < ih; i++) {
                int row = i;
                if (interlace) {
                    // 隔行：第 1 遍 0,8,16..；第 2 遍 4,12..；第 3 遍 2,6,10..；第 4 遍 1,3,5..
                    while (line >= ih && pass < 3) {
                        // The loop handles small images where a pass starts past the last row:
                        // with ih 3, pass 1 would start at row 4, so it moves on to pass 2, giving
                        // rows 0, 2, 1.
                        pass++;
                        line = pass == 1 ? 4 : (pass == 2 ? 2 : 1);
                        inc = pass == 1 ? 8 : (pass == 2 ? 4 : 2);
                    }
                    row = line;
                    line += inc;
                }
                int y = iy + row;
                // Rows and columns outside the logical screen are skipped rather than wrapped into
                // the next row.
                if (y >= height)
                    continue;
                for (int x = 0; x < iw; x++) {
                    int px = ix + x;
                    int index = pixels[i * iw + x] & 0xFF;
                    // Transparent pixels and indices beyond the table leave the canvas as it is,
                    // so the earlier content shows through.
                    if (px >= width || index >= act.length || (transparency && index == transIndex))
                        continue;
                    canvas[y * width + px] = act[index];
                }
            }

            // createBitmap copies the int array, so later drawing on the canvas does not change
            // this frame.
            GifFrame frame = new GifFrame(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888), delay);
            if (first == null)
                first = frame;
            else
                last.nextFrame = frame;
            last = frame;
            frameCount++;

            // Remembered for the next image; the control fields are then reset, so an image
            // without its own extension gets delay 0, disposal 0 and no transparency.
            lastDispose = dispose;
            lx = ix;
            ly = iy;
            lw = iw;
            lh = ih;
            delay = 0;
            dispose = 0;
            transparency = false;
            // frameCount is 1 for the first frame, which is the value GifView checks for.
            action.parseOk(true, frameCount);
        }

        /**
         * LZW 解码一帧的像素序号。
         */
        private byte[] readLzw(int npix) throws IOException {
            int minCodeSize = read();
            // clear is 2^min and end is clear + 1, and codes start one bit wider than min: min 8
            // gives clear 256, end 257, first free code 258 and 9-bit codes.
            int clear = 1 << minCodeSize, end = clear + 1;
            int codeSize = minCodeSize + 1, codeMask = (1 << codeSize) - 1, avail = clear + 2;
            short[] prefix = new short[MAX_CODES];
            byte[] suffix = new byte[MAX_CODES];
            byte[] stack = new byte[MAX_CODES + 1];
            // Codes below clear stand for themselves, so their suffix is the index value.
            for (int c = 0; c < clear && c < MAX_CODES; c++)
                suffix[c] = (byte) c;

            byte[] out = new byte[npix];
            byte[] block = new byte[256];
            int blockLeft = 0, bi = 0, bits = 0, datum = 0, n = 0, old = -1;
            byte firstChar = 0;
            boolean terminated = false;

            while (n < npix) {
                while (bits < codeSize) {
                    // Sub-blocks of up to 255 bytes are read whole; a zero-length block ends the
                    // image data.
                    if (blockLeft == 0) {
                        blockLeft = read();
                        if (blockLeft == 0) {
                            terminated = true;
                            break;
                        }
                        readFully(block, blockLeft);
                        bi = 0;
                    }
                    // Bits are gathered least significant first, which is how GIF packs codes.
                    datum |= (block[bi++] & 0xFF) << bits;
                    bits += 8;
                    blockLeft--;
                }
                if (terminated)
                    break;
                int code = datum & codeMask;
                datum >>>= codeSize;
                bits -= codeSize;

                // Clear resets the code width and the table, and the next code is read as a plain
                // index.
                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    avail = clear + 2;
                    old = -1;
                    continue;
                }
                if (code == end)
                    break;
                // The first code after a reset has no earlier string to extend, so it is written
                // out directly.
                if (old == -1) {
                    if (code >= clear)
                        break; // 损坏的数据
                    out[n++] = suffix[code];
                    firstChar = suffix[code];
                    old = code;
                    continue;
                }
                // A code may be at most the next free slot; a larger one stops decoding, and the
                // unfilled rest of out stays index 0.
                if (code > avail)
                    break; // 损坏的数据

                int inCode = code, top = 0;
                if (code == avail) {
                    // 码还未进表：它是上一串加上上一串的首字符
                    stack[top++] = firstChar;
                    code = old;
                }
                // Walks the prefix chain backwards and pushes each suffix; the pops below then
                // write the string in forward order.
                while (code >= clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                firstChar = suffix[code];
                stack[top++] = firstChar;

                // The new entry is the previous string plus this string's first character; the
                // width grows when avail reaches a power of two (with min 8, from 9 to 10 bits at
                // 512) and stays at 12 bits once the table is full.
                if (avail < MAX_CODES) {
                    prefix[avail] = (short) old;
                    suffix[avail] = firstChar;
                    avail++;
                    if ((avail & codeMask) == 0 && avail < MAX_CODES) {
                        codeSize++;
                        codeMask = (1 << codeSize) - 1;
                    }
                }
                old = inCode;
                // Output stops at npix, so surplus codes cannot write past the array.
                while (top > 0 && n < npix)
                    out[n++] = stack[--top];
            }

            // 跳过本帧剩余的数据块（当前块已整块读入）
            if (!terminated)
                skipBlocks();
            return out;
        }

        private int[] readColorTable(int ncolors) throws IOException {
            byte[] c = new byte[ncolors * 3];
            readFully(c, c.length);
            int[] tab = new int[ncolors];
            // Each entry becomes opaque ARGB from an RGB triple, e.g. bytes FF 00 80 give
            // 0xFFFF0080.
            for (int i = 0; i < ncolors; i++)
                tab[i] = 0xFF000000 | ((c[i * 3] & 0xFF) << 16) | ((c[i * 3 + 1] & 0xFF) << 8) | (c[i * 3 + 2] & 0xFF);
            return tab;
        }

        private void skipBlocks() throws IOException {
            byte[] block = new byte[256];
            int size;
            // Reads sub-blocks until the 0 terminator; read throws at end of input, so a truncated
            // file ends decoding.
            while ((size = read()) > 0)
                readFully(block, size);
        }

        private int read() throws IOException {
            int b = in.read();
            if (b < 0)
                throw new EOFException("GIF ended early");
            return b;
        }

        private int readShort() throws IOException {
            // Little-endian, e.g. bytes 0x40 0x01 give 320.
            return read() | (read() << 8);
        }

        private void readFully(byte[] b, int len) throws IOException {
            int off = 0;
            while (off < len) {
                // A read may return fewer bytes than asked for, so it loops until len bytes are
                // in.
                int r = in.read(b, off, len - off);
                if (r < 0)
                    throw new EOFException("GIF ended early");
                off += r;
            }
        }
    }
}
