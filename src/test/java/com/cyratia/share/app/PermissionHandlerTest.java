/*
 * Runs PermissionHandler under Robolectric against a plain Activity whose granted permissions,
 * rationale flags and package data are set through shadows. Each test starts from a handler titled
 * "Title" that holds CAMERA, LOCATION and STORAGE in that order, so indices 0, 1 and 2 refer to
 * them. The dialog tests read the latest shown AlertDialog, press its buttons and idle the main
 * looper. They then check requested permissions, started intents and whether the activity
 * finishes.
 */
package com.cyratia.share.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.TextView;

import com.cyratia.ascent.TotalAscent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerTest {

    static final String CAMERA = Manifest.permission.CAMERA;
    static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    static final int DENIED = PackageManager.PERMISSION_DENIED;

    Activity activity;
    ShadowActivity shadow;
    PermissionHandler handler;

    @Before
    public void setUp(){
        // setup() drives the activity through create, start and resume, so it can show dialogs and
        // request permissions.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadow = shadowOf(activity);
        handler = new PermissionHandler(activity, "Title");
        handler.add(CAMERA);
        handler.add(LOCATION);
        handler.add(STORAGE);
    }

    /**
     * Fails unless the newest dialog is showing with this title and with the message followed by
     * exactly one newline, which is how the handler's message is expected to come out.
     */
    AlertDialog shownDialog(String title, String message){
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowAlertDialog shown = shadowOf(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(title, shown.getTitle().toString());
        assertEquals(message + "\n", shown.getMessage().toString());
        return dialog;
    }

    void click(AlertDialog dialog, int which){
        dialog.getButton(which).performClick();
        // Running the queued main-looper tasks here lets the caller's asserts see whatever the
        // click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    //---------------------------------------------------------------------------------------------------
    @Test
    public void addClearAndCheck(){
        // CAMERA is now listed twice (entries 0 and 3), and with only CAMERA granted the expected
        // count is 2, so each list entry is counted on its own.
        handler.add(CAMERA);
        shadow.grantPermissions(CAMERA);
        assertEquals(2, handler.check_permissions());
        assertTrue(handler.granted(0));
        assertFalse(handler.granted(2));
        handler.clear();
        // After clear the list is empty, so nothing is counted.
        assertEquals(0, handler.check_permissions());
    }

    //---------------------------------------------------------------------------------------------------
    @Test
    public void requestAsksOnlyForTheMissing(){
        shadow.grantPermissions(LOCATION);
        // Returns false while any entry is missing, and the request carries only the missing ones
        // in list order, CAMERA before STORAGE.
        assertFalse(handler.request_permissions());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA, STORAGE}, request.requestedPermissions);
        assertEquals(PermissionHandler.REQUEST_CODE, request.requestCode);
        shadow.grantPermissions(CAMERA, STORAGE);
        // Once all three are granted, the call is expected to return true.
        assertTrue(handler.request_permissions());
    }

    //---------------------------------------------------------------------------------------------------
    @Test
    public void grantedResultsShowNoDialog(){
        String[] all = {CAMERA, LOCATION, STORAGE};
        assertTrue(handler.handle_results("why", all, new int[]{GRANTED, GRANTED, GRANTED}));
        // A denied STORAGE with no rationale flag still gives true here.
        assertTrue(handler.handle_results("why", all, new int[]{GRANTED, GRANTED, DENIED}));
        // Robolectric clears dialogs between tests, so null means neither call showed one.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    //---------------------------------------------------------------------------------------------------
    @Test
    public void rationaleDialogAsksAgain(){
        // Marks LOCATION as one the user may be asked about again, which the test expects to lead
        // to the rationale dialog rather than the App-Info one.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        String[] all = {CAMERA, LOCATION, STORAGE};
        assertFalse(handler.handle_results("why", all, new int[]{GRANTED, DENIED, GRANTED}));
        assertFalse(handler.granted(1));
        AlertDialog dialog = shownDialog("Title", "why");
        // getTextSize is in pixels, so the expected sizes are 18 and 19 times one sp converted to
        // pixels.
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, activity.getResources().getDisplayMetrics());
        assertEquals(18 * sp, ((TextView) dialog.findViewById(android.R.id.message)).getTextSize(), 0.01);
        assertEquals(19 * sp, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getTextSize(), 0.01);
        assertEquals(19 * sp, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getTextSize(), 0.01);
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Asking again re-requests the whole list, not only the denied entry.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(all, shadow.getLastRequestedPermission().requestedPermissions);

        handler.handle_results("why", all, new int[]{GRANTED, DENIED, GRANTED});
        // Without the fourth argument, pressing "Exit" is expected to leave the activity running.
        click(shownDialog("Title", "why"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // The German title replaces the one given to the constructor.
        handler.setLanguage("Deutsch");
        handler.handle_results("why", all, new int[]{GRANTED, DENIED, GRANTED}, true);
        // With the fourth argument true, cancelling the dialog is expected to finish the activity,
        // and the idle lets the cancel's posted work run first.
        shownDialog("Berechtigungen", "why").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    //---------------------------------------------------------------------------------------------------
    @Test
    public void partialResultsGoToTheirOwnEntries(){
        handler.clear();
        handler.add(CAMERA);
        handler.add(LOCATION);
        shadow.grantPermissions(CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        // Only LOCATION is missing, so the request and its result arrays hold one entry.
        handler.request_permissions();
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{LOCATION}, asked);
        // The single DENIED must land on LOCATION at index 1, leaving CAMERA at index 0 granted.
        assertFalse(handler.handle_results("why", asked, new int[]{DENIED}));
        assertTrue(handler.granted(0));
        assertFalse(handler.granted(1));
        AlertDialog dialog = shownDialog("Title", "why");
        // In the rationale dialog the positive button reads "OK".
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    //---------------------------------------------------------------------------------------------------
    @Test
    public void permanentDenialPointsToAppInfo(){
        String[] all = {CAMERA, LOCATION, STORAGE};
        // With no rationale flag set, the expected message is the given text followed directly by
        // the fixed App-Info sentence, so "why. " supplies its own spacing.
        handler.handle_results("why. ", all, new int[]{DENIED, GRANTED, GRANTED});
        AlertDialog dialog = shownDialog("Title", "why. Some of these permissions have been denied permanently"
                + " and now have to be granted in the App-Info settings.");
        assertEquals("Continue", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        handler.handle_results("why. ", all, new int[]{DENIED, GRANTED, GRANTED}, true);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive button is expected to open this app's details page in system settings
        // through a package: URI, and with the fourth argument true the activity also finishes.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    //---------------------------------------------------------------------------------------------------
    @Test
    public void permissionLookups(){
        // Edits Robolectric's stored package info so that CAMERA appears requested and granted,
        // while LOCATION is absent and so expected to report false.
        PackageInfo pkg = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        pkg.requestedPermissions = new String[]{CAMERA};
        pkg.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        assertTrue(handler.hasPermission(CAMERA));
        assertFalse(handler.hasPermission(LOCATION));
        PermissionInfo info = new PermissionInfo();
        info.name = "com.cyratia.TEST";
        info.nonLocalizedLabel = "Test";
        info.nonLocalizedDescription = "Lets the test run";
        // Registers the permission so that label and description lookups can find it.
        shadowOf(activity.getPackageManager()).addPermissionInfo(info);
        assertEquals("Test", handler.getLabel("com.cyratia.TEST"));
        assertEquals("Lets the test run", handler.getDescription("com.cyratia.TEST"));
        // permissionInfo joins the label and the description with a newline.
        assertEquals("Test\nLets the test run", handler.permissionInfo("com.cyratia.TEST"));
        info.name = "com.cyratia.NO_DESCRIPTION";
        info.nonLocalizedDescription = null;
        shadowOf(activity.getPackageManager()).addPermissionInfo(info);
        // A missing description leaves the newline with nothing after it.
        assertEquals("Test\n", handler.permissionInfo("com.cyratia.NO_DESCRIPTION"));
        assertNull(handler.getLabel("com.cyratia.UNKNOWN"));
        assertNull(handler.getDescription("com.cyratia.UNKNOWN"));
        // An unknown name is expected to give null from all three lookups.
        assertNull(handler.permissionInfo("com.cyratia.UNKNOWN"));
    }

    //---------------------------------------------------------------------------------------------------
    @Test
    public void toastAndLogs(){
        handler.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        handler.writeLog("logged");
        // writeLog is expected to go to the Android log under the tag PermissionHandler.
        assertEquals("logged", ShadowLog.getLogsForTag("PermissionHandler").get(0).msg);
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // TotalAscent.writeLog is expected to print to standard output, so output goes to a
        // buffer, and the finally block restores the original stream even if the call throws.
        System.setOut(new PrintStream(bytes));
        try{
            new TotalAscent().writeLog("printed");
        } finally {
            System.setOut(out);
        }
        // trim drops the line ending and any surrounding whitespace before the compare.
        assertEquals("printed", bytes.toString().trim());
    }
}
