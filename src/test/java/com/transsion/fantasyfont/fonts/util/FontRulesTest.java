/*
 * Tests the font helpers against real files on the machine and against settings faked through
 * Robolectric shadows. Font files come from the installed DejaVu directory or from a
 * TemporaryFolder. Storage figures are registered with ShadowStatFs, and network state is set
 * through TestSupport or the connectivity and telephony shadows. Expected values such as names,
 * versions and digests are taken from those files or computed independently, so the parse and hash
 * tests depend on the fonts installed on the host.
 */
package com.transsion.fantasyfont.fonts.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.transsion.fantasyfont.R;
import com.transsion.fantasyfont.data.FontFile;
import com.transsion.fantasyfont.fonts.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * The rules fonts are read, matched, hashed and checked by, on real files and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FontRulesTest {
    /**
     * Directory of the host's DejaVu fonts, read directly by the parse and hash tests, which
     * therefore need those fonts at this path.
     */
    private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void parserReadsNameAndVersionOfRealFontsAndRejectsOtherFiles() throws IOException {
        FontFileParser parser = new FontFileParser();
        parser.parse(DEJAVU + "DejaVuSans-Bold.ttf");
        assertEquals("DejaVu Sans Bold", parser.getFontName());
        // "2.37" is the version the installed DejaVuSans-Bold.ttf carries, so this expected value
        // changes with the fonts on the machine.
        assertEquals("2.37", parser.getVersion());

        File text = temp.newFile("notes.ttf");
        Files.write(text.toPath(), "just some text, not a font".getBytes(StandardCharsets.UTF_8));
        // The same parser is reused, so the null name checked next shows that a failed parse
        // clears what the earlier successful parse left.
        assertThrows(IOException.class, () -> parser.parse(text.getPath()));
        assertNull("nothing left from the previous file", parser.getFontName());
        assertThrows(IOException.class, () -> parser.parse(new File(temp.getRoot(), "missing.ttf").getPath()));
    }

    @Test
    public void finderSimplifiesNamesAndMatchesNothingWithoutSystemFreeFonts() {
        FontFileFinder finder = FontFileFinder.getInstance();
        // The expected results show the rule: "A_B_Sans-Bold.ttf" keeps only "Sans", the text
        // between the last underscore and the hyphen. "Roboto-Regular.ttf", with a hyphen but no
        // underscore, just loses ".ttf", and "Plain.ttf", with neither, comes back unchanged.
        assertEquals("Sans", finder.simplifyFontName("A_B_Sans-Bold.ttf"));
        assertEquals("Roboto-Regular", finder.simplifyFontName("Roboto-Regular.ttf"));
        assertEquals("Plain.ttf", finder.simplifyFontName("Plain.ttf"));
        assertNull(finder.simplifyFontName(""));
        assertNull(finder.simplifyFontName(null));

        // This machine has no /system/fonts/free, so the scan finds nothing and nothing matches.
        assertTrue(finder.listFontFiles().isEmpty());
        assertFalse(finder.hasFontFor("Roboto-Regular.ttf"));
        FontFile font = new FontFile();
        font.setFileName("DejaVuSans-Bold.ttf");
        font.setLocale("en");
        // A file name that does exist under DEJAVU still gives null, because the lookup depends
        // only on the empty scan above.
        assertNull(finder.findFontFile(font));
    }

    @Test
    public void sha256MatchesMessageDigestForFilesAndIsNullOtherwise() throws Exception {
        File empty = temp.newFile("empty.ttf");
        // The empty file checks that zero-length input gives the SHA-256 of no bytes, not null.
        for (File file : new File[]{new File(DEJAVU + "DejaVuSans.ttf"), empty}) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
            // HexFormat.of() writes lowercase hex with no separators, so sha256OfFile must return
            // exactly that form.
            assertEquals(file.getName(), HexFormat.of().formatHex(digest), FileHashUtil.sha256OfFile(file.getPath()));
        }
        // A directory and a missing path must both give null rather than throw.
        assertNull(FileHashUtil.sha256OfFile(temp.getRoot().getPath()));
        assertNull(FileHashUtil.sha256OfFile(new File(temp.getRoot(), "missing.ttf").getPath()));
    }

    @Test
    public void spaceIsComparedInWholeKilobytesAndLowBelowTenMegabytes() {
        StorageSpaceChecker checker = StorageSpaceChecker.getInstance();
        File storage = Environment.getExternalStorageDirectory();
        // ShadowStatFs blocks are 4 KB: 2560 blocks are exactly 10 MB (10240 KB).
        ShadowStatFs.registerStats(storage, 100000, 2560, 2560);
        assertFalse(checker.isLowStorage());
        // With 2560 free blocks of 4 KB, 10240 KB are free. 10485760 bytes is exactly 10240 KB and
        // fits, and 10486783 is 10240 KB plus 1023 bytes, which truncates to 10240 KB and also
        // fits. 10486784 is 10241 KB, one KB too many.
        assertFalse(checker.isSpaceInsufficient("10485760"));
        assertFalse("a part of a KB is not counted", checker.isSpaceInsufficient("10486783"));
        assertTrue(checker.isSpaceInsufficient("10486784"));
        assertTrue("no size given", checker.isSpaceInsufficient(null));
        // Non-numeric text is not caught inside isSpaceInsufficient, so the NumberFormatException
        // reaches the caller.
        assertThrows(NumberFormatException.class, () -> checker.isSpaceInsufficient("big"));

        // 2559 blocks are 10236 KB, just under 10240 KB, which must count as low storage.
        ShadowStatFs.registerStats(storage, 100000, 2559, 2559);
        assertTrue(checker.isLowStorage());
    }

    @Test
    public void networkTypeFollowsConnectionAndMobileSubtype() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.network(ConnectivityManager.TYPE_WIFI);
        assertEquals("WIFI", DeviceInfo.getNetworkType(app));
        assertEquals("4G", mobile(app, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("3G", mobile(app, TelephonyManager.NETWORK_TYPE_UMTS));
        assertEquals("2G", mobile(app, TelephonyManager.NETWORK_TYPE_EDGE));
        // NR is expected to fall into "2G" like EDGE, not under a newer label.
        assertEquals("2G", mobile(app, TelephonyManager.NETWORK_TYPE_NR));
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(true);
        // Roaming stays set on the telephony shadow, so the same LTE subtype that gave "4G" above
        // is now expected as "2G".
        assertEquals("roaming LTE", "2G", mobile(app, TelephonyManager.NETWORK_TYPE_LTE));
        TestSupport.network(-1);
        // With no active connection the result is an empty string, not null.
        assertEquals("", DeviceInfo.getNetworkType(app));
    }

    @Test
    public void stringIdsAreFoundByName() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(R.string.default_font, ResourceUtil.getStringIdByName(app, "default_font"));
        // An unknown string name gives 0, which is never a real resource id.
        assertEquals(0, ResourceUtil.getStringIdByName(app, "no_such_string"));
    }

    /**
     * Makes a connected, available mobile NetworkInfo with the given subtype the active network,
     * replacing what TestSupport.network set, and then reads the type DeviceInfo derives from it.
     */
    private static String mobile(Context context, int subtype) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, subtype, true, NetworkInfo.State.CONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        return DeviceInfo.getNetworkType(context);
    }
}
