/*
 * onCreate registers a local receiver for three playlist manager broadcasts. It then shows the
 * manager's current playlist at once, or starts the manager loading PLAYLIST_FILE. A NOT_LOADED
 * reply leads expandPlaylist to install an empty playlist and ask the manager to fill it from the
 * podcast's string arrays and save it. LOADED or EXPANDED refresh the list from the manager's
 * current playlist. A tapped row opens the episode screen with its position as TRACK_INDEX, which
 * matches the playlist index because rows are added in playlist order.
 */
package cloud.torviria.ahmadajmi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The podcast: gets its playlist through the playlist manager (the saved one, else the podcast's
 * own episodes, expanded and saved), lists the episodes and opens the one chosen.
 */
public class Podcast25785 extends AppCompatActivity {
    static final String PLAYLIST_FILE = "Podcast25785_playlist.dat";
    private ArrayAdapter<String> episodes;

    /**
     * Any action but NOT_LOADED, meaning LOADED or EXPANDED under the filter, refreshes the list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showEpisodes();
            }
        }
    };

    /**
     * Plays that track of the playlist that the player holds, once its download is done.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("cloud.torviria.ahmadajmi.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("cloud.torviria.ahmadajmi.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.ahmadajmi.extra.PLAYER_TYPE", 2);
        // FLAG_UPDATE_CURRENT gives a pending intent with the same request code and intent these
        // extras, so callers keep them apart with distinct codes such as those from
        // RequestCodes.next(). FLAG_IMMUTABLE stops the holder from filling in the intent.
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.Podcast25785_activity_title);
        ListView list = new ListView(this);
        episodes = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(episodes);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(Podcast25785.this, Podcast25785_Episode.class).putExtra("TRACK_INDEX", position));
            }
        });
        setContentView(list);
        IntentFilter filter = new IntentFilter(Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Podcast25785_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before the load starts means its reply broadcast can't arrive unheard.
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        if (Podcast25785_PlaylistManager.getCurrentPlaylist() != null) {
            showEpisodes();
        } else {
            startService(Podcast25785_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandPlaylist() {
        // A fresh expander is never cancelled, so build returns an empty playlist with this
        // podcast's id and title, not null.
        Podcast25785_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast25785",
                getString(R.string.Podcast25785_activity_title)).build());
        Intent intent = new Intent(Podcast25785_PlaylistManager.ACTION_EXPAND, null, this, Podcast25785_PlaylistManager.class);
        intent.putExtra(Podcast25785_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast25785_files);
        intent.putExtra(Podcast25785_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast25785_titles);
        intent.putExtra(Podcast25785_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast25785_descriptions);
        intent.putExtra(Podcast25785_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast25785_track_types);
        intent.putExtra(Podcast25785_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Together with EXTRA_FILENAME, this asks the manager to save the expanded playlist to the
        // same file that onCreate loads.
        intent.putExtra(Podcast25785_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showEpisodes() {
        Playlist playlist = Podcast25785_PlaylistManager.getCurrentPlaylist();
        // Clearing first keeps a second broadcast from adding the rows twice. A null playlist
        // leaves the list empty.
        episodes.clear();
        for (int i = 0; playlist != null && i < playlist.size(); i++) {
            episodes.add(playlist.getItem(i).title);
        }
    }
}
