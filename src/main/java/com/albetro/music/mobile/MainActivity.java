/*
 * Hosts the app's UI and connects platform hooks to shared helpers. PlayerIntentMapper rewrites
 * every launch or new intent before the navigation host sees it, and DisplayScaler scales both the
 * base context and each configuration change. Key events go to MusicService first, and
 * onStart/onStop report visibility to ImmersiveLyricsService, which keeps its overlay and auto
 * entry off while the activity is visible.
 */
package com.albetro.music.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.obdanor.trackplayer.service.MusicService;

import navigation.NavigationHostActivity;

public class MainActivity extends NavigationHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The mapping and setIntent run before super.onCreate, so the host reads the mapped
        // intent.
        final Intent copy = PlayerIntentMapper.mapPlayerIntent(getIntent());
        setIntent(copy);
        // Scaling is applied before super.onCreate inflates any UI.
        DisplayScaler.applyConfiguration(this, getResources().getConfiguration());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(DisplayScaler.createScaledContext(base));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(DisplayScaler.applyConfiguration(this, newConfig));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // If MusicService.dispatchActivityKeyEvent returns true, the event is consumed and not
        // dispatched further.
        return MusicService.dispatchActivityKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Applies the same mapping as onCreate, so a reused activity handles intents the same way
        // as a new one.
        Intent mapped = PlayerIntentMapper.mapPlayerIntent(intent);
        setIntent(mapped);
        super.onNewIntent(mapped);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ImmersiveLyricsService.setForeground(this, true);
    }

    @Override
    protected void onStop() {
        // Visibility is reported before super.onStop runs.
        ImmersiveLyricsService.setForeground(this, false);
        super.onStop();
    }
}
