/*
 * Browses external storage as a list of folders and music files, starting at the storage root.
 * Clicking a folder lists it and pushes the folder being left onto a history stack. back pops that
 * stack to go up one level and returns false once the stack is empty. Clicking a file hands it to
 * the subclass through onSelectFile, and moves into a folder also call onChangeDirectory. Each
 * listing is a fresh DirectoryListAdapter set on the ListView, and the path label shows the folder
 * relative to the storage root.
 */
package org.quanotro.minusplayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Stack;

abstract class FileSelectionHandler implements AdapterView.OnItemClickListener {
	private final Activity mParentActivity;
	private LinearLayout mFileSelectionLayout;
	private DirectoryListAdapter mAdapter;
	private TextView mPathText;
	private ListView mFilesList;
	/**
	 * Folders to return to, the most recent on top; it is empty while the root is shown.
	 */
	private Stack<File> mPathHistory = new Stack<File>();

	/**
	 * コンストラクタ
	 * 
	 * @param parentActivity 呼び出し元Activity
	 */
	public FileSelectionHandler(Activity parentActivity) {

		mParentActivity = parentActivity;

		mFileSelectionLayout = (LinearLayout)parentActivity.getLayoutInflater().inflate(R.layout.file_selection_layout, null);

		// 各コンポーネントを取得
		mPathText = mFileSelectionLayout.findViewById(R.id.path);
		mFilesList = mFileSelectionLayout.findViewById(R.id.files);

		// ダウンロードボタンが押された場合
		mFileSelectionLayout.findViewById(R.id.downloadBtn).setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Asks the system to open the store page named by the market URI.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.example.flatplayer"));
					try {
						mParentActivity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// No installed app handles this market URI; the list stays.
					}
				}
			}
			);

		// リストアダプタ
		mAdapter = new DirectoryListAdapter(Environment.getExternalStorageDirectory(), parentActivity.getLayoutInflater());

		// 各種コンポーネントの設定
		mFilesList.setOnItemClickListener(this);

		// root
		changeDirectory(Environment.getExternalStorageDirectory());
	}

	public View getView() {
		return mFileSelectionLayout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// changeDirectory always sets this field and the ListView together, so the position
		// indexes the list that is shown.
		File file = (File)mAdapter.getItem(position);

		if (file == null) {
			// nop
		} else {

			if (file.isDirectory()) {
				// フォルダ
				changeDirectory(file);
				// The clicked folder sits in the current one, so its parent is the folder being
				// left; clicking Rock inside /sdcard/Music pushes /sdcard/Music.
				mPathHistory.push(file.getParentFile());
				onChangeDirectory(file);
			} else {
				// ファイル
				onSelectFile(file);
			}
		}
	}

	/**
	 * ひとつ戻る
	 * 
	 * @return falseを返す場合は、もう戻るルートがないという意味になる
	 */
	public boolean back() {
		if (mPathHistory.isEmpty()) {
			return false;
		}

		// Going back neither pushes onto the history nor calls onChangeDirectory.
		changeDirectory(mPathHistory.pop());

		return true;
	}

	/**
	 * ディレクトリを変更する
	 * 
	 * @param directory
	 *            変更先
	 */
	private void changeDirectory(File directory) {
		// A new adapter per move, because DirectoryListAdapter reads and sorts the folder only in
		// its constructor.
		mAdapter = new DirectoryListAdapter(directory, mParentActivity.getLayoutInflater());
		mFilesList.setAdapter(mAdapter);
		mPathText.setText(preparePathText(directory));
	}

	/**
	 * ディスプレイ表示に適したパス文字列を準備する
	 * 
	 * @param directory 表示するフォルダ
	 */
	private String preparePathText(File directory) {
		String path = directory.getAbsolutePath();
		// Strips the storage root from the front: with root /sdcard, /sdcard/Music shows as
		// /Music.
		path = path.replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(), "");

		// The root itself leaves an empty string, which is shown as "/".
		if (path.length() == 0) {
			// Internal Storage
			path += "/";
		}

		return path;
	}

	/**
	 * ディレクトリを移動したことを通知する
	 * 
	 * @param directory 変更先
	 */
	abstract protected void onChangeDirectory(File directory);

	/**
	 * ファイルが選択されたことを通知する
	 * 
	 * @param file 選択されたファイル
	 */
	abstract protected void onSelectFile(File file);
}
