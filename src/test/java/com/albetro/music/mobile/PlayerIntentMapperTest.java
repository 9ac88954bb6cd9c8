/*
 * Checks PlayerIntentMapper.mapPlayerIntent. A music-category MAIN intent, or a known
 * PLAYER_CONTROL command, is rewritten into an ACTION_VIEW intent with an lxmusic player URI,
 * while any intent it does not map comes back as the very same object.
 */
package com.albetro.music.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerIntentMapperTest {
    @Test
    public void musicCategoryMainOpensPlayerSourceKeepingExtras() {
        Intent source = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC).putExtra("from", "car");
        Intent mapped = PlayerIntentMapper.mapPlayerIntent(source);
        assertEquals(Intent.ACTION_VIEW, mapped.getAction());
        assertEquals("lxmusic://player/source", mapped.getDataString());
        assertEquals("car", mapped.getStringExtra("from"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC).addCategory(Intent.CATEGORY_LAUNCHER);
        // Adding the launcher category is enough for the intent to pass through unmapped.
        assertSame(launcher, PlayerIntentMapper.mapPlayerIntent(launcher));
    }

    @Test
    public void playerControlCommandsAreTrimmedAndUnknownOnesKept() {
        Intent toggle = new Intent("com.albetro.music.mobile.action.PLAYER_CONTROL").putExtra("command", " Toggle ");
        // The padded, capitalised command still maps, so the surrounding spaces are trimmed before
        // the lookup.
        assertEquals("lxmusic://player/togglePlay", PlayerIntentMapper.mapPlayerIntent(toggle).getDataString());
        Intent unknown = new Intent("com.albetro.music.mobile.action.PLAYER_CONTROL").putExtra("command", "rewind");
        assertSame(unknown, PlayerIntentMapper.mapPlayerIntent(unknown));
    }
}
