/*
 * Contract for ciphers whose keystream state advances with every byte processed.
 */
package com.tnkfactory.framework.cipher;

public interface StreamCipher {
	public StreamCipher init();
	public void  processBytes(byte[] buff, int offset, int length);
	public int   encryptByte(int src);
	public int   decryptByte(int src);
}
