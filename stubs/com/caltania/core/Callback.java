/*
 * Stand-in for the Caltania engine's Callback: one value handed to a listener.
 */
package com.caltania.core;

public interface Callback<T> {
    void call(T object);
}
