package app.strings;

/**
 * Stand-in for the build-time string decoder of the original app. Its table of hidden texts is not
 * in this repository and is not recovered here: decode returns the id itself, as text, so every
 * hidden string reads as its number.
 */
public final class StringDecoder {

    private StringDecoder() {
    }

    public static String decode(long id) {
        return String.valueOf(id);
    }
}
