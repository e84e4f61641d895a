/*
 * Checks that VersionTools reports the test manifest's version name "1.0" and version code "1",
 * the code as a string.
 */
package com.dalvato.tools;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The version the splash screen and the requests report comes from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class VersionToolsTest {

    @Test
    public void versionComesFromTheManifest() {
        Context lContext = RuntimeEnvironment.getApplication();
        assertEquals("1.0", VersionTools.getVersionName(lContext));
        assertEquals("1", VersionTools.getVersionCode(lContext));
    }
}
