/*
 * Shows a subscription paywall for week, month and year plans. onCreate subscribes to the billing
 * manager's product list and purchase status, and fills each plan's labels with its price and
 * savings. onSelectedItem maps a tapped card to a product id, findSelectedPosition turns that id
 * into an index in products, and onPurchase launches billing for the product at that index. A
 * purchased status opens a dialog that either restarts MainActivity with the task cleared or
 * leaves through exitToMain. The banner's autoplay and the application's enabled flag follow
 * onStart, onStop and onDestroy.
 */
package com.dradevik.mcpeaddons.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.SkuDetails;
import com.dradevik.mcpeaddons.MainActivity;
import com.dradevik.mcpeaddons.MyApplication;
import com.modsforminecraft.mcpeaddons.R;

import app.databinding.purchase.ActivityPurchaseBinding;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import utils.BannerImageLoader;
import utils.BillingManager;
import utils.DurationMapper;

public class PurchaseActivity extends AppCompatActivity {
    private ActivityPurchaseBinding binding;
    /**
     * Filled by loadDemoImages and read by setupSlider, so onCreate must call them in that order.
     */
    private List<Integer> imageResources;
    /**
     * Appended on each emission of getSkuDetails. Indexes here are what selectedPosition points
     * at, and duplicates from a repeated emission are skipped by findSelectedPosition taking the
     * first match.
     */
    private List<SkuDetails> products = new ArrayList<>();
    /**
     * Holds both billing subscriptions so onDestroy can drop them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private BillingManager billingManager;
    /**
     * Mirrors the latest purchase status and is reset on back. While true, onPurchase ignores
     * taps.
     */
    private boolean purchasePending = false;
    /**
     * Chooses between starting MainActivity and returning RESULT_OK in exitToMain.
     */
    private boolean fromSplash = false;
    /**
     * Starts at 0, so a purchase before any card selection buys products.get(0).
     */
    private int selectedPosition;

