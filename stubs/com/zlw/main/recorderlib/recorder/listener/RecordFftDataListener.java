// Replaces the recorder library's listener of spectrum data (none is computed here).
package com.zlw.main.recorderlib.recorder.listener;

public interface RecordFftDataListener {
    void onFftData(byte[] data);
}
