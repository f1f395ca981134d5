/*
 * Four-method interface: two actions, one c_2 getter and one byte-array getter.
 */
package com.crashlytics.android.e;

interface w {

    void a();

    c_2 b();

    byte[] c();

    void d();
}
