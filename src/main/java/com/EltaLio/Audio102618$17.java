/*
 * Track-info callback that removes dialog 3, clears the activity's fields, and fills title and
 * description from the item and artist, album and year from the info. Those three are blanked when
 * the info is null, and the shoutcast field is always blanked. It then refreshes the fields,
 * prepares the dialog and shows dialog 2.
 */
package com.EltaLio;

final class Audio102618$17
	implements TrackInfoListener
{
	Audio102618$17(Audio102618 paramAudio102618, AudioItem paramAudioItem) {
		outer = paramAudio102618;
		item = paramAudioItem;
	}

	final Audio102618 outer;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		outer.removeDialog(3);
		Audio102618.clearTrackInfo(outer);
		outer.trackInfoTitle = item.title;

		// Track info may not have been obtained.
		if (paramTrackInfo != null) {
			outer.trackInfoArtist = paramTrackInfo.artist;
			outer.trackInfoAlbum = paramTrackInfo.album;
			outer.trackInfoYear = paramTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio102618.refreshTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		// The dialog is prepared after the fields are set and refreshed, just before it is shown.
		Audio102618.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}

}
