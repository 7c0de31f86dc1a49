/*
 * Orders folders before files and treats every other pair as equal, so a stable sort keeps the
 * earlier order within each group.
 */
package org.quanotro.minusplayer;

import java.io.File;
import java.util.Comparator;

/**
 * ファイルをフォルダ優先でソート
 */
class DirectoryComparator implements Comparator<File> {

	@Override
	public int compare(File f1, File f2) {
		if (f1.equals(f2)) {
			// 同じ
			return 0;
		} else if (f1.isDirectory() && f2.isFile()) {
			return -1;
		} else if (f1.isFile() && f2.isDirectory()) {
			return 1;
		} else {
			// 同じ種類同士は順序を保つ
			return 0;
		}
	}
}
