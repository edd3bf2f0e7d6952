/*
 * Shows one suggestion card built from a serialized "ADDON" map in the fragment arguments. The
 * card is either an add-on with thumbnail, title, type, rating stars and counts, or, when the map
 * has an "ADS" key, a native express ad sized from its WIDTH and HEIGHT. onCreateView reads the
 * map and picks the layout and the isAdCard mode; onActivityCreated then looks up that mode's
 * views and fills them. Taps on the image or the more button open the detail screen with request
 * code 500, and taps on the stars open reviews with 600; both read the add-on map from the tapped
 * view's tag.
 */
package com.dradevik.mcpeaddons.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.dradevik.mcpeaddons.ActivityResultData;
import com.dradevik.mcpeaddons.AddonDetailActivity;
import com.dradevik.mcpeaddons.AppBus;
import com.dradevik.mcpeaddons.AdManager;
import com.dradevik.mcpeaddons.AddonUtils;
import com.dradevik.mcpeaddons.MyApplication;
import com.dradevik.mcpeaddons.ReviewActivity;
import com.dradevik.mcpeaddons.config.AdFlags;
import com.dradevik.mcpeaddons.fragment.AddonListAdapter;
import com.modsforminecraft.mcpeaddons.R;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import utils.AnalyticsHelper;
import utils.LogUtils;

public class AddonSuggestionFragment extends Fragment {

	/**
	 * Set in onCreateView; bindAddon, updateBadge and onActivityResult all read it, so they rely
	 * on onCreateView having run first.
	 */
	private HashMap addon;
	public Context context;
	public FirebaseRemoteConfig remoteConfig;
	// UI
	private SimpleDraweeView thumbnail;
	private TextView kindView, titleView, downloadCountView, reviewCountView;
	private Button moreButton;
	private RelativeLayout reviewImages;
	private ImageView newBadge;
	private LinearLayout adsContainer;

	/**
	 * Read from WIDTH and HEIGHT only for ad cards; they stay 0 for add-on cards.
	 */
	private int adWidth, adHeight;

	// ADS
	private boolean isAdCard;
	private int screenWidth;
	private int padding;
	

	// Registered on the app bus while the fragment is started; hands each posted result to
	// onActivityResult
	private Object busListener = new Object() {
		@Subscribe
		public void onResult(ActivityResultData result) {
			onActivityResult(result.getRequestCode(), result.getResultCode(), result.getIntent());
		}
	};

	private View.OnClickListener moreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (AdFlags.defaultEnabled) {
				// Without remote config the ratio stays 0, which differs from the 1.0 fallback the
				// request form uses.
				double ratio = 0;
				if(remoteConfig!=null) {
					ratio = remoteConfig.getValue("ad_fullscreen_ratio_more").asDouble();
				}
				AdManager.getInstance().showInterstitial(context, ratio, null);
			}

			HashMap info = (HashMap) v.getTag();
			Intent intent = new Intent(context, AddonDetailActivity.class);
			intent.putExtra("EXTRA_INFO", info);

			((Activity) context).startActivityForResult(intent, 500);

