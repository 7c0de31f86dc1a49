package org.quanotro.minusplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ディレイを付けて演奏するクラス
 */
abstract class Delayer {
	private final SoundPool mSp = new SoundPool( // スティックの音の再生に使う
		4, // 再生できる最大数
		AudioManager.STREAM_VOICE_CALL, // 音の種類(通話音)
		0
	);
	private final int mSound; // スティックの音をSoundPoolにロードしたもの
	private Timer mTimer; // 1秒ごとに音を鳴らすのに使うもの
	private boolean mIsDelayed = false;

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
	public Delayer(Context context) {

		// スティックの音をロード
		mSound = mSp.load(context, R.raw.stick, 10);
		// Created here so stop() can cancel before any countdown has started.
		mTimer = new Timer();
	}

	/**
	 * 処理を中断させる
	 */
	synchronized public void stop() {
		mTimer.cancel();
		mIsDelayed = false;
	}

	/**
	 * Stops the countdown and releases the stick sound. The object is not used after this.
	 */
	public void release() {
		stop();
		mSp.release();
	}

	/**
	 * ディレイを付けて演奏する
	 * 
	 * @param delay カウントの数
	 */
	public void playDelay(final int delay) {
		// A cancelled Timer cannot be scheduled again, so each countdown gets a fresh one.
		stop();
		mTimer = new Timer();

		//「3カウントの場合」、1秒ごとに3回音を鳴らし、4回目でカウントダウンを終えて演奏を始める事を通知する。
		if (delay == 0) {
			onDelayFinish();
		} else {
			mIsDelayed = true;
			// First tick after 1000 ms, then every 1000 ms. With delay 3 the stick plays at 1, 2
			// and 3 s; at 4 s the timer stops and onDelayFinish runs on the timer thread, with
			// this object locked.
			mTimer.scheduleAtFixedRate(new TimerTask() {
				int mI = 0;
				int mDelay = delay;

				@Override
				public void run() {
					synchronized (Delayer.this) {
						if (mI < mDelay) {
							mSp.play(mSound, 1, 1, 10, 0, 1.0f);
						}

						if (mI == mDelay) {
							stop();
							onDelayFinish();
						}

						mI++;
					}
				}
			}, 1000, 1000);
		}
	}

	/**
	 * ディレイ中かどうか判定する
	 * 
	 * @return ディレイ中の場合はtrue、そうでない場合はfalseを返す。
	 */
	synchronized public boolean isDelayed() {
		return mIsDelayed;
	}

	/**
	 * カウントダウンが完了し、演奏が始まることを通知する
	 */
	abstract protected void onDelayFinish();
}
