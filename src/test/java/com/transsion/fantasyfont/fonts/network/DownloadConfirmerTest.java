package com.transsion.fantasyfont.fonts.network;

import static com.transsion.fantasyfont.fonts.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * The service hears of each download. The stand-in service appends every confirmation it
 * receives to confirms.log (shared with other runs, so each test looks for its own unique id).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadConfirmerTest {
    private static final Path LOG = Paths.get("target/font-service/confirms.log");

    private static DownloadConfirmer confirmer() {
        return DownloadConfirmer.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void confirmationReachesTheServiceAsJson() throws JSONException {
        String id = UUID.randomUUID().toString();

        confirmer().confirmDownload("DejaVu Serif", id, "0");

        JSONObject sent = waitForConfirmation(id);
        assertEquals("DejaVu Serif", sent.getString("fontName"));
        assertEquals("en", sent.getString("region"));
        assertEquals("1", sent.getString("isDownload"));
    }

    @Test
    public void otherStatesSendNotDownloadedAndAnEmptyNameSendsNothing() throws Exception {
        String id = UUID.randomUUID().toString();
        String nullState = UUID.randomUUID().toString();

        confirmer().confirmDownload("", id, "0");
        confirmer().confirmDownload(null, id, "0");
        confirmer().confirmDownload("DejaVu Sans", id, "1");
        confirmer().confirmDownload("DejaVu Sans", nullState, null);

        assertEquals("0", waitForConfirmation(id).getString("isDownload"));
        assertEquals("0", waitForConfirmation(nullState).getString("isDownload"));
        // The nameless calls started first; had they sent anything, it would have arrived by now.
        Thread.sleep(300);
        assertNull(findConfirmation(id, ""));
    }

    private static JSONObject waitForConfirmation(String id) throws JSONException {
        idleUntil("confirmation " + id, () -> findConfirmation(id, null) != null);
        return new JSONObject(findConfirmation(id, null));
    }

    /**
     * The logged line with this id (and this fontName, "" for none, unless name is null), or null.
     */
    private static String findConfirmation(String id, String name) {
        try {
            for (String line : Files.readAllLines(LOG, StandardCharsets.UTF_8)) {
                JSONObject json = line.contains(id) ? new JSONObject(line) : null;
                if (json != null && id.equals(json.optString("id")) && (name == null || name.equals(json.optString("fontName")))) {
                    return line;
                }
            }
            return null;
        } catch (JSONException e) {
            return null; // a line still being written: look again
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
