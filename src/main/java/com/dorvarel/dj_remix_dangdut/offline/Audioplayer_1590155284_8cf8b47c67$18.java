package com.dorvarel.dj_remix_dangdut.offline;

/**
 * Fallback that shows the item's own title and description with every other field empty.
 */
final class Audioplayer_1590155284_8cf8b47c67$18
  implements Runnable
{
  final Audioplayer_1590155284_8cf8b47c67 player;
  final AudioItem item;
  
  Audioplayer_1590155284_8cf8b47c67$18(Audioplayer_1590155284_8cf8b47c67 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Audioplayer_1590155284_8cf8b47c67.clearTrackFields(this.player);
    // This refresh runs before the fields are filled, so the view is redrawn from the cleared
    // state.
    Audioplayer_1590155284_8cf8b47c67.refreshTrackView(this.player);
    this.player.trackTitle = this.item.title;
    this.player.trackArtist = "";
    this.player.trackAlbum = "";
    this.player.trackGenre = "";
    this.player.trackComment = "";
    this.player.trackLocation = this.item.description;
    Audioplayer_1590155284_8cf8b47c67.applyTrackFields(this.player);
    
    this.player.trackInfoLoaded = true;
    this.player.showDialog(2);
  }
}
