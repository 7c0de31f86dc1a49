/*
 * Builds the playback screen: a MediaPlayer for the chosen file, a track bar and a countdown bar
 * drawn by ProgressView, and a Delayer that clicks out the count before playback. setFile must run
 * before play is pressed, since it prepares the player and sizes the track bar in milliseconds.
 * Pressing play starts a countdown of the delay bar's value in seconds, after which onDelayFinish
 * starts the player. Pressing again during the count or during playback pauses both. A one-second
 * timer copies the playing position to the track bar on the UI thread, and release ends the timers
 * and both players.
 */
package org.quanotro.minusplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class FilePlayerHandler {
	private final Activity mParentActivity; // 呼び出し元Activity
	private final LinearLayout mFilePlayerLayout; 	// File Player Layout
	private final ProgressView mTrackProgress; 		// 再生中の曲の時間を表示するプログレスバー
	private final ProgressView mDelayProgress; 		// カウントダウンの残りを表示するプログレスバー
	/**
	 * Shared by the button handlers, the completion callback, the update timer and the Delayer
	 * callback, which runs on the Delayer's timer thread.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();		// 演奏を制御するクラス
	private final ImageButton mPlayPauseBtn; 		// 再生／一時停止するボタン
	private final ImageButton mReplayBtn; 			// 再生中の楽曲をはじめから再生するボタン
	private File mFile; 							// 演奏するファイル
	private Delayer mDelayer; // カウントダウンの制御
	/**
	 * Runs from construction until release, ticking each second whether or not anything is
	 * playing.
	 */
	private final Timer mUpdateTimer = new Timer(); // 1秒ごとにプログレスバーを更新する

	/**
	 * コンストラクタ
	 * 
	 * @param parentActivity 呼び出し元Activity
	 */
	public FilePlayerHandler(Activity parentActivity) {
		mParentActivity = parentActivity;

		mFilePlayerLayout = (LinearLayout)parentActivity.getLayoutInflater().inflate(R.layout.file_player_layout, null);

		// 各種コントロールを取得
		mTrackProgress = mFilePlayerLayout.findViewById(R.id.trackProgress);
		mDelayProgress = mFilePlayerLayout.findViewById(R.id.delayProgress);
		mPlayPauseBtn = mFilePlayerLayout.findViewById(R.id.playPauseBtn);
		mReplayBtn = mFilePlayerLayout.findViewById(R.id.replayBtn);

		// ディレイを制御するクラス
		mDelayer = new Delayer(parentActivity) {
			@Override
			protected void onDelayFinish() {
				// Runs from the Delayer's timer task once the count ends, or directly inside
				// playDelay when the count is 0.
				mMediaPlayer.start();
			}
		};

		// 広告の設定
		AdView adView = mFilePlayerLayout.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// ディレイバーの最大値を設定
		mDelayProgress.setMax(10);

		// 再生が終わったことを通知するコールバック
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Resets the button to the play icon and stops any countdown.
				pause();
				// setProgress caps at the bar's max, which setFile set to the duration; a 180000
				// ms track puts the bar at 179999.
				mTrackProgress.setProgress(mp.getDuration() - 1); // プログレスバーを終端まで進める
			}
		});

		// 1秒ごとに再生中の曲の時間を表示するプログレスバーの値をアップデートする
		mUpdateTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// The timer runs on its own thread, so the view update is posted to the UI thread.
				mParentActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Only a playing track moves the bar, so a paused position stays where it
						// was left or seeked to.
						if (mMediaPlayer.isPlaying()) {
							mTrackProgress.setProgress(mMediaPlayer.getCurrentPosition());
						}
					}
				});
			}
		}, 1000, 1000);

		// 再生中の曲のプログレスバーが変更された場合
		mTrackProgress.setOnProgressChangedListener(new ProgressView.OnProgressChangedListener() {

			@Override
			public void onProgressChanged(ProgressView view, int progress) {
				// ProgressView calls this once, when the finger lifts, with a value in 0 to
				// duration ms; releasing halfway along a 200000 ms track seeks to 100000.
				mMediaPlayer.seekTo(progress);
			}
		});


		// カウントダウンの値が変更された場合
		mDelayProgress.setOnProgressChangedListener(new ProgressView.OnProgressChangedListener() {

			@Override
			public void onProgressChanged(ProgressView view, int progress) {
				// Relabels the count after the user drags the delay bar, whose max is 10.
				updateDelayText();
			}
		});

		// 再生／一時停止ボタンが押された場合
		mPlayPauseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				togglePlayPause();
			}
		});

		// 再生中の音楽をはじめから再生するボタンが押された場合
		mReplayBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				replay();
			}
		});

		//デフォルトのカウントは5
		mDelayProgress.setProgress(5);
		// setProgress does not notify the listener, so the label for the default count of 5 is set
		// here by hand.
		updateDelayText();
	}

	/**
	 * Viewを取得する
	 * 
	 * @return FilePlayerのビュー
	 */
	public View getView() {
		return mFilePlayerLayout;
	}

	/**
	 * Stops the update timer and the countdown, and releases the players. The handler is not
	 * used after this.
	 */
	public void release() {
		// Stops the position updates before the player they read is released.
		mUpdateTimer.cancel();
		mDelayer.release();
		mMediaPlayer.release();
	}

	/**
	 * 再生する楽曲ファイルを設定する
	 * 
	 * @param file 楽曲ファイル
	 * @return 読み込めた場合はtrue
	 */
	public boolean setFile(File file) {
		mFile = file;
		// reset returns the player to its idle state, so a new source can be set while a track is
		// playing or loaded.
		mMediaPlayer.reset();

		try {
			// prepare loads the file synchronously before the duration is read below.
			mMediaPlayer.setDataSource(mFile.getAbsolutePath());
			mMediaPlayer.prepare();
		} catch (IOException e) {
			// 楽曲ファイルを読み込めない場合
			return false;
		}

		// On an IOException the method returns false before these lines, so the bar keeps the
		// previous track's name and length while mFile already holds the new file.
		mTrackProgress.setPrimaryText(mFile.getName());
		// The bar's max is the duration in milliseconds, so its values are seek positions.
		mTrackProgress.setMax(mMediaPlayer.getDuration());
		mTrackProgress.setProgress(mMediaPlayer.getCurrentPosition());

		return true;
	}

	/**
	 * 再生/一時停止の状態を切り替える
	 */
	private void togglePlayPause() {
		// isDelayed covers the countdown, when the player is not yet playing, so a second press
		// cancels the count.
		if (mMediaPlayer.isPlaying() || mDelayer.isDelayed()) {
			pause();
		} else {
			// The icon switches first, so it shows pause throughout the countdown.
			mPlayPauseBtn.setImageResource(R.drawable.pause);
			startDelayed();
		}
	}

	/**
	 * 一時停止する
	 */
	private void pause() {
		// Stops any countdown so the player is not started after the pause.
		mDelayer.stop();
		mPlayPauseBtn.setImageResource(R.drawable.play);

		// Only a started player is paused; a player that is only prepared or already paused is
		// left untouched.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	/**
	 * ディレイを入れて再生する
	 */
	private void startDelayed() {
		// The count is the delay bar's value, 0 to 10 seconds; 0 starts playback at once.
		mDelayer.playDelay(mDelayProgress.getProgress());
	}

	/**
	 * 頭から再び再生する
	 */
	private void replay() {
		// Needs setFile to have been called first. reset and prepare leave the player stopped at
		// the start, so when no countdown is running the toggle below starts a new count and the
		// track then plays from the beginning.
		setFile(mFile);
		togglePlayPause();
	}

	/**
	 * カウントダウンのテキストを更新する
	 */
	private void updateDelayText() {
		// Fills the count into the delay_sec string resource, for example 5 when the default is
		// shown.
		String format = mParentActivity.getString(R.string.delay_sec);
		mDelayProgress.setSecondaryText(String.format(format, mDelayProgress.getProgress()));
	}
}
