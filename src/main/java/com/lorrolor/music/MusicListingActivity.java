package com.lorrolor.music;

import android.content.Intent;
import android.os.Bundle;

import com.lorrolor.BVActivity;
import com.lorrolor.R;

/* A music list on a screen of its own: the More tab's music rows, a slider's SEE MORE and a podcast's episodes. */
public class MusicListingActivity extends BVActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        MusicListingFragment musicFragment = new MusicListingFragment();
        boolean bSecondMusicTab = "Y".equalsIgnoreCase(intent.getStringExtra("bSecondMusicTab"));
        musicFragment.setSecondMusicTab(bSecondMusicTab);
        if (intent.getStringExtra("title") != null)
            musicFragment.setActionBarTitle(intent.getStringExtra("title"));
        else if (bSecondMusicTab)
            musicFragment.setActionBarTitle(getResources().getString(R.string.SecondMusicTabName));
        musicFragment.setRemoveRegHeader("Y".equalsIgnoreCase(intent.getStringExtra("bRemoveRegHeader")));
        musicFragment.setRowAdapter(intent.getIntExtra("rowAdapter", R.layout.music_listing_row));

        // a list with a store of its own: an Audiomack list (dictSource is its account), or else the podcast feed at dictKey
        String dictKey = intent.getStringExtra("dictKey");
        if (dictKey != null) {
            musicFragment.setDictKey(dictKey);
            musicFragment.setDictSource(intent.getStringExtra("dictSource"));
            musicFragment.setMusicTypeOverride(intent.getStringExtra("dictSource") != null ? "jsonfeed" : "musicfeed");
            musicFragment.setMusicSourceOverride(dictKey);
        }

        setContentFragment(musicFragment, musicFragment::onPageSelected);
    }
}
