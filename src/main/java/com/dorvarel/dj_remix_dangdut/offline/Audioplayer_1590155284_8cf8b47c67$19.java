package com.dorvarel.dj_remix_dangdut.offline;

import android.widget.Toast;

final class Audioplayer_1590155284_8cf8b47c67$19
  implements Runnable
{
  final Audioplayer_1590155284_8cf8b47c67 player;
  
  Audioplayer_1590155284_8cf8b47c67$19(Audioplayer_1590155284_8cf8b47c67 player)
  {
    this.player = player;
  }
  
  /**
   * Closes dialog 3 without showing dialog 2. Duration 1 is Toast.LENGTH_LONG.
   */
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
  }
}
