/*
 * Stream formats a load can resolve to; each name is the text sent to analytics when that format
 * is chosen.
 */
package app.player2;

enum StreamFormat {
    DASH("dash"),
    HLSE("hlse");

    private final String formatName;

    StreamFormat(String formatName) {
        this.formatName = formatName;
    }

    String getName() {
        return formatName;
    }
}
