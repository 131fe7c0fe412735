package com.cydevia.laguseventeen;
import android.content.Context;
final class PodcastPreferences { static PlayerType getPlayerType(Context c) { return PlayerType.STREAM; } }
