package com.obrovio.quietbrowser;

import static com.obrovio.quietbrowser.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 14 and 15: copy text by OCR and the PDF reader, started from the app's menus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextToolsTest {
    /**
     * Holds the generated PNG, the PDF and the keystore; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    HttpServer server;
    String base;
    MainActivity activity;

    @Before public void serve() throws Exception {
        activity = start();
        // Both files are rendered once and their bytes kept, so each request is served from
        // memory.
        byte[] image = Files.readAllBytes(image("QUIET BROWSER READS").toPath()), pdf = Files.readAllBytes(pdf().toPath());
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /slow.png holds its request for 1.5 seconds and then falls through to a 404, since
            // it has no body below; the error test uses it to keep one recognition running while a
            // second one is asked for.
            if (path.equals("/slow.png")) try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
            byte[] body = path.equals("/words.png") ? image : path.equals("/paper.pdf") ? pdf : null;
            // A length of -1 sends headers with no body, which is used for the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void stop() { server.stop(0); }

    /** An HTTPS server on 127.0.0.1, with a self-signed key that this JVM trusts, that redirects to {@code target}. */
    HttpsServer redirecting(String target) throws Exception {
        File store = new File(folder.getRoot(), "tls.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "tls",
                "-dname", "CN=127.0.0.1", "-keystore", store.getPath(), "-storepass", "secret", "-storetype", "PKCS12")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "secret".toCharArray()); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", target);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        https.start();
        return https;
    }

    /**
     * Black 64-pixel text with its baseline at (30, 100) on a white 900×160 PNG, so one line of
     * words sits inside the image.
     */
    File image(String words) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(900, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(64);
        new Canvas(bitmap).drawText(words, 30, 100, paint);
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return file;
    }

    /**
     * Each page is a default PDFBox page with one line of 24-point Helvetica 700 points up from
     * the bottom edge. The two lines differ, so the read test can tell page 2 from page 1.
     */
    File pdf() throws Exception {
        File file = folder.newFile();
        try (PDDocument document = new PDDocument()) {
            for (String text : new String[]{"First page words", "Second page words"}) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.beginText(); stream.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    stream.newLineAtOffset(72, 700); stream.showText(text); stream.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    String recognized() {
        // Waits for the result dialog in particular: a showing alert whose content view is a
        // ScrollView, with the EditText as its first child.
        await(() -> alert() != null && alert().isShowing() && shadowOf(alert()).getView() instanceof android.widget.ScrollView);
        return ((EditText) ((ViewGroup) shadowOf(alert()).getView()).getChildAt(0)).getText().toString();
    }

    TextTools.PdfWindow reader(String page) {
        // Only the first reader window is watched, and it is returned once its label shows the
        // wanted text, such as "Page 2 of 2".
        await(() -> !activity.textTools.pdfs.isEmpty() && activity.textTools.pdfs.get(0).label.getText().toString().equals(page));
        return activity.textTools.pdfs.get(0);
    }

    void pick(File file) {
        menu(activity, "Copy text from image / PDF");
        choose("Open image or PDF file");
        // Answers the pending picker request with the file's URI; the request itself must have
        // been ACTION_OPEN_DOCUMENT.
        Intent request = reply(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    }

    void address(String url) {
        menu(activity, "Copy text from image / PDF");
        choose("Open image or PDF address");
        ((EditText) shadowOf(alert()).getView()).setText(url);
        ok();
    }

    @Test public void imageFileGivesItsWords() throws Exception {
        pick(image("PLAIN PRINTED WORDS"));
        assertEquals("PLAIN PRINTED WORDS", recognized().trim());
        assertEquals("Text from image", title());
    }

    @Test public void pdfFileOpensTheReaderWithPagesAndPageText() throws Exception {
        pick(pdf());
        TextTools.PdfWindow window = reader("Page 1 of 2");
        // On page 1 the back button is disabled; the clicks that follow walk to page 2, back to 1
        // and forward again before reading.
        assertFalse(window.prev.isEnabled());
        window.next.performClick();
        reader("Page 2 of 2");
        window.prev.performClick();
        reader("Page 1 of 2");
        window.next.performClick();
        reader("Page 2 of 2").read.performClick();
        assertEquals("Second page words", recognized().trim());
        assertEquals("PDF page 2", title());
    }

    @Test public void addressOverHttpReadsAnImageOrAPdf() {
        address(base + "/words.png");
        assertEquals("QUIET BROWSER READS", recognized().trim());
        address(base + "/paper.pdf");
        reader("Page 1 of 2");
    }

    @Test public void embeddedPdfFinderListsThePageAddresses() {
        menu(activity, "Copy text from image / PDF");
        choose("Find embedded PDF on this page");
        // The value passed back is a JSON string literal whose content is a JSON array holding one
        // address, the shape in which WebView.evaluateJavascript returns a script's result.
        answer(activity.current, "\"[\\\"" + base + "/paper.pdf\\\"]\"");
        assertEquals("Open PDF", title());
        choose(base + "/paper.pdf");
        reader("Page 1 of 2");
    }

    @Test public void longPressDownloadAndAddressBarReachTheSameReader() {
        WebView view = activity.current;
        // The long-press menu is given an image hit at the served PNG, so "Copy text from image
        // (OCR)" fetches it over HTTP.
        web(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "/words.png"));
        shadowOf(view).getOnLongClickListener().onLongClick(view);
        choose("Copy text from image (OCR)");
        assertEquals("QUIET BROWSER READS", recognized().trim());
        // A PDF download offer shows a dialog whose neutral button opens the reader.
        web(view).getDownloadListener().onDownloadStart(base + "/paper.pdf", "agent", "", "application/pdf", 10);
        idle();
        button(DialogInterface.BUTTON_NEUTRAL);
        reader("Page 1 of 2").dialog.dismiss();
        // Typing the PDF address in the address bar opens the reader as well.
        BrowserStartTest.type(activity, base + "/paper.pdf");
        reader("Page 1 of 2");
    }

    @Test public void noticesListTheBundledComponents() {
        menu(activity, "About Quiet Browser");
        button(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Open-source notices", title());
        choose("Tesseract-OCR.txt");
        TextView notice = (TextView) ((ViewGroup) shadowOf(alert()).getView()).getChildAt(0);
        assertTrue(notice.getText().toString().contains("Apache License, Version 2.0"));
    }

    @Test public void errorPathsGiveTheirMessages() throws Exception {
        address(base + "/missing.png");
        await(() -> message().contains("Server returned 404"));
        // The HTTPS server answers with a redirect to a plain http address, which the app refuses.
        HttpsServer https = redirecting(base + "/words.png");
        address("https://127.0.0.1:" + https.getAddress().getPort() + "/words.png");
        await(() -> message().contains("Insecure redirect was refused."));
        https.stop(0);
        address("ftp://127.0.0.1/file.pdf");
        assertEquals("This resource uses a browser-only address. Use Read visible screen, or save it and open the file.", message());
        menu(activity, "Copy text from image / PDF");
        choose("Find embedded PDF on this page");
        answer(activity.current, "\"[]\"");
        assertTrue(message().startsWith("No direct PDF address found."));
        // The slow request is still sleeping when the second address is given, so the second one
        // is turned away. The slow one later ends in its 404 message.
        address(base + "/slow.png");
        address(base + "/words.png");
        assertEquals("Text recognition is already running.", message());
        await(() -> message().contains("Server returned 404"));
        menu(activity, "Copy text from image / PDF");
        choose("Read visible screen");
        // Runs the main looper's tasks due within the next 400 ms of its clock, after which the
        // screen read reports that the page is not ready.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("The page is not ready yet.", message());
    }
}
