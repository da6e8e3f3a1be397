// Stand-in for MMKV's com.tencent.mmkv.MMKVLogLevel (Tencent MMKV is not served): the log levels
// that the handler registered by MmkvStore switches on.
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelDebug,
    LevelInfo,
    LevelWarning,
    LevelError
}
