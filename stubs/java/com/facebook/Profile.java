// Stand-in for the Facebook SDK (sign-in service; README).
// The current profile is the account signed in through the stand-in LoginButton; trackers hear each change.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Profile {
    private static Profile sCurrent;
    static final List<ProfileTracker> TRACKERS = new ArrayList<>();

    private final String mName;

    public Profile(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public static Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = sCurrent;
        sCurrent = profile;
        for (ProfileTracker tracker : new ArrayList<>(TRACKERS)) {
            tracker.onCurrentProfileChanged(old, profile);
        }
    }
}
