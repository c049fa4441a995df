package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * Stand-in for com.waynejo.androidndkgif.GifDecoder (a native decoder from JitPack, not served),
 * with the call the app makes: {@link #loadUsingIterator(String)}. The decoding is handed to the
 * served com.github.bumptech.glide:gifdecoder.
 */
public class GifDecoder {

    /** The frames of the GIF at {@code filePath}, or null when it can not be read as a GIF. */
    public GifIterator loadUsingIterator(String filePath) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(filePath).toPath());
        } catch (IOException e) {
            return null;
        }
        GifHeader header;
        try {
            header = new GifHeaderParser().setData(bytes).parseHeader();
        } catch (RuntimeException e) {
            // A file cut short (or no GIF at all) runs the parser past its end.
            return null;
        }
        if (header.getStatus() != com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK
                || header.getNumFrames() <= 0) {
            return null;
        }
        SimpleBitmapProvider provider = new SimpleBitmapProvider();
        StandardGifDecoder decoder = new StandardGifDecoder(provider, header, ByteBuffer.wrap(bytes));
        decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
        return new GifIterator(decoder, provider);
    }

    private static final class SimpleBitmapProvider
            implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
