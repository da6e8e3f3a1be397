// Part of the Robolectric stand-in for the app's native library mesh_generator: an org.opencv Mat
// over the address a caller passed (Mat.getNativeObjAddr()), which the caller keeps owning, so this
// wrapper never deletes it.
package com.selbelor.meshgeneratorlib.shadows;

import org.opencv.core.Mat;

final class BorrowedMat extends Mat {

    BorrowedMat(long address) {
        super(address);
    }

    @Override
    protected void finalize() {
        // The Mat belongs to the caller, who releases it.
    }
}
