/*
 * Passes metadata for one AudioItem to the Audio102644 instance through access$3300. For status
 * codes -3 and -1 it stores the status string in lastBadHtml.
 */
package com.EltaLio;

final class Audio102644$16 implements MetadataFetcher.Listener
{
    final Audio102644 audio;
    final AudioItem item;
    
    Audio102644$16(Audio102644 audio102644, AudioItem audioitem)
    {
        audio = audio102644;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        Audio102644.access$3300(audio, item, trackmetadata);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        switch(i)
        {
        case -2: 
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        default:
            return;

        // Only these two codes store the string; -2, 0 to 4 and every other code return without
        // effect.
        case -3: 
        case -1: 
            audio.lastBadHtml = s;
            break;
        }
    }

}
