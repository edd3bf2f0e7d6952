/*
 * Shows a form for requesting an add-on and sends its fields to AddonClient. If the intent carries
 * an "EXTRA_INFO" map, the form is prefilled from it. onCreate first sets up the views and the
 * category spinner, then copies the map into them. It may then show an interstitial, whose ratio
 * comes from remote config when that is available. submit collects only the non-empty fields on a
 * background thread, creates a new request when addonId is null and updates an existing one
 * otherwise, then returns to the main thread through uiHandler to hide the progress dialog, show a
 * toast and finish.
 */
package com.dradevik.mcpeaddons.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dradevik.mcpeaddons.AddonClient;
import com.dradevik.mcpeaddons.AddonUtils;
import com.dradevik.mcpeaddons.AdManager;
import com.dradevik.mcpeaddons.MainActivity;
import com.dradevik.mcpeaddons.MessageUtils;
import com.dradevik.mcpeaddons.config.AdFlags;
import com.modsforminecraft.mcpeaddons.R;

import java.util.HashMap;

import org.json.JSONObject;

import utils.LogUtils;

public class RequestAddonsFormActivity extends Activity {

	/**
	 * Stays null when Play services are unavailable; onCreate then passes a ratio of 1.0 instead
	 * of a remote value.
	 */
	private FirebaseRemoteConfig remoteConfig;
	public Context context;
	/**
	 * Bound to the main looper so that AddonClient callbacks and background threads can touch the
	 * dialog and views through it.
	 */
	public Handler uiHandler;

	// UI
	private Spinner categorySpinner;
	public EditText titleInput, descriptionInput;
	public String[] categories;
	public EditText contactInput, urlInput;

	// Data
	public String category;

