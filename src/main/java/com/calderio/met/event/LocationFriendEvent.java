/*
 * Holds one selected friend model, set by the constructor and replaceable through the setter; a
 * null friend is stored as is.
 */
package com.calderio.met.event;

import com.calderio.met.model.ExploreFriendModel;

public class LocationFriendEvent {
    private ExploreFriendModel selectedFriend;

    public LocationFriendEvent(ExploreFriendModel selectedFriend) {
        this.selectedFriend = selectedFriend;
    }

    public ExploreFriendModel getSelectedFriend() {
        return selectedFriend;
    }

    public void setSelectedFriend(ExploreFriendModel selectedFriend) {
        this.selectedFriend = selectedFriend;
    }
}
