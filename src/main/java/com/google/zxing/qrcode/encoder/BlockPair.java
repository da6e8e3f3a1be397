/*
 * Holds one block's data bytes beside its error correction bytes, storing both given arrays.
 */
package com.google.zxing.qrcode.encoder;

final class BlockPair {

    final byte[] dataBytes;
    final byte[] errorCorrectionBytes;

    BlockPair(byte[] first, byte[] second) {
        this.dataBytes = first;
        this.errorCorrectionBytes = second;
    }
}
