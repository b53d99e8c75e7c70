/*
 * Track-info callback for one AudioItem: it closes the pending dialog, fills the activity's
 * track-info fields from the result (or blanks them if it is null), and shows the track-info
 * dialog.
 */
package com.EltaLio;

final class Audio102655$17 implements TrackInfoCallback
{
	final Audio102655 outer;
	private final AudioItem item;

	Audio102655$17(Audio102655 audio102655, AudioItem item)
	{
		super();
		outer = audio102655;
		this.item = item;	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3: getting track info
		outer.removeDialog(3);
		
		Audio102655.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;

		// The title and description always come from the item, never from trackInfo.
		if (trackInfo == null) {
			outer.trackInfoArtist = ""; 
			outer.trackInfoAlbum = ""; 
			outer.trackInfoYear = "";
		}
		else {							
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		
		// The Shoutcast field is cleared whether or not trackInfo arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Audio102655.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio102655.refreshTrackInfoState(outer);
		// Dialog 2: track info
		outer.showDialog(2);
	}
}
