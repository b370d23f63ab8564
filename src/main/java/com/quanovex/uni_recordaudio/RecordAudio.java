/*
 * Exposes audio recording to Weex/uni-app JavaScript by wrapping the recorderlib RecordManager.
 * start checks the microphone permission, configures the manager from the option object the first
 * time, starts it and registers a phone-state receiver. A call going off-hook pauses recording and
 * a hang-up resumes it. Listeners report state and sound level through the start callback and the
 * finished file through the stop callback. A Timer counts seconds while recording and reports them
 * through the update-time callback. stop clears the manager, so the next start reads the options
 * again and re-attaches the listeners.
 */
package com.quanovex.uni_recordaudio;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.RecordService;
import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 录音管理器
 */

public class RecordAudio extends WXModule {
    private String TAG = "RecordAudio";
    /**
     * Saved so that onRequestPermissionsResult can repeat start with the same options.
     */
    private JSONObject startData;
    /**
     * Kept alive and reused for every status, sound-level and error report, including those from
     * pause and resume.
     */
    private JSCallback startCallback;
    /**
     * Set on each stop call and used once by the result listener when the file is ready.
     */
    private JSCallback stopCallback;
    private JSCallback timeCallback;
    /**
     * Null means not configured; while it is non-null, start skips configuration and records again
     * with the earlier options.
     */
    private RecordManager recordManager;
    private String format;
    private MediaRecorder mRecorder;
    private MediaMetadataRetriever retriever;
    /**
     * isstart gates sound-level reports, so none are sent while paused or stopped.
     */
    private boolean isstart = false;
    private boolean ispause = false;
    private boolean isresume = false;
    private boolean isstop = false;
    /**
     * Seconds counted by the timer task; the result listener reports it as the duration.
     */
    private int times = 0;
    private Timer timer = new Timer();
    private TimerTask task;

    /**
     * Doubles as the marker that telReceiver is registered: non-null only between start and stop.
     */
    IntentFilter intentFilter;


    @JSMethod(uiThread = false)
    public void start(JSONObject jsonObject, JSCallback callback) {
        // The options and callback are stored whatever the check answers, so
        // onRequestPermissionsResult can replay the start with them once the user grants access.
        boolean checkPermission = checkAudioPermission();
        this.startData = jsonObject;
        this.startCallback = callback;
        if (checkPermission) {
            recordManager(jsonObject);
            //添加广播
            if (null == intentFilter) {
                // 注册广播
                intentFilter = new IntentFilter();
                intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                mWXSDKInstance.getContext().registerReceiver(telReceiver, intentFilter);
            }
        }
    }

