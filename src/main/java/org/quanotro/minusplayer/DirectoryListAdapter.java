/*
 * Lists one folder's subfolders and music files for a ListView, folders first and each group in
 * path order. The constructor filters and sorts once into a fixed array, so a different folder
 * needs a new adapter. getCount, getItem and getView all read that array, and a null folder gives
 * an empty list.
 */
package org.quanotro.minusplayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class DirectoryListAdapter extends BaseAdapter {

	/**
	 * Matched against the lowercased file name after a dot, so only these six endings are listed.
	 */
	private static final String[] MUSIC_FILE_EXTENSIONS = new String[] {
		"mp3", "wma", "ogg", "wav", "mid", "midi"
	};

	private File[] mFileList;

	private final LayoutInflater mInflater;

	/**
	 * コンストラクタ
	 * 
	 * @param directory 表示するフォルダ
	 * @param inflater View Inflater
	 */
	DirectoryListAdapter(File directory, LayoutInflater inflater) {

		// With a null folder mFileList stays null, and getCount and getItemId check for that.
		if (directory != null) {
			// listFiles returns null when the folder cannot be read or is not a directory;
			// getMusicFilesAndDirectories turns that into an empty array.
			mFileList = getMusicFilesAndDirectories(directory.listFiles());
			// Two passes: first by pathname, which within one folder is name order, then a stable
			// sort by kind. For example, song.mp3, rock/, beat.ogg and jazz/ become beat.ogg,
			// jazz, rock, song.mp3 and then jazz, rock, beat.ogg, song.mp3.
			Arrays.sort(mFileList); // ファイル名でソート
			Arrays.sort(mFileList, new DirectoryComparator()); // フォルダ優先ソート
		}

		mInflater = inflater;
	}

	/**
	 * 対応する音楽ファイルとフォルダを一覧から抽出して返す
	 * 
	 * @param files ファイル一覧
	 * @return 音楽ファイルとフォルダの一覧
	 */
	private File[] getMusicFilesAndDirectories(File[] files) {
		List<File> filesList = new ArrayList<File>();

		if (files == null) {
			// フォルダを読み込めない場合
			return new File[0];
		}

		for (File file : files) {
			// Folders are kept whatever their name, so the user can move into them.
			if (file.isDirectory() || isMusicFile(file)) {
				filesList.add(file);
			}
		}

		return filesList.toArray(new File[filesList.size()]);
	}

	/**
	 * 対応する音楽ファイルかどうか判定
	 * @param file 判定するファイル
	 * @return 対応する音楽ファイルの場合はtrue
	 */
	private boolean isMusicFile(File file) {
		// The name ends in a dot and the extension, in any case, so "Song.MP3" is listed.
		String name = file.getName().toLowerCase(Locale.ROOT);

		for (String extension : MUSIC_FILE_EXTENSIONS) {
			if (name.endsWith("." + extension)) {
				// 拡張子がサポートするものと合致する場合
				return true;
			}
		}

		// 拡張子がサポートするものと合致しない場合
		return false;
	}

	@Override
	public int getCount() {
		return mFileList == null ? 0 : mFileList.length;
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null rather than an exception; callers check for null.
		return (position >= getCount()) ? null : mFileList[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids are the position plus one, so the first row has id 1.
		return (mFileList == null) ? 0 : position + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// レイアウトを展開するLayoutInflanterを使用してレイアウトファイルを元にViewオブジェクトを生成する
		LinearLayout layout = (LinearLayout)mInflater.inflate(R.layout.directory_element_layout, null);

		// A new row is inflated on each call, then filled from the file at this position.
		if (layout == null) {
			// nop
		} else {
			File file = (File)getItem(position);

			if (file == null) {
				// No file at this position, so no row is returned.
				layout = null;
			} else {
				ImageView image = layout.findViewById(R.id.image);
				TextView text = layout.findViewById(R.id.text);
				// The icon shows whether the row opens a folder or plays a file.
				image.setImageResource(file.isDirectory() ? R.drawable.folder : R.drawable.file);
				text.setText(file.getName());
			}
		}

		return layout;
	}
}