    /**
     * Shown once a purchase completes. OK clears the task and reopens MainActivity, while Cancel
     * takes the same exit as the close button.
     */
    private void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_reset_title);
        builder.setMessage(R.string.dialog_reset_message);

        builder.setPositiveButton(R.string.dialog_reset_btnOk, (dialogInterface, i) -> {
            openMainAndFinish();
            dialogInterface.dismiss();
        });
        builder.setNegativeButton(R.string.dialog_reset_btnCancel, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            exitToMain();
        });
        builder.create().show();

    }

    /**
     * The first pass takes the item with the smallest getPriceAmountMicros() and divides that value by its period in
     * days to get a per-day baseline. The second pass fills each product's labels and shows how
     * far its per-day value falls below that baseline. For example, a "1 Week" item with getPriceAmountMicros() 7000
     * gives a baseline of 1000. A "1 Month" item with getPriceAmountMicros() 21000 gives 700, so the ratio is 0.7 and
     * the label reads 30.
     */
    private void updatePrices(List<SkuDetails> skuDetailsList) {
        // Tracks the item with the smallest total price, not the smallest per-day price. The
        // baseline is that item's per-day cost even if another plan is cheaper per day.
        long minPrice = Long.MAX_VALUE;
        long minPricePerDay = Long.MAX_VALUE;
        for (SkuDetails skuDetail : skuDetailsList) {
            if (skuDetail.getPriceAmountMicros() < minPrice) {
                minPrice = skuDetail.getPriceAmountMicros();
                AbstractMap.SimpleEntry<String, String> period = DurationMapper.parsePeriod(skuDetail.getSubscriptionPeriod());
                // The baseline is only taken when the period parses. Otherwise minPricePerDay
                // keeps its earlier value.
                if (period != null) {
                    long duration = Integer.parseInt(period.getKey());
                    // Factor in units of days
                    switch (period.getValue()) {
                        case "Week":
                            duration *= 7;
                            break;
                        case "Month":
                            duration *= 30;
                            break;
                    }
                    // Integer division truncates, so 10000 micros over 3 days gives 3333.
                    minPricePerDay = skuDetail.getPriceAmountMicros() / duration;

                }
            }

        }
        for (SkuDetails skuDetail : skuDetailsList) {
            AbstractMap.SimpleEntry<String, String> period = DurationMapper.parsePeriod(skuDetail.getSubscriptionPeriod());
            // The second pass visits every product, but only the three known sku ids write to the
            // layout. Other ids are ignored.
            long duration = Integer.parseInt(period.getKey());
            switch (skuDetail.getSku()) {
                case "download_1_week": {
                    binding.featureTextThree.setText(period.getKey());
                    binding.buyText.setText(period.getValue());
                    binding.featureTextFive.setText(skuDetail.getPrice());
                    binding.featureTextFour.setText(period.getKey());
                    binding.restoreText.setText(period.getValue());
                    binding.buttonText.setText(skuDetail.getPrice());

                    // Per-day cost of the weekly plan, using the same 7-day factor as the baseline
                    // pass.
                    long weekly = skuDetail.getPriceAmountMicros() / (duration * 7);
                    // An equal per-day cost, normally from the item that set the baseline, shows
                    // the "origin" label instead of a percentage.
                    if (minPricePerDay == weekly) {
                        binding.discountText.setText(getString(R.string.origin));
                    } else {
                        double ratio = (double) weekly / minPricePerDay;
                        // A per-day cost above the baseline gives a ratio over 1 and a negative
                        // number. For example, 1200 against 1000 gives -20. The cast truncates
                        // toward zero.
                        binding.discountText.setText(getString(R.string.save, (int) (long) ((1 - ratio) * 100)));
                        binding.descriptionText.setText(getString(R.string.save, (int) (long) ((1 - ratio) * 100)));
                    }
                    break;
                }
                case "download_1_month": {
                    binding.headingFive.setText(period.getKey());
                    binding.headingNine.setText(period.getValue());
                    binding.headingSeven.setText(skuDetail.getPrice());
                    binding.headingSix.setText(period.getKey());
                    binding.headingTen.setText(period.getValue());
                    binding.headingEight.setText(skuDetail.getPrice());

                    // Months count as 30 days, matching the baseline pass.
                    long monthly = skuDetail.getPriceAmountMicros() / (duration * 30);
                    if (minPricePerDay == monthly) {
                        binding.priceText.setText(getString(R.string.origin));
                    } else {
                        double ratio = (double) monthly / minPricePerDay;
                        binding.priceText.setText(getString(R.string.save, (int) (long) ((1 - ratio) * 100)));
                        binding.oldPriceText.setText(getString(R.string.save, (int) (long) ((1 - ratio) * 100)));
                    }
                    break;
                }
                case "download_1_year": {
                    binding.termsText.setText(period.getKey());
                    binding.bonusText.setText(period.getValue());
                    binding.currencyText.setText(skuDetail.getPrice());
                    binding.privacyText.setText(period.getKey());
                    binding.noteText.setText(period.getValue());
                    binding.periodText.setText(skuDetail.getPrice());

                    // Divides by duration times 30, the same factor the month case uses.
                    long yearly = skuDetail.getPriceAmountMicros() / (duration * 30);
                    if (minPricePerDay == yearly) {
                        binding.featureTextOne.setText(getString(R.string.origin));
                    } else {
                        double ratio = (double) yearly / minPricePerDay;
                        binding.featureTextOne.setText(getString(R.string.save, (int) (long) ((1 - ratio) * 100)));
                        binding.featureTextTwo.setText(getString(R.string.save, (int) (long) ((1 - ratio) * 100)));
                    }
                    break;
                }
            }
        }
    }

    /**
     * The first product whose getSku() equals productId wins. If none matches, selectedPosition is left
     * unchanged.
     */
    private void findSelectedPosition(List<SkuDetails> products, String productId) {
        // Scans in list order and stops at the first sku match. Each step is logged.
        for (int i = 0; i < products.size(); i++) {
            SkuDetails product = products.get(i);
            Log.d("LOG_PurchaseActivity", "getCurrentPositionSelected: " + product.getSku());
            if (product.getSku().equals(productId)) {
                selectedPosition = i;
                break;
            }
        }
        Log.d("LOG_PurchaseActivity", "getCurrentPositionSelected: " + selectedPosition + " - " + products);
    }

    private void readSplashExtra()  {
        Intent intent = getIntent();
        // Defaults to false when the extra is absent, so callers that omit it get a RESULT_OK
        // exit.
        fromSplash = intent.getBooleanExtra("SPLASH_ACTIVITY", false);
    }

    public void dismissDialog() {
        exitToMain();
    }

    private void loadDemoImages() {
        imageResources = new ArrayList<>();
        imageResources.add(R.drawable.demo1);
        imageResources.add(R.drawable.demo2);
    }

    /**
     * The banner keeps the list passed here, and autoplay is started and stopped separately in
     * onStart and onStop.
     */
    private void setupSlider() {
        binding.banner.setImageLoader(new BannerImageLoader());
        binding.banner.setImages(imageResources);
        binding.banner.start();

    }

    private void openMainAndFinish()  {
        startActivity(new Intent(this, MainActivity.class));
        // finishAffinity also finishes the activities below this one in the same task, so back
        // from the new MainActivity cannot return to the paywall.
        finishAffinity();
    }

    @Override
    public void onBackPressed()  {
        // Leaving or stepping back drops the pending flag, so the next tap on buy can launch
        // billing again.
        purchasePending = false;
        // Back is two-step: with the summary card hidden, the first press hides the action card
        // and shows the summary again. Only a press while the summary is visible closes the
        // screen.
        if (this.binding.summaryCard.getVisibility() == View.GONE) {
            this.binding.actionCard.setVisibility(View.GONE);
            this.binding.summaryCard.setVisibility(View.VISIBLE);
        } else {
            finish();
            super.onBackPressed();
        }
    }

    public void onClose(View view) {dismissDialog();}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before setupSlider and the subscriptions below touch its views.
        binding = ActivityPurchaseBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());


        getSupportActionBar().hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.red));
        }

        loadDemoImages();
        setupSlider();
        billingManager = BillingManager.getInstance();
        // Product details are fetched on the io scheduler and delivered on the main thread, where
        // products and the views can be touched.
        disposables.add(billingManager.getSkuDetails()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(accountsList -> {
                    products.addAll(accountsList);
                    // Labels and the default selection are only set when more than one product
                    // arrives. With zero or one product the screen keeps its layout text.
                    if (products.size() > 1) {
                        // The clicks run before updatePrices, after products is filled, so any
                        // handler reading products sees the new entries. Clicking both cards fires
                        // their handlers in both card layouts.
                        binding.detailCardFive.performClick();
                        binding.detailCardSix.performClick();
                        // Already on the main thread through observeOn, so runOnUiThread runs the
                        // update at once rather than posting it.
                        runOnUiThread(() -> {
                            updatePrices(accountsList);
                        });

                    }
                }));
        // The status stream has no observeOn, so its callbacks run on whatever thread emits them.
        disposables.add(billingManager.getPurchaseStatus()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(purchaseStatus -> {
                    // isPurchasing gates onPurchase. A completed purchase also opens the dialog,
                    // and each such status opens another one.
                    purchasePending = purchaseStatus.isPurchasing();
                    if (purchaseStatus.isPurchased()) {

                        showResetDialog();
                    }
                }));
        readSplashExtra();



        binding.headerCard.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policies.example/privacy-policy"));
            startActivity(browserIntent);
        });

        binding.footerCard.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policies.example/terms-of-use"));
            startActivity(browserIntent);
        });
    }

    @Override
    protected void onDestroy()  {
        // clear disposes both subscriptions, so later billing callbacks no longer reach this
        // destroyed activity.
        disposables.clear();
        // Paired with onStart setting the same flag to true.
        MyApplication.getInstance().setEnabled(false);
        super.onDestroy();
    }

    public void onPurchase(View v) {
        Log.d("LOG_PurchaseActivity", "onPurchase: " + purchasePending);
        // Ignored while the list is empty or a purchase is in flight. Otherwise it buys the
        // product at the current selectedPosition.
        if (products.size() > 0 && !purchasePending)
            this.billingManager.launchPurchase(this, products.get(selectedPosition));
    }

    public void onSelectedItem(View view) {
        Log.d("LOG_PurchaseActivity", "onSelectedItem: " + view.getId() + " : " + binding.detailCardThree.getId() + " - " + binding.detailCard.getId() + " - " + binding.detailCardFive.getId());

        // Card ids map to plans: detailCardThree and detailCardFour select the week, detailCard
        // and detailCardTwo the month, and every other id the year. Within each plan, the first
        // card of its pair toggles dividerSeven, dividerFive and spacer. The other card toggles
        // dividerEight, dividerSix and spacerTwo.
        if (view.getId() != binding.detailCardThree.getId() && view.getId() != binding.detailCardFour.getId()) {
            if (view.getId() != binding.detailCard.getId() && view.getId() != binding.detailCardTwo.getId()) {
                findSelectedPosition(products, "download_1_year");
                if (view.getId() != binding.detailCardFive.getId()) {
                    binding.dividerEight.setVisibility(View.GONE);
                    binding.dividerSix.setVisibility(View.GONE);
                    binding.spacerTwo.setVisibility(View.VISIBLE);
                } else {
                    binding.dividerSeven.setVisibility(View.GONE);
                    binding.dividerFive.setVisibility(View.GONE);
                    binding.spacer.setVisibility(View.VISIBLE);
                }
            } else {
                findSelectedPosition(products, "download_1_month");
                if (view.getId() != binding.detailCard.getId()) {
                    binding.dividerEight.setVisibility(View.GONE);
                    binding.dividerSix.setVisibility(View.VISIBLE);
                    binding.spacerTwo.setVisibility(View.GONE);
                } else {
                    binding.dividerSeven.setVisibility(View.GONE);
                    binding.dividerFive.setVisibility(View.VISIBLE);
                    binding.spacer.setVisibility(View.GONE);
                }
            }
        } else {
            findSelectedPosition(products, "download_1_week");
            if (view.getId() != binding.detailCardThree.getId()){
                binding.dividerEight.setVisibility(View.VISIBLE);
                binding.dividerSix.setVisibility(View.GONE);
                binding.spacerTwo.setVisibility(View.GONE);
            }
            else {
                binding.dividerSeven.setVisibility(View.VISIBLE);
                binding.dividerFive.setVisibility(View.GONE);
                binding.spacer.setVisibility(View.GONE);
            }

        }
        // Shows the price of whichever product findSelectedPosition left selected, or of the
        // previous selection if no sku matched.
        binding.headingFour.setText(products.get(selectedPosition).getPrice());
    }

    @Override
    protected void onStart()  {
        super.onStart();
        // Autoplay runs only between onStart and onStop, so a hidden screen does not keep cycling
        // images.
        this.binding.banner.startAutoPlay();
        MyApplication.getInstance().setEnabled(true);
    }

    @Override
    protected void onStop()  {
        super.onStop();
        this.binding.banner.stopAutoPlay();
    }

    /**
     * When opened from the splash, MainActivity is started. Otherwise RESULT_OK goes back to the
     * caller.
     */
    public void exitToMain() {
        if (fromSplash) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }
}
