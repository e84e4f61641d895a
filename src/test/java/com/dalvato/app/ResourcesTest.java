/*
 * Checks resources statically against the main sources. The layout test scans each source file
 * with regular expressions and resolves the layouts it names through its same-package superclass
 * chain. It inflates those layouts and checks that every looked-up id exists with the cast type.
 * Faults are collected and reported together, so one run lists every mismatch. The array test
 * checks that database-id arrays match their sync-mode arrays and that every id maps to a default
 * database name. It also checks that menu-order and operator-code arrays have the sizes and forms
 * their readers rely on.
 */
package com.dalvato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.ee.clonephone.R;

/**
 * The resources as the code uses them: every layout a source file inflates holds each
 * view that file looks up, of the type it casts it to; the arrays the code reads as data hold
 * what their readers expect.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Group 1 is the simple superclass name from the first class declaration with an extends
     * clause; it is then looked up as a file in the same directory.
     */
    private static final Pattern EXTENDS = Pattern.compile("class\\s+\\w+\\s+extends\\s+(\\w+)");
    /**
     * The lookbehind skips android.R.layout, so only the app's own layouts are collected; group 1
     * is the layout name.
     */
    private static final Pattern LAYOUT = Pattern.compile("(?<!android\\.)R\\.layout\\.(\\w+)");
    /**
     * Group 1 is an optional cast before the call, group 2 the id name, and the receiver may be a
     * chain such as getView().findViewById. For example, (Button) v.findViewById(R.id.ok) yields
     * Button and ok; android.R.id lookups are skipped.
     */
    private static final Pattern LOOKUP = Pattern.compile(
            "(?:\\(\\s*([A-Z][\\w.]*)\\s*\\)\\s*)?(?:\\w+(?:\\(\\))?\\.)*findViewById\\(\\s*(?<!android\\.)R\\.id\\.(\\w+)\\s*\\)");

    /**
     * Reads each source file as the compiler does (comments dropped), inflates the layouts it
     * names (or its base class in the same package names) and finds each id it looks up,
     * checking the cast. A file that names no layout is handed its views by another (an adapter's
     * caller): its ids are looked for in every layout. TermsConditionsActivity_TEMP is left out:
     * nothing starts it and the manifest does not declare it.
     */
    @Test
    public void everyLayoutHoldsTheViewsItsCodeLooksUp() throws Exception {
        // A set-up activity gives a themed context for inflation; every app layout is inflated
        // once up front for files that name none.
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Resources lRes = lActivity.getResources();
        List<View> lAll = new ArrayList<>();
        for (java.lang.reflect.Field lField : R.layout.class.getFields()) {
            lAll.add(LayoutInflater.from(lActivity).inflate(lField.getInt(null), null));
        }
        List<String> lFaults = new ArrayList<>();
        List<File> lFiles = new ArrayList<>();
        collect(new File("src/main/java/com/dalvato"), lFiles);
        for (File lFile : lFiles) {
            if (lFile.getName().equals("TermsConditionsActivity_TEMP.java")) {
                continue;
            }
            String lSource = source(lFile);
            List<View> lRoots = new ArrayList<>();
            Set<String> lNames = new LinkedHashSet<>();
            // Walks the superclass chain. The loop ends when the base class has no file in the
            // same directory or when the class extends nothing and the name falls back to
            // "-.java". The linked set keeps layout names unique in first-seen order.
            for (File lClass = lFile; lClass.exists(); ) {
                String lClassSource = source(lClass);
                Matcher lLayouts = LAYOUT.matcher(lClassSource);
                while (lLayouts.find()) {
                    lNames.add(lLayouts.group(1));
                }
                Matcher lBase = EXTENDS.matcher(lClassSource);
                lClass = new File(lClass.getParentFile(), (lBase.find() ? lBase.group(1) : "-") + ".java");
            }
            for (String lName : lNames) {
                lRoots.add(LayoutInflater.from(lActivity).inflate(lRes.getIdentifier(lName, "layout", lActivity.getPackageName()), null));
            }
            // A file that names no layout, such as an adapter, is checked against every layout, so
            // its lookups pass if any layout holds the id.
            if (lRoots.isEmpty()) {
                lRoots = lAll;
            }
            Matcher lLookup = LOOKUP.matcher(lSource);
            while (lLookup.find()) {
                int lId = lRes.getIdentifier(lLookup.group(2), "id", lActivity.getPackageName());
                // With no cast any View will do; a cast is resolved to a class so that isInstance
                // checks the inflated view's real type.
                Class<?> lType = lLookup.group(1) == null ? View.class : type(lLookup.group(1), lSource, lFile);
                boolean lFound = false;
                for (View lRoot : lRoots) {
                    View lView = lRoot.findViewById(lId);
                    // One root holding a view of the right type is enough; a view with the id but
                    // of another type does not count.
                    lFound |= lView != null && lType.isInstance(lView);
                }
                if (!lFound) {
                    // A fault reads, for example, "Foo.java: TextView title not in [main]": the
                    // file, the expected type, the id and the layouts searched.
                    lFaults.add(lFile.getName() + ": " + lType.getSimpleName() + " " + lLookup.group(2) + " not in " + lNames);
                }
            }
        }
        assertTrue(String.join("\n", lFaults), lFaults.isEmpty());
    }

    /**
     * The database arrays name databases the sync engine knows, each with the sync mode of its
     * kind (backup 202 from the phone, restore 204 to the phone, sync 200 both ways); the menu
     * orders have an entry for each row their screen reads; the operator codes are MCC + MNC.
     */
    @Test
    public void theArraysHoldWhatTheirReadersExpect() {
        Resources lRes = Robolectric.buildActivity(Activity.class).get().getResources();
        // Each row pairs a database-id array with its sync-mode array and the one mode every entry
        // must carry.
        int[][] lPairs = {
                {R.array.databasesToBackup, R.array.databasesBackupSyncModes, 202},
                {R.array.databasesToRestore, R.array.databasesRestoreSyncModes, 204},
                {R.array.databasesToRestoreMedia, R.array.databasesRestoreMediaSyncModes, 204},
                {R.array.databasesForRestoreQuickSync, R.array.databasesRestoreQuickSyncModes, 204},
                {R.array.databasesToSync, R.array.databasesSyncSyncModes, 200},
        };
        for (int[] lPair : lPairs) {
            int[] lIds = lRes.getIntArray(lPair[0]);
            int[] lModes = lRes.getIntArray(lPair[1]);
            // Readers pair the two arrays by index, so their lengths must match; the mode array's
            // entry name labels a failure.
            assertEquals(lRes.getResourceEntryName(lPair[1]), lIds.length, lModes.length);
            for (int i = 0; i < lIds.length; i++) {
                assertNotNull("database " + lIds[i], BConnectorFactoryBase.getVoxDefaultDataBaseName(lIds[i]));
                assertEquals(lPair[2], lModes[i]);
            }
        }
        for (int lArray : new int[] {R.array.databasesForAutoSync, R.array.databasesSelectedForAutoSync,
                R.array.databasesSelectedForBackup, R.array.databasesForContactSan}) {
            for (int lId : lRes.getIntArray(lArray)) {
                assertNotNull("database " + lId, BConnectorFactoryBase.getVoxDefaultDataBaseName(lId));
            }
        }
        // MainActivity lists at most five databases to back up.
        assertTrue(lRes.getIntArray(R.array.databasesToBackup).length <= 5);
        // The settings main menu order needs at least nine entries, and each scheduled sync menu
        // entry must index a row from 0 to 4.
        assertTrue(lRes.getIntArray(R.array.settingMainMenuOrder).length >= 9);
        for (int lIndex : lRes.getIntArray(R.array.scheduledSyncMenuOrder)) {
            assertTrue(lIndex >= 0 && lIndex <= 4);
        }
        assertTrue(lRes.getIntArray(R.array.settingsOptionMenuOrder).length >= 2);
        // Each code is five or six digits: a three-digit MCC followed by a two- or three-digit
        // MNC.
        for (String lCode : lRes.getStringArray(R.array.valid_mcc_mnc_codes)) {
            assertTrue(lCode, lCode.matches("\\d{5,6}"));
        }
    }

    /** The source as the compiler reads it, comments dropped. */
    private static String source(File a_File) throws java.io.IOException {
        // Removes block comments first, non-greedy and across lines, then everything from // to
        // line end, so commented-out lookups and layout names are not checked.
        return new String(Files.readAllBytes(a_File.toPath()), "UTF-8")
                .replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\n]*", "");
    }

    private static void collect(File a_Dir, List<File> a_Files) {
        // Recurses through every subdirectory; AppResProxy.java is never scanned.
        for (File lFile : a_Dir.listFiles()) {
            if (lFile.isDirectory()) {
                collect(lFile, a_Files);
            } else if (lFile.getName().endsWith(".java") && !lFile.getName().equals("AppResProxy.java")) {
                a_Files.add(lFile);
            }
        }
    }

    /** The class a cast names, as the file's imports and package resolve it. */
    private static Class<?> type(String a_Name, String a_Source, File a_File) {
        // Candidates are tried in priority order. An explicit import comes first, then the file's
        // own package, then the common android view packages. Last is the name as written, which
        // covers fully qualified casts such as android.widget.TextView.
        List<String> lCandidates = new ArrayList<>();
        Matcher lImport = Pattern.compile("import\\s+([\\w.]+\\." + Pattern.quote(a_Name) + ");").matcher(a_Source);
        if (lImport.find()) {
            lCandidates.add(lImport.group(1));
        }
        Matcher lPackage = Pattern.compile("package\\s+([\\w.]+);").matcher(a_Source);
        if (lPackage.find()) {
            lCandidates.add(lPackage.group(1) + "." + a_Name);
        }
        for (String lPrefix : new String[] {"android.widget.", "android.view.", "android.webkit.", ""}) {
            lCandidates.add(lPrefix + a_Name);
        }
        for (String lCandidate : lCandidates) {
            try {
                return Class.forName(lCandidate);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        // A cast that resolves to no class fails the test at once instead of being recorded as a
        // fault.
        throw new AssertionError(a_File.getName() + ": no class " + a_Name);
    }
}
