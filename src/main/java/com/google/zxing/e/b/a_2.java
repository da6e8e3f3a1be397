package com.google.zxing.e.b;

final class a_2 {

    final byte[] a;
    final byte[] b;

    a_2(byte[] first, byte[] second) {
        // The arrays are stored as given; nothing is copied.
        this.a = first;
        this.b = second;
    }
}
