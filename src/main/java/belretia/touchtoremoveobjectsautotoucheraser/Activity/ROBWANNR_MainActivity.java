/*
 * Home screen that lets the user pick a photo and opens the retouch editor on it, with ads and a
 * consent check around it. onCreate builds the consent helper and asks for storage permissions;
 * goToMain then loads the interstitials and banner, either at once or after the consent dialog
 * closes. A tap on obj_remove or quick_remove stores a mode in ROBWANNR_Glob.position and opens
 * the system image chooser. Its result (code 301) or a camera pick reported back by
 * ROBWANNR_ImagePicker launches ROBWANNR_TouchRetouchActivity. The "creation" button opens
 * ROBWANNR_MyWork, and onDestroy empties the temp cache folder. Consent state lives in the
 * "consentpreff" preferences, which ROBWANNR_MyWork reads too.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import belretia.touchtoremoveobjectsautotoucheraser.R;
import belretia.touchtoremoveobjectsautotoucheraser.Subfile.ROBWANNR_Glob;
import belretia.touchtoremoveobjectsautotoucheraser.Subfile.ROBWANNR_ImagePicker;
import belretia.touchtoremoveobjectsautotoucheraser.Subfile.ROBWANNR_ImagePickerInterface;
import belretia.touchtoremoveobjectsautotoucheraser.Subfile.ROBWANNR_PermissionHelper;
import belretia.touchtoremoveobjectsautotoucheraser.Subfile.ROBWANNR_SystemOperations;

public class ROBWANNR_MainActivity extends Activity implements View.OnClickListener,
        ROBWANNR_ImagePickerInterface {

    protected static final int VIDEO_LOCAL = 1;
    /**
     * Id passed to showDialog when the camera cannot start; onCreateDialog maps it to the SD card
     * error dialog.
     */
    private final static int DIALOG_SD_CARD_ERROR = 801;
    private static final String MY_PREFS_NAME = "WIPE_OUT";
    private static final String GET_STARTED = "GET_STARTED";
    public static final int LIKE_FACEBOOK = 1001;
    private static final boolean APP_HAVE_NEWS = false;
    ImageView galleryBtn1, btn_mycreation, galleryBtn2;
    /**
     * Set true when a gallery pick or an editor launch begins, and set false again on pick errors,
     * a cancelled pick or a picked camera image.
     */
    private boolean m_longOperationStarted = false;
    /**
     * Created in bindview with this activity as its listener, so its results come back through the
     * ROBWANNR_ImagePickerInterface methods below.
     */
    private ROBWANNR_ImagePicker m_imgPicker;
    AdView adView;
    /**
     * Each one is created and loaded by its own loader in goToMain. They stay null until then,
     * which may be after the consent dialog, so onClick checks for null before showing one.
     */
    InterstitialAd interstitialAd, interstitialAd1, interstitialAd2;
    private ConsentSDK consentSDK;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // consentSDK must exist before checkConsent is called on it just below.
        initConsentSDK(this);
        // The consent dialog is shown only when no earlier consent is stored, a network is
        // connected and the user is in the EEA. Both branches end in goToMain, so ads load only
        // once consent is settled.
        if (!isConsentDone() && (isNetworkAvailable() && ConsentSDK.isUserLocationWithinEea(this))) {
            consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
                @Override
                public void onResult(boolean isRequestLocationInEeaOrUnknown) {
                    setPref();
                    // The dialog is held statically by the Builder, so it is closed here by hand
                    // before the ads load.
                    ConsentSDK.Builder.dialog.dismiss();
                    goToMain();

                }
            });
        } else goToMain();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Uses request code 100, which is the code onRequestPermissionsResult handles.
        if (!hasPermissions(this, permissionsRequired)) {
            ActivityCompat.requestPermissions(this, permissionsRequired, 100);
        }

        // Must run before setLayout, which resizes the views that bindview looks up.
        bindview();
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        boolean started = prefs.getBoolean(GET_STARTED, false);


        setLayout();

    }


    private void bindview() {


        galleryBtn1 = findViewById(R.id.obj_remove);
        galleryBtn1.setOnClickListener(this);

        galleryBtn2 = findViewById(R.id.quick_remove);
        galleryBtn2.setOnClickListener(this);

        btn_mycreation = findViewById(R.id.creation);
        btn_mycreation.setOnClickListener(this);


        // Camera results are passed to this picker in onActivityResult.
        m_imgPicker = new ROBWANNR_ImagePicker();
        m_imgPicker.SetImagePickerListener(this);

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.obj_remove:


                // The editor flow opens after the interstitial closes, or at once if none is
                // loaded or made yet (while consent is asked). In both branches position is set
                // first because OpenPictureFromLibrary() branches on it.
                if (interstitialAd1 != null && interstitialAd1.isLoaded()) {

                    // The listener is set just before show, so closing the ad is what moves the
                    // user on to the gallery.
                    interstitialAd1.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            ROBWANNR_Glob.position = 1;
                            OnGalerySelected();
                        }
                    });

                    interstitialAd1.show();

                } else {

                    ROBWANNR_Glob.position = 1;

                    OnGalerySelected();
                }
                break;


            // This path shows no interstitial and goes straight to the chooser with mode 2.
            case R.id.quick_remove:
                ROBWANNR_Glob.position = 2;

                OnGalerySelected();
                break;

            case R.id.creation:

                // Same pattern as obj_remove: the next screen opens when the ad closes, or at once
                // when no ad is ready.
                if (interstitialAd2 != null && interstitialAd2.isLoaded()) {
                    interstitialAd2.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {

                            startActivity(new Intent(getApplicationContext(), ROBWANNR_MyWork.class));
                        }
                    });

                    interstitialAd2.show();

                } else {

                    startActivity(new Intent(getApplicationContext(), ROBWANNR_MyWork.class));

                }


                break;

        }


    }


    /**
     * Sets the flag first, then opens the chooser for the current position. If position is not 1,
     * 2 or 3, no chooser opens.
     */
    private void OnGalerySelected() {
        StartLongOperation();
        OpenPictureFromLibrary();
    }

    /**
     * Request code for both editor launches; onActivityResult takes no action when the editor
     * returns.
     */
    static final int GO_TO_EDITOR_REQUEST = 302;

    /**
     * Passes the chooser's content Uri as the intent data. The String overload passes a path and
     * orientation as extras instead.
     */
    public void StartPhotoEditorActivity(Uri fileUri) {
        Intent i = new Intent();
        i.setClass(this, ROBWANNR_TouchRetouchActivity.class);
        i.setData(fileUri);
        startActivityForResult(i, GO_TO_EDITOR_REQUEST);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TOUCHRETOUCH_FOLDER serves as the log tag here and in DeleteCacheFiles.
        ROBWANNR_SystemOperations.ShowLog(ROBWANNR_TouchRetouchActivity.TOUCHRETOUCH_FOLDER,
                "OnactivityResult firstPage");
        switch (requestCode) {
            // 301 is the request code OpenPictureFromLibrary uses for the chooser. On OK the flag
            // stays set, because an editor launch follows; a cancel clears it.
            case 301:
                ROBWANNR_SystemOperations.ShowLog(ROBWANNR_TouchRetouchActivity.TOUCHRETOUCH_FOLDER, "PICK_IMAGE_REQUEST");
                if (resultCode == Activity.RESULT_OK) {
                    Uri fileUri = data.getData();
                    StartPhotoEditorActivity(fileUri);
                } else {
                    FinishLongOperation();
                }
                break;

            // Result codes other than OK and CANCELED leave the flag as it is.
            case ROBWANNR_ImagePicker.PICK_FROM_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    m_imgPicker.PickImageFromCamera(data);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    FinishLongOperation();
                }
                break;

            case GO_TO_EDITOR_REQUEST:

                break;
        }
    }


    /**
     * Managed-dialog hook for showDialog. Only DIALOG_SD_CARD_ERROR yields a dialog; any other id
     * returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SD_CARD_ERROR:
                return ShowSdCardNotAccepted();
        }
        return null;
    }


    /**
     * Builds an error dialog from string resources. Its OK listener does nothing itself, and the
     * button closes the dialog.
     */
    private Dialog ShowSdCardNotAccepted() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.text_error))
                .setMessage(getString(R.string.text_sd_card_error))
                .setPositiveButton(getString(R.string.text_btn_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        });

        return builder.create();
    }


    /**
     * Builds <external storage root>/<TOUCHRETOUCH_FOLDER>/.temp/.cache and returns null when that
     * folder does not exist. It never creates the folder, so callers must handle null.
     */
    public static File GetTempDirectory() {
        File res = null;
        StringBuilder tempFolder = new StringBuilder(
                Environment.getExternalStorageDirectory()
                        .toString());
        tempFolder.append(File.separator);
        tempFolder.append(ROBWANNR_TouchRetouchActivity.TOUCHRETOUCH_FOLDER);
        tempFolder.append(File.separator);
        tempFolder.append(".temp");
        tempFolder.append(File.separator);
        tempFolder.append(".cache");

        res = new File(tempFolder.toString());
        if (!res.exists())
            res = null;
        return res;
    }

    /**
     * Clears the flag and shows the picker's message as a long toast.
     */
    @Override
    public void onErrorWhilePick(String message) {
        FinishLongOperation();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears the flag, but the editor overload sets it again straight away.
     */
    @Override
    public void onPicturePicked(String path, String orientation, int picsource) {
        FinishLongOperation();
        StartPhotoEditorActivity(path, orientation, picsource);
    }


    /**
     * The editor gets picsource, picpath and picorient as extras rather than a Uri.
     */
    public void StartPhotoEditorActivity(String picpath, String picorient, int picsource) {
        StartLongOperation();
        Intent i = new Intent();
        i.setClass(this, ROBWANNR_TouchRetouchActivity.class);
        i.putExtra("picsource", picsource);
        i.putExtra("picpath", picpath);
        i.putExtra("picorient", picorient);
        startActivityForResult(i, GO_TO_EDITOR_REQUEST);
    }


    /**
     * showDialog reaches onCreateDialog, which builds the SD card error dialog.
     */
    @Override
    public void onStartPickFromCameraError(String message) {
        FinishLongOperation();
        showDialog(DIALOG_SD_CARD_ERROR);

    }

    private void FinishLongOperation() {
        m_longOperationStarted = false;
    }


    private void StartLongOperation() {
        m_longOperationStarted = true;

    }


    /**
     * Each of the three modes builds the same ACTION_GET_CONTENT image chooser with request code
     * 301, so the result is handled the same way whichever mode is set.
     */
    private void OpenPictureFromLibrary() {
        if (ROBWANNR_Glob.position == 1) {
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);

            startActivityForResult(Intent.createChooser(i,
                    getString(R.string.select_open_source_title)),
                    301);

        } else if (ROBWANNR_Glob.position == 2) {

            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);

            startActivityForResult(Intent.createChooser(i,
                    getString(R.string.select_open_source_title)),
                    301);
        } else if (ROBWANNR_Glob.position == 3) {

            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);

            startActivityForResult(Intent.createChooser(i,
                    getString(R.string.select_open_source_title)),
                    301);
        }

    }


    @SuppressWarnings("unused")
    private void SetButtonEnable(int id, boolean value) {
        // Throws a NullPointerException if no view with this id exists in the layout.
        findViewById(id).setEnabled(value);
    }



    /**
     * Asks for read-storage and camera access through ROBWANNR_PermissionHelper; neither callback
     * takes any action.
     */
    private void tutorials() {

        ROBWANNR_PermissionHelper.Builder.goWithPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new ROBWANNR_PermissionHelper.PermissionListener() {

            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied() {

            }
        }).start();


    }


    @Override
    protected void onDestroy() {
        // The cache is emptied before super.onDestroy runs.
        DeleteCacheFiles();
        System.gc();

        super.onDestroy();
    }


    /**
     * Deletes only the direct children of the temp folder. File.delete fails on a non-empty
     * subfolder, and a failure is only logged. A missing folder or an unreadable listing (null)
     * returns without doing anything.
     */
    private void DeleteCacheFiles() {
        File dir = GetTempDirectory();
        if (dir != null) {
            File[] list = dir.listFiles();
            if (list == null) return;
            ROBWANNR_SystemOperations.ShowLog(ROBWANNR_TouchRetouchActivity.TOUCHRETOUCH_FOLDER,
                    "List of files to delete " + list.length);
            for (int i = 0; i < list.length; i++) {
                ROBWANNR_SystemOperations.ShowLog(ROBWANNR_TouchRetouchActivity.TOUCHRETOUCH_FOLDER,
                        "File " + i + " " + list[i].getPath());
                boolean res = list[i].delete();
                if (!res) {
                    ROBWANNR_SystemOperations.ShowLog(ROBWANNR_TouchRetouchActivity.TOUCHRETOUCH_FOLDER,
                            "File wasn't deleted : " + list[i].getPath());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Go to the home screen instead of closing this activity
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        // ACTION_MAIN with CATEGORY_HOME resolves to the launcher, so this activity stays in its
        // task instead of finishing.
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }


    /**
     * The order matters: onRequestPermissionsResult checks the rationale for index 0 (write) and
     * index 1 (read).
     */
    String[] permissionsRequired = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Returns false at the first permission that is not granted. It returns true when context or
     * permissions is null, or when the array is empty.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Asks again after every result for code 100 until both storage permissions are granted,
     * unless the user chose not to be asked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                if (!hasPermissions(this, permissionsRequired)
                        && (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[0])
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, permissionsRequired[1]))) {
                    ActivityCompat.requestPermissions(this, permissionsRequired, 100);
                }
                break;
        }
    }

    /**
     * Sizes each button at 325/1080 of the screen width and 480/1920 of its height. Multiplying
     * before dividing keeps integer precision: on 720x1280, 720*325/1080 = 216 and 1280*480/1920 =
     * 320.
     */
    void setLayout(){
        LinearLayout.LayoutParams paramsOne = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*325/1080, getResources().getDisplayMetrics().heightPixels*480/1920);
        galleryBtn1.setLayoutParams(paramsOne);

        LinearLayout.LayoutParams paramsTwo = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*325/1080, getResources().getDisplayMetrics().heightPixels*480/1920);
        galleryBtn2.setLayoutParams(paramsTwo);
        LinearLayout.LayoutParams paramsCreate = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*325/1080, getResources().getDisplayMetrics().heightPixels*480/1920);
        btn_mycreation.setLayoutParams(paramsCreate);

    }

    /**
     * All three loaders use the same ad unit resource and a request built by
     * ConsentSDK.getAdRequest.
     */
    private void loadInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.fullscreen_id));
        interstitialAd.loadAd(ConsentSDK.getAdRequest(this));
    }


    private void loadInterstitial1()
    {
        interstitialAd1 = new InterstitialAd(this);
        interstitialAd1.setAdUnitId(getString(R.string.fullscreen_id));
        interstitialAd1.loadAd(ConsentSDK.getAdRequest(this));
    }

    private void loadInterstitial2() {
        interstitialAd2 = new InterstitialAd(this);
        interstitialAd2.setAdUnitId(getString(R.string.fullscreen_id));
        interstitialAd2.loadAd(ConsentSDK.getAdRequest(this));
    }

    /**
     * Configured with a log tag, a privacy policy link and a publisher id from string resources.
     */
    private void initConsentSDK(Context context) {
        consentSDK = new ConsentSDK.Builder(this)
                .addCustomLogTag("CUSTOM_TAG") // Add custom tag
                .addPrivacyPolicy(getString(R.string.privacy_link)) // Add custom privacy policy
                .addPublisherId(getString(R.string.publisher_id)) // Add publisher id
                .build();
    }

    /**
     * Runs once consent is settled, on either path in onCreate.
     */
    private void goToMain() {
        loadInterstitial();

        loadInterstitial2();
        loadInterstitial1();

        loadBanner();
    }

    /**
     * Writes the same file and key that isConsentDone reads here and in ROBWANNR_MyWork, so once
     * consent is stored neither screen shows the dialog again.
     */
    void setPref() {
        SharedPreferences.Editor editor = getSharedPreferences("consentpreff", MODE_PRIVATE).edit();
        editor.putBoolean("isDone", true);
        editor.apply();
    }

    boolean isConsentDone() {
        SharedPreferences prefs = getSharedPreferences("consentpreff", Context.MODE_PRIVATE);
        return prefs.getBoolean("isDone", false);
    }


    /**
     * getActiveNetworkInfo returns null when no network is active, and the null check covers that
     * case.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The banner view comes from the layout; its request is built by ConsentSDK like the
     * interstitial requests.
     */
    private void loadBanner() {

        adView = findViewById(R.id.adView);

        AdRequest adRequest = ConsentSDK.getAdRequest(this);
        adView.loadAd(adRequest);
    }

}
