/*
 * Handles one IOConnection and may fail with an IOException.
 */
package dortator.commons.io;

import java.io.IOException;

public interface IOService {

	void service(IOConnection conn) throws IOException;
	
}
