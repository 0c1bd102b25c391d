// Stand-in for MediaUtil's AbstractImageInfo: what LLJTran read from a JPEG's header (Exif when it has EXIF data).
package android.mediautil.image.jpeg;

public abstract class AbstractImageInfo {
}
