/*
 * Receives user data operation results as UserDataResult values.
 */
package com.volcengine.cloudgame.cgengine;

public interface IUserDataResultHandle {
    void reportStatus(UserDataResult result);
}
