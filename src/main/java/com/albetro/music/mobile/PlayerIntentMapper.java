package com.albetro.music.mobile;

import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

public abstract class PlayerIntentMapper {
  public static Intent mapPlayerIntent(Intent source) {
    if (source == null) return null;
    if (Intent.ACTION_MAIN.equals(source.getAction())
        && source.hasCategory(Intent.CATEGORY_APP_MUSIC)
        && !source.hasCategory(Intent.CATEGORY_LAUNCHER)) {
      return new Intent(source)
          .setAction(Intent.ACTION_VIEW)
          .setData(Uri.parse("lxmusic://player/source"));
    }
    if (!"com.albetro.music.mobile.action.PLAYER_CONTROL".equals(source.getAction())) return source;
    var command = source.getStringExtra("command");
    if (command == null) return source;
    // The command is trimmed and lower-cased first, so " Prev " maps to skipPrev, and unknown
    // words return the source intent untouched.
    var action = switch (command.trim().toLowerCase(Locale.ROOT)) {
      case "play" -> "play";
      case "pause" -> "pause";
      case "stop" -> "stop";
      case "toggle", "toggleplay" -> "togglePlay";
      case "previous", "prev", "skipprev" -> "skipPrev";
      case "next", "skipnext" -> "skipNext";
      case "mode" -> "mode";
      default -> null;
    };
    if (action == null) return source;
    return new Intent(source).setAction(Intent.ACTION_VIEW).setData(Uri.parse("lxmusic://player/" + action));
  }
}
