/*
 * Content types, each with the purl type it uses; NPM_FILE gives npm.
 */
package hidden.com.sonatype.insight.scan.model;

public enum ItemContentType {

    NPM_FILE("npm");

    public final String format;

    ItemContentType(String format)
    {
        this.format = format;
    }
}
