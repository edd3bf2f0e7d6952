package utils;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.dradevik.mcpeaddons.MyApplication;
import com.modsforminecraft.mcpeaddons.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads native ads for one screen. Each ad that arrives gets the next id (0, 1, ...), which the
 * load listener receives and passes back to showAd.
 */
public class NativeAdLoader {
    private final int adCount;
    private final NativeAdOptions options;
    private final List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    private LoadListener loadListener;

    /**
     * A null options uses the SDK's defaults.
     */
    public NativeAdLoader(int adCount, NativeAdOptions options) {
        this.adCount = adCount;
        this.options = options;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void loadAd(String adUnitId) {
        AdLoader.Builder builder = new AdLoader.Builder(MyApplication.getAppContext(), adUnitId)
                .forUnifiedNativeAd(nativeAd -> {
                    nativeAds.add(nativeAd);
                    if (loadListener != null) {
                        loadListener.onAdLoaded(nativeAds.size() - 1);
                    }
                });
        if (options != null) {
            builder.withNativeAdOptions(options);
        }
        builder.build().loadAds(new AdRequest.Builder().build(), adCount);
    }

    /**
     * Replaces the container's content with the ad of that id, laid out by
     * item_admob_native_unified. An unknown id shows nothing.
     */
    public void showAd(ViewGroup container, int id) {
        if (id < 0 || id >= nativeAds.size()) {
            return;
        }
        UnifiedNativeAdView adView = (UnifiedNativeAdView) LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_admob_native_unified, container, false);
        com.dradevik.mcpeaddons.AdManager.getInstance().populateNativeAdView(nativeAds.get(id), adView);
        container.removeAllViews();
        container.addView(adView);
    }

    public interface LoadListener {
        void onAdLoaded(int id);
    }
}
