/*
 * Runnable that fills the outer object's track-info fields from the item alone, then refreshes the
 * dialog, marks the info as shown and opens dialog 2.
 */
package com.EltaLio;

final class ShowTrackInfoTask
        implements Runnable {

    final Audio102650 outer;
    final AudioItem item;

    ShowTrackInfoTask(Audio102650 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();
        outer.updatePlayerControls();
        outer.infoTitle = item.title;
        // Cleared so values from an earlier track are not shown.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.updateTrackInfoDialog();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
