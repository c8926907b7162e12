/*
 * Runs the shipped PDF page in a headless Chromium and drives it over the DevTools protocol,
 * reading back the calls the page makes to window.Android. startChromium launches the browser once
 * per class, finds the page target's WebSocket and installs RECORDER so it runs in every later
 * document. send gives each command a new id and parks a future in answers, and the WebSocket
 * listener completes that future when a reply with the same id comes back. run evaluates
 * JavaScript through send, and call polls window.calls until a given call has been recorded.
 * Before each test, a three-page PDF is opened and the page count report is awaited, so every test
 * starts on page one.
 */
package com.jalnotor.acr.android.pdf;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnotor.acr.android.testing.Fixtures;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The PDF reader's page as the build ships it (target/assets/pdf: index.html and pdf.js), run in
 * Debian's headless Chromium through its DevTools protocol, with a stand-in for the activity's
 * "Android" interface that records each call. File access between file: URLs is allowed, as
 * PdfActivity allows it in its WebView.
 */
public class PdfPageTest {

    /**
     * Each Android method pushes one string, such as "pages 3", "page 2" or "cover " plus the
     * data, so a test can compare calls.join() with a plain comma-joined list.
     */
    private static final String RECORDER = "window.calls = []; window.Android = {"
            + "setPagesCount: function (n) { calls.push('pages ' + n); },"
            + "setCurrentPageIndex: function (n) { calls.push('page ' + n); },"
            + "setCoverImageInBase64: function (s) { calls.push('cover ' + s); } };";

    private static Process chromium;
    private static File profile;
    private static WebSocket socket;
    private static final AtomicInteger ids = new AtomicInteger();
    /**
     * Holds the pending reply per command id; send puts the future and the listener removes and
     * completes it on the HttpClient's threads, hence the concurrent map.
     */
    private static final Map<Integer, CompletableFuture<JsonObject>> answers = new ConcurrentHashMap<>();

