package com.waynejo.androidndkgif;

import com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Stand-in for com.waynejo.androidndkgif.GifIterator: walks the frames of a GIF one at a time.
 * The decoding is done by Glide's served gifdecoder ({@link StandardGifDecoder}).
 */
public class GifIterator implements Iterator<GifImage> {
    private StandardGifDecoder decoder;
    private final BitmapProvider provider;
    private int index;

    GifIterator(StandardGifDecoder decoder, BitmapProvider provider) {
        this.decoder = decoder;
        this.provider = provider;
    }

    @Override
    public boolean hasNext() {
        return decoder != null && index < decoder.getFrameCount();
    }

    @Override
    public GifImage next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        decoder.advance();
        android.graphics.Bitmap frame = decoder.getNextFrame();
        if (frame == null) {
            throw new IllegalStateException("GIF frame " + index + " can not be decoded");
        }
        // The decoder reuses its bitmaps for the frames after this one, so the caller gets a copy.
        android.graphics.Bitmap copy = frame.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
        provider.release(frame);
        int delay = decoder.getDelay(decoder.getCurrentFrameIndex());
        index++;
        return new GifImage(copy, delay);
    }

    public void close() {
        if (decoder != null) {
            decoder.clear();
            decoder = null;
        }
    }
}
