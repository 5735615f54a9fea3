package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SaveFileListActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listsPicturesAndVideosAndOpensTheChosenOne() throws IOException {
		for (String name : new String[] {"b.mp4", "a.JPG", "notes.txt", "clip.MP4.tmp", "c.jpg"}) {
			folder.newFile(name);
		}
		folder.newFolder("d.jpg");
		UsbCameraController.getInstance().setRecordDirectory(folder.getRoot().getPath());

		SaveFileListActivity activity = Robolectric.setupActivity(SaveFileListActivity.class);
		ListAdapter list = activity.getListAdapter();
		assertEquals(3, list.getCount());
		assertEquals("a.JPG", list.getItem(0));
		assertEquals("b.mp4", list.getItem(1));
		assertEquals("c.jpg", list.getItem(2));

		activity.getListView().performItemClick(null, 1, 1);
		Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("video/mp4", opened.getType());
		assertEquals(Uri.fromFile(new File(folder.getRoot(), "b.mp4")), opened.getData());
	}
}
