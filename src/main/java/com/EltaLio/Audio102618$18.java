/*
 * Runnable that shows the track-info dialog using only the item's title and description, with the
 * other fields blanked. It prepares the dialog before assigning the fields, then refreshes them
 * and shows dialog 2.
 */
package com.EltaLio;

final class Audio102618$18
	implements Runnable
{
	Audio102618$18(Audio102618 paramAudio102618, AudioItem paramAudioItem) {
		outer = paramAudio102618;
		item = paramAudioItem;
	}

	final Audio102618 outer;
	final AudioItem item;

	
	@Override
	public final void run()
	{
		outer.removeDialog(3);

		Audio102618.clearTrackInfo(outer);
		Audio102618.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio102618.refreshTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
