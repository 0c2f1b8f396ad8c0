// Stand-in for the decoder licence that the scanner maker activates on a device: this machine has none. The decoder
// stand-in (stubs/scandecoder) reads "granted" and refuses InitDecoder with 4 until a test's own call grants it here.
package standin.scandecoder;

public final class DecoderLicence {

    private static boolean granted;

    /** For tests only: grants the licence (true) or takes it back (false). */
    public static void setGranted(boolean granted) {
        DecoderLicence.granted = granted;
    }
}
