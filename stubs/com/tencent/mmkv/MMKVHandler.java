// Stand-in for MMKV's com.tencent.mmkv.MMKVHandler (Tencent MMKV is not served): only the callbacks
// that MmkvStore implements.
package com.tencent.mmkv;

public interface MMKVHandler {

    MMKVRecoverStrategic onMMKVCRCCheckFail(String mmapID);

    MMKVRecoverStrategic onMMKVFileLengthError(String mmapID);

    void mmkvLog(MMKVLogLevel level, String file, int line, String function, String message);
}
