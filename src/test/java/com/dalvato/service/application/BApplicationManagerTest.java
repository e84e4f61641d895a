/*
 * Checks that the backup's application list follows the package manager. install registers a
 * PackageInfo with a label, flags, APK paths and an 8×8 icon in Robolectric's shadow package
 * manager. row queries the list's content provider for one package. The test installs packages,
 * starts all device services to build the list, then drives updates with package-added and
 * package-removed broadcasts. Installed packages are expected at status 1, a removed one at status
 * 2, and a system package not at all.
 */
package com.dalvato.service.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.dalvato.service.DeviceService;
import com.dalvato.service.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list of installed applications kept for the backup. */
@RunWith(RobolectricTestRunner.class)
public class BApplicationManagerTest {

    private static void install(ServiceHost a_Host, String a_Package, String a_Label, int a_Flags) {
        PackageInfo lPackage = new PackageInfo();
        lPackage.packageName = a_Package;
        lPackage.versionCode = 3;
        lPackage.applicationInfo = new ApplicationInfo();
        lPackage.applicationInfo.packageName = a_Package;
        lPackage.applicationInfo.nonLocalizedLabel = a_Label;
        lPackage.applicationInfo.flags = a_Flags;
        lPackage.applicationInfo.sourceDir = lPackage.applicationInfo.publicSourceDir = "/data/app/" + a_Package + ".apk";
        shadowOf(a_Host.app.getPackageManager()).installPackage(lPackage);
        // Every installed package also gets an icon in the shadow package manager, so icon lookups
        // for listed packages succeed.
        shadowOf(a_Host.app.getPackageManager()).setApplicationIcon(a_Package,
                new BitmapDrawable(a_Host.app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    /** "name status" of the package's row, or null. */
    private static String row(ServiceHost a_Host, String a_Package) {
        Cursor lCursor = a_Host.app.getContentResolver().query(Application.CONTENT_URI,
                new String[] {"_name", "_status"}, "_packagename=?", new String[] {a_Package}, null);
        // For example, a row named Notes with status 1 reads as "Notes 1"; when no row matches,
        // the result is null.
        String lRow = lCursor.moveToFirst() ? lCursor.getString(0) + " " + lCursor.getInt(1) : null;
        lCursor.close();
        return lRow;
    }

    @Test
    public void installedApplicationsAreListed() {
        ServiceHost lHost = new ServiceHost();
        install(lHost, "org.example.notes", "Notes", 0);
        // FLAG_SYSTEM is set here, and the assertion below expects this package never to get a
        // row.
        install(lHost, "org.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        // The packages are installed first, so the scan run by starting all services sees them.
        DeviceService.startAllServices(lHost.app);
        assertTrue(lHost.await(() -> "Notes 1".equals(row(lHost, "org.example.notes")), 10000));
        assertEquals(null, row(lHost, "org.example.system"));

        install(lHost, "org.example.maps", "Maps", 0);
        // The package: URI carries the package name of the added application.
        lHost.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.maps")));
        assertTrue(lHost.await(() -> "Maps 1".equals(row(lHost, "org.example.maps")), 5000));
        // a removed application stays listed as one to reinstall
        lHost.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.notes")));
        assertTrue(lHost.await(() -> "Notes 2".equals(row(lHost, "org.example.notes")), 5000));
        // Only Notes, removed and now at status 2, counts as installable. Maps is installed, and
        // System was never listed.
        assertEquals(1, BApplication.getInstallableAppCount(lHost.app));
        lHost.stop();
    }
}
