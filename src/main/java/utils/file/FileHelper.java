/*
 * Maps string file ids to files in one folder on external storage, created at construction as
 * baseDirName/dirName under the storage root, and offers existence checks, reads, writes, renames
 * and deletes on them. Every operation resolves the id through readAsFile, so an id containing
 * separators reaches into subfolders. Write failures are logged rather than thrown, while
 * readAsInputStream passes IOException to its caller.
 */
package utils.file;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper implements IFile {

	private File folder;

	/**
	 * Creates the folder and any missing parents up front; writeTo creates it again because
	 * deleteAll can remove it later.
	 */
	public FileHelper(String baseDirName, String dirName) {
		File baseDir = new File(Environment.getExternalStorageDirectory(), baseDirName);
		File directory = new File(baseDir, dirName);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		folder = directory;
	}

	@Override
	public boolean exsits(String fileId) {
		return readAsFile(fileId).exists();
	}

	@Override
	public File readAsFile(String fileId) {
		// Only builds the path, nothing is created or checked, which lets exsits and rename reuse
		// it.
		return new File(folder.toString() + File.separator + fileId);
	}

	@Override
	public InputStream readAsInputStream(String fileId) throws IOException {
		return new FileInputStream(readAsFile(fileId));
	}

	@Override
	public void writeTo(String fileId, InputStream data) {
		try {
			// Recreates the folder in case deleteAll removed it after construction.
			folder.mkdirs();
			File file = readAsFile(fileId);
			// FileOutputStream truncates an existing file with this id, so each write replaces
			// earlier content.
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file));
			BufferedInputStream bis = new BufferedInputStream(data);
			byte[] buff = new byte[2048];
			while (true) {
				int len = bis.read(buff);
				if (len == -1) {
					break;
				}
				bos.write(buff, 0, len);
				bos.flush();
			}
			bos.flush();
			bos.close();
		} catch (FileNotFoundException e) {
			Log.d("file", "not found"+e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("file", "io"+e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void writeTo(String fileId, byte[] data) {
		// Wraps the array so it goes through the same 2048-byte chunked copy as stream input.
		writeTo(fileId, new ByteArrayInputStream(data));
	}

	@Override
	public void delete(String fileId) {
		readAsFile(fileId).delete();
	}

	@Override
	public void deleteAll() {
		// File.delete fails on a non-empty subdirectory, so only files and empty subdirectories
		// are removed. The folder itself goes only once it is empty; writeTo recreates it.
		String[] children = folder.list();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				File file = new File(folder, children[i]);
				file.delete();
			}
		}
		folder.delete();
	}

	@Override
	public String getDirPath() {
		return folder.getAbsolutePath();
	}

	@Override
	public void rename(String oldName, String newName) {
		File file = readAsFile(oldName);
		// The target is resolved in the same folder, so a rename never moves a file elsewhere;
		// renameTo's false result on a missing source or a failed rename is ignored.
		file.renameTo(new File(getDirPath()+File.separator+newName));
	}

}
