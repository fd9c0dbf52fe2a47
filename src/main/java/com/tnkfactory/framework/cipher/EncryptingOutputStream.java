/*
 * Wraps an output stream and encrypts each byte through the given StreamCipher before passing it
 * on.
 */
package com.tnkfactory.framework.cipher;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class EncryptingOutputStream extends FilterOutputStream {

	private StreamCipher                 cipher = null;
	
	public EncryptingOutputStream(OutputStream out, StreamCipher cipher) {
		super(out);
		this.cipher = cipher;
	}

	@Override
	public final void write(int src) throws IOException {
        // FilterOutputStream routes its array writes through this method, so every byte is
        // encrypted in order.
        super.write(cipher.encryptByte(src));  
    }
	
}
