/*
 * Pulls text out of the visible web page, a picked image or PDF, or a downloaded http(s) resource,
 * and shows it in an editable dialog that can be copied or shared. screen, local and remote are
 * the entry points. Files are first copied into cache temp files, then ready checks the header and
 * either opens a PdfWindow or runs Tesseract OCR. Heavy work runs on one worker thread, and
 * results return to the UI thread through runOnUiThread. The busy flag allows one job at a time.
 * close() sets closed, which stops late callbacks, then tears down windows, dialogs and temp
 * files.
 */
package com.obrovio.quietbrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageTextContent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class TextTools {
    /**
     * Work run on the worker thread: the returned string becomes the dialog text, and any
     * exception's message becomes the error text.
     */
    interface Job { String run() throws Exception; }

    /**
     * One thread runs downloads, decoding, OCR, PDF rendering and temp-file deletion in submission
     * order, so the PdfRenderer is never used by two tasks at once and close's cleanup runs after
     * work already queued.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final MainActivity activity;
    /**
     * Read and written on the UI thread: it is set when a job starts and cleared in the
     * runOnUiThread callback that ends it, so a second read or open is refused until then.
     */
    boolean busy = false;
    /**
     * Volatile because worker tasks such as limitedCopy check it to stop early after close() runs
     * on the UI thread.
     */
    volatile boolean closed = false;
    /**
     * Tracked so that close() can dispose every open PDF window and dismiss every progress or PDF
     * dialog still showing.
     */
    final ArrayList<PdfWindow> pdfs = new ArrayList<>();
    final ArrayList<Dialog> dialogs = new ArrayList<>();
    /**
     * Synchronized because the worker adds and removes files while the cleanup task queued by
     * close() iterates a snapshot of them.
     */
    final Set<File> temp = Collections.synchronizedSet(new HashSet<>());

    TextTools(MainActivity activity) { this.activity = activity; }

    /**
     * Silently dropped once the tools are closed or the activity is finishing, so late callbacks
     * never build a dialog on a dying activity.
     */
    void error(String message) {
        if (closed || activity.isFinishing()) return;
        new AlertDialog.Builder(activity).setTitle("Text tools")
                .setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Null or whitespace-only text becomes an error hint instead of an empty dialog. Copy and
     * Share read the box's current contents, so the user's corrections to the OCR are what gets
     * copied or shared.
     */
    void result(String title, String text) {
        if (closed || activity.isFinishing()) return;
        if (text == null || text.trim().isEmpty()) {
            error("No readable text found. Try a larger, clearer image or zoom in and read the screen again.");
            return;
        }
        EditText box = new EditText(activity);
        box.setText(text);
        box.setTextSize(16);
        box.setGravity(Gravity.TOP);
        box.setMinLines(6);
        box.setTextIsSelectable(true);
        ScrollView wrap = new ScrollView(activity);
        wrap.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        wrap.addView(box);
        new AlertDialog.Builder(activity).setTitle(title)
                .setMessage("Review OCR for mistakes before using it.")
                .setView(wrap)
                .setPositiveButton("Copy All", (d, w) -> ((ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Recognized text", box.getText().toString())))
                .setNeutralButton("Share", (d, w) -> activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, box.getText().toString()), "Share text")))
                .setNegativeButton("Close", null).show();
    }

    /**
     * Runs the job on the worker behind a non-cancelable progress dialog, then hands the outcome
     * back to the UI thread as either result or error.
     */
    void recognize(String title, Job job) {
        if (busy) {
            error("Text recognition is already running.");
            return;
        }
        busy = true;
        ProgressDialog progress = ProgressDialog.show(activity, "Reading text",
                "Processing on this device…", true, false);
        dialogs.add(progress);
        worker.execute(() -> {
            String value = null; String failure = null;
            try { value = job.run(); }
            catch (Throwable e) {
                // A Throwable with no message gets a generic suggestion instead of the text
                // "null".
                failure = "Could not read this content. " + (e.getMessage() == null ? "Try another image or PDF." : e.getMessage());
            }
            String finalValue = value; String finalFailure = failure;
            activity.runOnUiThread(() -> {
                // Cleared before the closed check so the flag is released even when the activity
                // is going away.
                busy = false;
                if (closed || activity.isFinishing()) return;
                progress.dismiss();
                if (finalFailure != null) error(finalFailure);
                else result(title, finalValue);
            });
        });
    }

    /**
     * Recognizes English text in the bitmap with Tesseract and recycles the bitmap in every
     * outcome, so callers must not use it afterwards. On first use the traineddata asset is copied
     * into files/ocr/tessdata.
     */
    String ocr(Bitmap source) throws Exception {
        if (source == null) throw new IOException("The image format could not be decoded.");
        File data = new File(activity.getFilesDir(), "ocr");
        File traineddata = new File(data, "tessdata/eng.traineddata");
        if (!traineddata.exists()) {
            traineddata.getParentFile().mkdirs();
            // The copy goes to a temporary .part file that is then renamed, so an interrupted copy
            // never leaves a truncated eng.traineddata that the exists check above would later
            // accept.
            File partial = File.createTempFile("eng-", ".part", traineddata.getParentFile());
            try (InputStream input = activity.getAssets().open("tessdata/eng.traineddata");
                 OutputStream output = new FileOutputStream(partial)) {
                byte[] buf = new byte[32768]; int n;
                while ((n = input.read(buf)) != -1) output.write(buf, 0, n);
            }
            if (!partial.renameTo(traineddata)) throw new IOException("Could not initialize OCR data.");
        }
        TessBaseAPI ocr = new TessBaseAPI();
        String result = null;
        try {
            // The path passed is the parent of the tessdata folder, which is where the traineddata
            // was placed above.
            if (!ocr.init(data.getAbsolutePath(), "eng", 1))
                throw new IOException("OCR engine could not initialize.");
            ocr.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO);
            ocr.setImage(source);
            result = ocr.getUTF8Text();
            // Falls back to sparse-text segmentation when automatic layout finds nothing. Setting
            // the image again clears the first result, so the text is recognized anew.
            if (result == null || result.trim().isEmpty()) {
                ocr.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT);
                ocr.setImage(source);
                result = ocr.getUTF8Text();
            }
            return result;
        } finally {
            // Both the native engine and the source bitmap are released even when init fails or
            // recognition throws.
            ocr.recycle();
            source.recycle();
        }
    }

    /**
     * Copies the current WebView's on-screen pixels from the window, at the view's window
     * position, into a bitmap, then runs OCR on it. The callback runs on the main looper and
     * checks busy again, because another job may have started while the copy was pending. In that
     * case the frame is discarded with a capture error.
     */
    void screen() {
        if (busy) { error("Text recognition is already running."); return; }
        WebView web = activity.current;
        int[] loc = new int[2]; web.getLocationInWindow(loc);
        int width = web.getWidth(), height = web.getHeight();
        // A WebView that has not been laid out reports zero size, and Bitmap.createBitmap rejects
        // a zero dimension.
        if (width < 1 || height < 1) { error("The page is not ready yet."); return; }
        try {
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            PixelCopy.request(activity.getWindow(), new Rect(loc[0], loc[1], loc[0] + width, loc[1] + height),
                    frame, copied -> {
                        if (copied != PixelCopy.SUCCESS || closed || busy) {
                            frame.recycle();
                            error("Could not capture this page. Try opening the image or PDF file instead.");
                        } else recognize("Text from visible screen", () -> ocr(frame));
                    }, new Handler(Looper.getMainLooper()));
        } catch (Throwable e) { error("Could not capture this page."); }
    }

    void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"})
                .addCategory(Intent.CATEGORY_OPENABLE);
        // Request code 81 identifies this pick when the activity receives the chosen document.
        activity.startActivityForResult(intent, 81);
    }

    /**
     * Creates a uniquely named file in the cache, under a separate folder in private mode. The
     * file is registered in temp so that close() deletes it if the job never erases it.
     */
    File freshFile() throws IOException {
        File root = new File(activity.getCacheDir(), activity.privateMode() ? "private-documents" : "documents");
        root.mkdirs();
        File result = File.createTempFile("quiet-document-", ".tmp", root);
        temp.add(result);
        return result;
    }

    /**
     * The result of delete is ignored, and the file is unregistered either way.
     */
    void erase(File file) { file.delete(); temp.remove(file); }

    /**
     * Streams input into target and aborts with IOException once the running total passes 25 MB
     * (26,214,400 bytes), or when the tools close or the thread is interrupted. The limit is
     * checked before writing, so the chunk that crosses it is never written. A partial file is
     * left for the caller to erase.
     */
    void limitedCopy(InputStream input, File target) throws IOException {
        try (OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[32768]; int total = 0, count;
            while ((count = input.read(buffer)) != -1) {
                if (closed || Thread.currentThread().isInterrupted()) throw new IOException("Operation canceled.");
                total += count;
                if (total > 25 * 1024 * 1024) throw new IOException("File exceeds the 25 MB limit.");
                output.write(buffer, 0, count);
            }
        }
    }

    /**
     * Copies the picked content URI into a temp file on the worker and passes it to ready. Any
     * failure erases the copy and reports through failOpen, which also clears busy.
     */
    void local(Uri uri) {
        if (busy) { error("Text recognition is already running."); return; }
        busy = true;
        ProgressDialog progress = ProgressDialog.show(activity, "Opening file", "Reading file…", true, false);
        dialogs.add(progress);
        worker.execute(() -> {
            File file = null;
            try {
                file = freshFile();
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException("File not available.");
                    limitedCopy(input, file);
                }
                ready(file, progress);
            } catch (Throwable e) {
                if (file != null) erase(file);
                failOpen(progress, e);
            }
        });
    }

    void remote(String url) {
        if (busy) { error("Text recognition is already running."); return; }
        // Any scheme other than http or https is refused before busy is set, so nothing needs
        // undoing.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            error("This resource uses a browser-only address. Use Read visible screen, or save it and open the file.");
            return;
        }
        // Read here, on the UI thread, because WebView settings cannot be touched from the worker.
        String userAgent = activity.current.getSettings().getUserAgentString();
        busy = true;
        ProgressDialog progress = ProgressDialog.show(activity, "Opening document", "Loading selected resource…", true, false);
        dialogs.add(progress);
        worker.execute(() -> {
            File file = null;
            try {
                file = freshFile();
                URL current = new URL(url);
                boolean done = false;
                // Redirects are followed by hand so an https -> http downgrade can be refused.
                for (int redirects = 0; redirects < 6; redirects++) {
                    String protocol = current.getProtocol();
                    if (!protocol.equals("https") && !protocol.equals("http")) throw new IOException("Unsupported resource address.");
                    HttpURLConnection connection = (HttpURLConnection) current.openConnection();
                    try {
                        connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
                        connection.setInstanceFollowRedirects(false);
                        connection.setRequestProperty("User-Agent", userAgent);
                        // The WebView's cookies for each hop's URL are sent, so resources that
                        // depend on the page's session load the same way they do in the browser.
                        String cookies = CookieManager.getInstance().getCookie(current.toString());
                        if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                        int status = connection.getResponseCode();
                        if (status >= 300 && status < 400) {
                            String location = connection.getHeaderField("Location");
                            if (location == null) throw new IOException("Redirect has no destination.");
                            // Relative Location values are resolved against the current URL.
                            URL next = new URL(current, location);
                            if (current.getProtocol().equals("https") && next.getProtocol().equals("http"))
                                throw new IOException("Insecure redirect was refused.");
                            current = next; continue;
                        }
                        if (status != 200) throw new IOException("Server returned " + status + ". Save the file or use Read visible screen.");
                        // A declared length over the limit is refused before reading. An unknown
                        // length (-1) passes, and limitedCopy enforces the limit while streaming.
                        if (connection.getContentLengthLong() > 25L * 1024 * 1024)
                            throw new IOException("File exceeds the 25 MB limit.");
                        try (InputStream input = connection.getInputStream()) { limitedCopy(input, file); }
                        done = true; break;
                    } finally { connection.disconnect(); }
                }
                if (!done) throw new IOException("Too many redirects.");
                ready(file, progress);
            } catch (Throwable e) {
                if (file != null) erase(file);
                failOpen(progress, e);
            }
        });
    }

    /**
     * Runs on the worker. Files starting with "%PDF-" open in a PdfWindow on the UI thread, which
     * then owns the file. Anything else is decoded as an image, its file is erased, and OCR runs
     * on this thread. Exceptions propagate to the caller's catch, which erases the file and calls
     * failOpen.
     */
    void ready(File file, ProgressDialog progress) throws Exception {
        byte[] head = new byte[5];
        try (InputStream input = new FileInputStream(file)) { input.read(head); }
        String magic = new String(head, "US-ASCII");
        if (magic.equals("%PDF-")) {
            activity.runOnUiThread(() -> {
                busy = false;
                // If the tools closed while loading, no window will take ownership of the file, so
                // it is deleted here.
                if (closed) { erase(file); return; }
                progress.dismiss();
                // Construction failure, including an encrypted PDF rejected by PdfRenderer, erases
                // the file and shows the password hint.
                try { new PdfWindow(file).open(); }
                catch (Throwable e) { erase(file); error("Could not open this PDF. Password-protected PDFs are not supported."); }
            });
        } else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the dimensions without allocating pixels. For an
            // undecodable file the dimensions stay non-positive, sample stays 1, the full decode
            // returns null, and ocr throws "could not be decoded".
            BitmapFactory.decodeFile(file.getPath(), bounds);
            int sample = 1;
            while (bounds.outWidth / sample > 2400 || bounds.outHeight / sample > 2400) sample *= 2;
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sample;
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap image = BitmapFactory.decodeFile(file.getPath(), decodeOptions);
            // Deleted before OCR because only the decoded bitmap is needed from here on.
            erase(file);
            String text = ocr(image);
            activity.runOnUiThread(() -> { busy = false; if (!closed) { progress.dismiss(); result("Text from image", text); } });
        }
    }

    /**
     * Reports an open or download failure and clears busy on the UI thread. The progress dialog is
     * left to close() when the tools are already closed.
     */
    void failOpen(ProgressDialog progress, Throwable error) {
        activity.runOnUiThread(() -> {
            busy = false;
            if (closed || activity.isFinishing()) return;
            progress.dismiss();
            error("Could not open this resource. " + (error.getMessage() == null ? "" : error.getMessage()));
        });
    }

    /**
     * closed is set first so in-flight tasks and callbacks stop. PDF windows are then disposed,
     * which queues renderer closing and file deletion. Dialogs are dismissed and the temp-file
     * sweep is queued. shutdown lets queued tasks finish but accepts no new ones.
     */
    void close() {
        closed = true;
        for (PdfWindow pdf : new ArrayList<>(pdfs)) pdf.dispose();
        // Dismissing a PDF dialog here calls dispose again through its listener, and the ended
        // flag makes that second call a no-op.
        for (Dialog dialog : new ArrayList<>(dialogs)) if (dialog.isShowing()) dialog.dismiss();
        worker.execute(() -> { for (File file : temp.toArray(new File[0])) erase(file); });
        worker.shutdown();
    }

    /**
     * Full-screen dialog showing one rendered page at a time, with previous, next and "Copy page
     * text" buttons. It owns the PdfRenderer and the temp file until dispose.
     */
    class PdfWindow {
        final File file; Dialog dialog; PdfRenderer renderer;
        int page = 0; ImageView preview; TextView label; Bitmap shown;
        Button prev, next, read; volatile boolean ended = false;

        PdfWindow(File file) { this.file = file; }
        void open() throws Exception {
            // If PdfRenderer rejects the file, the descriptor is closed here. Otherwise the
            // renderer takes ownership of it and closes it in renderer.close().
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            try { renderer = new PdfRenderer(descriptor); }
            catch (Throwable e) { descriptor.close(); throw e; }
            dialog = new Dialog(activity);
            LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(activity.dp(8), activity.dp(12), activity.dp(8), activity.dp(12));
            label = new TextView(activity); label.setTextSize(18); root.addView(label);
            ScrollView contentScroll = new ScrollView(activity); preview = new ImageView(activity);
            preview.setAdjustViewBounds(true); contentScroll.addView(preview,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A height of 0 with weight 1 lets the scrolling preview fill whatever space the label
            // and button row leave.
            root.addView(contentScroll, new LinearLayout.LayoutParams(-1, 0, 1));
            LinearLayout buttons = new LinearLayout(activity); root.addView(buttons);
            prev = button(buttons, "‹", () -> show(page - 1));
            read = button(buttons, "Copy page text", this::read);
            next = button(buttons, "›", () -> show(page + 1));
            button(buttons, "Close", () -> dialog.dismiss());
            // Every dismissal path (the Close button, back, or close()) runs dispose through this
            // listener.
            dialog.setContentView(root); dialog.setOnDismissListener(d -> dispose()); pdfs.add(this); dialogs.add(dialog); dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            show(0);
        }
        /**
         * Made idempotent by ended. Renderer closing and file deletion are queued on the worker,
         * so they run after any page render or read already queued rather than alongside it.
         */
        void dispose() {
            if (ended) return; ended = true; pdfs.remove(this);
            worker.execute(() -> { renderer.close(); erase(file); });
            if (shown != null) { preview.setImageDrawable(null); shown.recycle(); shown = null; }
        }
        Button button(LinearLayout parent, String text, Runnable task) {
            Button value = new Button(activity); value.setText(text); parent.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
            value.setOnClickListener(v -> task.run()); return value;
        }
        /**
         * While a page loads every button is off. Previous and next are also bounded by the first
         * and last page.
         */
        void enabled(boolean state) {
            prev.setEnabled(state && page > 0); next.setEnabled(state && page < renderer.getPageCount() - 1); read.setEnabled(state);
        }
        Bitmap render(PdfRenderer.Page pdfPage) {
            // Scales the longer side to 2200 px, capped at 2.5×. For a 612×792 page, 2200/792 ≈
            // 2.78 is capped to 2.5, giving a 1530×1980 bitmap. Math.max keeps each side at least
            // one pixel.
            float scale = Math.min(2.5f, 2200f / Math.max(pdfPage.getWidth(), pdfPage.getHeight()));
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int)(pdfPage.getWidth() * scale)), Math.max(1, (int)(pdfPage.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            // The page is drawn over the bitmap's existing pixels, so filling it white first gives
            // display and OCR a paper background instead of transparency.
            bitmap.eraseColor(Color.WHITE);
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        }
        /**
         * Out-of-range requests are ignored. The page is rendered on the worker and swapped in on
         * the UI thread unless the window or the tools ended meanwhile, in which case the new
         * bitmap is recycled. The old bitmap is recycled only after the view stops referencing it.
         */
        void show(int value) {
            if (value < 0 || value >= renderer.getPageCount()) return;
            page = value; enabled(false); label.setText("Page " + (page + 1) + " of " + renderer.getPageCount() + " • loading…");
            worker.execute(() -> {
                try {
                    Bitmap bitmap;
                    try (PdfRenderer.Page pdfPage = renderer.openPage(value)) { bitmap = render(pdfPage); }
                    activity.runOnUiThread(() -> {
                        if (ended || closed) { bitmap.recycle(); return; }
                        if (shown != null) { preview.setImageDrawable(null); shown.recycle(); }
                        shown = bitmap; preview.setImageBitmap(bitmap);
                        label.setText("Page " + (page + 1) + " of " + renderer.getPageCount()); enabled(true);
                    });
                } catch (Throwable e) { activity.runOnUiThread(() -> { if (!ended) { error("Could not render this PDF page."); dialog.dismiss(); } }); }
            });
        }
        /**
         * Captures the page index at tap time and runs through recognize, so busy applies. From
         * API 35, the page's embedded text is used first, joining each text block with a newline.
         * If that text is empty or extraction throws, OCR runs on a fresh render instead.
         */
        void read() {
            int p = page;
            recognize("PDF page " + (p + 1), () -> {
                // Covers a window closed between the tap and the worker reaching this job, when
                // the renderer may already be closed.
                if (ended) throw new IOException("PDF closed.");
                try (PdfRenderer.Page pdfPage = renderer.openPage(p)) {
                    if (Build.VERSION.SDK_INT >= 35) {
                        try {
                            StringBuilder out = new StringBuilder();
                            for (PdfPageTextContent column : pdfPage.getTextContents())
                                out.append(column.getText()).append('\n');
                            if (out.toString().trim().length() > 0) return out.toString();
                        } catch (Exception ignored) { }
                    }
                    return ocr(render(pdfPage));
                }
            });
        }
    }
}
