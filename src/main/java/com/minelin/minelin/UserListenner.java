/*
 * Single callback, updateUser, which takes no arguments and returns nothing.
 */
package com.minelin.minelin;

public interface UserListenner {
    void updateUser();
}
