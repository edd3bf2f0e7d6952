/*
 * Singleton that loads, pools and shows Google Mobile Ads formats: a list of native ads for feeds,
 * a separate search native list, a queue of fullscreen native ads shown in a dialog, rewarded
 * video, one interstitial per registered screen and one shared search interstitial. Remote Config
 * values, read only when Play Services is present, tune batch sizes, refresh timing and how often
 * each format is picked, with built-in defaults otherwise. Pools refill themselves: a closed
 * interstitial or rewarded video reloads, and taking the last fullscreen native ad requests three
 * more. initAds must run for a screen before showInterstitial can show that screen's interstitial,
 * and getNativeAdsInfo only raises a refresh flag that reloadAdsIfNeeded later consumes.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.ads.mediation.facebook.FacebookExtras;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dradevik.mcpeaddons.config.AdFlags;
import com.dradevik.mcpeaddons.fragment.AddonListAdapter;
import com.modsforminecraft.mcpeaddons.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import utils.ConfigHelper;
import utils.ConsentHelper;
import utils.LogUtils;

public class AdManager {
	/**
	 * Created lazily by getInstance; every other caller, including showFullscreenNativeAd, goes
	 * through that accessor.
	 */
	private static AdManager instance;
	private AdLoader admobNativeLoader;
	public InterstitialAd interstitialAd;
	/**
	 * Holds UnifiedNativeAd objects written by the loadNativeAds callback at slot nativeIndex and
	 * read by getNativeAdsInfo.
	 */
	public ArrayList nativeAds;
	private AdLoader fullscreenNativeLoader;
	public ArrayList fullscreenNativeAds;
	public ArrayList rewardedAds;
	/**
	 * Keys are Context objects; each value is a map holding "admob" with that screen's
	 * InterstitialAd and, once showInterstitial has run, "listener" with its DismissListener.
	 */
	public HashMap interstitialMap;
	/**
	 * Next slot the native callback writes; the reload paths reset it to 0 so new ads overwrite
	 * old ones from the front instead of growing the list.
	 */
	public int nativeIndex = 0;
	/**
	 * Counts failed native loads; refreshNativeAds compares it with nativeAdCount to decide
	 * whether a whole batch failed.
	 */
	public int nativeFailCount = 0;
	private FirebaseRemoteConfig remoteConfig;
	/**
	 * Unix time in seconds after which getNativeAdsInfo may request a native refresh.
	 */
	private long nextRefreshTime;
	private boolean needRefresh = false;
	/**
	 * Batch size of the last loadNativeAds call, 0 until the first call.
	 */
	private int nativeAdCount;
	/**
	 * Native ad unit used when the native loaders are first built; it keeps its initial "" when
	 * the IS_REMOVED_ADS setting is true.
	 */
	private String adUnitId = "";
	private AdLoader searchNativeLoader = null;
	public ArrayList<UnifiedNativeAd> searchNativeAds = null;
	public int searchNativeIndex = 0;
	public int searchNativeFailCount = 0;

	/**
	 * remoteConfig is set only when Play Services reports SUCCESS; every Remote Config read below
	 * checks it for null and falls back to a default.
	 */
	public AdManager() {

		nativeAdCount = 0;
		ConfigHelper config = ConfigHelper.getInstance();
		if (!config.get("IS_REMOVED_ADS", Boolean.class)) {
			adUnitId = utils.AdManager.getAdUnitId(4);
		}

		if (GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(MyApplication.getAppContext()) == ConnectionResult.SUCCESS) {
			remoteConfig = FirebaseRemoteConfig.getInstance();
		}
	}

	/**
	 * Locking on the class object means two threads racing on the first call still create a single
	 * instance.
	 */
	public static AdManager getInstance() {
		synchronized (AdManager.class) {
			if (instance == null) {
				instance = new AdManager();
			}
			return instance;
		}

	}

	/**
	 * Each call registers a fresh listener on the rewarded instance and starts another load.
	 */
	public void initRewardedVideoAds(Context context) {
		if (rewardedAds == null) {
			rewardedAds = new ArrayList();
		}
		loadRewardedVideoAds(context);
	}

	private void loadRewardedVideoAds(final Context context) {

		// This local id shadows the field and is fetched again here, so rewarded video does not
		// depend on the IS_REMOVED_ADS check in the constructor.
		String adUnitId = utils.AdManager.getAdUnitId(4);
		final RewardedVideoAd rewardedVideoAd = MobileAds
				.getRewardedVideoAdInstance(context);
		rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
			@Override
			public void onRewardedVideoAdLoaded() {
				LogUtils.log(LogUtils.getTag(),"Interstitial Debug] onRewardedVideoAd loaded");
				// A loaded video joins the pool that hasRewardedAds and showRewardedVideo read.
				rewardedAds.add(rewardedVideoAd);
			}

			@Override
			public void onRewardedVideoAdOpened() {
				LogUtils.log(LogUtils.getTag(),"Interstitial Debug] onRewardedVideoAd opened");

			}

			@Override
			public void onRewardedVideoStarted() {
				LogUtils.log(LogUtils.getTag(),"Interstitial Debug] onRewardedVideoAd started");

			}

			@Override
			public void onRewardedVideoAdClosed() {
				LogUtils.log(LogUtils.getTag(),"Interstitial Debug] onRewardedVideoAd closed");
				// Removing before reloading keeps hasRewardedAds false until the next video has
				// actually loaded, so showInterstitial will not pick an unready video.
				rewardedAds.remove(rewardedVideoAd);
				rewardedVideoAd.loadAd(adUnitId,createAdRequest());

			}

			@Override
			public void onRewarded(RewardItem rewardItem) {

			}

			@Override
			public void onRewardedVideoAdLeftApplication() {
				LogUtils.log(LogUtils.getTag(),"Interstitial Debug] onRewardedVideoAd left application");
			}

			@Override
			public void onRewardedVideoAdFailedToLoad(int i) {

			}

			@Override
			public void onRewardedVideoCompleted() {
				LogUtils.log(LogUtils.getTag(),"Interstitial Debug] onRewardedVideoAd rewarded video completed");
			}
		});
		rewardedVideoAd.loadAd(adUnitId, createAdRequest());
	}

	/**
	 * The list is created once; later calls reuse it and only try to load.
	 */
	public void initFullscreenNativeAds(Context context) {
		if (fullscreenNativeAds == null) {
			fullscreenNativeAds = new ArrayList();
		}

		loadFullscreenNativeAds(context);

	}

	private void loadFullscreenNativeAds(final Context context) {

		// The queue is refilled only once it is empty, here or in takeFullscreenNativeAd.
		if (fullscreenNativeAds != null && fullscreenNativeAds.size() > 0) {
			return;
		}

		String admobId = adUnitId;

		// A second request while one is in flight is dropped rather than run in parallel.
		if (fullscreenNativeLoader != null && fullscreenNativeLoader.isLoading()) {
			LogUtils.log(LogUtils.getTag(),"Interstitial Debug] " +
					"Fullscreen Native Ad is loading....");
			return;
		}

		NativeAdOptions admobNativeOptions = new NativeAdOptions.Builder()
				.setVideoOptions(new VideoOptions.Builder()
										 .setStartMuted(true)
										 .build())
				.build();

		// The loader is built once with the first context and unit id and reused for every later
		// load.
		if (fullscreenNativeLoader == null) {
			fullscreenNativeLoader = new AdLoader.Builder(context, admobId)
					.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
						@Override
						public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
							if (fullscreenNativeAds != null) {
								fullscreenNativeAds.add(nativeAd);
							}
						}
					})
					.withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int i) {
							super.onAdFailedToLoad(i);
						}
					})
					.withNativeAdOptions(admobNativeOptions)
					.build();
		}

		// Asks for a batch of 3; each ad that arrives is appended to the queue.
		fullscreenNativeLoader.loadAds(createAdRequest(),3);
	}

	/**
	 * Reloads only when no ad has been placed since the last reset and the failures equal the
	 * batch size, e.g. nativeAdCount 3 with three failures and index 0 resets the counter and
	 * loads again; before any load both counts are 0, so the first call loads.
	 */
	public void refreshNativeAds(Context context) {
		if (nativeIndex == 0) {
			if (nativeFailCount == nativeAdCount) {

				nativeFailCount = 0;
				loadNativeAds(context, null);

			}
		}
	}

	/**
	 * Returns a map whose "ADMOB_ITEM" entry is one native ad, or null when the list is null or
	 * empty.
	 */
	public HashMap getNativeAdsInfo(Context context, int index) {
		if (nativeAds != null && !nativeAds.isEmpty()) {
			LogUtils.log(LogUtils.getTag(), "Exist Ads " + nativeAds.size() + ", " + index);
			// A negative index asks for a random ad, seeded from nanoTime.
			if (index < 0) {
				Random generator = new Random(System.nanoTime());
				index = generator.nextInt(nativeAds.size());
			}
			// Indexes past the end wrap, e.g. size 3 and index 7 give 7 % 3 = 1; only this wrap
			// path can arm a refresh.
			if (nativeAds.size() <= index) {
				index = index % nativeAds.size();

				if (remoteConfig != null) {
					long unixTime = System.currentTimeMillis() / 1000L;
					if (unixTime > nextRefreshTime) {
						int  rate = (int) remoteConfig
								.getValue("ad_native_refresh_rate").asDouble();
						// A missing or zero config value becomes 24 * 3600 = 86400 seconds, one
						// day.
						if (rate == 0) {
							rate = 24 * 3600;
						}
						nextRefreshTime = System.currentTimeMillis() / 1000L + rate;

						LogUtils.log(LogUtils.getTag(),"NEED REFRESH ADS "
								+ System.currentTimeMillis() / 1000L + ", "
								+ nextRefreshTime);
						// This only sets a flag; the next reloadAdsIfNeeded call does the loading.
						needRefresh = true;

					}

				}

			}

			HashMap<String, Object> info = new HashMap<>();
			info.put("ADMOB_ITEM", nativeAds.get(index));

			LogUtils.log(LogUtils.getTag(), "NativeAds Admob GetNativeAdsInfo " + info + " :: " + nativeAds.size() + " :: " + index);
			return info;

		}
		return null;
	}

	/**
	 * Keeps one interstitial per context, keyed by the context object. Calling again for the same
	 * context replaces its entry with a fresh ad. A screen's entry goes when it is destroyed.
	 */
	public void initAds(final Context context) {
		if (interstitialMap == null) {
			interstitialMap = new HashMap();
		}
		// A new map replaces any earlier entry for this context, so a listener stored by an
		// earlier showInterstitial is dropped.
		HashMap adMap = new HashMap();
		adMap.put("admob", createInterstitial(context));
		interstitialMap.put(context, adMap);
		// Contexts that are not LifecycleOwners are never removed from the map by this code.
		if (context instanceof LifecycleOwner) {
			((LifecycleOwner) context).getLifecycle().addObserver(new LifecycleEventObserver() {
				@Override
				public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
					if (event == Lifecycle.Event.ON_DESTROY) {
						interstitialMap.remove(context);
					}
				}
			});
		}

		// Rewarded and fullscreen native pools are filled only when Play Services is available.
		if (isGooglePlayServicesAvailable(context)) {
			initRewardedVideoAds(context);
			initFullscreenNativeAds(context);
		}

	}

	/**
	 * Builds and starts loading a screen interstitial from unit id 2, and first makes sure the
	 * shared search interstitial exists.
	 */
	private InterstitialAd createInterstitial(final Context context) {

		loadInterstitialForSearch(context);

		final InterstitialAd interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId(utils.AdManager.getAdUnitId(2));
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				Log.w("AdMob Interstitial", "ADS] [Interstitial] onAdClosed... ");
				// Reloading right after close means the next showInterstitial for this screen can
				// find a loaded ad.
				interstitial.loadAd(createAdRequest());
				// The caller that showed the ad goes on.
				HashMap adMap = interstitialMap != null ? (HashMap) interstitialMap.get(context) : null;
				if (adMap != null && adMap.get("listener") != null) {
					((DismissListener) adMap.get("listener")).onDismiss();
				}
			}
		});

		interstitial.loadAd(createAdRequest());
		return interstitial;

	}

	/**
	 * A loaded search interstitial is kept; otherwise the field is replaced by a new ad using the
	 * unit id from string resources.
	 */
	private void loadInterstitialForSearch(Context context) {
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			return;
		}

		interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdUnitId(MyApplication.getInstance().getResources().getString(R.string.interstitial_full_screen));

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {

				LogUtils.log("AdMob Interstitial", "ADS] [Interstitial For Search] onAdClosed... ");
				// Reloading on close keeps the shared ad ready for the next search.
				interstitialAd.loadAd(createAdRequest());
			}
		});
		interstitialAd.loadAd(createAdRequest());
	}

	/**
	 * Every ad load in this class goes through this builder, so consent handling applies to all
	 * formats.
	 */
	public AdRequest createAdRequest() {

		Bundle bundle = new Bundle();

		boolean nonPersonalized = true;

		nonPersonalized = ConsentHelper.getInstance().isNonPersonalized();
		if (nonPersonalized) {
			// The "npa" = "1" AdMob extra asks for non-personalized ads when ConsentHelper reports
			// that choice.
			bundle.putString("npa", "1");
		}

		LogUtils.log(LogUtils.getTag(), "Ads Request " + nonPersonalized);

		// Facebook mediation extras with the native banner option turned off.
		Bundle fbBundle = new FacebookExtras().setNativeBanner(false).build();

		return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, bundle)
				.addNetworkExtrasBundle(FacebookAdapter.class, fbBundle).build();
	}

	/**
	 * Consumes the flag set by getNativeAdsInfo; resetting nativeIndex makes the new batch
	 * overwrite slots from 0.
	 */
	public void reloadAdsIfNeeded(Context context) {
		if (needRefresh) {
			needRefresh = false;
			nativeIndex = 0;
			LogUtils.log(LogUtils.getTag(), "NativeAds Admob Native Ad Reload Ads");

			loadNativeAds(context, null);
		}
	}

	/**
	 * Gives an empty list; callbacks from a load still in flight write into this new list.
	 * nativeFailCount is not reset here.
	 */
	public void resetNativeAds() {
		nativeAds = null;
		nativeAds = new ArrayList();
		nativeIndex = 0;
		needRefresh = false;
	}

	public boolean isGooglePlayServicesAvailable(Context context) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int status = googleApiAvailability.isGooglePlayServicesAvailable(context);

		if (status != ConnectionResult.SUCCESS) {
			googleApiAvailability.isUserResolvableError(status);
			return false;
		}
		return true;
	}

	/**
	 * Skips the call while a load is in flight. Because the loader is built only once, the
	 * listener passed on that first build is the one notified for every later batch; listeners
	 * from later calls are not used.
	 */
	public void loadNativeAds(final Context context, final NativeAdsLoadListener listener) {
		LogUtils.log(LogUtils.getTag(), "Load Ads "
				+ (admobNativeLoader == null ? "null" : String.valueOf(admobNativeLoader.isLoading())));

		if (admobNativeLoader != null && admobNativeLoader.isLoading()) {
			LogUtils.log(LogUtils.getTag(), "Admob Native Ad is loading....");
			return;
		}

		if (nativeAds == null) {
			nativeAds = new ArrayList();
		}

		NativeAdOptions admobNativeOptions = new NativeAdOptions.Builder()
				.setVideoOptions(new VideoOptions.Builder()
										 .setStartMuted(true)
										 .build())
				.build();

		String admobId = adUnitId;

		if (admobNativeLoader == null) {
			admobNativeLoader = new AdLoader.Builder(context, admobId)
					.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
						@Override
						public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
							if (nativeAds != null) {
								// Replace the ad at the current slot, or append when the list is shorter
								if (nativeAds.size() > nativeIndex) {
									nativeAds.remove(nativeIndex);
									nativeAds.add(nativeIndex, nativeAd);
								} else {
									nativeAds.add(nativeAd);
								}
								// e.g. with three stored ads and nativeIndex reset to 0, a new
								// batch replaces slots 0, 1 and 2; arrivals at index 3 or more are
								// appended.
								nativeIndex++;

								LogUtils.log(LogUtils.getTag(), "NativeAds Admob Native Ad Unified " + nativeAd
										+ " : " + nativeAd.getHeadline() + " :: " + nativeAds.size()
										+ " : " + nativeAd.getMediationAdapterClassName() + " IDX : " + nativeIndex);

								if (listener != null) {
									listener.onNativeAdsLoaded(true, nativeAd, nativeAds);
								}
							}
						}
					})
					.withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int errorCode) {
							super.onAdFailedToLoad(errorCode);
							if (nativeAds != null) {
								// Failures are counted only while the list exists.
								nativeFailCount++;
								LogUtils.log(LogUtils.getTag(), "NativeAds Admob Native Ad Error while loading Admob Native Ad "
										+ errorCode + " IDX : " + nativeIndex + " Failed : " + nativeFailCount);
								if (listener != null) {
									listener.onNativeAdsLoaded(false, null, null);
								}
							}
						}
					})
					.withNativeAdOptions(admobNativeOptions)
					.build();
		}

		// Batch size is 3 by default, replaced by ad_native_multiple_ads when Remote Config
		// exists, with 0 mapped back to 3.
		nativeAdCount = 3;
		if (remoteConfig != null) {
			nativeAdCount = (int) remoteConfig.getValue("ad_native_multiple_ads").asDouble();
			if (nativeAdCount == 0) {
				nativeAdCount = 3;
			}

			int rate = (int) remoteConfig
					.getValue("ad_native_refresh_rate").asDouble();
			if (rate == 0) {
				rate = 24 * 3600;
			}
			// Every load pushes the next refresh time forward by the refresh rate.
			nextRefreshTime = System.currentTimeMillis() / 1000L + rate;

			LogUtils.log(LogUtils.getTag(), "REFRESH "
					+ System.currentTimeMillis() / 1000L + ", "
					+ nextRefreshTime);
		}

		// Capped at 5, e.g. a configured 8 requests 5 ads.
		if (nativeAdCount > 5) {
			nativeAdCount = 5;
		}

		LogUtils.log(LogUtils.getTag(), "ADMOB Advanced load count = " + nativeAdCount);
		admobNativeLoader.loadAds(createAdRequest(), nativeAdCount);
	}

	/**
	 * Same pattern as loadNativeAds with its own loader, list and counters and a fixed batch of 3;
	 * the listener is likewise captured when the loader is first built.
	 */
	public void loadSearchNativeAds(Context context, final NativeAdsLoadListener listener) {
		LogUtils.log(LogUtils.getTag(), "Load Ads "
				+ (searchNativeLoader == null ? "null" : String.valueOf(searchNativeLoader.isLoading())));

		if (searchNativeLoader != null && searchNativeLoader.isLoading()) {
			LogUtils.log(LogUtils.getTag(), "Admob Native Ad is loading....");
			return;
		}

		if (searchNativeAds == null) {
			searchNativeAds = new ArrayList<>();
		}

		NativeAdOptions admobNativeOptions = new NativeAdOptions.Builder()
				.setImageOrientation(2)
				.setVideoOptions(new VideoOptions.Builder()
										 .setStartMuted(true)
										 .build())
				.build();

		String admobId = adUnitId;

		if (searchNativeLoader == null) {
			searchNativeLoader = new AdLoader.Builder(context, admobId)
					.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
						@Override
						public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
							if (searchNativeAds != null) {
								// Replace the ad at searchNativeIndex or append when the list is
								// shorter, advancing the index each time.
								if (searchNativeAds.size() > searchNativeIndex) {
									searchNativeAds.remove(searchNativeIndex);
									searchNativeAds.add(searchNativeIndex, nativeAd);
								} else {
									searchNativeAds.add(nativeAd);
								}
								searchNativeIndex++;

								if (listener != null) {
									listener.onNativeAdsLoaded(true, nativeAd, searchNativeAds);
								}
							}
						}
					})
					.withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int errorCode) {
							super.onAdFailedToLoad(errorCode);
							if (searchNativeAds != null) {
								searchNativeFailCount++;
								LogUtils.log(LogUtils.getTag(), "NativeAds Admob Native Ad Error while loading Admob Native Ad "
										+ errorCode + " IDX : " + searchNativeIndex + " Failed : " + searchNativeFailCount);
								if (listener != null) {
									listener.onNativeAdsLoaded(false, null, null);
								}
							}
						}
					})
					.withNativeAdOptions(admobNativeOptions)
					.build();
		}

		LogUtils.log(LogUtils.getTag(), "ADMOB Native Ad For Search load count = 3");
		searchNativeLoader.loadAds(createAdRequest(), 3);
	}

	/**
	 * Pops ads in arrival order; when the queue is null, the exception is caught and null is
	 * returned.
	 */
	public UnifiedNativeAd takeFullscreenNativeAd() {
		try {
			if (fullscreenNativeAds.size() > 0) {
				UnifiedNativeAd ad = (UnifiedNativeAd) fullscreenNativeAds.get(0);
				if (fullscreenNativeAds.size() > 0) {
					fullscreenNativeAds.remove(0);
				}
				LogUtils.log(LogUtils.getTag(),"Interstitial Debug] Fullscreen Native Ad opened left " + fullscreenNativeAds.size());
				// Taking the last ad starts a new batch of 3; the loader exists here because only
				// its callback adds to the queue.
				if (fullscreenNativeAds.size() == 0) {
					fullscreenNativeLoader.loadAds(createAdRequest(), 3);
					LogUtils.log(LogUtils.getTag(),"Interstitial Debug] Fullscreen Native Ad opened reload ");
				}
				return ad;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Shows the shared search interstitial with probability searchRatio, 0.5 without Remote
	 * Config, e.g. 0.3 shows it when the random percent is under 30.
	 */
	public void showInterstitialForSearch(Context context) {
		double searchRatio;
		if (remoteConfig != null) {
			searchRatio = remoteConfig.getDouble("ad_fullscreen_ratio_search");
		} else {
			searchRatio = 0.5;
		}

		double percent = AddonListAdapter.randomPercent();
		LogUtils.log(LogUtils.getTag(), "Show Interstitial Search " + searchRatio + " :: " + percent);

		if (searchRatio * 100 > percent) {

			try {

				if (context instanceof Activity) {

					float unityAdsRatio;
					if (remoteConfig != null) {
						unityAdsRatio = (float) remoteConfig.getDouble("interstitial_unity_ads_ration");
					} else {
						unityAdsRatio = 0;
					}
					LogUtils.log(LogUtils.getTag(), "Show Interstitial Unity Ads :: " + unityAdsRatio);

					// When shouldShowAd picks the Unity slot (Activity contexts only), the method
					// returns after logging and the search interstitial is not shown.
					if (AddonListAdapter.shouldShowAd(unityAdsRatio)) {
						LogUtils.log(LogUtils.getTag(), "Show Interstitial SHOWN UNITY");
						return;
					}

				}
				float vungleAdRatio;
				if (remoteConfig != null) {
					vungleAdRatio = (float) remoteConfig.getDouble("interstitial_vungle_ads_ratio");
				} else {
					vungleAdRatio = 0;
				}
				LogUtils.log(LogUtils.getTag(), "Show Interstitial Vungle Ads :: " + vungleAdRatio);
				// The Vungle and AppLovin branches likewise only log; the AdMob search
				// interstitial shows only when neither is picked and it is loaded.
				if (!AddonListAdapter.shouldShowAd(vungleAdRatio)) {
					float ratio;
					if (remoteConfig != null) {
						ratio = (float) remoteConfig.getDouble("interstitial_applovin_ads_ratio");
					} else {
						ratio = 0f;
					}
					if (AddonListAdapter.shouldShowAd(ratio)) {
						LogUtils.log(LogUtils.getTag(), "Show Interstitial SHOWN APPLOVIN");
						return;
					}
					if (interstitialAd != null && interstitialAd.isLoaded()) {
						interstitialAd.show();
						LogUtils.log(LogUtils.getTag(), "Show Interstitial SHOWN ADMOB");
					}
				} else {
					LogUtils.log(LogUtils.getTag(), "Show Interstitial SHOWN VUNGLE");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param listener 인터스티셜 부를때 리스너
	 */
	public void showInterstitial(final Context context, final double percentage, final DismissListener listener) {

		// percentage gates the whole flow; when it fails, the listener is called at once.
		if (AddonListAdapter.shouldShowAd(percentage)) {
			try {
				if (context instanceof Activity) {

					float unityAdsRatio;
					if (remoteConfig != null) {
						unityAdsRatio = (float) remoteConfig.getDouble("interstitial_unity_ads_ration");
					} else {
						unityAdsRatio = 0;
					}
					LogUtils.log(LogUtils.getTag(), "Show Interstitial Unity Ads :: " + unityAdsRatio);

					// This return and the AppLovin return below leave without calling the
					// listener.
					if (AddonListAdapter.shouldShowAd(unityAdsRatio)) {
						return;
					}
				}
				float vungleAdRatio;
				if (remoteConfig != null) {
					vungleAdRatio = (float) remoteConfig.getDouble("interstitial_vungle_ads_ratio");
				} else {
					vungleAdRatio = 0;
				}
				LogUtils.log(LogUtils.getTag(), "Show Interstitial Vungle Ads :: " + vungleAdRatio);
				if (!AddonListAdapter.shouldShowAd(vungleAdRatio)) {

					float ratio;
					if (remoteConfig != null) {
						ratio = (float) remoteConfig.getDouble("interstitial_applovin_ads_ratio");
					} else {
						ratio = 0;
					}
					if (AddonListAdapter.shouldShowAd(ratio)) {
						LogUtils.log(LogUtils.getTag(), "Show Interstitial SHOWN APPLOVIN");
						return;
					}
					// Without Remote Config this stays true and the rewarded/native split is
					// skipped, which also keeps sequence from being used while null.
					boolean onlyInterstitial = false;
					if (remoteConfig != null) {
						onlyInterstitial = remoteConfig.getBoolean("android_interstitial_show_only");
						LogUtils.log(LogUtils.getTag(), "Interstitial Only :: " + onlyInterstitial + " :: " + remoteConfig.getBoolean("android_interstitial_show_only") + " :: "
										  + remoteConfig.getBoolean("android_interstitial_show_only"));
					} else {
						onlyInterstitial = true;
					}

					// AdFlags.premium forces the plain interstitial path.
					if (AdFlags.premium) {
						onlyInterstitial = true;
					}

					if (!onlyInterstitial) {
						double nativeRatio = 0;
						double rewardedRatio = 0;

						ArrayList sequence = null;
						if (remoteConfig != null) {
							nativeRatio = remoteConfig.getDouble("android_interstitial_native_ads_ratio_download");
							rewardedRatio = remoteConfig.getDouble("android_interstitial_rewarded_ads_ratio_download");

							String sequenceStr = remoteConfig.getString("android_interstitial_seq");
							// An empty config falls back to the order rewarded, native,
							// interstitial; entries are split on commas or whitespace.
							if (sequenceStr.length() == 0) {
								LogUtils.log(LogUtils.getTag(), "Interstitial Debug] sequence :: config is null");
								sequenceStr = "r,n,i";
							}

							LogUtils.log(LogUtils.getTag(), "Interstitial Debug] sequence :: " + sequenceStr + " :: " + Arrays.asList(sequenceStr.split("[\\s,]+")));
							sequence = new ArrayList<>(Arrays.asList(sequenceStr.split("[\\s,]+")));
						}

						// The interstitial takes what is left, e.g. native 0.2 and rewarded 0.3
						// leave 0.5.
						double interstitialRatio = 1 - nativeRatio - rewardedRatio;

						LogUtils.log(LogUtils.getTag(), "Interstitial Debug] ratios interstitial : ["
										  + interstitialRatio + "] native : ["
										  + nativeRatio + "] rewarded : ["
										  + rewardedRatio + "]");

						// One random percent is walked through the slices in sequence order,
						// subtracting each slice after testing it; e.g. order "r,n,i" with
						// rewarded 0.3, native 0.2 and percent 42 fails rewarded (42 < 30 is
						// false), drops to 12, then picks native (12 < 20).
						double percent = AddonListAdapter.randomPercent();
						for (String type : (ArrayList<String>) sequence) {
							LogUtils.log(LogUtils.getTag(), "Interstitial Debug] sequence "
											  + type
											  + " : "
											  + percent
											  + " ["
											  + type.startsWith("r")
											  + ","
											  + type.startsWith("n")
											  + ","
											  + type.startsWith("i")
											  + "]");
							// startsWith means an entry such as "rewarded" counts the same as "r".
							if (type.startsWith("r")) {
								if (percent < (rewardedRatio * 100)) {
									LogUtils.log(LogUtils.getTag(), "Interstitial Debug] rewarded show " + percent + " loaded : " + hasRewardedAds(context));

									// When the picked format has nothing loaded, the loop
									// continues with the reduced percent and may end at the
									// interstitial.
									if (hasRewardedAds(context)) {
										showRewardedVideo(context);
										return;
									}
								}

								percent -= rewardedRatio * 100;

							}
							if (type.startsWith("n")) {
								if (percent < (nativeRatio * 100)) {
									LogUtils.log(LogUtils.getTag(), "Interstitial Debug] none back native show " + percent + " loaded : " + hasFullscreenNativeAds(context));
									if (hasFullscreenNativeAds(context)) {
										showFullscreenNativeAd(context);
										return;
									}
								}
								percent -= nativeRatio * 100;
							}
							// Breaking here and running off the end of the sequence both lead to
							// the same interstitial step below.
							if (type.startsWith("i")) {
								if (percent < (interstitialRatio * 100)) {
									break;
								}
							}
						}
						LogUtils.log(LogUtils.getTag(), "Interstitial Debug] interstitial show " + percent);

					}

					LogUtils.log(LogUtils.getTag(), "Interstitial Ads Show..");
					// Only screens registered through initAds can show; for others nothing is
					// shown and the listener is not called.
					if (interstitialMap != null && interstitialMap.containsKey(context)) {
						HashMap adMap = (HashMap) interstitialMap.get(context);
						if (adMap != null) {
							try {
								// The listener is stored so the close callback set in
								// createInterstitial can call it after the ad closes.
								adMap.put("listener", listener);
								interstitialMap.put(context, adMap);
							} catch (Exception e) {

							}
							try {
								InterstitialAd admobInt = (InterstitialAd) adMap.get("admob");
								if (admobInt != null && admobInt.isLoaded()) {
									LogUtils.log(LogUtils.getTag(), "Admob Interstitial Show..");

									admobInt.show();
								} else if (listener != null) {
									listener.onDismiss();
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (listener != null) {
									listener.onDismiss();
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (listener != null) {
			// No ad this time: the caller goes on at once.
			listener.onDismiss();
		}
	}

	/**
	 * Shows one queued ad in a fullscreen dialog that ignores back and outside touches, so only
	 * the close button dismisses it.
	 */
	private void showFullscreenNativeAd(Context context) {
		UnifiedNativeAd nativeAd = AdManager.getInstance().takeFullscreenNativeAd();
		if (nativeAd != null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.setContentView(inflater.inflate(R.layout.dialog_fullscreen_native_ad, null));

			ImageButton imageButton = dialog.findViewById(R.id.btn_close);

			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});

			ViewGroup admobContainer = dialog.findViewById(R.id.ads_container);

			// The ad layout is inflated with the container as parent for layout params but
			// attached only after population.
			UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater
					.inflate(R.layout.item_admob_native_unified_fullscreen, admobContainer, false);
			if (adView != null) {
				AdManager.getInstance().populateNativeAdView(nativeAd, adView);
				admobContainer.addView(adView);
			}

			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * Shows the oldest pooled video; it leaves the pool in onRewardedVideoAdClosed, not here.
	 */
	private void showRewardedVideo(Context context) {
		if (rewardedAds == null || rewardedAds.size() == 0) {
			return;
		}
		RewardedVideoAd videoAd = (RewardedVideoAd) rewardedAds.get(0);
		videoAd.show();
	}

	private boolean hasRewardedAds(Context context) {
		if (rewardedAds == null) {
			return false;
		}
		return rewardedAds.size() > 0;
	}

	private boolean hasFullscreenNativeAds(Context context) {
		if (fullscreenNativeAds == null) {
			return false;
		}

		return fullscreenNativeAds.size() > 0;
	}

	/**
	 * Binds ad assets to the views with the fixed ids in whichever layout it is given; a missing
	 * view is skipped, and a null asset hides its view.
	 */
	public void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {

		if (adView == null || nativeAd == null) {
			return;
		}

		VideoController vc = nativeAd.getVideoController();

		if (vc != null) {

			vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
			    @Override
				public void onVideoEnd() {
					super.onVideoEnd();
			    }
			});
		}

		adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
		adView.setBodyView(adView.findViewById(R.id.appinstall_body));
		adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
		adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
		adView.setPriceView(adView.findViewById(R.id.appinstall_price));
		adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
		adView.setStoreView(adView.findViewById(R.id.appinstall_store));

		MediaView mediaView = adView.findViewById(R.id.appinstall_media);

		if (mediaView != null) {
			adView.setMediaView(mediaView);
		}

		if (adView.getHeadlineView() != null) {
			((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline() != null ? nativeAd.getHeadline() : "");
		}
		if (adView.getBodyView() != null && nativeAd.getBody() != null) {
			((TextView) adView.getBodyView()).setText(nativeAd.getBody());
		}
		if (adView.getCallToActionView() != null) {
			((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction() != null ? nativeAd.getCallToAction() : "Go");
		}
		if (adView.getIconView() != null) {
			if (nativeAd.getIcon() == null) {
				adView.getIconView().setVisibility(View.GONE);
			} else {
				adView.getIconView().setVisibility(View.VISIBLE);
				try {
					// The icon drawable is preferred, then its URI; any failure hides the icon
					// view.
					if (nativeAd.getIcon().getDrawable() != null) {
						((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
					} else if (nativeAd.getIcon().getUri() != null) {
						((ImageView) adView.getIconView()).setImageURI(nativeAd.getIcon().getUri());
					}
				} catch (Exception e) {
					e.printStackTrace();
					adView.getIconView().setVisibility(View.GONE);
				}
			}
		}
		if (adView.getPriceView() != null) {
			if (nativeAd.getPrice() == null) {
				adView.getPriceView().setVisibility(View.GONE);
			} else {
				adView.getPriceView().setVisibility(View.VISIBLE);
				((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
			}
		}
		if (adView.getStoreView() != null) {
			if (nativeAd.getStore() == null) {
				adView.getStoreView().setVisibility(View.GONE);
			} else {
				adView.getStoreView().setVisibility(View.VISIBLE);
				((TextView) adView.getStoreView()).setText(nativeAd.getStore());
			}
		}
		if (adView.getStarRatingView() != null) {
			if (nativeAd.getStarRating() == null) {
				adView.getStarRatingView().setVisibility(View.GONE);
			} else {
				((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
				adView.getStarRatingView().setVisibility(View.VISIBLE);
			}
		}

		// The ad is attached after all asset views are registered and filled.
		adView.setNativeAd(nativeAd);
	}

	/**
	 * Called when the interstitial flow has finished, either on close or at once when nothing is
	 * shown.
	 */
	public interface DismissListener {
		void onDismiss();
	}

	public interface NativeAdsLoadListener {
		/**
		 * Success passes the new ad and the whole list; failure passes false with two nulls.
		 */
		void onNativeAdsLoaded(boolean isSuccessful, Object object, List result);
	}
}
