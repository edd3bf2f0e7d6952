/*
 * Lists downloaded add-ons with install and remove buttons. refresh rebuilds the list on each
 * resume and each time the tab becomes visible. It reads the saved download bundles, keeps only
 * the files DownloadManager reports as downloaded, and adds a row for each bundle that has any.
 * The buttons capture that file list, so they act on the files found at the last refresh.
 */
package com.dradevik.mcpeaddons.manage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.dradevik.mcpeaddons.AddonDetailActivity;
import com.dradevik.mcpeaddons.AddonUtils;
import com.dradevik.mcpeaddons.DownloadBundle;
import com.dradevik.mcpeaddons.DownloadManager;
import com.modsforminecraft.mcpeaddons.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Manage add-ons tab: the add-ons whose download bundles were saved and whose files are on
 * the device. Install opens their files in the game app as the add-on page does; remove deletes
 * the files and the bundle.
 */
public class ManageAddonsFragment extends Fragment {
    private LinearLayout addonsLayout;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_addons, container, false);
        addonsLayout = view.findViewById(R.id.layout_addons);
        emptyView = view.findViewById(R.id.txt_empty);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    // The tab pager keeps every page alive, so coming back into view is told through this hint.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView, while addonsLayout is still null; in that case
        // refresh waits for onResume.
        if (isVisibleToUser && addonsLayout != null) {
            refresh();
        }
    }

    private void refresh() {
        // Cleared first, so repeated refreshes replace rows rather than append duplicates.
        addonsLayout.removeAllViews();
        for (DownloadBundle bundle : AddonUtils.getDownloadBundles(getContext())) {
            List<String> files = downloadedFiles(bundle);
            // A bundle whose files are all gone gets no row but stays saved.
            if (files.isEmpty()) {
                continue;
            }
            View row = getLayoutInflater().inflate(R.layout.item_manage_addon, addonsLayout, false);
            ((TextView) row.findViewById(R.id.txt_title)).setText(bundle.getTitle());
            row.findViewById(R.id.btn_install).setOnClickListener(v -> {
                for (String file : files) {
                    // A bundle with several downloaded files starts one viewer per file, in the
                    // bundle's item order.
                    install(file);
                }
            });
            row.findViewById(R.id.btn_remove).setOnClickListener(v -> remove(bundle, files));
            addonsLayout.addView(row);
        }
        // Going by child count, the empty text shows when no bundle had files, even if bundles are
        // saved.
        emptyView.setVisibility(addonsLayout.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private List<String> downloadedFiles(DownloadBundle bundle) {
        List<String> files = new ArrayList<>();
        if (bundle.getDownloadItems() != null) {
            for (DownloadBundle.DownloadItem item : bundle.getDownloadItems()) {
                if (DownloadManager.getInstance().isDownloaded(getContext(), bundle.getItemId(), item.url)) {
                    files.add(DownloadManager.getInstance().buildDownloadPath(getContext(), bundle.getItemId(), item.url));
                }
            }
        }
        return files;
    }

    private void install(String filePath) {
        // The file is copied by AddonDetailActivity.copyToPublicStorage, and the copy is what gets
        // shared, under the authority package name plus ".provider".
        File file = new File(AddonDetailActivity.copyToPublicStorage(getContext(), filePath));
        Intent intent = new Intent(Intent.ACTION_VIEW,
                FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file));
        // Without the read grant, the receiving app could not open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.error_not_found_mcpe_dir, Toast.LENGTH_LONG).show();
        }
    }

    private void remove(DownloadBundle bundle, List<String> files) {
        for (String path : files) {
            File file = new File(path);
            file.delete();
            // File.delete removes a directory only when it is empty, so a folder still holding
            // other files stays.
            file.getParentFile().delete();
        }
        // The bundle is dropped whatever the deletes returned.
        AddonUtils.removeDownloadBundle(getContext(), bundle.getItemId());
        Toast.makeText(getContext(), R.string.toast_delete_done, Toast.LENGTH_SHORT).show();
        refresh();
    }
}
