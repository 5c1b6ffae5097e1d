/*
 * Starts the login screen against the test server and checks the update path. launch builds the
 * activity and calls stopSync on it. installer waits for a started activity and asserts that it is
 * a view of an Android package archive. The tests cover a newer published version code, the same
 * version with both helper apps present, both helper packages removed, and a version that has no
 * published file.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: a newer published version, or a missing helper app, is downloaded and handed to the installer. */
public class VersionCheckTest extends AppHost {

    private LoginActivity launch() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        stopSync(login);
        return login;
    }

    private static Intent installer(LoginActivity login) {
        // Peeking waits without taking the intent; getNextStartedActivity then removes it, so a
        // second call sees the next one.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        return intent;
    }

    @Test
    public void newerVersionIsDownloadedAndInstallerOpened() {
        server.setVersion(9);
        LoginActivity login = launch();
        Intent intent = installer(login);
        // Version 9 gives the file name ClubTOTALGAZ.v9.apk, and the installer is pointed at the
        // saved, non-empty copy.
        assertTrue(intent.getData().getPath().endsWith("ClubTOTALGAZ.v9.apk"));
        assertTrue(new File(intent.getData().getPath()).length() > 0);
        assertEquals(Collections.singletonList("ClubTOTALGAZ.v9.apk"), server.downloads());
    }

    @Test
    public void atOwnVersionWithHelpersInstalledNothingIsDownloaded() {
        LoginActivity login = launch();
        // There is no event to wait for when nothing should happen, so the test waits a fixed two
        // seconds before checking.
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals(Collections.emptyList(), server.downloads());
    }

    @Test
    public void missingHelperAppsAreDownloadedAndInstallerOpened() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(LoginActivity.ZXING_SCANNER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(LoginActivity.LOCATION_APP);
        LoginActivity login = launch();
        // One installer for each removed helper. The downloads are sorted before comparing because
        // their order is not fixed.
        installer(login);
        installer(login);
        assertEquals(Arrays.asList("com.google.zxing.client.android_4.7.apk", "mylocation.apk"),
                server.downloads().stream().sorted().collect(Collectors.toList()));
        // No dialog is left showing once both installers have been started.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
    }

    @Test
    public void failedDownloadTakesTheWaitDialogDown() {
        server.setVersion(10); // no file is published for it
        LoginActivity login = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The wait dialog must first appear and then be dismissed after the download fails, with
        // no installer started.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }
}
