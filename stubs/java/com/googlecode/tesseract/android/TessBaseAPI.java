/*
 * Stand-in for the Tesseract4Android OCR library's TessBaseAPI (com.googlecode.tesseract.android,
 * tess-two's successor; engine mode 1 is Tesseract 4's LSTM-only engine), whose Android build
 * carries native code that cannot run here. It keeps only the members that
 * TextTools calls and does real recognition by handing the bitmap's pixels on to Debian's
 * tesseract-ocr command-line program, with the given tessdata folder, language, engine mode and
 * page segmentation mode. As in the library, a recognized text is kept until an image is set
 * again.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TessBaseAPI {
    public static final class PageSegMode {
        public static final int PSM_AUTO = 3;
        public static final int PSM_SPARSE_TEXT = 11;
    }

    private File tessdata;
    private String language;
    private int engineMode;
    private int pageSegMode = PageSegMode.PSM_AUTO;
    private File image;
    private String text;

    public boolean init(String datapath, String language, int ocrEngineMode) {
        File folder = new File(datapath, "tessdata");
        if (!new File(folder, language + ".traineddata").isFile()) return false;
        tessdata = folder; this.language = language; engineMode = ocrEngineMode;
        return true;
    }

    public void setPageSegMode(int mode) { pageSegMode = mode; }

    /** Writes the pixels, laid over white, as a binary PPM file that tesseract reads. */
    public void setImage(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            clearImage();
            image = File.createTempFile("tess-", ".ppm");
            try (OutputStream out = new FileOutputStream(image)) {
                out.write(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                byte[] rgb = new byte[pixels.length * 3];
                for (int i = 0; i < pixels.length; i++) {
                    int alpha = Color.alpha(pixels[i]);
                    rgb[i * 3] = (byte) over(Color.red(pixels[i]), alpha);
                    rgb[i * 3 + 1] = (byte) over(Color.green(pixels[i]), alpha);
                    rgb[i * 3 + 2] = (byte) over(Color.blue(pixels[i]), alpha);
                }
                out.write(rgb);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not pass the image to tesseract", e);
        }
    }

    private static int over(int channel, int alpha) { return (channel * alpha + 255 * (255 - alpha)) / 255; }

    public String getUTF8Text() {
        if (image == null || tessdata == null) return null;
        if (text != null) return text;
        try {
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout",
                    "--tessdata-dir", tessdata.getPath(), "-l", language,
                    "--oem", String.valueOf(engineMode), "--psm", String.valueOf(pageSegMode),
                    // No page separator (a form feed) after the text, as getUTF8Text gives none.
                    "-c", "page_separator=")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) { in.transferTo(output); }
            return text = process.waitFor() == 0 ? output.toString(StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private void clearImage() {
        if (image != null) image.delete();
        image = null; text = null;
    }

    public void recycle() { clearImage(); tessdata = null; }
}
