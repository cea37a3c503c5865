// Stand-in: the product bundles XStream under this name. This class is the real XStream from
// Maven Central (com.thoughtworks.xstream:xstream) under that name, and adds nothing.
package hidden.com.thoughtworks.xstream;

public class XStream extends com.thoughtworks.xstream.XStream {
}
