/*
 * Wraps one static SoundPool that maps caller-chosen indexes to loaded sounds and plays them at
 * the current music-stream volume, plus a standalone vibrate helper. initSounds must run before
 * any other sound call, since it creates the pool, the map and the audio manager. cleanup releases
 * the pool, so playing afterwards needs initSounds again.
 */
package com.sellevex.omnipost;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import java.util.HashMap;

public class SoundManager {

    private static SoundManager _instance = null;
    private static SoundPool mSoundPool;
    private static HashMap<Integer, Integer> mSoundPoolMap;
    private static AudioManager  mAudioManager;
    private static Context mContext;

    public static synchronized SoundManager getInstance() {
        if (_instance == null) {
            _instance = new SoundManager();
        }
        return _instance;
    }

    public static void  initSounds(Context theContext) {
        mContext = theContext;
        // At most four streams play at once on the music stream; the last argument is the
        // sample-rate quality.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC,  0);
        mSoundPoolMap = new HashMap<Integer, Integer>();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void  addSound(int Index,int SoundID) {
        mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
    }

    public static void loadSounds(){
        mSoundPoolMap.put(1, mSoundPool.load(mContext, R.raw.beep, 1));
        mSoundPoolMap.put(2, mSoundPool.load(mContext, R.raw.buzz, 1));
    }

    public static void playSound(int index,float speed) {

        float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: current volume 6 of a maximum 15 gives 0.4 for both channels.
        float volume = streamVolumeCurrent / streamVolumeMax;

        // Priority 1 and loop 0 play the sound once; speed is the playback rate, where 1.0 is
        // normal.
        mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, 0, speed);
    }


    public static void stopSound(int index){ mSoundPool.stop(mSoundPoolMap.get(index)); }

    public static void cleanup() {
        mSoundPool.release();
        mSoundPool = null;
        mSoundPoolMap.clear();
        _instance = null;
    }

    public static void playVibator(Context context,long Millisecs)
    {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(Millisecs);
    }
}
