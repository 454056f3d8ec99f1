/*
 * Shows one saved image, whose path arrives as the "ImagePath" intent extra, and lets the user go
 * back, share it or delete it. onCreate first settles ad consent: when no consent flag is stored,
 * a network is connected and the user is in the EEA, the consent dialog runs and ads load only
 * after its result; otherwise ads load at once through goToMain. The share and back handlers each
 * show their own interstitial if it has finished loading, and run their action from onAdClosed;
 * otherwise they act immediately. View sizes are scaled against a 1080x1920 reference screen.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import belretia.touchtoremoveobjectsautotoucheraser.R;

public class ROBWANNR_Preview extends Activity {
    ImageView main_image, back, share;
    ImageView iv_delete;
    LinearLayout mainLay;
    Bitmap main, save_bmp;
    Bitmap bmp;
    InterstitialAd interstitialAd,interstitialAd1,interstitialAd2;
    AdView adView;
    RelativeLayout layoutToolbar;
    LinearLayout alertLay,middleLay;
    ImageView yes, close;
    PopupWindow popupWindow;
    /**
     * ImagePath is set once in onCreate and then read by the share and delete handlers, which
     * rebuild a File from it each time.
     */
    String ImagePath,stpath;
    private ConsentSDK consentSDK;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_image);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initConsentSDK(ROBWANNR_Preview.this);
        // The stored flag is checked first, so once it is set the network check and EEA lookup are
        // skipped and ads load straight away.
        if (!isConsentDone() && isNetworkAvailable() && ConsentSDK.isUserLocationWithinEea(this)) {
            consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
                @Override
                public void onResult(boolean haveConsent) {
                    // The flag is stored whatever haveConsent is, so the dialog is not offered
                    // again on later launches.
                    setPref();
                    ConsentSDK.Builder.dialog.dismiss();
                    // Ads start loading only here, after the dialog is dismissed, so share and
                    // back fall back to their no-ad paths until loading completes.
                    goToMain();
                }
            });
        } else {
            goToMain();
        }

        mainLay = findViewById(R.id.main);
        layoutToolbar = findViewById(R.id.layoutToolbar);
        main_image =  findViewById(R.id.iv_main_image);

        back =  findViewById(R.id.iv_back);
        share =  findViewById(R.id.iv_share);
        iv_delete =  findViewById(R.id.iv_delete);

        // The launching Intent must carry "ImagePath" as a file system path, because Glide,
        // FileProvider and File.delete all take it as one.
        Bundle b = getIntent().getExtras();
        ImagePath = b.getString("ImagePath");

        //to get images form glide
        Glide.with(this).load(ImagePath).into(main_image);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // With a loaded ad, the share Intent is built in onAdClosed so the chooser opens
                // after the ad is dismissed; the else branch builds the same Intent at once.
                if(interstitialAd1 != null && interstitialAd1.isLoaded()) {
                    interstitialAd1.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            // The read grant lets the chosen app open the content URI.
                            // getUriForFile throws IllegalArgumentException if the file lies
                            // outside the paths configured for the R.string.provider authority.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setType("image/*");

                            Uri myUri = FileProvider.getUriForFile(ROBWANNR_Preview.this, getString(R.string.provider), new File(ImagePath));
                            share.putExtra(Intent.EXTRA_STREAM,myUri);

                            startActivity(Intent.createChooser(share, "Share via"));
                        }
                    });
                    interstitialAd1.show();
                } else {

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.setType("image/*");

                    Uri myUri = FileProvider.getUriForFile(ROBWANNR_Preview.this, getString(R.string.provider), new File(ImagePath));
                    share.putExtra(Intent.EXTRA_STREAM,myUri);

                    startActivity(Intent.createChooser(share, "Share via"));
                }

            }
        });

        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup();
            }
        });

        // This must follow the findViewById calls above, because setLayout sets parameters on
        // those views.
        setLayout();

    }

    /**
     * The popup asks before the file at ImagePath is deleted. Confirming deletes it and, once it is
     * gone, leaves through onBackPressed.
     */
    void popup() {
        LayoutInflater cInflater = getLayoutInflater();
        View layout = cInflater.inflate(R.layout.help_popup, null);

        alertLay = layout.findViewById(R.id.helpLay);
        yes = layout.findViewById(R.id.ok);
        close = layout.findViewById(R.id.close);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(ImagePath);
                boolean deleted = file.delete();
                // The toast text is chosen from delete's boolean result, and the popup is
                // dismissed in both cases.
                Toast.makeText(getApplicationContext(),deleted ? "Delete Successfully.." : getString(R.string.text_error),Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
                // A failed delete keeps the preview open; a successful one leaves, because the
                // image is gone.
                if (deleted) onBackPressed();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

            }
        });
        // The popup fills the screen, centered over mainLay. dialogParam is called after it
        // because it sizes the alertLay and yes fields assigned just above.
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(mainLay, Gravity.CENTER, 0, 0);
        dialogParam();
    }

    /**
     * Multiplying before dividing keeps integer precision. On a 720x1280 screen the dialog becomes
     * 720*800/1080 = 533 by 1280*500/1920 = 333 pixels, and the yes button 202 by 76.
     */
    void dialogParam() {
        LinearLayout.LayoutParams dialogParam = new LinearLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels * 800 / 1080,
                getResources().getDisplayMetrics().heightPixels * 500 / 1920);
        alertLay.setLayoutParams(dialogParam);

        LinearLayout.LayoutParams dialogParam1 = new LinearLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels * 304 / 1080,
                getResources().getDisplayMetrics().heightPixels * 114 / 1920);
        yes.setLayoutParams(dialogParam1);
    }

    void setLayout() {
        // The toolbar spans the full width, and its height is 150/1920 of the screen height: 150
        // px on a 1920 px screen, 100 px on 1280.
        LinearLayout.LayoutParams topBarParam = new LinearLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels * 150 / 1920);
        layoutToolbar.setLayoutParams(topBarParam);

        RelativeLayout.LayoutParams backParam = new RelativeLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels * 150 / 1080,
                getResources().getDisplayMetrics().heightPixels * 150 / 1920);
        backParam.addRule(RelativeLayout.CENTER_VERTICAL);
        // This margin is 25 raw pixels and does not scale with the screen.
        backParam.leftMargin = 25;
        back.setLayoutParams(backParam);

        // share and iv_delete get the same params object, so both are sized 284x126 on the
        // reference screen and centered in their parent.
        RelativeLayout.LayoutParams shareDeleteParam = new RelativeLayout.LayoutParams(
                getResources().getDisplayMetrics().widthPixels * 284 / 1080,
                getResources().getDisplayMetrics().heightPixels * 126 / 1920);
        shareDeleteParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        share.setLayoutParams(shareDeleteParam);
        iv_delete.setLayoutParams(shareDeleteParam);


    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first and finishes this activity; the main activity is started
        // afterward, either immediately or when the ad closes.
        super.onBackPressed();

        if(interstitialAd2 != null && interstitialAd2.isLoaded()) {
            interstitialAd2.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    Intent intent=new Intent(ROBWANNR_Preview.this,ROBWANNR_MainActivity.class);
                    // With CLEAR_TOP, an existing ROBWANNR_MainActivity in the task is brought
                    // forward and the activities above it are removed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            interstitialAd2.show();
        }
        else {
            Intent intent=new Intent(this,ROBWANNR_MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The three loaders are the same apart from their target field; each uses one unit id and a
     * request built by ConsentSDK.getAdRequest.
     */
    private void loadInterstitial()
    {
        interstitialAd=new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.fullscreen_id));

        AdRequest adRequest= ConsentSDK.getAdRequest(this);
        interstitialAd.loadAd(adRequest);
    }
    private void loadInterstitial1()
    {
        interstitialAd1=new InterstitialAd(this);
        interstitialAd1.setAdUnitId(getString(R.string.fullscreen_id));

        AdRequest adRequest1=ConsentSDK.getAdRequest(this);
        interstitialAd1.loadAd(adRequest1);
    }
    private void loadInterstitial2()
    {
        interstitialAd2=new InterstitialAd(this);
        interstitialAd2.setAdUnitId(getString(R.string.fullscreen_id));

        AdRequest adRequest2=ConsentSDK.getAdRequest(this);
        interstitialAd2.loadAd(adRequest2);
    }

    private void initConsentSDK(Context context) {
        consentSDK = new ConsentSDK.Builder(this)
                .addCustomLogTag("CUSTOM_TAG") // Add custom tag default: ConsentSDK
                .addPrivacyPolicy(getString(R.string.privacy_link)) // Add your privacy policy url
                .addPublisherId(getString(R.string.publisher_id)) // Add your admob publisher id
                .build();
    }
    /**
     * Loads all three interstitials and the banner. Loading is asynchronous, and the handlers
     * check isLoaded before showing an ad.
     */
    private void goToMain() {
        loadInterstitial();
        loadInterstitial2();
        loadInterstitial1();
        loadBanner();
    }
    /**
     * Writes the "isDone" flag that isConsentDone reads; apply saves it asynchronously.
     */
    void setPref() {
        SharedPreferences.Editor editor = getSharedPreferences("consentpreff", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isDone", true);
        editor.apply();
    }
    boolean isConsentDone() {
        return getSharedPreferences("consentpreff", MODE_PRIVATE).getBoolean("isDone", false);
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case counts as
        // unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    private void loadBanner()
    {
            // adView comes from the save_image layout set in onCreate.
            adView=findViewById(R.id.adView);
            AdRequest adRequest=ConsentSDK.getAdRequest(this);
            adView.loadAd(adRequest);
    }
}