	// Dialog controller
	public ProgressDialog progressDialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_addon_form);

		context = this;
		if(AdManager.getInstance().isGooglePlayServicesAvailable(context)) {
			remoteConfig = FirebaseRemoteConfig.getInstance();
		}
		uiHandler = new Handler(getMainLooper());

		getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);

		// Order matters: populateFromIntent writes into the EditText fields and spinner that
		// initViews looks up, so swapping these calls would dereference null views.
		initViews();
		populateFromIntent();

		if (AdFlags.defaultEnabled) {
			MainActivity.showInterstitialAd((remoteConfig!=null? remoteConfig.getValue("ad_fullscreen_ratio_request_form").asDouble() : 1.0), new MainActivity.DismissListener() {
				@Override
				public void onDismiss() {
					LogUtils.log(LogUtils.getTag(), "Interstitial Ads dismissed..");
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		if(progressDialog!=null && progressDialog.isShowing())	progressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.log(LogUtils.getTag(), "Activity Result : "+requestCode+", "+resultCode+", "+data);

	}

	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * Set only from the intent's "id" entry; a non-null value makes submit update that request
	 * instead of creating a new one.
	 */
	public String addonId;

	private void populateFromIntent() {

		if(getIntent().hasExtra("EXTRA_INFO")) {
			LogUtils.log(LogUtils.getTag(), "WHERE IS.... 1");
			// Each value below is copied with String.valueOf, so a key that is present with a null
			// value shows the text "null".
			HashMap info = (HashMap) getIntent().getSerializableExtra("EXTRA_INFO");
			LogUtils.log(LogUtils.getTag(), "WHERE IS.... 2 " +info);
			if(info.containsKey("id")) {
				addonId = String.valueOf(info.get("id"));
			}
			if(info.containsKey("contact")) {
				contactInput.setText(AddonUtils.toDisplayText(String.valueOf(info.get("contact"))));
			}
			if(info.containsKey("title")) {
				titleInput.setText(String.valueOf(info.get("title")));
			}
			if(info.containsKey("description")) {
				descriptionInput.setText(String.valueOf(info.get("description")));
			}
			if(info.containsKey("url")) {
				urlInput.setText(String.valueOf(info.get("url")));
			}
			if(info.containsKey("category")) {
				String con = String.valueOf(info.get("category"));
				if(categories!=null && categorySpinner!=null) {
					int catIndex = 0;
					// catIndex counts the entries before the first one whose value (in the spinner's
					// order: mcworld, mcpack, other) matches con. With con equal to mcpack, the loop
					// breaks at 1. With no match it ends at 3, which is not below getCount() of 3, so
					// the default selection stays.
					for (int i = 0, j = categories.length; i < j; i++) {
						String cat = new String[]{"mcworld", "mcpack", "other"}[i];
						if(cat.contentEquals(con)) {
							break;
						}
						catIndex++;
					}
					if(catIndex < categorySpinner.getCount())	categorySpinner.setSelection(catIndex);
				}
				// The raw value is kept as category even when no spinner label matched it.
				category = con;
			}
			LogUtils.log(LogUtils.getTag(), "WHERE IS.... 3");
		}
		
	}

	private void initViews() {
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping submit with an invalid session does nothing and shows no message.
				if(!AddonClient.getInstance().isSessionValid()) return;
				submit();

			}
		});
		((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.request_write_form_title));

		contactInput = findViewById(R.id.etxt_contact);
		titleInput = findViewById(R.id.etxt_title);
		descriptionInput = findViewById(R.id.etxt_desc);
		urlInput	 = findViewById(R.id.etxt_url);
		setupCategorySpinner();
	}
	
	private void setupCategorySpinner() {
		
		// This order must match the index mapping in onItemSelected: 0 is mcworld, 1 is mcpack and
		// 2 is other.
		categories = new String[]{
			getString(R.string.filter_request_addon_category_mcworld),
			getString(R.string.filter_request_addon_category_mcpack),
			getString(R.string.filter_request_addon_category_other),
		};
		if(categorySpinner==null) {
			categorySpinner = findViewById(R.id.dd_category);
		}
		// The default value agrees with setSelection(1) below, so submit sends mcpack if the user
		// never touches the spinner.
		category = "mcpack";
		// Custom Spinner Adapter
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(context, R.layout.item_ddl_text, categories);
		categorySpinner.setAdapter(categoryAdapter);
		categorySpinner.setSelection(1);
		categorySpinner.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(
						AdapterView<?> parent, View view, int position, long id) {

					if(position == 0) {
						category = "mcworld";
					}else if(position == 1) {
						category = "mcpack";
					}else if(position == 2) {
						category = "other";
					}
					LogUtils.log(LogUtils.getTag(), "Selected... "+categories[position]+" :: "+category);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
		
	}

	private void showProgress() {
		// Posted to uiHandler so that callers on any thread can show the dialog. The dialog is
		// created once and reused, and IllegalArgumentException from show is only printed.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if(progressDialog == null){
						progressDialog = new ProgressDialog(context, R.style.MyTheme);
						progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
						progressDialog.setCancelable(false);
					}
					progressDialog.show();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Use from NetworkCall Thread too
	public void hideProgress() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// A dialog is created here if none exists, so a hideProgress that runs before
					// showProgress just dismisses a fresh dialog that was never shown.
					if(progressDialog == null){
						progressDialog = new ProgressDialog(context, R.style.MyTheme);
						progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
						progressDialog.setCancelable(false);
					}
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void submit() {

		showProgress();
		new Thread(){
			@Override
			public void run() {
				// Only non-empty fields go into params, so an empty title or URL is left out of
				// the request rather than sent as "".
				HashMap<String,Object> params = new HashMap<String,Object>();
				if(category != null)
					params.put("category",category);
				if(titleInput.getText().length() > 0)
					params.put("title",titleInput.getText().toString());
				if(descriptionInput.getText().length() > 0)
					params.put("description", descriptionInput.getText().toString());
				if(contactInput.getText().length() > 0)
					params.put("contact", contactInput.getText().toString());
				if(urlInput.getText().length() > 0)
					params.put("url", urlInput.getText().toString());

				// A null addonId creates a new request; otherwise the same params update the
				// request with that id, with false passed as the third argument.
				if(addonId == null) {
					AddonClient.getInstance().submitAddonRequest(params, new AddonClient.ResponseCallback() {
						@Override
						public void onResult(boolean success, String cursor, Object obj) {
							// On failure the result object is cast to JSONObject for
							// MessageUtils.showError on the main thread, and the form stays open
							// for another try.
							if(!success) {
								hideProgress();
								uiHandler.post(() -> MessageUtils.showError(context, (JSONObject) obj));
								return;
							}
							// On success the toast and finish are posted to the main thread, and
							// finish closes the form.
							hideProgress();
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, getString(R.string.toast_success_requst_upload), Toast.LENGTH_SHORT).show();
									finish();
								}
							});
						}
					});
				}else {
					AddonClient.getInstance().updateOrDeleteRequest(addonId, params, false, new AddonClient.ResponseCallback() {
						@Override
						public void onResult(boolean success, String cursor, Object obj) {
							if(!success) {
								hideProgress();
								uiHandler.post(() -> MessageUtils.showError(context, (JSONObject) obj));
								return;
							}
							hideProgress();
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, getString(R.string.toast_success_requst_upload), Toast.LENGTH_SHORT).show();
									finish();
								}
							});
						}
					});
				}

			}
		}.start();
	}
}
