/*
 * Keeps the ContentResolver it is given and a list of MusicTrack entries, from which
 * getRandomTrack picks one uniformly. Each track builds its playable Uri from its media store id.
 */
package com.sellalin.playboytvchat.audio.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicRetriever {
    final String tag = "MusicRetriever";

    ContentResolver resolver;

    // the items (songs) to pick from
    List<MusicTrack> tracks = new ArrayList<MusicTrack>();

    Random random = new Random();

    public MusicRetriever(ContentResolver c) {
        resolver = c;
    }

    public void logReady() {
        Log.i(tag, "Done querying media. MusicRetriever is ready.");
    }


    public MusicTrack getRandomTrack() {
        // An empty list returns null, so callers must check; otherwise nextInt(size) gives an
        // index from 0 to size-1, for example 0 to 4 for five tracks.
        if (tracks.size() <= 0) return null;
        return tracks.get(random.nextInt(tracks.size()));
    }

    public static class MusicTrack {
        // the media store id of this item
        long id;

        //the display title of this items
        String title;

        String artist;
        
        String album;
        
        long duration;

        public MusicTrack(
                long ID, 
                String title, 
                String artist,
                String album,
                long duration){
            this.id = ID;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.duration = duration;
        }
        public String getTitle(){return title;}
        public String getArtist(){return artist;}
        public String getAlbum() {return album;}
        public long getDuration() {return duration;}

        /**
         * Appends the id as the last path segment of the external audio content Uri, so id 42
         * yields that Uri followed by "/42".
         */
        public Uri getUri() {
            return ContentUris.withAppendedId( android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        }
    }

}
