// Stand-in for the media3 library (media3-transformer), which no registry here serves: only the
// members that the app calls, written from its callers.
package androidx.media3.transformer;

/** What a finished export reports; the stand-in reports nothing more than that it finished. */
public final class ExportResult {
    ExportResult() {}
}
