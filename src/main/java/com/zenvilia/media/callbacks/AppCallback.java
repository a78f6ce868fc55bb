/*
 * Generic single-method callback that hands one value of type T to the receiver.
 */
package com.zenvilia.media.callbacks;

public interface AppCallback<T> {
    void call(T success);
}
