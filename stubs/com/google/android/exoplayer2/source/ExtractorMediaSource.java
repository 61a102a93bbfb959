/*
 * Stand-in for ExoPlayer's ExtractorMediaSource (removed before 2.14.2, the version served here):
 * a progressive media source built by its Factory from a data source factory and a URI, handing all
 * the work to 2.14.2's ProgressiveMediaSource.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public final class ExtractorMediaSource extends CompositeMediaSource<Void> {

    public static final class Factory {
        private final ProgressiveMediaSource.Factory progressiveFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            progressiveFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(progressiveFactory.createMediaSource(uri));
        }
    }

    private final ProgressiveMediaSource progressiveMediaSource;

    private ExtractorMediaSource(ProgressiveMediaSource progressiveMediaSource) {
        this.progressiveMediaSource = progressiveMediaSource;
    }

    @Override
    public MediaItem getMediaItem() {
        return progressiveMediaSource.getMediaItem();
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        prepareChildSource(null, progressiveMediaSource);
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
        refreshSourceInfo(timeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return progressiveMediaSource.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        progressiveMediaSource.releasePeriod(mediaPeriod);
    }
}
