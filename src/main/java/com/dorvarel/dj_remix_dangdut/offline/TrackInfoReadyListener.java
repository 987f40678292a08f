/*
 * Takes fetched TrackInfo for one AudioItem, fills the player's track-info fields and replaces the
 * wait-for-metadata dialog with the track details dialog.
 */
package com.dorvarel.dj_remix_dangdut.offline;

final class TrackInfoReadyListener implements TrackInfoListener {

    final Audioplayer_1590155282_52e6244886 player;
    final AudioItem item;

    TrackInfoReadyListener(final Audioplayer_1590155282_52e6244886 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        player.removeDialog(TrackListActivity.DIALOG_WAIT_FOR_METADATA_REQUEST);
        player.clearTrackInfo();
        player.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left empty; title
        // and description always come from the item.
        if (trackInfo != null) {
            player.trackInfoArtist = trackInfo.artist;
            player.trackInfoAlbum = trackInfo.album;
            player.trackInfoYear = trackInfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfo();
        player.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, this prepares the dialog after the fields are set rather
        // than before.
        player.prepareTrackInfoDialog();

        player.showDialog(TrackListActivity.DIALOG_TRACK_DETAILS);
    }
}
