/*
 * Wraps an input stream and runs every byte it reads through a StreamCipher, so callers get
 * decrypted data. The keystream advances once per byte delivered, so reads must follow the
 * original byte order.
 */
package com.tnkfactory.framework.cipher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DecryptingInputStream extends FilterInputStream {

	private StreamCipher                 cipher = null;
	
	public DecryptingInputStream(InputStream in, StreamCipher cipher) {
		super(in);
		this.cipher = cipher;
	}
	
	@Override
	public final int read() throws IOException {
		int read = super.read();
		if (read < 0) {
			return read;
		}
        // Masking keeps the result in 0..255 even when the cipher returns a negative value, so
        // data never looks like the -1 end-of-stream marker.
        return cipher.decryptByte(read) & 0xFF;
    }
	
	@Override
	public final int read(byte[] dest, int start, int length) throws IOException {
		int bytesRead = super.read(dest, start, length);
        // Only the bytes actually read are decrypted. A -1 or 0 result leaves both the buffer and
        // the keystream untouched.
        if (bytesRead > 0) {
        	cipher.processBytes(dest, start, bytesRead);
        }        
        
        return bytesRead;
	}

}
