/*
 * Shows a six-page install, remove and search guide in a ViewPager2. onCreate builds the pages and
 * hands them to TutorialAdapter. The activity is the click listener for the next button, which
 * advances one page per tap and leaves through onBackPressed on the last page.
 */
package com.dradevik.mcpeaddons.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.dradevik.mcpeaddons.model.TutorialItem;
import com.modsforminecraft.mcpeaddons.R;

import app.adapter.TutorialAdapter;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends AppCompatActivity implements View.OnClickListener {

    private TutorialAdapter pagerAdapter;
    private ViewPager2 viewPager;
    private ImageButton nextButton;
    private List<TutorialItem> pages;

    @Override
    public void onClick(View v) {
        Log.d("111", "onClick: " + viewPager.getCurrentItem() + " - " + pages.size());
        // With six pages, taps on indexes 0 to 4 move forward one page. A tap on index 5 closes
        // the tutorial through onBackPressed.
        if (this.viewPager.getCurrentItem() < this.pages.size() - 1)
            this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() + 1);
        else
            onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        this.nextButton = findViewById(R.id.btnNext);
        this.viewPager = findViewById(R.id.viewpager2);

        getSupportActionBar().hide();

        // Pages show in the order they are added, and onClick uses this list's size to find the
        // last page.
        this.pages = new ArrayList<>();
        pages.add(new TutorialItem("Install Addon", "Choose addon you want to install", R.drawable.tutorial_01));
        pages.add(new TutorialItem("Install Addon", "Select the package you want to download", R.drawable.tutorial_02));
        pages.add(new TutorialItem("Install Addon", "After the download is completed, select to install the addon", R.drawable.tutorial_03));
        pages.add(new TutorialItem("Install Addon", "Select Minecraft to install addon", R.drawable.tutorial_04));


        // add remove addon tutorial screen
        pages.add(new TutorialItem("Remove Addon", "You can remove addon in Manager addon", R.drawable.tutorial_05));

        // add search addon tutorial screen
        pages.add(new TutorialItem("Search Addon", "Enter the keyword you want to search", R.drawable.tutorial_06));

        TutorialAdapter adapter = new TutorialAdapter(pages);
        this.pagerAdapter = adapter;
        this.viewPager.setAdapter(adapter);
        this.viewPager.setCurrentItem(0);


        // Registered after the adapter and pages exist, so onClick never reads an unset pager or
        // list.
        this.nextButton.setOnClickListener(this);
    }
}
