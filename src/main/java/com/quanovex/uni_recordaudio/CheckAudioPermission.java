/*
 * Probes whether the microphone or camera can actually be used by opening the hardware and trying
 * to start it, rather than by reading the permission state. Each public probe releases what it
 * opened before returning a boolean. The two microphone probes differ in format: the first uses
 * 44100 Hz stereo and the second 22050 Hz mono.
 */
package com.quanovex.uni_recordaudio;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

/**
 * 录音源消耗检测
 */
public class CheckAudioPermission {
    // 判断录音是否可用
    public static boolean isAudioCanUse() {
        int sampleRate = 44100; // 44100是目前的标准，但是某些设备仍然支持22050，16000，11025
        // Whatever minimum buffer the device reports for 44100 Hz stereo 16-bit PCM is passed
        // straight to the recorder constructor.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            audioRecord.startRecording();

        } catch (IllegalStateException e) {
            // A recorder that cannot start is released here, because the early return skips the
            // release calls further down.
            e.printStackTrace();
            audioRecord.release();
            return false;
        }
        // startRecording can return without throwing and still not record, so the state check is
        // the real test.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            // 未开启
            audioRecord.release();
            return false;
        } else {
            // 开启
            audioRecord.stop();
            audioRecord.release();
            return true;

        }
    }

    public static boolean isCameraCanUse() {
        boolean canUse = true;
        Camera mCamera = null;
        try {
            // Camera.open() returns null on a device with no back-facing camera, so getParameters
            // then throws and is caught below as unusable.
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            canUse = false;
        }
        // Release runs on both the success and the failure path, so a camera opened before a later
        // failure is still freed.
        if (mCamera != null) {
            mCamera.release();
        }
        return canUse;
    }

    public static boolean isVoicePermission() {
        AudioRecord audioRecord = null;
        try {
            int sampleRateInHz = 22050;
            int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                    channelConfig, audioFormat);

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRateInHz, channelConfig, audioFormat,
                    minBufferSize);

            audioRecord.startRecording();

            int recordingState = audioRecord.getRecordingState();

            // A stopped state after startRecording means recording did not begin, so access is
            // treated as denied.
            if (recordingState == AudioRecord.RECORDSTATE_STOPPED) {
                // The finally block still releases the recorder on this return.
                return false;
            } else {
                // On a started recorder, this instance is released and a fresh one is started
                // before returning true; the finally block then releases whichever instance is
                // current.
                audioRecord.release();
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        sampleRateInHz, channelConfig, audioFormat,
                        minBufferSize);

                audioRecord.startRecording();
                audioRecord.getRecordingState();
                return true;
            }
        } catch (Exception e) {
            // RecordingState未初始化
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        }
        // Reached only when an exception was swallowed, so any failure to build or start the
        // recorder counts as no permission.
        return false;
    }

    private static boolean checkCameraFacing(final int facing) {
        // Camera.getNumberOfCameras and CameraInfo exist only from Gingerbread on, so older
        // systems report no match.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return false;
        }
        try {
            final int cameraCount = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, info);
                // facing is compared with CameraInfo.facing, so callers pass
                // Camera.CameraInfo.CAMERA_FACING_BACK or CAMERA_FACING_FRONT.
                if (facing == info.facing) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
