/*
 * Runs the app in one activity that swaps its whole content view between the file browser and the
 * player, and records in mMode which one is shown. The back key moves up one folder in the browser
 * and finishes the activity at the storage root. In the player it returns to the browser.
 */
package org.quanotro.minusplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;

public class MainActivity extends Activity {

	/**
	 * 画面モード
	 */
	private enum Mode {
		FileListMode,
		FilePlayerMode,
	};

	private FileSelectionHandler mFileSelectionHandler;
	private FilePlayerHandler mFilePlayerHandler;
	/**
	 * Starts in list mode, matching the showFileList call at the end of onCreate.
	 */
	private Mode mMode = Mode.FileListMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// File List
		mFileSelectionHandler = new FileSelectionHandler(this) {

			@Override
			protected void onSelectFile(File file) {
				// mFilePlayerHandler is assigned only after this object is built, but this runs on
				// a list click, by which time onCreate has set it.
				MainActivity.this.mFilePlayerHandler.setFile(file);
				showFilePlayer();
			}

			@Override
			protected void onChangeDirectory(File directory) {

			}
		};

		// File Player
		mFilePlayerHandler = new FilePlayerHandler(this);

		// デフォルトでFile Listを表示する
		showFileList();
	}

	/**
	 * Show File List
	 */
	private void showFileList() {
		selectView(mFileSelectionHandler.getView());
		mMode = Mode.FileListMode;
	}

	/**
	 * Show Player
	 */
	private void showFilePlayer() {
		selectView(mFilePlayerHandler.getView());
		mMode = Mode.FilePlayerMode;
	}

	/**
	 * 指示したViewを表示する
	 */
	private void selectView(View view) {
		// Replaces the whole screen; both handlers keep their views, so the folder shown and the
		// loaded track survive the switch.
		setContentView(view);
	}

	/**
	 * キーが押された場合の処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			//バックキーが押された場合
			switch (mMode) {
				case FileListMode:
					onFileListBack();
					break;
				case FilePlayerMode:
					onFilePlayerBack();
					break;
			}

			// Returning true consumes the back key, so the activity does not finish while the
			// player is shown.
			return true;
		} else {
			// バックキー以外のキーが押された場合
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * バックキーが押されたときの処理
	 */
	private void onFilePlayerBack() {
		// Only the view changes, so a playing track or a running countdown keeps going.
		showFileList();
	}

	private void onFileListBack() {
		// true means the browser moved up one folder; false means it was already at the root.
		if (mFileSelectionHandler.back()) {
			// ひとつ上の階層に戻ります
		} else {
			// ルートのフォルダなのでアプリを終了する
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The player's timers hold this activity, so they end with it.
		mFilePlayerHandler.release();
		// The player is released before the activity's own teardown.
		super.onDestroy();
	}
}
