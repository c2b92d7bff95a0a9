/*
 * Adds objects to, or removes them from, a container that holds strong references.
 */
package com.ss.android.common.app;

public interface IStrongRefContainer {
    <T> T putToStrongRefContainer(T t);

    <T> void removeFromStrongRefContainer(T t);
}
