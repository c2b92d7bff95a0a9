/*
 * Queries whether a component is active, whether its view is valid, and whether it is destroyed.
 */
package com.ss.android.common.app;

public interface IComponent {
    boolean isActive();

    boolean isViewValid();

    boolean isDestroyed();
}
