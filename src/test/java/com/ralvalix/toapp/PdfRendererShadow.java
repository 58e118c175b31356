/*
 * Replaces PdfRenderer in Robolectric tests with a version that scans the raw file bytes instead
 * of rendering them. The constructor reads the whole descriptor, counts page objects and picks up
 * one page size. openPage builds a real Page and gives its own shadow that size, so every page
 * reports the same width and height. Rendering and closing do nothing.
 */
package com.ralvalix.toapp;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test shadow of PdfRenderer: Robolectric has no PDF engine, so this reads the page count and the
 * first page's size from the file itself; pages render blank. Used with @Config(shadows = ...).
 */
@Implements(PdfRenderer.class)
public class PdfRendererShadow {

    /**
     * The renderer being shadowed; openPage passes it to each Page constructor.
     */
    @RealObject
    private PdfRenderer real;
    private int pageCount;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
            in.transferTo(bytes);
        }
        // ISO-8859-1 maps each byte to exactly one char, so binary sections survive and PDF
        // keywords can be matched as text.
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        // The lookahead skips /Pages tree nodes, so only leaf page objects add to the count; with
        // no match the count stays 0.
        Matcher pages = Pattern.compile("/Type\\s*/Page(?![a-z])").matcher(text);
        while (pages.find()) {
            pageCount++;
        }
        // Only a MediaBox that starts at 0 0 and has integer corners matches, and only the first
        // match in the file is used.
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)").matcher(text);
        boolean sized = box.find();
        // With no match the size falls back to 612 by 792.
        width = sized ? Integer.parseInt(box.group(1)) : 612;
        height = sized ? Integer.parseInt(box.group(2)) : 792;
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Page has no public constructor, so it is built by reflection; Robolectric sends that
        // call to PageShadow's constructor, which records the index.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        PageShadow shadow = org.robolectric.shadow.api.Shadow.extract(page);
        // The size is set after construction because the page shadow's constructor receives only
        // the renderer and the index.
        shadow.size(width, height);
        return page;
    }

    @Implementation
    protected void close() {
    }

    /** A page of the shadowed renderer: index and size; render leaves the bitmap blank. */
    @Implements(PdfRenderer.Page.class)
    public static class PageShadow {
        /**
         * Stored as given; nothing checks it against the page count.
         */
        private int index;
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.index = index;
        }

        void size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
