/*
 * Carries out the actions behind form action widgets: showing a map for an address or coordinates,
 * starting an installed app found by its visible label, opening a web URL, and handing a payment
 * URI to an installed payment app. Each public method reads the prompt's answer text, and for some
 * its action parameter. It checks the value, then either starts an activity or shows a toast or
 * dialog saying why it cannot. The map and payment paths first test network readiness and show the
 * same blocking no-internet dialog when that fails. One shared instance is reached through
 * getInstance, and it keeps no per-call state.
 */
package com.renvorio.doforms.android.utilities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.MapInWebActivity;
import com.renvorio.powereqmobile.android.R;

import java.util.List;

import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;

public class ActionWidgetUtils
{
    private final static String TAG = ActionWidgetUtils.class.getName();
    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share this one object.
     */
    private static ActionWidgetUtils inst = new ActionWidgetUtils();

    public static ActionWidgetUtils getInstance()
    {
        return inst;
    }

    /*
        #
        # Launch Google Map in Browser
        #
     */
    public void launchGMap(Context c, FormEntryPrompt fp)
    {
        //------------------------------------------------------------------
        // Check Internet status
        //------------------------------------------------------------------
        if(!CommonUtils.getInstance().isInternetReady(c))
        {
            // The inflated layout becomes the dialog's custom title, carrying both the info icon
            // and the message, so the dialog has no separate body text.
            View contentView1 = View.inflate(c,R.layout.no_internet_dialog , null);
            ImageView icon_image = (ImageView)contentView1.findViewById(R.id.image);
            icon_image.setImageResource(android.R.drawable.ic_dialog_info);
            TextView tv = (TextView)contentView1.findViewById(android.support.v4.R.id.text);
            tv.setText(c.getResources().getString(R.string.no_internet_gmap_msg));
            DialogInterface.OnClickListener dialogOnClickListener2 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            AlertDialog no_internet_dlg = new AlertDialog.Builder(c).create();
            // With cancel turned off, the back key and taps outside do nothing; only the Close
            // button dismisses the dialog.
            no_internet_dlg.setCancelable(false);
            no_internet_dlg.setCustomTitle(contentView1);
            no_internet_dlg.setButton( c.getResources().getString(R.string.close), dialogOnClickListener2);
            no_internet_dlg.show();
        }
        else
        {
            //-----------------------------------------------------------------
            // Get location
            //---------------------------------------------------------------------------
            String theAddress = "";
            String location = "";
            // One toast is built up front and passed to showCustomToast by whichever error branch
            // is reached.
            Toast toast = (new Toast(c));

            // A null or empty answer stops here with the empty-address toast, and no activity
            // starts.
            if(fp.getAnswerText() == null || fp.getAnswerText().equals(""))
            {
                CommonUtils.getInstance().showCustomToast(c, toast, c.getResources().getString(R.string.map_address_empty));
            }
            else
            {
                Intent i = new Intent(c, MapInWebActivity.class);
                // Every success branch below puts an "address" extra on this intent before
                // starting the map activity; the map action travels with it unchanged.
                i.putExtra("mapAction", fp.mapAction());
                Log.i(TAG, "mapAction:  " + fp.mapAction() +" Address: " + fp.getAnswerText());
                //----------
                // User address
                //----------
                if(fp.addressType() == 0)
                {
                   theAddress = fp.getAnswerText();
                    //------------
                    // Launch G Map
                    //------------
                    i.putExtra("address", theAddress);
                    c.startActivity(i);
                }
                else
                {
                    //----------
                    // GPS, Last Location, Specified Location
                    //----------
                    theAddress = fp.getAnswerText();
                    // The two GPS failure markers are matched by exact equality with their display
                    // text; either one means no usable position, so the invalid-address toast
                    // shows.
                    if(theAddress.equals(CommonConsts.GEOPOINT_NO_GPS.getDisplayText()))
                    {
                        CommonUtils.getInstance().showCustomToast(c, toast, c.getResources().getString(R.string.map_address_invalid));
                    }
                    else if(theAddress.equals(CommonConsts.GEOPOINT_GPS_ERROR.getDisplayText()))
                    {
                        CommonUtils.getInstance().showCustomToast(c, toast, c.getResources().getString(R.string.map_address_invalid));
                    }
                    else if(theAddress.equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText()))
                    {
                        //----------
                        // Get from Last Location
                        //----------
                        double[] coordinates = CommonUtils.getInstance().getLastLocation(c);
                        // Indexes 0, 1 and 3 of the array are read, and index 3 must be positive
                        // for the fix to be used. Example: {45.5, -73.6, x, 12.0} yields the
                        // address "45.5,-73.6".
                        if(coordinates != null && coordinates[3] > 0)
                        {
                            location = coordinates[0] + "," + coordinates[1];
                            //------------
                            // Launch G Map
                            //------------
                            theAddress = location;
                            i.putExtra("address", theAddress);
                            c.startActivity(i);
                        }
                        else
                        {
                            CommonUtils.getInstance().showCustomToast(c, toast, c.getResources().getString(R.string.map_address_invalid));
                        }
                    }
                    else
                    {
                        //----------
                        // Get from entered location
                        //----------
                        location = CommonUtils.getInstance().parseLocationString(fp.getAnswerText().replace(",", " "));
                        // Commas in the answer were turned into spaces before parsing, and the
                        // result is split on single spaces, with the first two tokens joined as
                        // "lat,lon". Example: a parsed "45.5 -73.6 0 0" gives "45.5,-73.6". Fewer
                        // than two tokens leads to the invalid-address toast.
                        String[] arrLocation = location.split(" ");
                        if(arrLocation != null && arrLocation.length > 1)
                        {
                            theAddress = arrLocation[0] + "," + arrLocation[1];
                            //------------
                            // Launch GMap
                            //------------
                            i.putExtra("address", theAddress);
                            c.startActivity(i);
                        }
                        else
                        {
                            CommonUtils.getInstance().showCustomToast(c, toast, c.getResources().getString(R.string.map_address_invalid));
                        }
                    }
                }
            }
        }
    }

    /*
        #
        # Launch App
        #
     */
    public void launchApp(Context c, FormEntryPrompt fp)
    {
        // The action parameter is an app's visible label, not a package name; getPackageName maps
        // it to a package by label, then the package manager supplies that package's launch
        // intent.
        PackageManager pm = c.getPackageManager();
        String programName = fp.getActionParam();
        Log.i(TAG, "Launch app:  " + programName);
        try
        {
            String packageName = getPackageName(c, programName);
            // An empty result means no installed app carries that label; all three failure paths
            // here show the same not-installed message, naming the label.
            if(!packageName.equals(""))
            {
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                // A null launch intent means the package has no launcher entry point, so nothing
                // can be started for it.
                if(intent != null)
                {
                    c.startActivity(intent);
                }
                else
                {
                    showErrMsg(c, c.getResources().getString(R.string.external_program_not_exist, programName) );
                }
            }
            else
            {
                showErrMsg(c, c.getResources().getString(R.string.external_program_not_exist, programName) );
            }
        }
        catch(android.content.ActivityNotFoundException ex)
        {
            ex.printStackTrace();
            showErrMsg(c, c.getResources().getString(R.string.external_program_not_exist, programName) );
        }
    }

    /**
     * Builds a view intent from the answer text, falling back to the action parameter when the
     * answer is null or empty, then adds a scheme if needed and fills a key token before starting
     * it.
     */
    public void openWebPage(Context c, FormEntryPrompt fp, FormEntryModel fem)
    {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);

        if(fp.getAnswerText() == null || fp.getAnswerText().equals(""))
        {
            // Triggerables that target this question are run first, which may fill in the answer;
            // the next statement reads the answer again so a computed value is preferred over the
            // action parameter.
            fem.getForm().evaluateTriggerableByTarget(fp.getIndex().getReference());
        }

        String url = (fp.getAnswerText() == null || fp.getAnswerText().equals("")) ? fp.getActionParam() : fp.getAnswerText();

        Toast toast = (new Toast(c));
        if(url != null && !url.trim().equals("")){
            int index = url.indexOf("://");
            if(index < 0)
            {
                url = "http://" + url;
            }
            else if(index == 0)
            {
                url = "http" + url;
            }

            //Check do we need replace token
            if(url.toLowerCase().indexOf("pakey={?}") >= 0)
            {
                // The token test ignores case, but replace matches "{?}" exactly and swaps every
                // occurrence. The value is the "mobilekey" column of the first row fetchMobile
                // returns; with no row, the URL keeps the token as is.
                FileDbAdapter fda = new FileDbAdapter(c);
                fda.open();
                Cursor cursor = fda.fetchMobile();
                if( cursor != null && cursor.moveToFirst() )
                {
                    url = url.replace("{?}", cursor.getString(cursor.getColumnIndex("mobilekey")));
                }

                // The cursor is closed before the adapter, and the finally block still closes the
                // adapter if closing the cursor throws.
                try
                {
                    if( cursor != null && !cursor.isClosed() )
                        cursor.close();
                }
                finally
                {
                    fda.close();
                }
            }

            launchIntent.setData(Uri.parse(url));
            try
            {
                c.startActivity(launchIntent);
            }
            catch(ActivityNotFoundException e)
            {
                // No installed app handles the parsed URI, for example with an unknown scheme, so
                // a plain long toast is shown instead of the custom one.
                Toast.makeText(c, R.string.url_error , Toast.LENGTH_LONG).show();
            }
        }
        else{
            // Reached when both the answer and the action parameter are null, empty or only
            // whitespace.
            CommonUtils.getInstance().showCustomToast(c, toast, c.getResources().getString(R.string.empty_url));
        }
    }

    /**
     * Opens the answer text as a URI once the payment app is found installed by label, after the
     * same no-internet check as the map action.
     */
    public void doCreditCardPayment(Context c, FormEntryPrompt fp)
    {
        //------------------------------------------------------------------
        // Check Internet status
        //------------------------------------------------------------------
        if(!CommonUtils.getInstance().isInternetReady(c))
        {
            // Same blocking dialog and message text as the map action's no-internet case; only its
            // Close button dismisses it.
            View contentView1 = View.inflate(c,R.layout.no_internet_dialog , null);
            ImageView icon_image = (ImageView)contentView1.findViewById(R.id.image);
            icon_image.setImageResource(android.R.drawable.ic_dialog_info);
            TextView tv = (TextView)contentView1.findViewById(android.support.v4.R.id.text);
            tv.setText(c.getResources().getString(R.string.no_internet_gmap_msg));
            DialogInterface.OnClickListener dialogOnClickListener2 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };

            AlertDialog no_internet_dlg = new AlertDialog.Builder(c).create();
            no_internet_dlg.setCancelable(false);
            no_internet_dlg.setCustomTitle(contentView1);
            no_internet_dlg.setButton( c.getResources().getString(R.string.close), dialogOnClickListener2);
            no_internet_dlg.show();
        }
        else
        {
            // The label is matched case-insensitively across all installed packages; an empty
            // result shows the not-installed dialog and no intent is sent.
            String packName = getPackageName(c, "TouchSuite Express");
            if(packName != null && !packName.equals(""))
            {
                String data = fp.getAnswerText();
                // The answer must be a non-blank string that is not one of the two error markers
                // the form can write in place of a payment URI.
                if(this.isValidPaymentParam(data))
                {
                    //------------------------------------------------------------------
                    // Launch TouchSuite Express
                    //------------------------------------------------------------------
                    Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                    // The view intent is not bound to the found package; the system picks a
                    // handler from the URI itself.
                    launchIntent.setData(Uri.parse(data));
                    c.startActivity(launchIntent);
                }
                else
                {
                    //------------------------------------------------------------------
                    // Show error message
                    //------------------------------------------------------------------
                    Toast toast = (new Toast(c));
                    // A null answer or the exact required-amount marker gives the required-amount
                    // toast, and the exact not-a-number marker gives the number-format toast;
                    // other rejected values, such as a blank answer, match neither branch and show
                    // no toast.
                    if(
                            (data == null)
                            ||
                            (data != null && data.equals("CREDIT_PAYMENT_AMOUNT_REQUIRED"))
                     )
                    {
                        //------------------------------------------------------------------
                        // Amount required
                        //------------------------------------------------------------------
                        CommonUtils.getInstance().showCustomToast(c, toast, c.getResources().getString(R.string.transaction_amount_required));
                    }
                    else if(data != null && data.equals("CREDIT_PAYMENT_AMOUNT_NOT_A_NUMBER"))
                    {
                        //------------------------------------------------------------------
                        // Amount should be in number format
                        //------------------------------------------------------------------
                        CommonUtils.getInstance().showCustomToast(c, toast, c.getResources().getString(R.string.transaction_amount_is_not_number));
                    }
                }
            }
            else
            {
                showErrMsg(c, c.getResources().getString(R.string.external_program_not_exist, "TSPay") );
            }
        }
    }

    //==========================================================================
    // privates
    //==========================================================================
    private DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener()
    {
        // Returning true for the search key consumes it so it has no effect on the dialog; every
        // other key falls through to default handling.
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            return (keyCode == KeyEvent.KEYCODE_SEARCH);
        }
    };

    //-----------------
    // Check do we have a usable payment parameter (not empty and not an error marker)
    private boolean isValidPaymentParam(String data)
    {
        // Null is rejected before trim is called; otherwise trimmed text is compared ignoring
        // case. Example: " credit_payment_amount_required " is rejected, and so is a string of
        // spaces.
        return data != null && !data.trim().equals("") &&
                !data.trim().equalsIgnoreCase("CREDIT_PAYMENT_AMOUNT_REQUIRED") &&
                !data.trim().equalsIgnoreCase("CREDIT_PAYMENT_AMOUNT_NOT_A_NUMBER");
    }

    /**
     * Loads the label of each installed package in list order and returns the package name of the
     * first case-insensitive match, so with duplicate labels the earlier package wins. Returns ""
     * when nothing matches or when any exception is raised during the scan.
     */
    private String getPackageName(Context ctx, String appName)
    {
        String packageName = "";
        try
        {
            PackageManager packageManager = ctx.getPackageManager();

            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
            for(int i=0; i < packageInfos.size(); i++)
            {
                PackageInfo ai = packageInfos.get(i);
                // Packages without application info have no label to load, so they are skipped.
                if(ai.applicationInfo != null)
                {
                    //-------
                    // Check program name
                    //-------
                    String theAppName = ai.applicationInfo.loadLabel(packageManager).toString();
                    if(appName.equalsIgnoreCase(theAppName))
                    {
                        packageName = ai.packageName;
                        break;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return packageName;
    }

    /**
     * Shows a single-button message dialog; the OK listener is empty because pressing the button
     * already dismisses it. Cancel is off and the shared key listener swallows the search key, so
     * the OK button is the way to close it.
     */
    private void showErrMsg(Context c, String msg)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(c).create();
        alertDialog.setMessage(msg);
        DialogInterface.OnClickListener okAction = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        alertDialog.setOnKeyListener(onKeyDialog);
        alertDialog.setCancelable(false);
        alertDialog.setButton(c.getResources().getString(R.string.ok), okAction);
        alertDialog.show();
    }

}
