/*
 * Implements RC4. init() runs the key schedule over a 256-entry permutation. Then encryptByte,
 * decryptByte and processBytes all advance the same two indices and XOR one keystream byte into
 * each data byte. Encrypting and decrypting are the same XOR, so both sides need init() with the
 * same key and must process bytes in the same order.
 */
package com.tnkfactory.framework.cipher;

public final class Rc4Cipher implements StreamCipher {
	/**
	 * Holds all zeros until init() fills it with a permutation of 0..255.
	 */
	private int[] state       = new int[256];
	private int   streamIndex = 0;
	private int   swapIndex   = 0;
	/**
	 * Stored by reference and read again on each init().
	 */
	private byte[] key        = null;
	
	public Rc4Cipher(byte key[]) {
		this.key = key;
	}
	
	private static void swap(final int[] state, final int index1, final int index2) {
		final int temp = state[index1];
		state[index1] = state[index2];
		state[index2] = temp;
	}
	
	@Override
    public final int encryptByte(final int src) {
		final int[] cipherState = this.state;
		this.streamIndex = (this.streamIndex + 1) & 0xFF;
		this.swapIndex = (this.swapIndex + cipherState[this.streamIndex]) & 0xFF;
		swap(cipherState, this.streamIndex, this.swapIndex);
		
		final int keyIndex = (cipherState[this.streamIndex] + cipherState[this.swapIndex]) & 0xFF;
		// The byte cast sign-extends keystream values above 127, so the result can be negative.
		// Callers mask it or write only the low byte.
		return src ^ ((byte) cipherState[keyIndex]);
	}
	
	@Override
    public final StreamCipher init() {
		// Resetting both indices lets a later init() restart the keystream from the beginning.
		this.streamIndex = 0;
		this.swapIndex = 0;
		
		// The key length is checked here, not in the constructor, so a bad key fails only when
		// init() runs.
		if (this.key.length <= 0 || this.key.length > 32) {
			throw new IllegalArgumentException("number of bytes must be between 1 and 32");
		}
		
		for (int i = 0; i < this.state.length; i++) {
			this.state[i] = i;
		}
		
		int stateIndex = 0;
		int keyIndex = 0;
		
		for (int i = 0; i < this.state.length; i++) {			
			// Java bytes are signed, so adding 256 maps a byte such as -1 to 255.
			int keyByte = this.key[keyIndex];
			if (keyByte < 0)	
				keyByte += 256;
			
			// Both terms are non-negative, so % 256 keeps the index in 0..255.
			stateIndex = (stateIndex + (keyByte + this.state[i])) % 256;
			
			swap(this.state, i, stateIndex);
			
			// The key repeats across the 256 steps; a 5-byte key is used as bytes 0..4, 0..4, and
			// so on.
			keyIndex++;
			keyIndex %= this.key.length;
		}
		
		return this;
	}
	
	@Override
    public final void processBytes(final byte[] dest, final int start, final int length) {
		for (int i = 0; i < length; i++) {
			this.streamIndex = (this.streamIndex + 1) & 0xFF;
			this.swapIndex = (this.swapIndex + this.state[this.streamIndex]) & 0xFF;
			swap(this.state, this.streamIndex, this.swapIndex);
			
			final int keyIndex = (this.state[this.streamIndex] + this.state[this.swapIndex]) & 0xFF;
			final byte dataByte = dest[start + i];
			dest[start + i] = (byte) (dataByte ^ this.state[keyIndex]);
		}
		
	}
	
	@Override
    public final int decryptByte(final int src) {
		final int[] cipherState = this.state;
		this.streamIndex = (this.streamIndex + 1) & 0xFF;
		this.swapIndex = (this.swapIndex + cipherState[this.streamIndex]) & 0xFF;
		swap(cipherState, this.streamIndex, this.swapIndex);
		
		final int keyIndex = (cipherState[this.streamIndex] + cipherState[this.swapIndex]) & 0xFF;
		return src ^ ((byte) cipherState[keyIndex]);
	}
}
