/*
 * Contract for objects that write themselves for IOStreamUtils tag 25.
 */
package dortator.commons.io;

import java.io.DataOutput;
import java.io.IOException;

public interface Streamable {
    void writeObject(DataOutput ous) throws IOException;
}
