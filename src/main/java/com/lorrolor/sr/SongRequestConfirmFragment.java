/*
 * Shows two strings, the song and the confirmation text: newInstance packs them into the fragment
 * arguments, and onCreateView writes them into tvSong and tvConfirmText.
 */
package com.lorrolor.sr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lorrolor.R;

/* Shown once a song request has been taken: the song asked for and the server's confirmation text. */
public class SongRequestConfirmFragment extends Fragment {
    private static final String ARG_SONG = "song";
    private static final String ARG_TEXT = "text";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_request_confirm, container, false);
        Bundle args = getArguments();
        // Without arguments the two text views keep whatever the layout gives them; a missing key
        // yields null, which a TextView shows as empty.
        if (args != null) {
            ((TextView) view.findViewById(R.id.tvSong)).setText(args.getString(ARG_SONG));
            ((TextView) view.findViewById(R.id.tvConfirmText)).setText(args.getString(ARG_TEXT));
        }
        return view;
    }

    /**
     * Arguments survive recreation and plain fields would not, since the framework rebuilds
     * fragments with the no-argument constructor.
     */
    public static SongRequestConfirmFragment newInstance(String song, String text) {
        Bundle args = new Bundle();
        args.putString(ARG_SONG, song);
        args.putString(ARG_TEXT, text);

        SongRequestConfirmFragment fragment = new SongRequestConfirmFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
