/*
 * showDir rebuilds the shared files list for one directory and notifies the adapter, which reads
 * that same list and current. The click listener maps a row back to files: directories, including
 * the ".." row, call showDir again, and a plain file ends the activity with its path. Browsing
 * starts at the external storage root and never climbs above it.
 */
package org.lanremex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 选择要发送的文件：从外部存储的根目录起逐级浏览，点文件即返回，结果的 extra "filepath" 是它的绝对路径。
 */
public class FileSelectActivity extends GActivity {

	/**
	 * root is the top of browsing, and it never gets a ".." row.
	 */
	private File root;
	private File current;
	/**
	 * This backs the adapter. Row 0 is the parent directory whenever current is not root.
	 */
	private final List<File> files = new ArrayList<File>();
	private TextView tvPath;
	private FileAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_select);
		tvPath = (TextView) findViewById(R.id.tv_path);
		ListView lvPath = (ListView) findViewById(R.id.lv_path);
		adapter = new FileAdapter();
		lvPath.setAdapter(adapter);
		lvPath.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ".." row holds the parent directory, so clicking it goes up one level.
				File f = files.get(position);
				if (f.isDirectory()) {
					showDir(f);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("filepath", f.getAbsolutePath()));
					finish();
				}
			}
		});
		findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		root = Environment.getExternalStorageDirectory();
		showDir(root);
	}

	/** 目录在前，文件在后，各按名称排序；不在根目录时第一行是上一级（".."）。 */
	private void showDir(File dir) {
		current = dir;
		tvPath.setText(dir.getAbsolutePath());
		files.clear();
		// The filesystem root has no parent, so it gets no ".." row either.
		if (!dir.equals(root) && dir.getParentFile() != null) {
			files.add(dir.getParentFile());
		}
		// listFiles returns null for an unreadable dir or an I/O error. The list then holds only
		// the ".." row, if any.
		File[] list = dir.listFiles();
		if (list != null) {
			Arrays.sort(list, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					// Directories come first, then names compare without case, so "a.txt" sorts
					// before "B.txt".
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File f : list) {
				// Hidden entries, such as dot files, are left out.
				if (!f.isHidden()) {
					files.add(f);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	private class FileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.file_select_item, parent, false);
			}
			File f = files.get(position);
			// All three checks are needed so that only the parent row shows "..", never a child
			// entry that shares row 0 at root.
			boolean isParent = position == 0 && !current.equals(root) && f.equals(current.getParentFile());
			((ImageView) convertView.findViewById(R.id.icon)).setImageResource(f.isDirectory() ? R.drawable.folder : R.drawable.file);
			((TextView) convertView.findViewById(R.id.text)).setText(isParent ? ".." : f.getName());
			return convertView;
		}
	}
}
