/*
 * Two kinds of backup source: a WebDAV server or a folder.
 */
package app.shelf;

public enum SourceType {
      WEBDAV,
      FOLDER
}
