/*
 * Gallery of the user's saved work. It lists every file in the external-storage folder named after
 * app_name, reverses that list and shows it in a grid through ROBWANNR_WorkAdapter. A tap stores
 * the chosen file in resFile and its index in ROBWANNR_WorkPreview.displayPosition, both static,
 * then opens the preview for result. When the preview returns SAVE, the list and adapter are
 * rebuilt. The consent gate and banner follow the same steps and preferences as the main screen.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import belretia.touchtoremoveobjectsautotoucheraser.R;

public class ROBWANNR_MyWork extends Activity {


    /**
     * Static, so it belongs to the class rather than an instance; it is set from the tapped path
     * just before the preview opens.
     */
    public static File resFile;
    GridView imagegrid;
    ImageView myWorkBack, btnMyBack;
    RelativeLayout tbar;
    AdView adView;
    private ConsentSDK consentSDK;

    /**
     * getFromSdcard replaces this static list with a new one on each call, so anything holding the
     * old list stops seeing updates.
     */
    public static ArrayList<String> imagePaths = new ArrayList<String>();

    public static ROBWANNR_WorkAdapter myAdapter;

    /**
     * Used both as the request code for the preview and as the result code that triggers a
     * refresh.
     */
    int SAVE = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_work);

        initConsentSDK(this);
        // Same gate as the main screen: the dialog appears only with no stored consent, a
        // connected network and an EEA location.
        if (!isConsentDone() && (isNetworkAvailable() && ConsentSDK.isUserLocationWithinEea(this))){
            consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
                @Override
                public void onResult(boolean isRequestLocationInEeaOrUnknown) {
                    setPref();
                    ConsentSDK.Builder.dialog.dismiss();
                    goToMain();
                }
            });
        }else goToMain();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        tbar = findViewById(R.id.tbar);
        btnMyBack = findViewById(R.id.backBtn);


        // Must run before the listener is set below, because populateGrid is what assigns
        // imagegrid.
        populateGrid();


        imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Index i matches imagePaths because the adapter was built on this same list.
                resFile = new File(imagePaths.get(i));
                ROBWANNR_WorkPreview.displayPosition=i;

                Intent mypre = new Intent(ROBWANNR_MyWork.this, ROBWANNR_WorkPreview.class);
                mypre.putExtra("my_Creation", "Creation");
                startActivityForResult(mypre, SAVE);
            }

        });


        btnMyBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        setLayout();
    }




    /**
     * Order matters: load the list, reverse it, then build a new adapter on it. Reversing only
     * flips listFiles' order, which is itself unspecified.
     */
    public void populateGrid() {
        getFromSdcard();
        Collections.reverse(imagePaths);
        imagegrid = findViewById(R.id.WorkImageGrid);
        myAdapter = new ROBWANNR_WorkAdapter(ROBWANNR_MyWork.this, imagePaths);

        imagegrid.setAdapter(myAdapter);

    }



    /**
     * Lists every entry in the external-storage folder named after app_name, not only images. A
     * missing folder, a non-directory or a folder that cannot be listed leaves the list empty.
     */
    public void getFromSdcard() {

        String path = getResources().getString(R.string.app_name);

        File file = new File(Environment.getExternalStorageDirectory(), path);
        imagePaths = new ArrayList<String>();
        if (file.isDirectory()) {
            File[] listFile = file.listFiles();

            for (int i = 0; listFile != null && i < listFile.length; i++) {
                imagePaths.add(listFile[i].getAbsolutePath());

            }
        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Both codes must equal SAVE. notifyDataSetChanged runs on the old adapter, and
        // populateGrid then installs a new adapter over the reloaded list.
        if (requestCode == SAVE && resultCode==SAVE) {

            myAdapter.notifyDataSetChanged();
            populateGrid();

        }

    }


    void setLayout() {
        // The toolbar spans the full width at 150/1920 of the height. The back button is 150/1080
        // of the width by 150/1920 of the height, so 150x150 pixels on a 1080x1920 screen, centred
        // vertically with a 25px left margin.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels * 150 / 1920);
        tbar.setLayoutParams(params);
        RelativeLayout.LayoutParams params_do = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 150 / 1080, getResources().getDisplayMetrics().heightPixels * 150 / 1920);
        params_do.addRule(RelativeLayout.CENTER_VERTICAL);
        params_do.leftMargin = 25;
        btnMyBack.setLayoutParams(params_do);

    }


    private void initConsentSDK(Context context) {
        consentSDK = new ConsentSDK.Builder(this)
                .addCustomLogTag("CUSTOM_TAG") // Add custom tag
                .addPrivacyPolicy(getString(R.string.privacy_link)) // Add custom privacy policy
                .addPublisherId(getString(R.string.publisher_id)) // Add publisher id
                .build();
    }

    /**
     * This screen loads only the banner, with no interstitials.
     */
    private void goToMain() {
        loadBanner();
    }

    /**
     * Shares the "consentpreff"/"isDone" entry with the main screen.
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


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The request comes from ConsentSDK.getAdRequest, as on the main screen.
     */
    private void loadBanner() {

        adView = findViewById(R.id.adView);

        AdRequest adRequest = ConsentSDK.getAdRequest(this);
        adView.loadAd(adRequest);
    }

}