    @BeforeClass
    public static void startChromium() throws Exception {
        // The profile folder also holds Chromium's log, its DevToolsActivePort file and the
        // generated PDFs, and stopChromium deletes all of it.
        profile = Files.createTempDirectory("chromium").toFile();
        // --remote-debugging-port=0 lets Chromium pick a free port and write it as the first line
        // of DevToolsActivePort in the profile.
        chromium = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run",
                "--user-data-dir=" + profile, "--allow-file-access-from-files", "--remote-debugging-port=0", "about:blank")
                .redirectErrorStream(true).redirectOutput(new File(profile, "log")).start();
        File portFile = new File(profile, "DevToolsActivePort");
        // Polls up to 300 times 100 ms, about 30 s, until the port file has content; if it is
        // still empty, get(0) below fails.
        for (int i = 0; i < 300 && portFile.length() == 0; i++) {
            Thread.sleep(100);
        }
        String port = Files.readAllLines(portFile.toPath()).get(0);
        HttpClient http = HttpClient.newHttpClient();
        // /json/list names the open targets; the first of type "page" is the about:blank tab, and
        // its webSocketDebuggerUrl is the socket that accepts Page and Runtime commands.
        String targets = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/json/list")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        String pageSocket = JsonParser.parseString(targets).getAsJsonArray().asList().stream()
                .map(t -> t.getAsJsonObject()).filter(t -> t.get("type").getAsString().equals("page"))
                .findFirst().get().get("webSocketDebuggerUrl").getAsString();
        socket = http.newWebSocketBuilder().buildAsync(URI.create(pageSocket), new WebSocket.Listener() {
            final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                // A message may arrive in several frames, so text collects them until last is true
                // and only then parses the whole JSON.
                text.append(data);
                if (last) {
                    JsonObject message = JsonParser.parseString(text.toString()).getAsJsonObject();
                    text.setLength(0);
                    // Only replies carry an id; protocol events such as those from Page.enable
                    // have none and are dropped.
                    if (message.has("id")) {
                        answers.remove(message.get("id").getAsInt()).complete(message);
                    }
                }
                // Asks for the next frame; without this request the WebSocket delivers no further
                // messages and every later send would time out.
                webSocket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        send("Page.enable");
        // The script is installed before any navigation, so window.Android already exists when the
        // PDF page's own scripts first call it.
        send("Page.addScriptToEvaluateOnNewDocument", "source", RECORDER);
    }

    @AfterClass
    public static void stopChromium() throws Exception {
        // Chromium's renderer and helper processes are children of the launched one, and
        // destroying only the parent would leave them running.
        chromium.descendants().forEach(ProcessHandle::destroy);
        chromium.destroy();
        chromium.waitFor(10, TimeUnit.SECONDS);
        try (Stream<Path> files = Files.walk(profile.toPath())) {
            // Reverse order puts each file before its parent folder, so every folder is empty when
            // it is deleted.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** Opens the page as PdfActivity does: its path in the "file" parameter, encoded as Uri.encode does. */
    @Before
    public void openThreePagePdf() throws Exception {
        // The folder and file names hold a space and a '#', the characters that must survive URL
        // encoding.
        File pdf = Fixtures.pdf(new File(profile, "My comics").getPath(), "Saga #1.pdf", 3);
        // URLEncoder writes a space as '+', which the replace turns into %20; '#' becomes %23 and
        // is not read as a fragment, so "Saga #1.pdf" is sent as "Saga%20%231.pdf".
        String page = new File("target/assets/pdf/index.html").getAbsoluteFile().toPath().toUri() + "?file="
                + URLEncoder.encode(pdf.getPath(), "UTF-8").replace("+", "%20");
        send("Page.navigate", "url", page);
        // Waits up to 10 s for the navigation to commit; before that, location.href and calls
        // still belong to the previous document.
        for (int i = 0; i < 100 && !page.equals(run("location.href")); i++) {
            Thread.sleep(100);
        }
        // Blocks until the first recorded call, the page count, shows that the PDF has loaded.
        call(0);
    }

    @Test
    public void opensTheFileAndReportsItsPageCount() throws Exception {
        assertEquals("pages 3", run("calls.join()"));
    }

    @Test
    public void nextAndPreviousReportPagesFromOneAndTheEndScreenAfterTheLast() throws Exception {
        // From page one of three, four nexts report pages 2, 3 and 4, where 4 is the end screen;
        // the fourth next records nothing, and the previous then reports 3.
        for (int i = 0; i < 4; i++) {
            run("onNextPage()");
        }
        run("onPrevPage()");
        assertEquals("pages 3,page 2,page 3,page 4,page 3", run("calls.join()"));

        // Three more previous steps report 2 and 1; the third, already on page 1, records nothing.
        for (int i = 0; i < 3; i++) {
            run("onPrevPage()");
        }
        assertEquals("pages 3,page 2,page 3,page 4,page 3,page 2,page 1", run("calls.join()"));
    }

    @Test
    public void theCoverIsTheCurrentPageAsShownInBase64() throws Exception {
        // Calls are now "pages 3" at index 0 and the first cover at index 1.
        run("getComicCover()");
        String firstPage = call(1);
        // navigateToPage records nothing, so the second cover lands at index 2 and calls.length
        // stays 3.
        run("navigateToPage(1)");
        run("getComicCover()");
        String secondPage = call(2);

        assertNotEquals(firstPage, secondPage);
        assertEquals("navigating is reported by the activity", 3, Integer.parseInt(run("calls.length")));
        // The call string is "cover " followed by the PNG data in base64.
        String base64 = secondPage.substring("cover ".length());
        BufferedImage cover = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        assertEquals("the page's shape (200 x 300)", 1.5, (double) cover.getHeight() / cover.getWidth(), 0.01);
        // The canvas with id "page" as a PNG data URL; the part after the comma is its base64,
        // polled for up to 10 s because drawing may lag.
        String screen = "document.getElementById('page').toDataURL().split(',')[1]";
        for (int i = 0; i < 100 && !base64.equals(run(screen)); i++) {
            Thread.sleep(100);
        }
        assertEquals("the screen shows the same page", base64, run(screen));
    }

    /** The recorded call at this index, once made. */
    private static String call(int index) throws Exception {
        // Polls up to 30 s until more than index calls exist; the guard returns 0 while
        // window.calls is not yet defined in the new document.
        for (int i = 0; i < 300 && Integer.parseInt(run("window.calls ? calls.length : 0")) <= index; i++) {
            Thread.sleep(100);
        }
        String call = run("calls[" + index + "]");
        // run returns an empty string for an undefined value, so an empty call means it never
        // came; the message adds Chromium's log.
        if (call.isEmpty()) {
            throw new AssertionError("no call " + index + " in: " + run("calls.join()") + "\n"
                    + String.join("\n", Files.readAllLines(new File(profile, "log").toPath())));
        }
        return call;
    }

    private static String run(String expression) throws Exception {
        // returnByValue puts a primitive result in result.result.value, where the outer "result"
        // is the reply's own field; a number such as 3 comes back from getAsString as "3".
        JsonObject result = send("Runtime.evaluate", "expression", expression, "returnByValue", true)
                .getAsJsonObject("result").getAsJsonObject("result");
        // Expressions with no value, such as undefined, have no "value" field and map to "".
        return result.has("value") ? result.get("value").getAsString() : "";
    }

    /** Sends a DevTools command (its parameters as name, value, ...) and waits for its answer. */
    private static JsonObject send(String method, Object... params) throws Exception {
        JsonObject message = new JsonObject(), values = new JsonObject();
        // Parameters come in name, value pairs; Gson turns a String or Boolean value into the
        // matching JSON primitive.
        for (int i = 0; i < params.length; i += 2) {
            values.add((String) params[i], new Gson().toJsonTree(params[i + 1]));
        }
        int id = ids.incrementAndGet();
        message.addProperty("id", id);
        message.addProperty("method", method);
        message.add("params", values);
        CompletableFuture<JsonObject> answer = new CompletableFuture<>();
        // The future is registered before the text is sent, so a fast reply always finds it.
        answers.put(id, answer);
        socket.sendText(message.toString(), true).get(10, TimeUnit.SECONDS);
        // Waits up to 30 s for the reply and throws TimeoutException otherwise.
        return answer.get(30, TimeUnit.SECONDS);
    }
}
