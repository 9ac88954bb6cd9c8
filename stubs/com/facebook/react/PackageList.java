// Stand-in for React Native's autolinking: the list of linked libraries' packages. None of those
// libraries is part of this build, so the list starts empty and the app appends its own.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {}

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
