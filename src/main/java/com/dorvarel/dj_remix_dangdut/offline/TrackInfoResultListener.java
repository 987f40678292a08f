/*
 * Passes an AudioItem resolver's result on to the player, together with the item it was resolved
 * for.
 */
package com.dorvarel.dj_remix_dangdut.offline;

final class TrackInfoResultListener implements AudioItemResolver.ResultListener {

    final Audioplayer_1590155282_52e6244886 player;
    final AudioItem item;

    TrackInfoResultListener(final Audioplayer_1590155282_52e6244886 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemResult result) {
        player.handleAudioItemResult(item, result);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only error codes -3 and -1 store the html on the player; any other code is ignored, and
        // lastHtml keeps its previous value.
        if (errorCode == -3) {
            player.lastHtml = html;
        } else if (errorCode == -1) {
            player.lastHtml = html;
        }
    }
}
