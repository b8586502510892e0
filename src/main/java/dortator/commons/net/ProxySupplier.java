/*
 * Chooses the Proxy to use when connecting to a given URL.
 */
package dortator.commons.net;

import java.net.Proxy;
import java.net.URL;

public interface ProxySupplier {

	Proxy getProxy(URL url);

}
