/*
 * Full-screen viewer that pages through the image paths held in ROBWANNR_MyWork.imagePaths,
 * opening at the static displayPosition and showing a 1-based "current of total" counter. onCreate
 * first settles ad consent, then loads the interstitials and the banner through goToMain, either
 * at once or from the consent callback. After that it wires the pager, the counter and the
 * buttons, and scales the views from a 1080x1920 design. Share and delete always act on the
 * pager's current item. A confirmed delete removes the file, returns result code SAVE and closes
 * the screen, so the stale shared list is never shown again.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;

import belretia.touchtoremoveobjectsautotoucheraser.R;

public class ROBWANNR_WorkPreview extends Activity {

    CustomPagerAdapter mCustomPagerAdapter;
    ViewPager mViewPager;
    File resFile;
    /**
     * Zero-based index of the page to open, written by other code before this activity starts and
     * read only once in onCreate.
     */
    public static int displayPosition;
    ArrayList<String> imagePaths = new ArrayList<String>();
    TextView txtCurPo, txtTotal;
    ImageView btnMyBack, deleteBtn, shareBtn, btnLeft, btnRight, yes, close;
    /**
     * Result code handed to setResult after a confirmed delete, so the caller can tell that the
     * list of files changed.
     */
    int SAVE = 10;
    PopupWindow popupWindow;
    LinearLayout wFrame, alertLay;
    RelativeLayout tbar, main;
    InterstitialAd interstitialAd, interstitialAd1, interstitialAd2;
    AdView adView;

    private ConsentSDK consentSDK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_preview);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initConsentSDK(this);

        // The consent dialog is shown only when no earlier run recorded consent, a network is up
        // and the user is in the EEA. Otherwise ads load right away; in the dialog path they load
        // only once the callback fires, after onCreate has returned.
        if (!isConsentDone() && isNetworkAvailable() && ConsentSDK.isUserLocationWithinEea(this))
            consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
                @Override
                public void onResult(boolean isRequestLocationInEeaOrUnknown) {
                    // Marking consent as done here makes isConsentDone true on later launches,
                    // which skips this dialog.
                    setPref();
                    ConsentSDK.Builder.dialog.dismiss();
                    goToMain();
                }
            });
        else
            goToMain();

        main = findViewById(R.id.main);
        tbar = findViewById(R.id.tbar);

        // This copies the reference, not the list. Pages index straight into ROBWANNR_MyWork.imagePaths.
        imagePaths = ROBWANNR_MyWork.imagePaths;
        mViewPager = findViewById(R.id.pager);

        txtCurPo = findViewById(R.id.txtCurPo);
        txtTotal = findViewById(R.id.txtTotal);
        wFrame = findViewById(R.id.wFrame);

        btnMyBack = findViewById(R.id.backBtn);
        deleteBtn = findViewById(R.id.deleteBtn);
        shareBtn = findViewById(R.id.shareBtn);

        btnLeft = findViewById(R.id.btnLeft);
        btnRight = findViewById(R.id.btnRight);

        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int w = dm.widthPixels;

        // Square preview frame as wide as the screen
        ViewGroup.LayoutParams params = wFrame.getLayoutParams();
        params.height = w;
        params.width = w;
        wFrame.setLayoutParams(params);

        mCustomPagerAdapter = new CustomPagerAdapter(this);
        mViewPager.setAdapter(mCustomPagerAdapter);
        // This must come after setAdapter, because ViewPager ignores setCurrentItem while it has
        // no adapter or no pages.
        mViewPager.setCurrentItem(displayPosition);

        // The counter is 1-based, so displayPosition 2 shows "3".
        txtCurPo.setText(String.valueOf(displayPosition + 1));
        // The total is set only once; a delete finishes the activity, so the count never has to
        // change while it is shown.
        txtTotal.setText(String.valueOf(imagePaths.size()));

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                txtCurPo.setText(String.valueOf(position+1));
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });

        btnMyBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setLayout();
    }

    public void left(View v){
        // ViewPager clamps the target, so pressing left on page 0 asks for -1 and stays on 0;
        // likewise right on the last page stays put.
        mViewPager.setCurrentItem(getItem(-1), true);
    }
    public void right(View v){
        mViewPager.setCurrentItem(getItem(+1), true);
    }
    /**
     * Returns the current page plus an offset, with no bounds check of its own.
     */
    private int getItem(int i) {
        return mViewPager.getCurrentItem() + i;
    }

    /**
     * Builds one page per entry of the outer imagePaths, so getCount and the paths always use the
     * same list.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imagePaths.size() ;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The cast requires the root of best_ever_pager_item to be a LinearLayout, since
            // instantiateItem returns that root as the page key.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = mLayoutInflater
                    .inflate(R.layout.best_ever_pager_item,
                            container, false);

            ImageView imageView = itemView
                    .findViewById(R.id.imageViewPager);

            // Glide loads the file path asynchronously, tied to the activity's lifecycle, so a
            // fast swipe does not block the pager.
            Glide.with(ROBWANNR_WorkPreview.this).load(imagePaths.get(position)).into(imageView);

            // ViewPager expects instantiateItem to attach the view itself; destroyItem later
            // removes this same view.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }

    public void shareMe(View v){
        // When interstitialAd1 is loaded, sharing waits until the ad is closed. Otherwise sharing
        // starts at once with identical steps.
        if (interstitialAd1 != null && interstitialAd1.isLoaded()){
            interstitialAd1.setAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                    // The index is read when the ad closes, so the shared file is whichever page
                    // is current at that moment.
                    int index = mViewPager.getCurrentItem();
                    resFile = new File(imagePaths.get(index));
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    // FileProvider.getUriForFile throws IllegalArgumentException if the file lies
                    // outside the paths configured for the R.string.provider authority.
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ROBWANNR_WorkPreview.this, getString(R.string.provider), resFile));
                    startActivity(Intent.createChooser(share, "Share via"));
                }
            });
            interstitialAd1.show();
        }else {
            int index = mViewPager.getCurrentItem();
            resFile = new File(imagePaths.get(index));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getString(R.string.provider), resFile));
            startActivity(Intent.createChooser(share, "Share via"));
        }
    }

    public void deleteMy(View v){
        // The chosen file is kept in resFile because the popup's confirm handler deletes whatever
        // resFile holds at the time of the click.
        int index = mViewPager.getCurrentItem();
        resFile = new File(imagePaths.get(index));
        popup();
    }

    void popup(){
        LayoutInflater li = getLayoutInflater();
        View popupView = li.inflate(R.layout.help_popup, null);

        alertLay = popupView.findViewById(R.id.helpLay);
        yes = popupView.findViewById(R.id.ok);
        close = popupView.findViewById(R.id.close);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return value of delete is ignored, so SAVE is returned and the activity
                // closes even if the file could not be removed.
                resFile.delete();
                Intent intent = new Intent();
                setResult(SAVE, intent);
                popupWindow.dismiss();
                finish();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // The popup fills the screen and is anchored on main. dialogParam resizes its inner box
        // after it is shown.
        popupWindow = new PopupWindow(popupView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(main, Gravity.CENTER, 0, 0);
        dialogParam();
    }
    void dialogParam(){

        // Sizes are computed as multiply-then-divide in integers. A 720x1280 screen gives
        // 720*800/1080 = 533 by 1280*500/1920 = 333.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*800/1080, getResources().getDisplayMetrics().heightPixels*500/1920);
        alertLay.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*304/1080, getResources().getDisplayMetrics().heightPixels*114/1920);
        yes.setLayoutParams(layoutParams1);

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first; the second interstitial, if already
        // loaded, is then shown over whatever screen comes next.
        super.onBackPressed();

        if (interstitialAd2 != null && interstitialAd2.isLoaded()){
            interstitialAd2.setAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                }
            });
            interstitialAd2.show();
        }
    }

    // Sizes are scaled from a 1080x1920 design
    void setLayout(){
        // The toolbar spans the full width and is 150/1920 of the height, for example 187 px on a
        // 2400 px tall screen.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels*150/1920);
        tbar.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*150/1080, getResources().getDisplayMetrics().heightPixels*150/1920);
        layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
        // Both margins are raw pixels, not scaled like the sizes, so they look smaller on dense
        // screens.
        layoutParams1.leftMargin=25;
        btnMyBack.setLayoutParams(layoutParams1);

        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*150/1080, getResources().getDisplayMetrics().heightPixels*150/1920);
        layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams2.rightMargin=25;
        deleteBtn.setLayoutParams(layoutParams2);

        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*150/1080, getResources().getDisplayMetrics().heightPixels*150/1920);
        layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
        // LEFT_OF puts share just left of delete, which needs deleteBtn to have an id from the
        // layout.
        layoutParams3.addRule(RelativeLayout.LEFT_OF, deleteBtn.getId());
        shareBtn.setLayoutParams(layoutParams3);

        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*150/1080, getResources().getDisplayMetrics().heightPixels*150/1920);
        // One params object is shared by both arrows, so any change to it would resize both.
        btnLeft.setLayoutParams(layoutParams4);
        btnRight.setLayoutParams(layoutParams4);
    }


    private void loadInterstitial() {

        // Each loader builds a fresh InterstitialAd with the same unit id, and its request comes
        // from ConsentSDK, so it follows the consent state.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.fullscreen_id));
        interstitialAd.loadAd(ConsentSDK.getAdRequest(this));
    }
    private void loadInterstitial1() {

        interstitialAd1 = new InterstitialAd(this);
        interstitialAd1.setAdUnitId(getString(R.string.fullscreen_id));
        interstitialAd1.loadAd(ConsentSDK.getAdRequest(this));
    }
    private void loadInterstitial2() {

        interstitialAd2 = new InterstitialAd(this);
        interstitialAd2.setAdUnitId(getString(R.string.fullscreen_id));
        interstitialAd2.loadAd(ConsentSDK.getAdRequest(this));
    }

    private void initConsentSDK(Context context) {
        // The builder keeps this activity as its context; checkConsent in onCreate relies on
        // consentSDK being built first.
        consentSDK = new ConsentSDK.Builder(this)
                .addCustomLogTag("CUSTOM_TAG") // Add custom tag
                .addPrivacyPolicy(getString(R.string.privacy_link)) // Add your privacy policy url
                .addPublisherId(getString(R.string.publisher_id)) // Add your admob publisher id
                .build();
    }

    private void goToMain() {

        // All three interstitials are loaded ahead of time so they may already be loaded when
        // share or back needs them.
        loadInterstitial();

        loadInterstitial2();

        loadInterstitial1();

        loadBanner();
    }
    void setPref(){
        SharedPreferences settings = getSharedPreferences("consentpreff", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isDone", true);
        editor.apply();
    }

    boolean isConsentDone(){
        SharedPreferences sp = getSharedPreferences("consentpreff", Context.MODE_PRIVATE);
        // Defaults to false, so on a fresh install consent is treated as not yet given.
        return sp.getBoolean("isDone",false);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which the null check treats
        // as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    private void loadBanner() {
        // The banner is looked up here rather than in onCreate, because goToMain may run before
        // the other views are bound; the layout is already set, so the lookup works.
        adView = findViewById(R.id.adView);

        adView.loadAd(ConsentSDK.getAdRequest(this));
    }

}
