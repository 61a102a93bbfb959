package com.lorrolor.music;

import android.os.Bundle;

import com.lorrolor.BVActivity;
import com.lorrolor.R;

/* The music grid on a screen of its own: the More tab's second music row when that tab's layout is a grid. */
public class MusicGridActivity extends BVActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MusicGridFragment musicGridFragment = new MusicGridFragment();
        if ("Y".equalsIgnoreCase(getIntent().getStringExtra("bSecondMusicTab"))) {
            // as MainActivity sets up its "musicgrid2" tab
            musicGridFragment.setActionBarTitle(getResources().getString(R.string.SecondMusicTabName));
            musicGridFragment.setSecondMusicTab(true);
            musicGridFragment.setMusicSourceOverride(getResources().getString(R.string.SecondMusicTabSource));
            musicGridFragment.setMusicSliderSource("slider2", getResources().getString(R.string.SecondMusicTabSliderSource));
            musicGridFragment.setMusicSliderMax(getResources().getString(R.string.SecondMusicTabSliderMax));
            musicGridFragment.setMusicSliderMore(getResources().getString(R.string.SecondMusicTabSliderMore).equalsIgnoreCase("Y"));
        }

        setContentFragment(musicGridFragment, musicGridFragment::onPageSelected);
    }
}
