package com.lorrolor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.service.media.MediaBrowserService;

import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MediaPlayerService;

/* Pauses playback when audio is about to come out of the speaker (headphones unplugged). */
public class BecomingNoisyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) return;

		// The app's own player
		MediaPlayerService service = MediaPlayerController.getInstance().getMediaPlayerService();
		if (service != null) {
			service.pause();
		}

		// A media browser service (Android Auto) that registered this receiver pauses its own session
		if (context instanceof MediaBrowserService && ((MediaBrowserService) context).getSessionToken() != null) {
			new MediaController(context, ((MediaBrowserService) context).getSessionToken()).getTransportControls().pause();
		}
	}
}
