/*
 * Closes the wait-for-metadata dialog and shows a long toast saying that track info could not be
 * fetched.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1590155282_52e6244886 player;

    TrackInfoFailedRunnable(final Audioplayer_1590155282_52e6244886 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(TrackListActivity.DIALOG_WAIT_FOR_METADATA_REQUEST);
        // The player itself serves as the Context for the toast.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
