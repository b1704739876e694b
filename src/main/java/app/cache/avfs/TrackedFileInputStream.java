/*
 * FileInputStream that AvfsFileCache uses for entry reads and that keeps the opened file's path in
 * a public field. It also carries a static counter and stream list shared by every instance. close
 * delegates unchanged to FileInputStream.
 */
package app.cache.avfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackedFileInputStream extends FileInputStream {
	public static AtomicInteger openCount = new AtomicInteger(0);
	public static CopyOnWriteArrayList openStreams = new CopyOnWriteArrayList();
	public String path;

	public TrackedFileInputStream(File file) throws FileNotFoundException {
		super(file);
		this.path = file.getPath();
	}

	@Override
	public void close() throws IOException {
		super.close();
	}
}
