// Stand-in for the EaseMob chat SDK's group manager (com.easemob.chat.EMGroupManager), written from the app's callers.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/** The stand-in relay knows no groups: the list is always empty. */
public class EMGroupManager {
    private static final EMGroupManager instance = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return instance;
    }

    public List<EMGroup> getAllGroups() {
        // Always empty here, where the SDK returns the signed-in user's loaded groups.
        return new ArrayList<EMGroup>();
    }
}