			// Gson reads the single-quoted JSON leniently into a map with one "from" entry for the
			// analytics event.
			Map<String,String> param = new Gson().fromJson("{'from':'suggetion'}", Map.class);
			AnalyticsHelper.getInstance().logEventDetails("Open Detail Addon", param);
		}
	};

	private View.OnClickListener reviewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Views without a tag are ignored, so only a bound card can open reviews.
			if(v.getTag() == null) {
				return;
			}
			Map info = (Map) v.getTag();
			String addonId = String.valueOf(info.get("id"));

			Intent intent = new Intent(context, ReviewActivity.class);
			intent.putExtra("EXTRA_ADDON_ID", addonId);

			// Creators are forwarded only when the map has them, cast to Serializable for the
			// intent extra.
			if(info.containsKey("creators")) {
				intent.putExtra("EXTRA_CREATOR",
						(Serializable) info.get("creators"));
			}
			((Activity) context).startActivityForResult(intent, 600);

			Map<String,String> param = new Gson().fromJson("{'from':'addon suggestion view'}", Map.class);
			AnalyticsHelper.getInstance().logEventDetails("Open Review", param);
		}
	};

	private void bindViews(View parent) {

		// The display width in pixels drives the card width computed in bindAddon.
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		screenWidth = size.x;

		padding = AddonListAdapter.pxToDp((int) context.getResources().getDimension(R.dimen.activity_horizontal_margin));
		
		// Ad cards look up only the ads container; the other view fields stay null, so bindAddon
		// must branch on the same isAdCard flag.
		if(isAdCard) {
			
			adsContainer = parent.findViewById(R.id.ads_container);
			
		}else {
			
			thumbnail = parent.findViewById(R.id.img_thumbnail);
			titleView = parent.findViewById(R.id.txt_title);
			kindView = parent.findViewById(R.id.txt_kind);
			moreButton = parent.findViewById(R.id.btn_more);
			reviewImages = parent.findViewById(R.id.review_images);
			reviewCountView = parent.findViewById(R.id.txt_review_count);
			downloadCountView = parent.findViewById(R.id.txt_download_count);
			newBadge = parent.findViewById(R.id.badge_new);
		}
	}

	private void bindAddon() {

		if(isAdCard) {

			LinearLayout container = adsContainer;
			// Drop an ad view that was created for another item
			if(container.getTag() != null && !container.getTag().toString().endsWith(addon.get("ID").toString())
					&& container.getChildCount() > 0) {
				container.removeAllViews();
			}
			if(container.getChildCount() == 0) {
				NativeExpressAdView adView = new NativeExpressAdView(context);

				String adId = addon.get("AD_UNIT_ID").toString();
				// 40 / 2 is integer math, so 20 dp is subtracted from each dimension.
				int adWidth = this.adWidth - AddonListAdapter.dpToPxValue(40 / 2);
				int adHeight = this.adHeight - AddonListAdapter.dpToPxValue(40 / 2);

				// An ad is created only if the reduced size is at least 280 by 132; after that
				// check, only the 1200 upper bound can change a value. For example, 1500 by 200
				// becomes 1200 by 200.
				if(adWidth >= 280 && adHeight >= 132) {
					adWidth = adWidth < 280? 280 : adWidth > 1200? 1200 : adWidth;
					adHeight = adHeight < 132? 132 : adHeight > 1200? 1200 : adHeight;

					adView.setAdSize(new AdSize(adWidth, adHeight));
					adView.setAdUnitId(adId);
					adView.setAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(int i) {
							super.onAdFailedToLoad(i);
						}
					});

					// The tag is set before the view is added, so a later rebind for the same ID
					// keeps this ad.
					container.setTag("ID:"+addon.get("ID"));
					container.addView(adView);

					// If createAdRequest returns null, the ad view stays in the container but
					// never loads.
					AdRequest adRequest = AdManager.getInstance().createAdRequest();
					if(adRequest != null) {
						adView.loadAd(adRequest);
					}

				}else {
					LogUtils.warn(LogUtils.getTag(), "Not match size :: "+adWidth+" :: "+adHeight);
				}


			}

		}else {

			try {

				// Only NullPointerException is caught here, for example when the "images" key is
				// missing; the title, counts and stars are still bound after it.
				Map images = (Map) ((ArrayList) addon.get("images")).get(0);

				SimpleDraweeView thumbnail = this.thumbnail;
				thumbnail.setClickable(false);

				// If dpToPxValue(32) is 96 on a 1080 px screen, the width is 984. A portrait
				// tablet gives round(984 × 0.70) = 689, and minus 16 dp (48) that is 641. The
				// height is round(641 / 1.3333334) = 481, plus 100 dp (300), giving 781.
				int cardWidth = screenWidth - AddonListAdapter.dpToPxValue(32);
				int cardHeight;

				if(MyApplication.isTablet(context)) {
					if(MyApplication.isLandscape(context)) {
						cardWidth = Math.round(cardWidth * 0.90f);
					}else {
						cardWidth = Math.round(cardWidth * 0.70f);
					}
				}

				cardWidth -= AddonListAdapter.dpToPxValue(16);
				cardHeight = Math.round(cardWidth / 1.3333334F);
				cardHeight += AddonListAdapter.dpToPxValue(100);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, cardHeight);
				params.setMargins(AddonListAdapter.dpToPxValue(8), 0, AddonListAdapter.dpToPxValue(8), 0);

				// The thumbnail's grandparent must be the card's LinearLayout, or this cast throws
				// ClassCastException, which the catch does not handle.
				LinearLayout container = ((LinearLayout) thumbnail.getParent().getParent());
				container.setLayoutParams(params);

				// The thumbnail itself is not clickable, so taps reach its parent, which carries
				// the add-on tag and opens the detail screen.
				thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

				((RelativeLayout) thumbnail.getParent()).setClickable(true);
				((RelativeLayout) thumbnail.getParent()).setTag(addon);
				((RelativeLayout) thumbnail.getParent()).setOnClickListener(moreClickListener);

				thumbnail.setImageURI(images.get("url").toString());

			}catch(NullPointerException e) {
				e.printStackTrace();
			}

			titleView.setText(String.valueOf(addon.get("title")));

			kindView.setText(AddonUtils.toDisplayText(String.valueOf(addon.get("type"))));

			moreButton.setOnClickListener(moreClickListener);
			moreButton.setTag(addon);

			int downloadCount = 0, reviewCount = 0;
			float ratingAvg = 0;

			if(addon.containsKey("stat")) {


				Map stat = (Map) addon.get("stat");


				if(stat.containsKey("rate")) {
					Map rate = (Map) stat.get("rate");
					int rateCount = 0;
					float rateSum = 0;
					float rateAvg = 0;

					if(rate.containsKey("count")) {
						// The counts are unboxed as Integer and the sum as Double, so any other
						// boxed type throws ClassCastException.
						rateCount = (int) rate.get("count");
					}
					if(rate.containsKey("sum")) {
						rateSum = (float) (double) ((Double) rate.get("sum"));
					}
					if(rate.containsKey("avg")) {
						// The average accepts Integer, Float, or anything whose string parses as a
						// float; for example, a Double 3.5 gives "3.5", which parses to 3.5f.
						Object avg = rate.get("avg");
						if(avg instanceof Integer) {
							rateAvg = (int) rate.get("avg");
						}else if(avg instanceof Float) {
							rateAvg = (float) rate.get("avg");
						}else {
							rateAvg = Float.parseFloat(String.valueOf(rate.get("avg")));
						}

					}
					ratingAvg = rateAvg;
				}
				if(stat.containsKey("review")) {

					Map review = (Map) stat.get("review");

					if(review.containsKey("count")) {
						reviewCount = (int) review.get("count");
					}
				}
				if(stat.containsKey("download")) {
					Map download = (Map) stat.get("download");
					if(download.containsKey("count")) {
						downloadCount = (int) download.get("count");
					}
				}
			}

			// With no "stat" or "rate" data the average is 0, so every star ends up unselected.
			updateRating(ratingAvg);

			reviewImages.setTag(addon);
			reviewImages.setClickable(true);
			reviewImages.setOnClickListener(reviewClickListener);

			reviewCountView.setText(AddonUtils.formatCount(reviewCount, true));
			downloadCountView.setText(AddonUtils.formatCount(downloadCount, true));

			if(addon.containsKey("badge")) {
				updateBadge();
			}else {
				newBadge.setVisibility(View.INVISIBLE);
			}
		}



	}

	private void updateRating(float rates) {
		RelativeLayout container = reviewImages;
		float value = rates;
		
		// For rates 3.5 and five stars, the values seen are 3.5, 2.5, 1.5, 0.5 and -0.5. The first
		// three stars are selected and disabled, the fourth is selected and enabled as the partial
		// star, and the fifth is unselected. Children that are not ImageViews do not use up a
		// value.
		for(int i=0, j=container.getChildCount(); i<j; i++) {

			if(container.getChildAt(i) instanceof ImageView) {
				ImageView child = (ImageView) container.getChildAt(i);

				// Only a partially filled star is enabled
				if(value <= 0 || value >= 1) {
					child.setEnabled(false);
				}else {
					child.setEnabled(true);
				}
				child.setSelected(value > 0);
				value--;
			}
		}
		
	}

	private void updateBadge() {
		if(addon.containsKey("badge")) {

			try {
				Map badge = (Map) addon.get("badge");
				// The badge is selected when its type is "dark", ignoring case; a missing type
				// throws a NullPointerException that is caught, leaving the badge as it was.
				newBadge.setSelected(badge.get("type").toString().equalsIgnoreCase("dark"));
			}catch(NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView returns the view inflated in onCreateView; the views are looked up before
		// bindAddon fills them.
		bindViews(getView());
		bindAddon();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogUtils.log(LogUtils.getTag(), "Activity Result..."+data+", "+requestCode);
		if(resultCode != Activity.RESULT_OK) return;
		// Only OK results from the detail screen (500) or the review screen (600) are handled.
		if(requestCode == 500 || requestCode == 600) {
			String addonId ;
			if(data != null) {
				if(data.hasExtra("UPDATE_INFO")) {
					// Every card on the page gets each result; the card of that add-on takes the
					// new map and is bound again.
					HashMap info = (HashMap) data.getSerializableExtra("UPDATE_INFO");
					if(String.valueOf(info.get("id")).contentEquals(String.valueOf(addon.get("id")))) {
						addon = info;
						bindAddon();
					}
					return;
				}

				addonId = null;
				if(data.hasExtra("EXTRA_ADDON_ID")) {
					addonId = data.getStringExtra("EXTRA_ADDON_ID");
				}
				
				// A missing or empty id only logs a message.
				if(addonId != null && addonId.length() != 0) {

					if(addonId.contentEquals(String.valueOf(addon.get("id")))) {
						if(data.hasExtra("RATE")) {
							((Map) addon.get("stat")).put("rate",
									(HashMap) data.getSerializableExtra("RATE"));
							bindAddon();
						}
					}
				}else {
					LogUtils.log(LogUtils.getTag(), "Update falied... empty addonId "+addonId);
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The "ADDON" argument is required; a missing arguments bundle or map makes these lines
		// throw.
		addon = (HashMap) getArguments().getSerializable("ADDON");

		String addonId = (String) addon.get("id");

		context = getContext();
		if(AdManager.getInstance().isGooglePlayServicesAvailable(context)) {
			remoteConfig = FirebaseRemoteConfig.getInstance();
		}
		Handler uiHandler = new Handler(Looper.getMainLooper());

		int layoutId;

		// For ad maps, WIDTH and HEIGHT must be boxed Integers, or the casts throw.
		if (!addon.containsKey("ADS")) {
			layoutId = R.layout.item_addon_suggetion;
		}else {
			adWidth = (int) addon.get("WIDTH");
			adHeight = (int) addon.get("HEIGHT");
			isAdCard = true;
			layoutId = R.layout.item_admob_native_express_suggetion;
		}

		return inflater.inflate(layoutId, container, false);
	}
	
	public ProgressDialog progressDialog;
	@Override
	public void onDestroy() {
		if(progressDialog!=null && progressDialog.isShowing())	progressDialog.dismiss();
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The same busListener instance is registered here and unregistered in onStop, so it
		// receives events only while the fragment is started.
		AppBus.getInstance().register(busListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		AppBus.getInstance().unregister(busListener);
	}

}
