/*
 * Tests the file helpers. unzipFile writes ordinary entries under the target directory and none
 * outside it. Repeated reads and image saves must not leave file descriptors open. FileHelper must
 * still write after deleteAll.
 */
package utils.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unzipKeepsEveryEntryInsideTheTargetDirectory() throws Exception {
		File zip = tmp.newFile("softconfig.json.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			// Each entry's content is its own name, so a file read back shows which entry produced
			// it. The last two names climb out of out through "..".
			for (String name : new String[]{"softconfig.json", "icons/", "icons/a.txt", "../evil.txt", "icons/../../out2/evil.txt"}) {
				z.putNextEntry(new ZipEntry(name));
				z.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		File out = new File(tmp.getRoot(), "out");
		FileManager.unzipFile(zip, out.getPath());
		assertEquals("softconfig.json", new String(Files.readAllBytes(new File(out, "softconfig.json").toPath()), StandardCharsets.UTF_8));
		assertEquals("icons/a.txt", new String(Files.readAllBytes(new File(out, "icons/a.txt").toPath()), StandardCharsets.UTF_8));
		// Against out, ../evil.txt would resolve to the temporary root and
		// icons/../../out2/evil.txt to out2 beside out, so neither file may exist.
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		assertFalse(new File(tmp.getRoot(), "out2/evil.txt").exists());
	}

	@Test
	public void savedImagesAndReadTextLeaveNoFileOpen() {
		FileManager files = new FileManager();
		Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		files.writeStringToFile("s", "亲秘");
		// Counts this process's open descriptors through /proc/self/fd after the first write. Each
		// of the 20 rounds does one read and one save, so leaking even one descriptor per round
		// would reach open + 20 and fail.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			assertEquals("亲秘", files.readStringFromFile("s"));
			assertNotNull(files.saveImage("i" + i, image));
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 20);
	}

	@Test
	public void helperWritesAgainAfterDeleteAll() {
		FileHelper helper = new FileHelper(".app", ".dat");
		helper.writeTo("a", "1".getBytes(StandardCharsets.UTF_8));
		helper.deleteAll();
		// The write after deleteAll must still leave an entry that exsits can find.
		helper.writeTo("b", "2".getBytes(StandardCharsets.UTF_8));
		assertTrue(helper.exsits("b"));
	}
}
