package com.dorvarel.dj_remix_dangdut.offline;

/**
 * Passes results on to the player. Only two status codes are kept, as the error message.
 */
final class Audioplayer_1590155284_8cf8b47c67$16
  implements AudioItemResolver.ResultListener
{
  final Audioplayer_1590155284_8cf8b47c67 player;
  final AudioItem item;
  
  Audioplayer_1590155284_8cf8b47c67$16(Audioplayer_1590155284_8cf8b47c67 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onResult(AudioItemResult result)
  {
    Audioplayer_1590155284_8cf8b47c67.handleItemResult(this.player, this.item, result);
  }
  
  @Override
  public final void onError(String message, int status)
  {
    // Any other status code is ignored and leaves errorMessage unchanged.
    if ((status == -3) || (status == -1)) {
      this.player.errorMessage = message;
    }
  }
}
