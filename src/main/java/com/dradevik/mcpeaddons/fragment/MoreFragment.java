/*
 * Builds the "more" screen: rows that open the purchase, notifications and tutorial screens, an
 * app version label, an add-on request row and an event row. onCreateView reads remote config only
 * when Play services are available, subscribes to the billing purchase status to hide the purchase
 * row once purchased, wires the rows in setupOptions, then connects Google sign-in for google
 * sessions. refreshContent applies remote-config visibility to the request and event rows on
 * creation, resume, pull-to-refresh and result code 999. onPurchasesUpdated keeps the latest
 * non-empty purchase list.
 */
package com.dradevik.mcpeaddons.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dradevik.mcpeaddons.NotificationsActivity;
import com.dradevik.mcpeaddons.activity.PurchaseActivity;
import com.dradevik.mcpeaddons.activity.TutorialActivity;
import com.dradevik.mcpeaddons.event.EventManager;
import com.dradevik.mcpeaddons.request.RequestAddonsDialog;
import com.dradevik.mcpeaddons.AdManager;
import com.dradevik.mcpeaddons.AddonListParser;
import com.dradevik.mcpeaddons.AddonClient;
import com.modsforminecraft.mcpeaddons.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import utils.BillingManager;
import utils.LogUtils;

public class MoreFragment extends Fragment implements PurchasesUpdatedListener {
    public Context context;
    public ProgressDialog progressDialog;
    /**
     * Null when Play services are unavailable, and then every remote-config branch is skipped.
     */
    public FirebaseRemoteConfig remoteConfig;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the billing status subscription; cleared in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener =
            result -> {
                LogUtils.error(LogUtils.getTag(), "Google Sign Result.. Failed.."+result.getErrorMessage());
                Toast.makeText(context, result.getErrorMessage(), Toast.LENGTH_LONG).show();
            };

    private void connectGoogleSignIn(){
        // Only runs for a valid session whose login provider is exactly "google".
        if(AddonClient.getInstance().isSessionValid()){
            if(AddonClient.getInstance().getLoginProvider().contentEquals("google")){
                try {
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build();
                    // enableAutoManage ties the client's connection to the hosting activity's
                    // lifecycle.
                    GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                            .enableAutoManage(getActivity(), connectionFailedListener)
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .build();
                    // The client is handed to AddonClient before connecting.
                    AddonClient.getInstance().setGoogleApiClient(googleApiClient);
                    if (!googleApiClient.isConnected()) {
                        googleApiClient.connect();
                    }
                } catch (IllegalStateException e){
                    e.printStackTrace();
                }
            }
        }
    }

    private void setupOptions(View v){
        View purchaseOption = v.findViewById(R.id.option_purchase);
        purchaseOption.setOnClickListener(v1 -> {
            Intent i = new Intent(getActivity(), PurchaseActivity.class);
            startActivity(i);
        });

        View notiOption = v.findViewById(R.id.option_notifications);
        notiOption.setOnClickListener(v1 -> {
            Intent i = new Intent(context, NotificationsActivity.class);
            startActivity(i);
        });

        View tutOption = v.findViewById(R.id.option_tutorial);

        try {
            // Shows the app's versionName; if the package cannot be found, the label is hidden.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            TextView vs=v.findViewById(R.id.version_string);
            vs.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            v.findViewById(R.id.version_string).setVisibility(View.GONE);
        }
        tutOption.setOnClickListener(v1 -> {
            Intent i = new Intent(getActivity(), TutorialActivity.class);
            startActivity(i);
        });

        // The add-on requests row; refreshContent below hides it by remote config addon_request_hidden.
        addonRequestView = v.findViewById(R.id.option_request);
        addonRequestView.setOnClickListener(v1 -> RequestAddonsDialog.show(getActivity()));

        eventView = v.findViewById(R.id.option_event);
        eventView.setOnClickListener(v1 -> {
            EventManager.getInstance().openEvent(context);
        });

        if(remoteConfig != null) {
            try {
                // Parses event_infomation into EventManager; any failure, such as a missing or
                // malformed value, leaves the event row unchanged.
                EventManager.getInstance().setEvent(AddonListParser.parseEvent(new JSONObject(remoteConfig.getValue("event_infomation").asString())));
                LogUtils.error(LogUtils.getTag(), "Event check from more");
                if (!EventManager.getInstance().isEventActive()) {
                    v.findViewById(R.id.option_event).setVisibility(View.GONE);
                } else {
                    TextView textView = v.findViewById(R.id.option_event_title);
                    textView.setText(EventManager.getInstance().getEventTitle());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        swipeRefresh = v.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setColorSchemeResources(R.color.dialog_sort_selected);
        // refreshContent then applies addon_request_hidden and repeats the event check.
        refreshContent();
    }

    /**
     * After one second the spinner is turned on, then refreshContent turns it off again in its
     * first step.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> swipeRefresh.postDelayed(new Runnable() {
        @Override
        public void run() {
            swipeRefresh.setRefreshing(true);
            refreshContent();
        }
    }, 1000l);

    private void refreshContent(){
        // A spinner left running is stopped before the config is applied.
        if(swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(false);
        }
        if(remoteConfig != null){
            // The value goes through AddonListAdapter.shouldShowAd; when it returns true the row
            // is hidden, and this code never shows it again.
            if(AddonListAdapter.shouldShowAd(remoteConfig.getValue("addon_request_hidden").asDouble())){
                addonRequestView.setVisibility(View.GONE);
            }
            try{
                EventManager.getInstance().setEvent(AddonListParser.parseEvent(new JSONObject(remoteConfig.getValue("event_infomation").asString())));
                LogUtils.error(LogUtils.getTag(), "Event check from more");
                if(!EventManager.getInstance().isEventActive()){
                    eventView.setVisibility(View.GONE);
                } else {
                    // Unlike the check in setupOptions, this also makes the row visible again once
                    // an event is active.
                    eventView.setVisibility(View.VISIBLE);
                    TextView textView = eventView.findViewById(R.id.option_event_title);
                    textView.setText(EventManager.getInstance().getEventTitle());
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private View addonRequestView;
    private View eventView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_more, container, false);

        context = getContext();

        if(AdManager.getInstance().isGooglePlayServicesAvailable(context)) {
            remoteConfig = FirebaseRemoteConfig.getInstance();
        }

        // Each purchase status emitted shows or hides the purchase row; the subscription lives
        // until onDestroy clears disposables.
        disposables.add(BillingManager.getInstance().getPurchaseStatus()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> {
                    boolean purchased = status.isPurchased();
                    v.findViewById(R.id.option_purchase).setVisibility(purchased ? View.GONE : View.VISIBLE);
                }));

        // Runs after remoteConfig is set above, because setupOptions and refreshContent read it.
        setupOptions(v);

        connectGoogleSignIn();

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.log(LogUtils.getTag(), "Activity Result..." + data + ", " + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            // Only an OK result with code 999 refreshes the rows and retries Google sign-in.
            if (requestCode == 999 ) {
                refreshContent();
                connectGoogleSignIn();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the remote-config visibility on every resume.
        refreshContent();
        LogUtils.error(LogUtils.getTag(), "Resume.. bookmark");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchasesList) {
        // Response code 0 is the billing OK code; the list is replaced only by a non-empty result,
        // so an error or empty update keeps the previous one.
        if (billingResult.getResponseCode() == 0 && purchasesList != null && purchasesList.size() > 0) {
            purchases.clear();
            purchases.addAll(purchasesList);
        }
    }

    private List<Purchase> purchases = new ArrayList();
}
