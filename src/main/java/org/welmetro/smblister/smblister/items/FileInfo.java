package org.welmetro.smblister.smblister.items;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.welmetro.smblister.smblister.smb.SmbFileUtils;

/**
 * Class serves as a data holder for file/directory information.
 * Information can either be fetched immediately or better fetched in a separate thread if needed.
 */
public class FileInfo<T> implements Serializable, Comparable<FileInfo<T>>
{
  /** Points to the physical file or directory object (e.g. File or SmbFile) */
  private final T file;
  /** The full path of the file object */
  private final String filePath;
  /** The file name */
  private final String fileName;
  /** The date/time the file or directory was last modified */
  private long lastModified;
  /** True if the file is actually a directory path */
  private boolean directory;
  /** True if the file is a valid accessible file */
  private boolean canRead;
  /** The file size (bytes), -1 if unknown. */
  private long length = -1;
  /** True if the file information has been retrieved */
  private boolean validInfo = false;

  public T getFile() { return file; }
  public String getFilePath() { return filePath; }
  public String getFileName() { return fileName; }

  /**
   * Empty instance with no file, path or name and no valid info. With a null path it equals only
   * itself and hashes to 0.
   */
  public FileInfo() {
    this.file = null;
    this.filePath = null;
    this.fileName = null;
  }

  /**
   * Local files are read at once. For an SmbFile, path and name are always set, but the attributes
   * need network access and are fetched only off the main thread. If that fetch fails, validInfo
   * stays false and length stays -1. Any other non-null type throws, and null leaves every field
   * unset.
   */
  public FileInfo(T file) {
    this.file = file;
    if(file instanceof File) {
      File f = (File)file;
      this.filePath = f.getPath();
      this.fileName = f.getName();
      this.lastModified = f.lastModified();
      this.directory = f.isDirectory();
      this.canRead = f.canRead();
      this.length = f.length();
      validInfo = true;
    }
    else if (file instanceof SmbFile) {
      SmbFile f = (SmbFile)file;
      this.filePath = f.getPath();
      this.fileName = f.getName();
      if(file != null && !SmbFileUtils.isOnMainThread()) {
        try {
          this.lastModified = f.getLastModified();
          this.directory = f.isDirectory();
          this.canRead = f.canRead();
          this.length = f.getContentLengthLong();
          validInfo = true;
        } catch (Exception ex) {
          // A failed lookup is only logged, so the defaults stay in place.
          Log.w("FileInfo", ex.getClass().getSimpleName() + " SMB Exception for: "+f.getPath() + " - " + ex.getMessage());
        }
      }
      else if(file != null) {
        // On the main thread derive only the directory type from the path, without network access.
        this.directory = SmbFileUtils.isDirectoryPath(this.fileName);
      }
    }
    else if (file != null) {
      throw new RuntimeException("Unexpected file object: "+file);
    } else {
      this.filePath = null;
      this.fileName = null;
    }
  }

  public long getLength() { return length; }
  public long getLastModified() { return lastModified; }
  public boolean isDirectory() { return directory; }
  public boolean isCanRead() { return canRead; }
  public boolean isValidInfo() { return validInfo; }

  /**
   * Make the a local or SMB file info based on the given file path.
   *
   * @param filePath the file path to make file info for
   * @return a new file info object
   * @throws IOException the given file path is not local or SMB
   */
  public static FileInfo makeFileInfo(final String filePath) throws IOException {
    FileInfo fileInfo;
    // SMB paths are checked before local ones.
    if(SmbFileUtils.isSmbPath(filePath)) {
      final SmbFile file = SmbFileUtils.makeSmbFile(filePath);
      fileInfo = new FileInfo(file);
    }
    else if(SmbFileUtils.isValidPath(filePath)) {
      File file = new File(filePath);
      fileInfo = new FileInfo(file);
    }
    else {
      throw new IOException("Unexpected path: "+filePath);
    }
    return fileInfo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    FileInfo fileInfo = (FileInfo) o;
    // An instance with a null path equals nothing but itself, through the identity check above.
    return filePath != null ? filePath.equals(fileInfo.filePath) : false;
  }

  @Override
  public int hashCode() {
    return filePath != null ? filePath.hashCode() : 0;
  }

  /**
   * Orders by path. A null path sorts before any non-null one, and a null argument sorts before
   * this.
   */
  @Override
  public int compareTo(FileInfo fileInfo) {
    if(fileInfo == null) {
      return 1;
    }
    if(this.filePath == null && fileInfo.filePath == null) {
      return 0;
    }
    if(this.filePath != null && fileInfo.filePath == null) {
      return 1;
    }
    if(this.filePath == null && fileInfo.filePath != null) {
      return -1;
    }
    return this.filePath.compareTo(fileInfo.filePath);
  }

  /**
   * Get an input stream to read file contents.
   *
   * @return a new input stream for reading file contents.
   * @throws IOException reading file failed
   */
  public InputStream getInputStream() throws IOException {
    // The caller owns the returned stream and must close it.
    if(this.file instanceof File) {
      return new FileInputStream((File)this.file);
    }
    else if(this.file instanceof SmbFile) {
      return new SmbFileInputStream((SmbFile)this.file);
    }
    else {
      throw new IOException("Can not open: " + this.file);
    }
  }
  /**
   * Delete the file or directory (Read and write permission is required).
   *
   * @return true if and only if the file or directory is successfully deleted; false otherwise
   * @throws IOException unexpected error, incorrect permissions
   */
  public boolean delete() throws IOException {
    if(this.file instanceof File) {
      // File.delete reports failure by returning false rather than throwing.
      return ((File)this.file).delete();
    }
    else if(this.file instanceof SmbFile) {
      ((SmbFile)this.file).delete();
      // SmbFile.delete() reports failure by throwing, so reaching here means success
      return true;
    }
    else {
      throw new IOException("Can not delete: " + this.file);
    }
  }

  /**
   * Returns an FileInfo array of abstract fileInfo denoting the files in the directory.
   *
   * @return An array of fileInfo objects, or null if the files could not be listed
   * @throws IOException unexpected error, incorrect permissions
   */
  public FileInfo[] listFiles() throws IOException {
    if(this.file instanceof File) {
      // File.listFiles returns null when this is not a directory or an I/O error occurs, and that
      // null is passed through.
      final File files[] = ((File)this.file).listFiles();
      if(files == null) return null;
      final FileInfo fileInfos[] = new FileInfo[files.length];
      for(int nFile = 0; nFile < files.length; nFile++) {
        fileInfos[nFile] = new FileInfo(files[nFile]);
      }
      return fileInfos;
    }
    else if(this.file instanceof SmbFile) {
      // Children go through the same constructor, so on the main thread SMB entries carry only
      // name, path and directory type.
      final SmbFile files[] = SmbFileUtils.listSmbFiles((SmbFile)this.file);
      if(files == null) return null;
      final FileInfo fileInfos[] = new FileInfo[files.length];
      for(int nFile = 0; nFile < files.length; nFile++) {
        fileInfos[nFile] = new FileInfo(files[nFile]);
      }
      return fileInfos;
    }
    else {
      throw new IOException("Can not list files in unexpected: " + this.file);
    }
  }
}
