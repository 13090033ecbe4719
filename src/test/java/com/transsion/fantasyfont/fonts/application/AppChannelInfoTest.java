package com.transsion.fantasyfont.fonts.application;

import static com.transsion.fantasyfont.fonts.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.transsion.fantasyfont.fonts.util.FontPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppChannelInfoTest {

    @Test
    public void savedChannelWinsUnlessItContainsNullElseTheManifestChannelLowercased() {
        Application app = RuntimeEnvironment.getApplication();
        // The app's start saves the channel on its own thread; wait so it does not overwrite ours.
        idleUntil("channel saved at start", () -> !FontPrefs.getString(app, "CHANNEL").isEmpty());
        // The singleton outlives a test's application; this test's one must read this test's settings.
        ReflectionHelpers.setStaticField(AppChannelInfo.class, "instance", null);
        AppChannelInfo info = AppChannelInfo.getInstance(app);

        FontPrefs.saveValue(app, "CHANNEL", "Palmstore");
        assertEquals("Palmstore", info.getChannel());
        FontPrefs.saveValue(app, "CHANNEL", "nullchannel");
        assertEquals("googleplay", info.getChannel());
        FontPrefs.saveValue(app, "CHANNEL", "");
        assertEquals("googleplay", info.getChannel());
    }
}
