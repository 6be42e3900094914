package org.welmetro.smblister.smblister.cache;

import android.app.Activity;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheFiles {

	private final Activity context;

	private File cacheDir;

	public CacheFiles(Activity context) {
		this.context = context;
	}

	public byte[] readFile(String file) throws IOException {
		DataInputStream fin = null;
		try {
			// The name is used as given. It must be the escaped name that writeFile returned.
			File cacheFile = new File(getCacheDir(), file);
			if (cacheFile.exists()) {
				// The buffer is sized from the length at this moment. readFully throws if the file
				// gets shorter before it is read.
				byte[] buffer = new byte[(int) cacheFile.length()];
				fin = new DataInputStream(new FileInputStream(cacheFile));
				fin.readFully(buffer);
				return buffer;
			}
		}
		finally {
			close(fin);
		}
		// Null means the file does not exist.
		return  null;
	}

	public String writeFile(String file, byte[] received) throws IOException {
		FileOutputStream fout = null;
		try {
			// After escaping, the name contains no separators, so the file always lands directly
			// in the cache dir.
			file = fileNameEscapeString(file);
			File fileToWrite = new File(getCacheDir(), file);

			if (!fileToWrite.exists()) {
				// recursively make sure to make all parent dirs.
				// so when using nested paths, they get created automatically
				File parent = fileToWrite.getParentFile();
				if (!parent.exists()) parent.mkdirs();

				fileToWrite.createNewFile();
			}

			// Opening the stream truncates an existing file, so the old payload is replaced, not
			// appended to.
			fout = new FileOutputStream(fileToWrite);

			fout.write(received);
			return file;
		}
		finally {
			close(fout);
		}
	}

	public Long getFileLength(String file) throws IOException {
		File cacheFile = new File(getCacheDir(), file);
		if (cacheFile.exists())	return cacheFile.length();
		return null;
	}

	public void deleteFile(String file) throws IOException {
		File cacheFile = new File(getCacheDir(), file);
		if (cacheFile.exists())	{
			cacheFile.delete();
		}
	}

	private void close(Closeable closing) {
		if (closing != null) {
			try {
				closing.close();
			}
			catch (Exception ignored) {}
		}
	}

	/**
	 * Returns the application cache dir.
	 */
	private File getCacheDir() {
		if (cacheDir == null)
			cacheDir = context.getCacheDir();
		return cacheDir;
	}

	/**
	 * Converts string to filesystem friendly name by replacing all non-word characters with underscore `_` character.
	 * E.g. `how*are:you?` will become `how_are_you_`
	 * @param txt string to convert
	 * @return converted string
	 */
	public static String fileNameEscapeString(String txt) {
		//noinspection RegExpSimplifiable
		return txt.replaceAll("[\\W]+", "_"); // treat all non-word characters as `_`
	}
}
