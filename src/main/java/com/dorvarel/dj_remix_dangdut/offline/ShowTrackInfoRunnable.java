/*
 * Fills the player's track-info fields from the AudioItem alone and shows the track details dialog
 * in place of the wait-for-metadata dialog.
 */
package com.dorvarel.dj_remix_dangdut.offline;

final class ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1590155282_52e6244886 player;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audioplayer_1590155282_52e6244886 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(TrackListActivity.DIALOG_WAIT_FOR_METADATA_REQUEST);
        player.clearTrackInfo();
        player.prepareTrackInfoDialog();

        // Only the title and description come from the item; artist, album, year and shoutcast are
        // set to empty strings here.
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";

        player.trackInfoDescription = item.description;
        player.updateTrackInfo();
        player.showingTrackInfo = true;

        player.showDialog(TrackListActivity.DIALOG_TRACK_DETAILS);
    }
}
