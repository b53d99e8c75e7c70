package com.EltaLio;

final class Audio102627$16 implements TrackInfoListener {
    final Audio102627 outer;
    final AudioItem item;
    
    Audio102627$16(final Audio102627   outer,
                                      final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.onTrackInfoReady(item, info);
    }

    @Override
    public final void onError(String url, int error) {
        // Only error codes -3 and -1 record the URL; the track is then shown without its info.
        if ((error == -3) ||
            (error == -1)) outer.lastErrorHtml = url;
        onTrackInfo(null);
    }
}
