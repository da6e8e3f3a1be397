// Stand-in for MMKV's com.tencent.mmkv.MMKVRecoverStrategic (Tencent MMKV is not served): what a
// handler answers when a store file is found damaged.
package com.tencent.mmkv;

public enum MMKVRecoverStrategic {
    OnErrorDiscard
}
