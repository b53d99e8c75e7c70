/*
 * Fallback that shows the track-info dialog for one AudioItem using only its title and
 * description, with the other fields blank.
 */
package com.EltaLio;

final class Audio102655$18 implements Runnable
{
	final Audio102655 outer;
	private final AudioItem item;

	Audio102655$18(Audio102655 audio102655, AudioItem item)
	{
		super();
		outer = audio102655;
		this.item = item;	}

	@Override
	public final void run()
	{
		// Dialog 3: getting track info
		outer.removeDialog(3);
		// Every field is set after the reset, so nothing from a previous track remains in the
		// dialog.
		Audio102655.resetTrackInfo(outer);
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Audio102655.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio102655.refreshTrackInfoState(outer);
		// Dialog 2: track info
		outer.showDialog(2);
	}
}
