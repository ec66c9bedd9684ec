/*
 * Tests that load chapter 1 over HTTP. They write a save record straight into the emulated record
 * store and continue it, then check the chapter-end autosave and the error screen, state 15.
 * server maps every request path onto files under stubs/server and answers 404 with no body for
 * anything else. The test that starts it stops it in finally, so the port is free again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Chapters after the first from the game server, the chapter-end autosave, the error screen. */
class ChapterTest {

    /** Serves stubs/server, as the README's stand-in server does, where wap.example points: this machine's port 80. */
    static HttpServer server() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            File file = new File("stubs/server", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells HttpServer that no body follows, which matches the 404 case
            // writing nothing.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** At the main menu, writes a save of the start of chapter 1, as a chapter-end autosave in chapter 0 would, and continues it. */
    static void continueChapterOne(Phone phone) throws Exception {
        phone.key(Phone.FIRE);
        // The first byte is set to 101 and byte 4 to 1. Each of the 20 base stats is split into
        // two bytes, the hundreds and the remainder, so 120 becomes 1 and 20.
        byte[] record = new byte[168];
        record[0] = 101;
        record[4] = 1;
        byte[] stats = (byte[]) phone.get("baseStats");
        for (int i = 0; i < 20; i++) {
            record[8 + i * 2] = (byte) (stats[i] / 100);
            record[9 + i * 2] = (byte) (stats[i] % 100);
        }
        // The second record holds one string in writeUTF form.
        ByteArrayOutputStream quest = new ByteArrayOutputStream();
        new DataOutputStream(quest).writeUTF("quest");
        Object store = phone.call(phone.type("javax.microedition.rms.RecordStore"), "openRecordStore", "godRMS", true);
        phone.call(store, "addRecord", record, 0, record.length);
        phone.call(store, "addRecord", quest.toByteArray(), 0, quest.size());
        phone.call(store, "closeRecordStore");
        // The first FIRE reached the main menu; DOWN and FIRE choose its second entry, which loads
        // the save.
        phone.keys(Phone.DOWN, Phone.FIRE);
    }

    @Test
    void aChapterOneSaveLoadsFromTheServerAndItsEndAutosavesThenFailsOnChapterTwo() throws Exception {
        HttpServer server = server();
        try (Phone phone = new Phone()) {
            continueChapterOne(phone);
            phone.waitFor("chapter 1", () -> phone.num("screenState") == 1 && phone.num("activeEvent") == 0);
            assertEquals(1, phone.num("chapter"));
            // Chapter 1 as served has one scene.
            assertEquals(1, phone.num("sceneCount"));
            // Firing through the opening event reaches the chapter's end, which autosaves and then
            // fails to load the next chapter.
            phone.send(Phone.FIRE);
            phone.waitFor("the autosave message", () -> phone.num("autoSaving") == 1);
            phone.waitFor("the error screen", () -> phone.num("screenState") == 15);
            Object store = phone.call(phone.type("javax.microedition.rms.RecordStore"), "openRecordStore", "godRMS", false);
            // The autosave rewrote record 1 with 102 in its first byte, up from 101.
            assertEquals(102, ((byte[]) phone.call(store, "getRecord", 1))[0]);
            phone.call(store, "closeRecordStore");
            // SOFT1 leaves the error screen for the main menu, state 11.
            phone.key(Phone.SOFT1);
            assertEquals(11, phone.num("screenState"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void withoutTheServerAChapterOneSaveShowsTheErrorScreen() throws Exception {
        try (Phone phone = new Phone()) {
            // With nothing serving, loading chapter 1 itself fails.
            continueChapterOne(phone);
            phone.waitFor("the error screen", () -> phone.num("screenState") == 15);
            phone.key(Phone.SOFT1);
            assertEquals(11, phone.num("screenState"));
        }
    }
}
