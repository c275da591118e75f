/*
 * Checks how DetectLauncher.selectStrategyConfig builds each page's config. Fields a page sets
 * override the session config read by loadConfig, and the rest come from the session.
 * ConfigHolder.sdkConfig itself is left unchanged.
 */
package detect.sdk.internal.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import detect.sdk.internal.launcher.DetectLauncher;

@RunWith(RobolectricTestRunner.class)
public class ConfigHolderTest {
    @Test
    public void eachPageMergesItsSetValuesOverTheSessionConfig() {
        DetectLauncher.loadConfig("{\"detectType\":1,\"mode\":0,\"detectGuideTitle\":\"Card\",\"detectPageSize\":3,\"pages\":["
                + "{\"index\":0,\"mode\":1,\"detectGuideTitle\":\"Back\"},{\"index\":1,\"detectGuideTitle\":\"Front\"}]}");

        DetectLauncher.pageIndex = 0;
        DetectLauncher.selectStrategyConfig();
        assertEquals(1, DetectLauncher.detectConfig.getMode());
        assertEquals("Back", DetectLauncher.detectConfig.getDetectGuideTitle());
        assertEquals(1, DetectLauncher.detectConfig.getDetectType());
        assertEquals(0, ConfigHolder.sdkConfig.getMode());
        assertEquals("Card", ConfigHolder.sdkConfig.getDetectGuideTitle());

        // Page 1 sets no mode, so it takes the session's 0, not page 0's 1. Each page merges over
        // the session config afresh.
        DetectLauncher.pageIndex = 1;
        DetectLauncher.selectStrategyConfig();
        assertEquals(0, DetectLauncher.detectConfig.getMode());
        assertEquals("Front", DetectLauncher.detectConfig.getDetectGuideTitle());

        // No page has index 2 even though detectPageSize is 3, so the session config object itself
        // is used.
        DetectLauncher.pageIndex = 2;
        DetectLauncher.selectStrategyConfig();
        assertSame(ConfigHolder.sdkConfig, DetectLauncher.detectConfig);
    }
}
