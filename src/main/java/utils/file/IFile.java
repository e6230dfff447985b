/*
 * Contract for file storage addressed by string ids: read an id as a File or a stream, write it
 * from a stream or bytes, delete or rename it, and report the directory path.
 */
package utils.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface IFile {

	boolean exsits(String fileId);

	File readAsFile(String fileId);

	InputStream readAsInputStream(String fileId) throws IOException;

	void writeTo(String fileId, InputStream data);

	void writeTo(String fileId, byte[] data);

	void delete(String fileId);

	void deleteAll();

	String getDirPath();

	void rename(String oldName, String newName);
}
