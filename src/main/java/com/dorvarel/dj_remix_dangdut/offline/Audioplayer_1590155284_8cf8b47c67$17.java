package com.dorvarel.dj_remix_dangdut.offline;

final class Audioplayer_1590155284_8cf8b47c67$17
  implements TrackInfoListener
{
  final Audioplayer_1590155284_8cf8b47c67 player;
  final AudioItem item;
  
  Audioplayer_1590155284_8cf8b47c67$17(Audioplayer_1590155284_8cf8b47c67 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  /**
   * Title and description always come from the item. Only artist, album and genre come from the
   * result.
   */
  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    this.player.removeDialog(3);
    Audioplayer_1590155284_8cf8b47c67.clearTrackFields(this.player);
    this.player.trackTitle = this.item.title;
    if (result != null)
    {
      this.player.trackArtist = result.artist;
      this.player.trackAlbum = result.album;
      this.player.trackGenre = result.genre;
    }
    else
    {
      this.player.trackArtist = "";
      this.player.trackAlbum = "";
      this.player.trackGenre = "";
    }
    this.player.trackComment = "";
    this.player.trackLocation = this.item.description;
    Audioplayer_1590155284_8cf8b47c67.applyTrackFields(this.player);
    // Set before refreshTrackView, so the refresh sees the info as loaded.
    this.player.trackInfoLoaded = true;
    Audioplayer_1590155284_8cf8b47c67.refreshTrackView(this.player);
    this.player.showDialog(2);
  }
}
