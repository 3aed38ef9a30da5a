/*
 * Abstract receiver for a reader request's error or raw response bytes.
 */
package reader.protocol;

import com.fenvevo.reader.core.model.ReaderError;

public abstract class ReaderCallback {
    public abstract void onError(ReaderError error);

    public abstract void onResult(byte[] response);
}
