/*
 * Keeps a list of Android runtime permissions, asks the activity's system prompt for the missing
 * ones, and reacts to the answers with dialogs. add fills fixed parallel arrays of names and grant
 * states, and check_permissions refreshes those states and counts the denials. request_permissions
 * requests the denied ones under REQUEST_CODE, and the caller passes the result callback on to
 * handle_results. handle_results stores the new states and, on a denial, shows one of two dialogs:
 * one whose OK button asks again, or one that opens the app's settings page.
 */
package com.cyratia.share.app;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.cyratia.share.dialog.MyDialog;

import java.util.ArrayList;

public class PermissionHandler {

    /**
     * The caller matches this code in its permission result callback before passing the arrays to
     * handle_results.
     */
    static final int REQUEST_CODE = 7777;

    Activity activity;
    /**
     * Only the value "Deutsch" switches the built-in texts to German.
     */
    String language = "English";
    String dialog_title;
    PackageManager pkg_mgr;
    String pkg_name;
    /**
     * Only the first num_permissions entries of these two arrays are valid, and index i of one
     * matches index i of the other.
     */
    String[] permissions = new String[16];
    int[] granted = new int[16];
    int num_permissions = 0;
    //---------------------------------------------------------------------------------------------------
    public PermissionHandler(Activity activity, String title){
        this.activity = activity;
        dialog_title = title;
        pkg_name = activity.getPackageName();
        pkg_mgr = this.activity.getPackageManager();
    }
    //---------------------------------------------------------------------------------------------------
    public void setLanguage(String lang){
        this.language = lang;
    }
    //---------------------------------------------------------------------------------------------------
    public void clear(){
        // Only the count is reset; later add calls overwrite the old entries.
        num_permissions = 0;
    }

    public void add(String permission){
        for(int i=0; i<num_permissions; i++){
            if(permissions[i]==permission)
                return;
        }
        permissions[num_permissions] = permission;
        // A new entry counts as granted until check_permissions or handle_results stores its real
        // state.
        granted[num_permissions] = PackageManager.PERMISSION_GRANTED;
        num_permissions++;
    }

    public boolean granted(int i){
        return granted[i] == PackageManager.PERMISSION_GRANTED;
    }

    //---------------------------------------------------------------------------------------------------
    public String permissionInfo(String permission){
        String s;

        PermissionInfo info = null;
        try{
            info = pkg_mgr.getPermissionInfo(permission, PackageManager.GET_META_DATA);
        } catch(Exception e){
        }
        // An unknown permission makes the lookup throw, which is swallowed here, so the caller
        // gets null.
        if(info==null)
            return null;

        // A permission without a description gives an empty second line.
        CharSequence desc = info.loadDescription(pkg_mgr);
        s = info.loadLabel(pkg_mgr).toString() + "\n" + (desc==null ? "" : desc.toString());
        return s;

    }

    //---------------------------------------------------------------------------------------------------
    public int check_permissions() {
        int ret = 0;
        for(int i=0; i<num_permissions; i++){
            // The stored state is refreshed on each call, and granted(i) reads it afterwards.
            granted[i] = activity.checkSelfPermission(permissions[i]);
            if(granted[i]!=PackageManager.PERMISSION_GRANTED)
                ret++;
        }
        return ret;
    }

    //---------------------------------------------------------------------------------------------------
    boolean request_permissions1(){
        // Returns true when nothing is missing. It queries the system directly and leaves the
        // granted array unchanged.
        ArrayList<String> require_list = new ArrayList<String>();

        for(int i=0; i<num_permissions; i++){
            if(activity.checkSelfPermission(permissions[i])!=PackageManager.PERMISSION_GRANTED){
                require_list.add(permissions[i]);
            }
        }

        if(!require_list.isEmpty()){
            String[] require = require_list.toArray(new String[0]);
            activity.requestPermissions(require, REQUEST_CODE);
            return false;
        }
        return true;
    }

    //---------------------------------------------------------------------------------------------------
    public boolean request_permissions() {
        int denied = check_permissions();
        if(denied==0)
            return true;
        // The array fits exactly, because the loop below reads the same states that
        // check_permissions just counted.
        String[] require = new String[denied];
        int index = 0;
        for(int i=0; i<num_permissions; i++){
            if(granted[i]!=PackageManager.PERMISSION_GRANTED){
                require[index] = permissions[i];
                index++;
            }
        }
        activity.requestPermissions(require, REQUEST_CODE);
        // False means a request is pending, and its outcome arrives later through the activity's
        // result callback.
        return false;
    }

