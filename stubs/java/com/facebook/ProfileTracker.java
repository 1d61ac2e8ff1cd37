// Stand-in for the Facebook SDK (sign-in service; README).
package com.facebook;

public abstract class ProfileTracker {
    protected ProfileTracker() {
        Profile.TRACKERS.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        Profile.TRACKERS.remove(this);
    }
}
