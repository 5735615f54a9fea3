/*
 * Builds a sorted list of picture and video file names from the controller's record directory and
 * opens the chosen one in another app with an ACTION_VIEW intent. The list is built once in
 * onCreate, so files added later appear only when the screen is created again.
 */
package telvezo.app.usbcamera;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the pictures (.JPG) and videos (.MP4) of the record directory and opens the one chosen.
 */
public class SaveFileListActivity extends ListActivity {
	private File directory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		directory = new File(UsbCameraController.getInstance().getRecordDirectory());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listFiles(directory)));
	}

	static List<String> listFiles(File dir) {
		List<String> names = new ArrayList<String>();
		File[] files = dir.listFiles();
		// listFiles returns null when the directory is missing or unreadable; the list then stays
		// empty.
		if (files != null) {
			for (File f : files) {
				// Upper-cased with Locale.ROOT, so .jpg and .Mp4 match too whatever the device
				// language; the name as stored on disk is what gets listed.
				String name = f.getName().toUpperCase(Locale.ROOT);
				if (f.isFile() && (name.endsWith(".JPG") || name.endsWith(".MP4"))) {
					names.add(f.getName());
				}
			}
		}
		// Uses plain string order, so upper-case names sort before lower-case ones.
		Collections.sort(names);
		return names;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = (String) l.getItemAtPosition(position);
		// Treats any name not ending in .MP4 as JPEG, since only the two kinds are listed.
		String type = name.toUpperCase(Locale.ROOT).endsWith(".MP4") ? "video/mp4" : "image/jpeg";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(directory, name)), type);
		startActivity(intent);
	}
}