    //---------------------------------------------------------------------------------------------------
    public boolean handle_results(String rationale, String[] permissions, int[] results){
        return handle_results(rationale, permissions, results, false);
    }

    //---------------------------------------------------------------------------------------------------
    public boolean handle_results(String rationale, String[] permissions, int[] results, final boolean shutdown_app){
        int denied = 0;
        for(int i=0; i<results.length; i++){
            // Results for WRITE_EXTERNAL_STORAGE are skipped: they neither update an entry nor
            // count as a denial.
            if(!permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                // The results may cover only a part of the list, so each one goes to the entry of
                // the same name.
                for(int j=0; j<num_permissions; j++)
                    if(this.permissions[j].equals(permissions[i]))
                        granted[j] = results[i];
                if(results[i]!=PackageManager.PERMISSION_GRANTED)
                    denied++;
            }
        }
        if(denied==0){
            return true;
        }

        int count = 0;
        // This counts over every returned permission, including granted ones. A single one that
        // still allows a rationale picks the dialog that asks again.
        for(int i=0; i<results.length; i++){
            if(activity.shouldShowRequestPermissionRationale(permissions[i]))
                count++;
        }

        if(count>0){
            String dialog_title = this.dialog_title;
            // Only "Deutsch" replaces the caller's title; every other value keeps it.
            if(language.equals("Deutsch")){
                dialog_title = "Berechtigungen";
            }
            MyDialog builder = new MyDialog(activity, dialog_title);
            builder.setMessageTextSize(18);
            builder.setButtonTextSize(19);
            builder.setMessage(rationale + "\n");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // request_permissions checks again, so only the permissions that are still
                    // denied are requested.
                    request_permissions();
                }
            });

            builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // Without shutdown_app, closing the dialog leaves the activity running, and
                    // the missing permissions stay denied.
                    if(shutdown_app)
                        activity.finish();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if(shutdown_app)
                        activity.finish();
                }
            });

            builder.show();
        }
        else{
            // permanently denied: only the app settings can grant them now
            String msg = language.equals("Deutsch") ? rationale+"Einige dieser Berechtigungen wurden permanent verweigert und müssen nun in den App-Info Einstellungen aktiviert werden."
                    : rationale +"Some of these permissions have been denied permanently and now have to be granted in the App-Info settings.";
            // The title is the caller's here in every language, because the German title exists
            // only in the other branch.
            MyDialog builder = new MyDialog(activity, dialog_title);
            builder.setMessageTextSize(18);
            builder.setButtonTextSize(19);
            builder.setMessage(msg + "\n");
            builder.setPositiveButton("App-Info", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // The "package:" URI opens this app's own details page.
                    Uri uri = Uri.parse("package:"+pkg_name);
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                    activity.startActivity(intent);
                    // The activity ends after the settings page opens, whatever shutdown_app is.
                    activity.finish();
                }
            });

            builder.setNegativeButton(shutdown_app ? "Exit" : "Continue", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    if(shutdown_app)
                        activity.finish();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if(shutdown_app)
                        activity.finish();
                }
            });

            builder.show();
        }
        // Any denial ends here, and what happens next is decided by the dialog's buttons.
        return false;
    }

    //---------------------------------------------------------------------------------------------------
    public boolean hasPermission(String permission){
        // The package manager is asked by package name, so any permission can be checked, not just
        // the listed ones.
        int pc = pkg_mgr.checkPermission(permission, pkg_name);
        if(pc == PackageManager.PERMISSION_GRANTED){
            return true;
        }
        else{
            return false;
        }
    }

    //---------------------------------------------------------------------------------------------------
    public String getLabel(String permission){
        String lbl = null;
        try {
            // Any failed lookup leaves the label as null.
            lbl = pkg_mgr.getPermissionInfo(permission,0).loadLabel(pkg_mgr).toString();
        }catch (Exception ex){
        }
        return lbl;
    }
    //---------------------------------------------------------------------------------------------------
    public String getDescription(String permission){
        String desc = null;
        try {
            // A missing description also lands in the catch, because toString is called on null,
            // so the result is null.
            desc = pkg_mgr.getPermissionInfo(permission,0).loadDescription(pkg_mgr).toString();
        }catch (Exception ex){
        }
        return desc;
    }
    //---------------------------------------------------------------------------------------------------
    public void showToast(String msg){
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
    //---------------------------------------------------------------------------------------------------
    public void writeLog(String msg){
        Log.d("PermissionHandler", msg);
    }
}
