/*
 * Sink for strings and booleans; each call returns an appender for chaining.
 */
package descriptor;

import java.io.IOException;

public interface ValueAppender {
  ValueAppender add(String value) throws IOException;

  ValueAppender appendBoolean(boolean value) throws IOException;
}
