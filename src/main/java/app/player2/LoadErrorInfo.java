/*
 * Holds the details of a failed load for reporting. A null url or response is stored as NA, so
 * toString never prints null for them; a null name is kept as is.
 */
package app.player2;

public class LoadErrorInfo {
    final String url;
    final String name;
    final int statusCode;
    final String response;

    public LoadErrorInfo(String name, int statusCode, String url, String response) {
        this.name = name;
        this.statusCode = statusCode;
        this.url = (url == null) ? "NA" : url;
        this.response = (response == null) ? "NA" : response;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("name = ").append(this.name).append(", statusCode = ").append(this.statusCode).append(", url = ").append(this.url).append(", response = ").append(this.response);
        return builder.toString();
    }
}
