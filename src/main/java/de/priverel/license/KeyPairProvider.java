package de.priverel.license;

import java.security.KeyPair;

/**Provides a KeyPair to sign a License
 *
 */
public interface KeyPairProvider {
	/**Provide a KeyPair
	 * @return A KeyPair
	 */
	KeyPair getKeyPair();
}
