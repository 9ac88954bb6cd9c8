// Stand-in for React Native's autolinking: the list of linked libraries' packages. Of those, only
// the track player's is part of this build; the app appends its own.
package com.facebook.react;

import com.obdanor.trackplayer.service.TrackPlayerPackage;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {}

    public ArrayList<ReactPackage> getPackages() {
        ArrayList<ReactPackage> packages = new ArrayList<>();
        packages.add(new TrackPlayerPackage());
        return packages;
    }
}
