// Stand-in for the framework interface that ACRA 4.9 loads and android-all 15 no longer has.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