    /*创建录音管理器*/
    private void recordManager(JSONObject jsonObject) {
        // The options object is read only here, so format, rate and the other settings passed to a
        // later start are ignored until stop has cleared the manager.
        if (recordManager == null) {
            recordManager = RecordManager.getInstance();
            recordManager.init(WXEnvironment.getApplication(), false);
            format = jsonObject.getString("format");
            // Any value other than mp3 or pcm, a missing one included, records as WAV.
            if ("mp3".equalsIgnoreCase(format)) {
                recordManager.changeFormat(RecordConfig.RecordFormat.MP3);
            } else if ("pcm".equalsIgnoreCase(format)) {
                recordManager.changeFormat(RecordConfig.RecordFormat.PCM);
            } else {
                recordManager.changeFormat(RecordConfig.RecordFormat.WAV);
            }

            String rate = jsonObject.getString("rate");
            if (rate == null) {
                rate = "0";
            }
            // 8000 or 8 gives 8000 Hz, 44100 or 44 gives 44100 Hz, and anything else gives 16000
            // Hz. For example "22050" becomes 16000, and a missing rate becomes "0" and also
            // 16000. A non-numeric string makes parseInt throw.
            if (Integer.parseInt(rate) == 8000 || Integer.parseInt(rate) == 8) {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setSampleRate(8000));
            } else if (Integer.parseInt(rate) == 44100 || Integer.parseInt(rate) == 44) {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setSampleRate(44100));
            } else {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setSampleRate(16000));
            }

            // fastjson's getBooleanValue returns false for a missing key, so the notification is
            // off unless asked for. These values are static fields on RecordService.
            RecordService.isShowNotification = jsonObject.getBooleanValue("showNotification");
            RecordService.notificationName = jsonObject.getString("notificationName");
            RecordService.notificationText = jsonObject.getString("notificationText");


            // getIntValue returns 0 for a missing key, so only an explicit 8 selects 8-bit PCM.
            if (jsonObject.getIntValue("encode") == 8) {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setEncodingConfig(AudioFormat.ENCODING_PCM_8BIT));
            } else {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setEncodingConfig(AudioFormat.ENCODING_PCM_16BIT));
            }

            // Only channel 1 records mono; a missing value or any other number records stereo.
            if (jsonObject.getIntValue("channel") == 1) {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setChannelConfig(AudioFormat.CHANNEL_IN_MONO));
            } else {
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setChannelConfig(AudioFormat.CHANNEL_IN_STEREO));
            }

            // Files go into a RecordAudio subfolder. With saveDir set, saveDirStr remembers that
            // folder for deleteCache; otherwise saveDirStr is emptied and deleteCache rebuilds the
            // same cache path. mkdir creates only the last folder level.
            String rootPath = jsonObject.getString("saveDir");
            if (!TextUtils.isEmpty(rootPath)) {
                File folder = new File(rootPath, "RecordAudio");
                if (!folder.exists()) {
                    folder.mkdir();
                }
                saveDirStr = folder.getAbsolutePath();
                // The recorder takes the directory with a trailing slash.
                recordManager.changeRecordDir(folder.getAbsolutePath() + "/");
            } else {
                saveDirStr = "";
                File folder = new File(getDiskCachePath(mWXSDKInstance.getContext()), "RecordAudio");
                if (!folder.exists()) {
                    folder.mkdir();
                }
                recordManager.changeRecordDir(folder.getAbsolutePath() + "/");
            }

            // Listeners are attached only when a new manager is configured, since this block runs
            // once per manager.
            initRecordEvent();
        }
        isstart = true;
        ispause = false;
        isresume = false;
        isstop = false;
        // The second counter restarts with each start, so a duration covers time since the last
        // start, across any pauses.
        times = 0;
        recordManager.start();
    }

    @JSMethod(uiThread = false)
    public void setStreamVolume(int value) {
        AudioManager audioManager = (AudioManager) mWXSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Sets the media stream volume to an absolute index, with flags 0 so no system volume UI
        // is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    /**
     * Static, so the last saveDir chosen by any instance is the one deleteCache empties.
     */
    private static String saveDirStr;
    private boolean isdelete = false;

    @JSMethod(uiThread = false)
    public void deleteCache() {
        // A second call made while the delete thread is still running returns at once.
        if (isdelete) {
            return;
        }
        isdelete = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String rootPath;
                if (!TextUtils.isEmpty(saveDirStr)) {
                    rootPath = saveDirStr;
                } else {
                    rootPath = getDiskCachePath(mWXSDKInstance.getContext()) + "/RecordAudio";
                }

                if (TextUtils.isEmpty(rootPath)) {
                    return;
                }
                File dir = new File(rootPath);
                // Only plain files directly inside the folder are deleted; subfolders and their
                // contents stay.
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            files[i].delete();
                        }
                    }
                }
                isdelete = false;
            }
        }).start();
    }

    public static String getDiskCachePath(Context context) {
        // The external cache is used when external storage is mounted or is built in and not
        // removable; otherwise the internal cache is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            return context.getExternalCacheDir().getPath();
        }
        return context.getCacheDir().getPath();
    }

    @JSMethod(uiThread = false)
    public void pause() {
        if (recordManager != null) {
            // Only a recording session can pause. The start callback is told directly with code 1
            // here, in addition to whatever the state listener does.
            if (recordManager.getState() == RecordHelper.RecordState.RECORDING) {
                isstart = false;
                ispause = true;
                isresume = false;
                isstop = false;
                recordManager.pause();
                if (startCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("code", 1);
                    json.put("msg", "暂停中");
                    startCallback.invokeAndKeepAlive(json);
                }
            }
        }
    }

    @JSMethod(uiThread = false)
    public void resume() {
        if (recordManager != null) {
            // Only a paused session resumes; the report uses soundSize 0 until the next
            // sound-level event.
            if (recordManager.getState() == RecordHelper.RecordState.PAUSE) {
                isstart = true;
                ispause = false;
                isresume = true;
                isstop = false;
                recordManager.resume();
                if (startCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("code", 0);
                    json.put("msg", "录音中");
                    json.put("soundSize", 0);
                    startCallback.invokeAndKeepAlive(json);
                }
            }
        }
    }

    @JSMethod(uiThread = true)
    public void stop(JSCallback callback) {
        // Stored before the state check, so the result listener uses this callback whenever the
        // file arrives.
        this.stopCallback = callback;
        if (recordManager != null) {
            if (recordManager.getState() == RecordHelper.RecordState.PAUSE ||
                    recordManager.getState() == RecordHelper.RecordState.RECORDING) {
                isstart = false;
                ispause = false;
                isresume = false;
                isstop = true;
                recordManager.stop();
                // Clearing the manager makes the next start read the options again and re-attach
                // the listeners.
                recordManager = null;
            }
        }
        // 仅在已注册时注销广播
        if (intentFilter != null) {
            mWXSDKInstance.getContext().unregisterReceiver(telReceiver);
        }
        intentFilter = null;
    }

    //定时器
    @JSMethod(uiThread = false)
    public void updateTime(JSCallback callback) {
        // Only stores the callback; ticks are sent by the task that StartTime schedules.
        this.timeCallback = callback;
    }

    private void StartTime() {
        // A new task is scheduled each time the manager enters RECORDING. The first tick comes
        // after one second and then every second, and each tick reports the count before adding
        // one, so the first report is 0.
        task = new TimerTask() {
            @Override
            public void run() {
                if (timeCallback != null) {
                    timeCallback.invokeAndKeepAlive(times);
                }
                times = times + 1;
            }
        };
        // pauseTime can null the timer, so a new Timer is made here when needed.
        if (timer != null) {
            timer.schedule(task, 1000, 1000);
        } else {
            timer = new Timer();
            timer.schedule(task, 1000, 1000);
        }

    }

    private void pauseTime() {
        if (task != null) {
            // cancel() stops further ticks. The inner block, which also cancels the whole Timer
            // and clears both fields, runs only when cancel returns false, which for this
            // repeating task means it was already cancelled.
            if (!task.cancel()) {
                task.cancel();
                timer.cancel();
                timer = null;
                task = null;
            }
        }
    }


    private void initRecordEvent() {
        recordManager.setRecordStateListener(new RecordStateListener() {
            @Override
            public void onStateChange(RecordHelper.RecordState state) {
                Log.e(TAG, "============state.name=======" + state.name());
                JSONObject json = new JSONObject();
                // The state's effects on the timer: RECORDING schedules a new tick task, while
                // PAUSE and FINISH cancel the current one.
                switch (state) {
                    case PAUSE:
                        json.put("code", 1);
                        json.put("msg", "暂停中");
                        pauseTime();
                        break;
                    case IDLE:
                        json.put("code", -1);
                        json.put("msg", "空闲中");
                        break;
                    case RECORDING:
                        json.put("code", 0);
                        json.put("msg", "录音中");
                        json.put("soundSize", 50);
                        StartTime();
                        break;
                    case STOP:
                        json.put("code", 2);
                        json.put("msg", "停止");
                        break;
                    case FINISH:
                        json.put("code", 3);
                        json.put("msg", "录音结束");
                        pauseTime();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onError(String error) {
                // Recorder errors go to the start callback with code -2 and the raw message from
                // the library.
                if (startCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("code", -2);
                    json.put("msg", "录音出错~");
                    json.put("errorMsg", error);
                    startCallback.invokeAndKeepAlive(json);
                }
            }
        });
        recordManager.setRecordSoundSizeListener(new RecordSoundSizeListener() {
            @Override
            public void onSoundSize(int soundSize) {
                // Level reports are sent only while isstart is true, which pause clears and start
                // and resume set again.
                if (startCallback != null && isstart) {
                    JSONObject json = new JSONObject();
                    json.put("code", 0);
                    json.put("msg", "录音中");
                    json.put("soundSize", soundSize);
                    startCallback.invokeAndKeepAlive(json);
                }
            }
        });
        recordManager.setRecordResultListener(new RecordResultListener() {
            @Override
            public void onResult(File result) {
                // invoke rather than invokeAndKeepAlive makes this a one-shot reply to stop. The
                // duration is the tick count in seconds, and the file size is in bytes.
                if (stopCallback != null) {
                    JSONObject json = new JSONObject();
                    json.put("code", 0);
                    json.put("msg", "录音结束");
                    json.put("filePath", result.getAbsolutePath());
                    json.put("fileSize", result.length());
                    json.put("duration", times);
                    stopCallback.invoke(json);
                    times = 0;
                }
            }
        });
        recordManager.setRecordFftDataListener(new RecordFftDataListener() {
            @Override
            public void onFftData(byte[] data) {
                // 一次FFT数据
            }
        });
    }

    /*语音文件播放获取时长*/
    private static long getDuration(String urlpath) throws IOException {
        // Returns the duration in milliseconds, or 0 when extraction fails. With a null path no
        // source is set, extractMetadata then yields null, parseLong throws and the exception is
        // swallowed.
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (urlpath != null) {
                retriever.setDataSource(urlpath);
            }
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception ex) {
        } finally {
            retriever.release();
        }
        return duration;
    }

    private boolean checkAudioPermission() {
        // From Android M on, the permission is requested at runtime with request code 1006, and
        // false is returned while the dialog is pending. The context must be an Activity for the
        // cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> array = new ArrayList<>();
            int record_audio = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO);
            if (record_audio != PackageManager.PERMISSION_GRANTED) {
                array.add(Manifest.permission.RECORD_AUDIO);
            }
            if (array.size() != 0) {
                ActivityCompat.requestPermissions(((Activity) mWXSDKInstance.getContext()),
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        1006);
                return false;
            }
            return true;
        } else {
            // Before M there is no runtime request, so the microphone is probed by actually
            // recording.
            boolean isvoicepermission = CheckAudioPermission.isVoicePermission();
            if (!isvoicepermission) {
                Toast.makeText(mWXSDKInstance.getContext(), "请到设置-应用权限管理中开启应用:麦克风权限，才可正常使用", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1006 is handled. An empty result array, as when the request is interrupted,
        // does nothing; if every result is granted, start runs again with the saved options.
        if (requestCode == 1006) {
            if (grantResults.length >= 1) {
                int deniedCount = 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        deniedCount++;
                    }
                }
                if (deniedCount == 0) {
                    start(startData, startCallback);
                } else {
                    Toast.makeText(mWXSDKInstance.getContext(), "需要开启权限麦克风权限-才可以正常使用", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    //来电状态广播
    private BroadcastReceiver telReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // RINGING is ignored. OFFHOOK pauses only a recording session and IDLE resumes only a
            // paused one, so a session paused from JavaScript is also resumed when a call ends.
            if (null != intent.getAction() && intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                String tel = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (!tel.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                    if (tel.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        //电话处于拨出或者 通话中状态
                        if (recordManager.getState() == RecordHelper.RecordState.RECORDING) {
                            pause();
                        }
                    } else if (tel.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
                        //电话空闲状态（即挂断）
                        if (recordManager.getState() == RecordHelper.RecordState.PAUSE) {
                            resume();
                        }
                    }
                }
            }
        }
    };

}
