// Stand-in for the Twitter sign-in SDK (sign-in service; README).
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
