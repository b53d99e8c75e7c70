/*
 * A metadata listener tied to one Audio101579 and one AudioItem: loaded metadata is handed, with
 * the item, to Audio101579.access$3300, and a status with code -3 or -1 stores its message in
 * metadataError while other codes are ignored.
 */
package com.EltaLio;

final class Audio101579$16 implements MetadataLoader.Listener
{
    final Audio101579 outer;
    final AudioItem item;

    Audio101579$16(final Audio101579 audio101579, final AudioItem audioItem) {
        super();
        this.outer = audio101579;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        Audio101579.access$3300(this.outer, this.item, trackMetadata);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        if (code == -3 || code == -1) {
            this.outer.metadataError = message;
        }
    }
}
