/*
 * Stand-in for the device's native PDF layer (android.graphics.pdf.PdfProcessor), which
 * Robolectric does not have. A Robolectric shadow, registered for every test in
 * robolectric.properties, so the app's own PdfRenderer calls run unchanged; it keeps only what
 * PdfRenderer and PdfRenderer.Page reach from TextTools and hands the work on to Apache PDFBox.
 */
package com.obrovio.quietbrowser.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.graphics.pdf.content.PdfPageTextContent;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private PDDocument document;

    @Implementation
    protected void __constructor__() {}

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        ensurePdfDestroyed();
        FileInputStream stream = new FileInputStream(input.getFileDescriptor());
        stream.getChannel().position(0);
        document = Loader.loadPDF(stream.readAllBytes());
    }

    @Implementation
    protected int getNumPages() { return document.getNumberOfPages(); }

    @Implementation
    protected int getPageWidth(int page) { return (int) box(page).getWidth(); }

    @Implementation
    protected int getPageHeight(int page) { return (int) box(page).getHeight(); }

    /** The crop box's size as the page is shown: a page rotated by 90 or 270 degrees is turned. */
    private PDRectangle box(int page) {
        PDRectangle box = document.getPage(page).getCropBox();
        return document.getPage(page).getRotation() % 180 == 0 ? box : new PDRectangle(box.getHeight(), box.getWidth());
    }

    /**
     * Draws the page, rotated as it is shown and scaled to the bitmap's width, over what the
     * bitmap holds; clip and matrix are left to their defaults.
     */
    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean forPrinting) {
        try {
            float scale = bitmap.getWidth() / box(page).getWidth();
            BufferedImage image = new PDFRenderer(document).renderImage(page, scale, org.apache.pdfbox.rendering.ImageType.ARGB);
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage ground = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            ground.setRGB(0, 0, width, height, pixels, 0, width);
            Graphics2D graphics = ground.createGraphics();
            graphics.drawImage(image, 0, 0, null);
            graphics.dispose();
            ground.getRGB(0, 0, width, height, pixels, 0, width);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected List<PdfPageTextContent> getPageTextContents(int page) {
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(page + 1);
            stripper.setEndPage(page + 1);
            return Collections.singletonList(new PdfPageTextContent(stripper.getText(document)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void retainPage(int page) {}

    @Implementation
    protected void releasePage(int page) {}

    @Implementation
    protected void ensurePdfDestroyed() {
        if (document == null) return;
        try { document.close(); } catch (IOException ignored) {}
        document = null;
    }
}
